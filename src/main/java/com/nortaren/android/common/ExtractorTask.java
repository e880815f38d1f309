package com.nortaren.android.common;

import com.nortaren.ears.xtr.Fingerprint;

/**
 * Turns queued samples into fingerprints of the query duration.
 */
public interface ExtractorTask {

	/**
	 * Calls on the listener come from the task's own thread in ExtractorThread, never from the
	 * caller of putSamples.
	 */
	public interface Listener {
		/** fingerprintPosition: start of the fingerprint in ms of the queued audio */
		void onFingerprintFull(ExtractorTask source, Fingerprint fp, long fingerprintPosition);
		void onExtractorError(ExtractorTask source, String errorMessage, Integer errorCode);
	}

	void start(Listener listener);
	void cancel();
	boolean isRunning();
	/**
	 * The array is queued as it is and may be pushed later on another thread, so callers must not
	 * reuse it.
	 */
	void putSamples(short[] samples);
}
