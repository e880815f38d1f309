/*
 * Downloads a film's files in the background and shows the progress on screen. loadFilmFiles
 * builds a progress dialog and a listener whose callbacks update the views on the UI thread, send
 * analytics events and speak the progress aloud. load adds that listener to the static list and
 * fetches the fingerprint, then the media or subtitles for the app type. It saves the film to My
 * Movies and tells the transport listener. While a download runs,
 * findExistigProgressAndAttachElements finds its listener by film title and swaps in new views;
 * the finally block removes the listener afterwards.
 */
package de.obvovex.transport;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.obvovex.DebeseApp;
import de.obvovex.async.PlatformDependentTask;
import de.obvovex.ga.GoogleAnalyticsHandler;
import de.obvovex.http.HttpClientHelper;
import de.obvovex.model.Film;
import de.obvovex.persist.DBHelper;
import de.obvovex.utils.Speaker;

import java.util.Date;
import java.util.concurrent.CopyOnWriteArrayList;

public class FilesLoader extends BaseLoader {
	ProgressDialog barProgressDialog;
	private Date lastDownloadDate;

	/**
	 * Static so listeners outlive any one loader or activity; entries exist only while a download
	 * runs, and findExistigProgressAndAttachElements looks them up by film title. Copy-on-write, as
	 * downloads add and remove entries in the background while the UI thread looks them up.
	 */
	private static CopyOnWriteArrayList<FileLoadProgressListener> progressListeners = new CopyOnWriteArrayList<FileLoadProgressListener>();

	public FilesLoader(Context context,	TransportListener transportListener, DebeseApp.Type appType) {
		super(context, transportListener);
		this.appType = appType;
	}

	@Override
	public void load(final Film film, final FileLoadProgressListener loadListener) {
		// The listener is added before the task starts, so a lookup made right after this call
		// finds it even before any background work runs.
		progressListeners.add(loadListener);
		PlatformDependentTask.Launcher.startPlatformDependentTask(new PlatformDependentTask(
				new AsyncTask<Void, Void, Boolean>() {
					
					@Override
					protected Boolean doInBackground(Void... params) {
						try {
							// The fingerprint is fetched first for every app type. If it throws,
							// no media or subtitles are fetched and the film is not saved.
							HttpClientHelper httpHelper = new HttpClientHelper(context, appType);
							// Load the FP
							film.setLocalFingerPath(httpHelper.loadFP(film));
							// Load the other content of the Film (audio files or
							// Subtitles,according to thi specific of the App)
							switch (appType) {
							case GRETA:
								film.setLocalMediaPath(httpHelper.loadMedia(film, loadListener));
								break;
							case STARKS:
								film.setLocalSubtitlesPath(httpHelper.loadSubtitles(film, loadListener));
								break;
							// Other app types get only the fingerprint, but the film is still
							// saved.
							default:
								break;
							}
							// Reached only when every fetch above returned without throwing.
							DBHelper.getInstance(context).addFilm(film, DBHelper.FilmSection.MY_MOVIES);
							transportListener.onComplete(true);
						} catch (Exception e) {
							loadListener.onFailed(e.toString());
							transportListener.onFailed(e);
						} finally {
							// Runs on success and on failure, so later lookups by this title
							// return null.
							progressListeners.remove(loadListener);
						}
						return null;
					}
				}) {
		});
	}
	
	public void loadFilmFiles(final Activity activity, final Film film, final ProgressBar pb, final TextView tv) {	
		// The announcement timer starts here, so nothing is spoken until more than 8 seconds after
		// the download begins.
		this.lastDownloadDate = new Date();
		Log.d("FilesLoader","Creating new Progress Listener");
		barProgressDialog = new ProgressDialog(activity);

		barProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		barProgressDialog.setProgress(0);
		barProgressDialog.setMax(100);
		barProgressDialog.setCancelable(false);

		// GRETA uses the audio file info; every other type uses the subtitle info.
		int totalSize	= (appType.equals(DebeseApp.Type.GRETA)) ? film.getAudioFileInfo() : film.getSubTitleFileInfo();
		final FileLoadProgressListener fl = new FileLoadProgressListener(pb, tv, film.getTitle(), totalSize, barProgressDialog) {

			@Override
			public void onStarted() {
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Log.d("FilesLoader","onStarted");
						// Views are left alone while the activity is finishing, but the analytics
						// event below is still sent.
						if(activity!=null && !activity.isFinishing()) {
							progressBar.setProgress(0);
							barProgressDialog.show();
							barProgressDialog.setProgress(0);
						}
						GoogleAnalyticsHandler.sendEventParams(context, 			
							"Download", 
							"Download Started", 
							film.getTitle(), 
							DebeseApp.getEmail(context));
					}

				});
			}

			@Override
			public void onProgressUpdate(final int percentage) {
				// The callback can arrive from the download thread, so view updates are posted to
				// the UI thread.
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Log.d("FilesLoader","onProgressUpdate");
						
						// update the progress bar and its text
						progressBar.setProgress(percentage);
						progressText.setText(percentage + "%");			
						
						// update the progress bar dialog
						barProgressDialog.setProgress(percentage);

						Date currentDate = new Date();

						// announce the progress at most every 8 seconds
						int secondsBetween = (int)((currentDate.getTime() - lastDownloadDate.getTime())/1000);

						if(secondsBetween > 8 ) {
							lastDownloadDate = currentDate;		
							Speaker.speak(context, progressText.getText().toString());				
						}
					}
				});
			}

			@Override
			public void onComplete() {
				Log.d("FilesLoader","onComplete");
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						barProgressDialog.hide();
					}
				});
				// Sent from the calling thread; only the dialog hide is posted to the UI thread.
				GoogleAnalyticsHandler.sendEventParams(context, 			
					"Download", 
					"Download Finished", 
					film.getTitle(), 
					DebeseApp.getEmail(context));
			}

			@Override
			public void onFailed(String message) {
				Log.e("FilmsListAdapter", "Error loading film: " + message);
				Log.d("FilesLoader","onFailed");
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						barProgressDialog.hide();
					}
				});
				GoogleAnalyticsHandler.sendEventParams(context, 			
					"Download", 
					"Download Failed", 
					film.getTitle(), 
					DebeseApp.getEmail(context));
				transportListener.onFailed(new Exception(message));
			}
		};
		
		// load the file asynchronously
		load(film, fl);
	}
	
	/**
	 * Linear scan by title. If two running downloads share a title, the one added first is
	 * returned.
	 */
	private static FileLoadProgressListener getListenerAttachTo(final Film film) {
		for(FileLoadProgressListener l : progressListeners) {
			if(l.getFilmName().equals(film.getTitle())){
				return l;
			}
		}
		
		return null;
	}

	/**
	 * Returns true when a download for this title is running, after its listener has been pointed
	 * at the given views; returns false and changes nothing otherwise.
	 */
	public static boolean findExistigProgressAndAttachElements(final Film film,  final ProgressBar pb, final TextView tv, final ProgressDialog barProgressDialog) {	
		FileLoadProgressListener attachElementsTo = getListenerAttachTo(film);
		if(attachElementsTo != null) {
			Log.d("FilesLoader","Progress Listener attached!");
			attachElementsTo.setProgressBar(pb);
			attachElementsTo.setProgressText(tv);
			attachElementsTo.setProgressDialog(barProgressDialog);
			return true;
		} else {		
			return false;
		}
	}
}
