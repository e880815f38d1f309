/*
 * Connects a recording controller, licence registration and a background fingerprint load, and
 * passes recorder and search events on to a SampleIdentifyListener. The constructor runs onCreate,
 * which builds the controller, registers the licence, and starts loading the single local
 * fingerprint file. When that load finishes, the listener's fingerprintInited is called. Start and
 * stop requests toggle the controller, and the inner ControllerEvents handler forwards its
 * callbacks, stopping recording on errors or when asked to stop. The fingerprint list is kept in a
 * static field, so all instances share it.
 */
package com.nortaren.lars_demo_content_update;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;

import com.nortaren.ears.common.IdentifyResult;
import com.nortaren.ears.common.License;
import com.nortaren.ears.common.LicenseException;
import com.nortaren.lars_content.ContentUpdateListener;
import com.nortaren.lars_content.LarsContent;
import com.nortaren.lars_content.MediaItem;
import com.nortaren.lars_content.impl.LarsContentFactory;
import com.nortaren.lars_demo_content_update.components.CurrentResult;
import com.nortaren.lars_demo_content_update.components.FingerprintDatabase;
import com.nortaren.lars_demo_content_update.components.RecordingIdentificationController;
import com.nortaren.lars_demo_content_update.components.SampleIdentifyListener;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class IdentificationHelper implements ContentUpdateListener {
	/**
	 * Static, so every instance reads and replaces the same list: addMetadata swaps in a new
	 * one-item list and onContentUpdateFinished sets it to null.
	 */
	private static List<MediaItem> metadata;
	private FingerprintDatabase fingerprintDB = null;
	private CurrentResult currentResult;
	private RecordingIdentificationController controller;
	private ProgressDialog contentUpdateWaitDialog;
	private SampleIdentifyListener otherListener;
	private Context context;
	public IdentificationHelper(Context ctx,SampleIdentifyListener l,String fpath){
		context = ctx;
		otherListener = l;
		onCreate(fpath);
	}
	
	
	/**
	 * A LicenseException anywhere in registration is only logged, so the fingerprint load at the
	 * end still starts.
	 */
	public void onCreate(final String demoLocalPath) {
		controller = new RecordingIdentificationController(
				getRecordingMode(), getQueryDuration(), getRecordingDuration());
		// Every recorder and search callback from the controller reaches the listener through this
		// inner handler.
		controller
				.setControllerEventsHandler(new ControllerEvents());
		setRecording(false);
		currentResult = new CurrentResult();

		try {
			InputStream is = null;
			SharedPreferences sharePref = context
					.getSharedPreferences("License_Config", Context.MODE_PRIVATE);

			// Component codes are read from the License_Config preferences under the keys shown. A
			// missing preference puts null into the map, and that null is registered like any
			// other value.
			Map<Integer, String> registrationCodes = new HashMap<Integer, String>();
			registrationCodes.put(1,
					sharePref.getString("xtr_id", null));
			registrationCodes.put(2,
					sharePref.getString("refdb_id", null));
			registrationCodes.put(5,
					sharePref.getString("predator_id", null));

			boolean isNotLoaded = false;
			// The licence copy in app-private storage is tried first, and the bundled asset is
			// used only when opening it throws.
			try {
				is = context
						.openFileInput(Settings.LICENSE_FILE);
			} catch (Exception e) {
				Log.i(getClass().getName(), "License not downloaded");
				isNotLoaded = true;
			}

			if (isNotLoaded) {
				// try to load license from assets folder
				try {
					is = context.getAssets().open(
							Settings.LICENSE_FILE);
				} catch (Exception e){
					Log.i(getClass().getName(), "License error:\n"+e.getMessage());
					// Rethrown as LicenseException so the outer catch logs it and setup goes on.
					throw new LicenseException("license file not found");
				}
			}

			String licenseString = License.getLicenseString(is);
			// The existing registration is dropped before the licence string and then each
			// component code are registered.
			License.deregister();
			License.register(context, licenseString,Settings.USER_ID);
			for (Map.Entry<Integer, String> e : registrationCodes.entrySet()) {
				License.registerComponent(e.getKey(), e.getValue());
			}
		} catch (LicenseException e) {
			Log.d(this.getClass().getName(), "License error:\n" + e.getMessage());
		}

		prepareFingerPrint(demoLocalPath);
	}



	/**
	 * The click toggles recording, using the controller's own state to decide the direction.
	 */
	public void startButtonClicked() {
		if (controller.isRecording())
			stopRecording();
		else {
			startRecording();
		}
	}


	/**
	 * Protected hooks so a subclass can change the mode and durations; startRecording reads them
	 * again on every start, while the constructor only uses their first values.
	 */
	protected RecordingIdentificationController.RecordingMode getRecordingMode() {
		return RecordingIdentificationController.RecordingMode.continuous;
	}

	protected int getQueryDuration() {
		return Settings.QUERY_DURATION;
	}

	protected int getRecordingDuration() {
		return Settings.RECORDING_DURATION;
	}

	/**
	 * Mode and durations are pushed to the controller before each start. The listener hears
	 * recorderStarted before the state change is logged.
	 */
	public void startRecording() {
		Log.d(getClass().getName(), "startRecording() ");

		controller.setRecordingMode(getRecordingMode());
		controller.setQueryDuration(getQueryDuration());
		controller.setRecordingDuration(getRecordingDuration());
		controller.startRecorder();
		otherListener.recorderStarted();
		setRecording(true);
	}

	public void stopRecording() {
		Log.d(getClass().getName(), "stopRecording() ");
		controller.stopRecorder();
		setRecording(false);
		otherListener.recorderStopped();
	}

	/**
	 * Only logs. The recording state lives in the controller, which is what isRecording reads.
	 */
	public void setRecording(boolean isRecording) {
		Log.d(getClass().getName(), "setRecording("+isRecording+") ");
	}

	public boolean isRecording() {
		return controller.isRecording();
	}

	/**
	 * The anonymous subclass adds the fingerprintInited callback after the background load.
	 * Because load goes through AsyncTask.execute, that callback arrives on the main thread.
	 */
	private void prepareFingerPrint(String demoLocalPath) {
		Log.d(getClass().getName(), "loadFingerPrint: " + demoLocalPath);
		addMetadata(demoLocalPath);

		fingerprintDB = new FingerprintDatabase(getMetadata(),context){
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				otherListener.fingerPrintInited();
			}
		};
		fingerprintDB.load();
	}

	@Override
	public void onContentUpdateFinished() {
		Log.d(getClass().getName(), "onContentUpdateFinished");
		// Clears the shared list once a content update completes.
		setMetadata(null);
	}

	@Override
	public void onContentUpdateProgress(int progress, int elementCount) {
		Log.d(getClass().getName(), "onContentUpdateProgress: progress="
				+ progress + " elementCount=" + elementCount);
	}

	@Override
	public void onContentUpdateError(String errorText) {
		Log.e(getClass().getName(), "onContentUpdateError: errorText="
				+ errorText);
	}

	protected List<MediaItem> getMetadata() {
		return metadata;
	}
	protected void setMetadata(List<MediaItem> metadata) {
		IdentificationHelper.metadata = metadata;
	}
	protected void addMetadata(String demoLocalPath) {
		metadata = new ArrayList<MediaItem>();
		MediaItemHolder mi = new MediaItemHolder(demoLocalPath);
		metadata.add(mi);
	}
	/**
	 * Linear, case-insensitive search by id. Null items and null ids are skipped, and null is
	 * returned when nothing matches.
	 */
	protected MediaItem getMetadataEntry(String id) {
		MediaItem ret = null;
		for (MediaItem item : getMetadata()) {
			if (item!=null && item.getId() != null && item.getId().equalsIgnoreCase(id)) {
				ret = item;
				break;
			}
		}
		return ret;
	}
	/**
	 * Configures the content service from the factory with a base URL and key, then starts a
	 * refresh. Progress, completion and errors go to the listener passed in, which need not be
	 * this object.
	 */
	protected void refreshContent(String demoContentUpdateBaseUrl, String demoContentKey,ContentUpdateListener demoContentUpdateListener) {
		LarsContent larsContent = LarsContentFactory.getLarsContent();
		larsContent.setBaseURL(demoContentUpdateBaseUrl);
		larsContent.setContentKey(demoContentKey);
		larsContent.refreshContent(context, demoContentUpdateListener);
	}

	/**
	 * Minimal MediaItem carrying only a local fingerprint path with origin local; every other
	 * property is null or false.
	 */
	class MediaItemHolder implements MediaItem {
		private String fingerprintLocalFilename;

		public MediaItemHolder(String demoLocalPath) {
			Log.d("IdentificationHelper", "adding new FP item with path: "
					+ demoLocalPath);
			this.fingerprintLocalFilename = demoLocalPath;
		}

		@Override
		public String getArtistName() {
			return null;
		}

		@Override
		public Bitmap getCouponBitmap(Context context) {
			return null;
		}

		@Override
		public String getCouponImageLocalFilename() {
			return null;
		}

		@Override
		public String getCouponImageRemoteUrl() {
			return null;
		}

		@Override
		public Bitmap getCoverBitmap(Context context) {
			return null;
		}

		@Override
		public String getCoverImageLocalFilename() {
			return null;
		}

		@Override
		public String getCoverImageRemoteUrl() {
			return null;
		}

		@Override
		public String getFingerprintLocalFilename() {
			return fingerprintLocalFilename;
		}

		@Override
		public String getFingerprintRemoteUrl() {
			return null;
		}

		@Override
		public String getId() {
			// A null id makes FingerprintDatabase derive one from the fingerprint content and hand
			// it to setId, which keeps nothing.
			return null;
		}

		@Override
		public MediaItem.Origin getOrigin() {
			return MediaItem.Origin.local;
		}

		@Override
		public String getShoplink() {
			return null;
		}

		@Override
		public String getTitle() {
			return null;
		}

		@Override
		public boolean hasCoupon() {
			return false;
		}

		@Override
		public void setId(String id) {
		}

	}

	/**
	 * Forwards controller callbacks to the outer listener, and for most of them also runs the base
	 * handler.
	 */
	private class ControllerEvents extends RecordingIdentificationController.ControllerEvents {
		@Override
		protected void recorderInited(int frequency, int channels) {
			otherListener.recorderInited(frequency, channels);
			super.recorderInited(frequency, channels);
		}

		@Override
		protected void recorderUpdate(short[] buffer,
				int bufferReadResult) {
			otherListener.recorderUpdate(buffer, bufferReadResult);
			super.recorderUpdate(buffer, bufferReadResult);
		}

		@Override
		protected void recorderRecorded(short[] samples,
				boolean shouldStopRecording) {
			// Samples that arrive once recording has stopped are ignored entirely.
			if (controller.isRecording()) {
				Log.d(getClass().getName(), "recorderRecorded samples: "+samples.length);
				super.recorderRecorded(samples, shouldStopRecording);
				if (shouldStopRecording) {
					// Stopping here calls recorderStopped on the listener before recorderRecorded
					// below delivers these same samples.
					stopRecording();
				}
				otherListener.recorderRecorded(samples, shouldStopRecording);
			}
		}

		@Override
		protected void recorderInitError() {
			Log.d(getClass().getName(), "recorderInitError");
			// Stopping first means the listener sees recorderStopped ahead of recorderInitError.
			stopRecording();
			otherListener.recorderInitError();
			super.recorderInitError();
		}

		@Override
		protected void earsError(RecordingIdentificationController.EarsType earsType,
				String errorMessage, Integer error_code) {
			Log.d(getClass().getName(), "earsError: "
					+ (error_code == null ? "" : "(" + error_code
							+ ")") + errorMessage);
			// Unlike the init error path, the listener gets earsError before recorderStopped.
			otherListener.earsError(earsType, errorMessage, error_code);
			stopRecording();
		}

		/**
		 * Only lars results are forwarded, and only while recording, when the top entry's
		 * confidence is at least Settings.CONFIDENCE_THRESHOLD.
		 */
		@Override
		protected void earsResult(RecordingIdentificationController.EarsType earsType,
				ArrayList<IdentifyResult> result, long searchDuration) {
			Log.d(getClass().getName(), "earsResult result: " + result + " searchDuration: "
					+ searchDuration);
			// only pass on confident lars results while still recording

			if (controller.isRecording()
					&& earsType == RecordingIdentificationController.EarsType.lars
					&& result != null && result.size() > 0 && result.get(0).getConfidence() >= Settings.CONFIDENCE_THRESHOLD) {
				// With a threshold of 50, a top result at 49 is dropped and one at 50 is passed
				// on. Only the first entry is checked, and the whole list is forwarded.
				otherListener.earsResult(earsType, result, searchDuration);
			}
		}
	}
}
