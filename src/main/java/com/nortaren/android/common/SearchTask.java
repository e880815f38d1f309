package com.nortaren.android.common;

import com.nortaren.ears.common.IdentifyResult;
import com.nortaren.ears.common.LicenseException;
import com.nortaren.ears.xtr.Fingerprint;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the searches of a SearchWorker for the fingerprints put in, one at a time.
 */
public interface SearchTask {

	public interface SearchWorker {
		/** fills result and returns the number of results, or a negative error code */
		int search(Fingerprint query, long queryPosition, int numResults, List<IdentifyResult> result)
				throws LicenseException;
		/**
		 * SearchThread calls this once, when its thread ends.
		 */
		void destroy();
	}

	public interface SearchWorkerBuilder {
		SearchWorker build() throws LicenseException;
	}

	public interface Listener {
		void onSearchResult(SearchTask source, ArrayList<IdentifyResult> identifyResult, long searchDuration);
		/**
		 * In SearchThread, errorCode is the negative search result, or -1 when a LicenseException
		 * is thrown.
		 */
		void onSearchError(SearchTask source, String errorMessage, Integer errorCode);
	}

	/**
	 * SearchThread owns the worker from here on and destroys it when its thread ends.
	 */
	void start(SearchWorker worker, Listener listener);
	void cancel();
	boolean isRunning();
	/** @throws IllegalStateException while the previous fingerprint is still searched */
	void putFingerprint(Fingerprint fp, long fingerprintPosition);
}
