/*
 * Feeds samples from any thread to an Extractor on a thread of its own and reports each full
 * fingerprint with its start time in ms. putSamples only queues; run takes the arrays in order,
 * caps each push at the query length and swaps in a fresh fingerprint once the current one reports
 * full. start must come first, and the extractor is destroyed when run ends for any reason.
 */
package com.nortaren.android.common;

import com.nortaren.ears.common.LicenseException;
import com.nortaren.ears.xtr.Extractor;
import com.nortaren.ears.xtr.Fingerprint;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Pushes queued samples into an Extractor on its own thread. When a fingerprint is full, a fresh
 * one is assigned and the full one is handed on with its start position.
 */
public class ExtractorThread implements ExtractorTask, Runnable {
	private final LinkedBlockingQueue<short[]> queue = new LinkedBlockingQueue<short[]>();
	private final Extractor extractor;
	private final int queryDuration;
	private final int samplesPerSecond;
	private Listener listener;
	private Thread thread;
	/**
	 * Volatile so that a cancel from another thread is seen by both loops of run.
	 */
	private volatile boolean running = false;

	public ExtractorThread(int queryDurationMs, int sampleRate, int channels) throws LicenseException {
		this.queryDuration = queryDurationMs;
		this.samplesPerSecond = sampleRate * channels;
		extractor = new Extractor(sampleRate, channels);
	}

	@Override
	public void start(Listener listener) {
		this.listener = listener;
		running = true;
		thread = new Thread(this, "ExtractorThread");
		thread.start();
	}

	@Override
	public void cancel() {
		// The flag stops the loops between pushes, and the interrupt wakes a thread that is
		// blocked in take.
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
	public void putSamples(short[] samples) {
		queue.add(samples);
	}

	@Override
	public void run() {
		// samples of one query; a fingerprint gets at most these before it is checked for full
		int querySamples = (int) ((long) queryDuration * samplesPerSecond / 1000);
		long position = 0;
		int inFingerprint = 0;
		try {
			Fingerprint fp = new Fingerprint("query", queryDuration);
			extractor.assign(fp);
			while (running) {
				short[] samples = queue.take();
				int offset = 0;
				while (running && offset < samples.length) {
					int length = samples.length - offset;
					// With querySamples 48000, inFingerprint 40000 and a 16000 array, 8000 samples
					// go first and 8000 in the next pass; once the count is at or past
					// querySamples, the rest goes in whole.
					if (inFingerprint < querySamples) {
						length = Math.min(length, querySamples - inFingerprint);
					}
					int res = extractor.push(length == samples.length ? samples
							: Arrays.copyOfRange(samples, offset, offset + length));
					if (res < 0) {
						listener.onExtractorError(this, "extractor push error", res);
						return;
					}
					offset += length;
					inFingerprint += length;
					if (fp.full()) {
						Fingerprint full = fp;
						fp = new Fingerprint("query", queryDuration);
						extractor.assign(fp);
						// Start of the full fingerprint, e.g. position 96000 at 16000 per second
						// gives 6000 ms.
						listener.onFingerprintFull(this, full, position * 1000 / samplesPerSecond);
						position += inFingerprint;
						inFingerprint = 0;
					}
				}
			}
		} catch (InterruptedException e) {
		} catch (LicenseException e) {
			listener.onExtractorError(this, e.getMessage(), -1);
		} finally {
			running = false;
			Extractor.destroy(extractor);
		}
	}
}
