/*
 * Searches fingerprints one at a time with the worker on a thread of its own, using the query
 * field as a one-slot handoff guarded by the object's lock. putFingerprint fills the slot and
 * wakes run. run searches outside the lock and empties the slot only afterwards, so a put made
 * during a search throws. start must come first; cancel stops the reports and ends the thread, and
 * the worker is destroyed when run ends.
 */
package com.nortaren.android.common;

import com.nortaren.ears.common.IdentifyResult;
import com.nortaren.ears.common.LicenseException;
import com.nortaren.ears.xtr.Fingerprint;

import java.util.ArrayList;

/**
 * Searches each fingerprint put in with its worker on its own thread.
 */
public class SearchThread implements SearchTask, Runnable {
	private static final int MAX_RESULTS = 10;
	private SearchWorker worker;
	private Listener listener;
	private Thread thread;
	private volatile boolean running = false;
	/** the fingerprint waiting or being searched; null when idle */
	private Fingerprint query;
	private long queryPosition;

	@Override
	public void start(SearchWorker worker, Listener listener) {
		this.worker = worker;
		this.listener = listener;
		running = true;
		thread = new Thread(this, "SearchThread");
		thread.start();
	}

	@Override
	public void cancel() {
		running = false;
		if (thread != null) {
			thread.interrupt();
		}
	}

	@Override
	public boolean isRunning() {
		return running;
	}

	@Override
	public synchronized void putFingerprint(Fingerprint fp, long fingerprintPosition) {
		if (query != null) {
			throw new IllegalStateException("search running");
		}
		query = fp;
		queryPosition = fingerprintPosition;
		notify();
	}

	@Override
	public void run() {
		try {
			while (running) {
				Fingerprint fp;
				long position;
				synchronized (this) {
					while (query == null) {
						// Loops on wait to survive spurious wakeups; the interrupt from cancel
						// throws out of it and ends the thread.
						wait();
					}
					fp = query;
					position = queryPosition;
				}
				ArrayList<IdentifyResult> results = new ArrayList<IdentifyResult>();
				long start = System.currentTimeMillis();
				try {
					int res = worker.search(fp, position, MAX_RESULTS, results);
					// A search that finishes after cancel is not reported.
					if (running) {
						if (res < 0) {
							listener.onSearchError(this, "search error", res);
						} else {
							listener.onSearchResult(this, results, System.currentTimeMillis() - start);
						}
					}
				} catch (LicenseException e) {
					if (running) {
						listener.onSearchError(this, e.getMessage(), -1);
					}
				} finally {
					// The fingerprint is destroyed after each search, whether or not it was
					// reported.
					Fingerprint.destroy(fp);
				}
				synchronized (this) {
					query = null;
				}
			}
		} catch (InterruptedException e) {
		} finally {
			running = false;
			worker.destroy();
		}
	}
}
