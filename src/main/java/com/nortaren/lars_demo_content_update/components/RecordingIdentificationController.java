package com.nortaren.lars_demo_content_update.components;

import android.util.Log;

import com.nortaren.android.common.ExtractorTask;
import com.nortaren.android.common.ExtractorThread;
import com.nortaren.android.common.SampleRecorder;
import com.nortaren.android.common.SearchTask;
import com.nortaren.android.common.SearchThread;
import com.nortaren.ears.common.IdentifyResult;
import com.nortaren.ears.common.LicenseException;
import com.nortaren.ears.local.RefDb;
import com.nortaren.ears.predator.Hypothesis;
import com.nortaren.ears.predator.HypothesisList;
import com.nortaren.ears.predator.Predator;
import com.nortaren.ears.xtr.Fingerprint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Bridges the recorder, the fingerprint extractor and the search tasks, and forwards their events
 * to one optional ControllerEvents handler. Every handler call is guarded, so a missing handler
 * only silences events.
 */
public class RecordingIdentificationController implements
		SampleRecorder.Listener, SearchTask.Listener, ExtractorTask.Listener {

	private SampleRecorder recorder = null;
	private volatile boolean recording = false;
	private ControllerEvents handler;
	/**
	 * Created lazily on the first full fingerprint and dropped by destroy(). Holds at most one
	 * search task per EarsType.
	 */
	private volatile HashMap<EarsType, SearchTask> tasks;
	private RecordingMode recordingMode = RecordingMode.continuous;
	private int queryDuration = -1;
	/**
	 * Passed to SampleRecorder as its timeout, in milliseconds: 1800000 ms is 30 minutes.
	 */
	private int recordingDuration = 1800000;// 30 minutes

	private ExtractorTask xtrTask = null;

	public enum EarsType {
		lars
	};

	public enum RecordingMode {
		continuous, single_scan
	};

	/**
	 * Every hook has an empty body, so subclasses override only the events they care about.
	 */
	public abstract static class ControllerEvents {
		protected void recorderInited(int sampleRate, int channels) {
		};

		protected void recorderUpdate(short[] samples, int samplesRecordedCount) {
		};

		protected void recorderRecorded(short[] samples,
				boolean recorderFinished) {
		};

		protected void recorderInitError() {
		}
		;

		protected void extractorError(String errorMessage, Integer errorCode) {
		}
		;

		protected void earsError(EarsType earsType, String errorMessage,
				Integer errorCode) {
		}
		;

		protected void earsResult(EarsType earsType,
				ArrayList<IdentifyResult> identifyResult, long searchDuration) {
		};
	}

	static {
		// The order matters: the common library comes before the xtr, local and predator libraries
		// that build on it.
		System.loadLibrary("ears-common-jni"); // to be loaded first
		System.loadLibrary("ears-xtr-jni");
		System.loadLibrary("ears-local-jni");
		System.loadLibrary("ears-predator-jni");

	}

	// queryDuration in miliseconds
	public RecordingIdentificationController(RecordingMode recordingMode,
			int queryDuration, int recordingDuration) {
		this.recordingMode = recordingMode;
		this.queryDuration = queryDuration;
		this.recordingDuration = recordingDuration;
	}

	/**
	 * A second call while recording does nothing. If the extractor cannot be created for licensing
	 * reasons, the error goes to the handler and neither the extractor nor the recorder starts.
	 */
	public void startRecorder() {

		if (isRecording()) {
			Log.d(getClass().getName(), "start recording: no action taken. "
					+ "recording: " + isRecording());
			return;
		}

		try {
			xtrTask = new ExtractorThread(queryDuration,
					SampleRecorder.SAMPLE_RATE, 1);
		} catch (LicenseException e) {
			if (handler != null)
				handler.earsError(EarsType.lars, e.getMessage(), -1);
			return;
		}
		// The extractor is started before the recorder, so it is ready for the first samples that
		// onRecorded hands over.
		xtrTask.start(this);

		// The option 'recordingMode' is currently ignored. Recorder
		// always use one timeout (recordingDuration).
		recording = true;
		recorder = new SampleRecorder(600, recordingDuration, 0,
				RecordingIdentificationController.this);
		recorder.start();
	}

	/**
	 * Cancels the extractor, all search tasks and the recorder. The tasks map and the recorder
	 * object are kept, so the controller can be started again.
	 */
	public void stopRecorder() {

		// identifySamplesDirectly leaves its extractor running after it clears the flag.
		if (!isRecording() && xtrTask == null) {
			Log.d(getClass().getName(), "stop recording: no action taken. "
					+ "recording: " + isRecording());
			return;
		}

		// In any mode: set recording flag to false, to prevent executing
		// the code in method onRecorded() (if not destroyed)
		recording = false;

		// Stop all the activity immediately
		if (xtrTask != null) {
			xtrTask.cancel();
			xtrTask = null;
		}
		if (tasks != null) {
			for (Map.Entry<EarsType, SearchTask> entry : tasks.entrySet()) {
				entry.getValue().cancel();
			}
		}
		if (recorder != null) {
			recorder.cancel();
		}
	}

	/**
	 * Deallocate and stop all activities. This instance is no more usable after
	 * calling this method.
	 */
	public void destroy() {
		// Stops first, so that no task is still running when the map and the handler are released.
		stopRecorder();
		if (tasks != null) {
			tasks.clear();
			tasks = null;
		}
		handler = null;
		recorder = null;
	}

	public boolean isRecording() {
		return recording;
	}

	public RecordingMode getRecordingMode() {
		return recordingMode;
	}

	/**
	 * Set the way of recording new sample
	 */
	public void setRecordingMode(RecordingMode recordingMode) {
		this.recordingMode = recordingMode;
	}

	/**
	 * Get length in miliseconds of audio extracted by extractor and send to EARS to
	 * identify
	 */
	public int getQueryDuration() {
		return queryDuration;
	}

	/**
	 * Set length in miliseconds of audio extracted by extractor and send to EARS to
	 * identify
	 */
	public void setQueryDuration(int queryDuration) {
		this.queryDuration = queryDuration;
	}

	public int getRecordingDuration() {
		return recordingDuration;
	}

	public void setRecordingDuration(int recordingDuration) {
		this.recordingDuration = recordingDuration;
	}

	public void setControllerEventsHandler(ControllerEvents handler) {
		this.handler = handler;
	}

	public String getEarsVersion() {
		return "RefDb " + RefDb.version() + "; Predator " + Predator.version();
	}

	/**
	 * Maps a callback source back to its key by identity. Throws if the task was never registered
	 * in tasks, or if tasks is null after destroy().
	 */
	private EarsType getSourceType(SearchTask source) {
		for (Map.Entry<EarsType, SearchTask> entry : tasks.entrySet()) {
			if (entry.getValue() == source) {
				return entry.getKey();
			}
		}
		throw new IllegalArgumentException("No key for source (" + source
				+ ") found in tasks map.");
	}

	/*
	 * Put the given fingerprint to be identified either to a running search worker or
	 * to a new one.
	 */
	private void putFingerprintToTask(EarsType earsType, Fingerprint fp,
			long fingerprintPosition, SearchTask.SearchWorkerBuilder builder)
			throws LicenseException {

		if (tasks == null) {
			tasks = new HashMap<EarsType, SearchTask>();
		}

		SearchTask task = tasks.get(earsType);
		if (task == null || !task.isRunning()) {
			SearchTask.SearchWorker worker = builder.build();
			task = new SearchThread();
			task.start(worker, this);
			tasks.put(earsType, task);
		}

		try {
			// put the new fingerprint
			task.putFingerprint(fp, fingerprintPosition);
		} catch (IllegalStateException e) {
			Log.w(getClass().getName(),
					"skip current identification: previous identification running");
		}
	}

	// ========================================================================
	// Recording callbacks

	@Override
	public final void onRecorderInit(SampleRecorder source, int sampleRate,
			int channels) {
		Log.d(getClass().getName(), "recorderInited");
		if (handler != null)
			handler.recorderInited(sampleRate, channels);
	}

	@Override
	public final void onRecorderUpdate(SampleRecorder source, short[] samples,
			int samplesRecordedCount) {
		if (isRecording() && (handler != null)) {
			handler.recorderUpdate(samples, samplesRecordedCount);
		}
	}

	@Override
	public final void onRecorded(SampleRecorder source, short[] samples) {

		// xtrTask is read once, since stopRecorder may clear it on another thread after the flag
		// is checked.
		ExtractorTask xtr = xtrTask;
		if (isRecording() && xtr != null) { // Process audio only if identification is active
			// Enqueue the samples to the extractor thread
			xtr.putSamples(samples);
			if (handler != null)
				handler.recorderRecorded(samples, false);
		}
	}

	@Override
	public final void onRecorderFinished(SampleRecorder source, short[] samples) {

		// Same as onRecorded, but tells the handler that this is the recorder's last block.
		ExtractorTask xtr = xtrTask;
		if (isRecording() && xtr != null) { // Process audio only if identification is active
			// Enqueue the samples to the extractor thread
			xtr.putSamples(samples);
			if (handler != null)
				handler.recorderRecorded(samples, true);
		}
	}

	@Override
	public final void onRecorderInitError(SampleRecorder source) {
		if (handler != null)
			handler.recorderInitError();
	}

	// ========================================================================
	// Extractor callbacks

	@Override
	public void onFingerprintFull(ExtractorTask source, Fingerprint fp,
			long fingerprintPosition) {

		try {
			// LARS identification
			SearchTask.SearchWorkerBuilder larsBuilder = new SearchTask.SearchWorkerBuilder() {
				@Override
				public SearchTask.SearchWorker build() throws LicenseException {
					return new LARSSearchWorker();
				}
			};
			putFingerprintToTask(EarsType.lars, fp, fingerprintPosition,
					larsBuilder);
		} catch (LicenseException e) {
			if (handler != null)
				handler.earsError(EarsType.lars, e.getMessage(), -1);
		}
	}

	@Override
	public void onExtractorError(ExtractorTask source, String errorMessage,
			Integer errorCode) {
		if (handler != null)
			handler.extractorError(errorMessage, errorCode);
	}

	// ========================================================================
	// Search callbacks

	@Override
	public void onSearchError(SearchTask source, String errorMessage,
			Integer errorCode) {
		EarsType key = getSourceType(source);
		if (handler != null) {
			handler.earsError(key, errorMessage, errorCode);
		}
	}

	@Override
	public void onSearchResult(SearchTask source,
			ArrayList<IdentifyResult> identifyResult, long searchDuration) {
		Log.d("TAG", "searchDuration:" + searchDuration);
		// Report identification result.
		EarsType key = getSourceType(source);
		if (handler != null)
			handler.earsResult(key, identifyResult, searchDuration);
	}

	// ========================================================================
	// Search workers

	/*
	 * Class running a single LARS identification operation.
	 */
	private class LARSSearchWorker implements SearchTask.SearchWorker {

		private Predator predator = null;

		public LARSSearchWorker() throws LicenseException {
			predator = new Predator();
		}

		/**
		 * The prediction runs first with the query's position and length. The raw database matches
		 * then update it, and the reported results are the active hypotheses, not the raw matches.
		 */
		@Override
		public int search(Fingerprint query, long queryPosition,
				int numResults, List<IdentifyResult> result)
				throws LicenseException {
			predator.predict(queryPosition, query.duration());
			List<IdentifyResult> rawResult = new ArrayList<IdentifyResult>();
			RefDb refdb = RefDbInstance.getRefdb();
			int searchRes = refdb.search(query, numResults, rawResult); // Audio
																		// identification
			if (searchRes < 0 && handler != null)
				handler.earsError(EarsType.lars, "refdb search error", searchRes);
			predator.update(rawResult);
			predator.validate();
			HypothesisList hyplist = predator.peek_active();
			// The caller's list is cleared and refilled, so the returned count always equals
			// result.size().
			result.clear();
			for (Hypothesis hyp : hyplist) {
				result.add(new IdentifyResult(hyp.getId(), hyp.getConfidence(), hyp
						.getRefStop()));
			}
			return result.size();
		}

		@Override
		public void destroy() {
		}
	}

	// ========================================================================

	/**
	 * Identify samples directly. Add samples in one process.
	 * 
	 * This method will pass samples directly to the extractor task, without
	 * involving any recording task.
	 */
	public void identifySamplesDirectly(short[] samples) {

		if (isRecording())
			return;

		/*************************************************************
		 * Set the state and start the extractor
		 *************************************************************/
		recording = true;
		int duration = (samples.length * 1000) / SampleRecorder.SAMPLE_RATE;
		Log.d(getClass().getName(), "identifySamplesDirectly samples.length: "
				+ samples.length + " duration: " + duration);

		// The number of samples per query. For example, a queryDuration of 3000 ms gives 3 ×
		// SAMPLE_RATE samples.
		int sampleQueryLength = (int) (queryDuration / 1000f * SampleRecorder.SAMPLE_RATE);
		// Integer division: a trailing part shorter than one query is never passed to the
		// extractor. If samples.length is below sampleQueryLength, no query is sent at all.
		int queryCount = samples.length / sampleQueryLength;

		Log.d(getClass().getName(),
				"identifySamplesDirectly sampleQueryLength: "
						+ sampleQueryLength + " queryCount: " + queryCount);

		if (xtrTask == null || !xtrTask.isRunning()) {
			try {
				xtrTask = new ExtractorThread(queryDuration,
						SampleRecorder.SAMPLE_RATE, 1);
			} catch (LicenseException e) {
				if (handler != null)
					handler.earsError(EarsType.lars, e.getMessage(), -1);
				recording = false;
				return;
			}
			xtrTask.start(this);
		}

		// Each query is copied into its own array, so the extractor receives fixed-size,
		// non-overlapping blocks in order.
		for (int i = 0; i < queryCount; i++) {
			Log.d(getClass().getName(), "identifySamplesDirectly i: " + i
					+ " from: " + i * sampleQueryLength + " to: " + (i
					* sampleQueryLength + sampleQueryLength));
			short[] query = new short[sampleQueryLength];
			System.arraycopy(samples, i * sampleQueryLength, query, 0,
					sampleQueryLength);
			xtrTask.putSamples(query);
		}

		// wait some time before resetting the recording flag
		try {
			// The flag stays true during this pause, so startRecorder and further direct calls are
			// refused while the fingerprints are processed.
			Thread.sleep(5000);
		} catch (InterruptedException e) {
		}

		recording = false;
		Log.d(getClass().getName(), "identifySamplesDirectly set recording to false");
	}

}
