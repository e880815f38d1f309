/*
 * Fetches film lists from the server in the background and replaces the matching section saved in
 * the database. loadFullFilms fetches current and other films into All Movies. loadVorchauFilms
 * fetches upcoming films into Preview Movies. Each shows the loading dialog and then passes the
 * list or the exception to the transport listener.
 */
package de.obvovex.transport;

import android.content.Context;
import android.os.AsyncTask;

import de.obvovex.DebeseApp;
import de.obvovex.async.PlatformDependentTask;
import de.obvovex.http.HttpClientHelper;
import de.obvovex.model.Film;
import de.obvovex.persist.DBHelper;

import java.util.ArrayList;

public class FilmsListLoader extends BaseLoader {
	private static final String GRETA_URL = "http://www.licenses.example/gslicense/android/greta/Greta_license.xml";
	private static final String STARKS_URL = "http://www.licenses.example/gslicense/android/starks/Starks_license.xml";

	/**
	 * Set by the last load call; each load takes them as they are when it starts.
	 */
	boolean full = false;
	boolean vorschau = false;
	DebeseApp.Type type;

	public FilmsListLoader(Context context,	TransportListener transportListener, DebeseApp.Type appType) {
		super(context, transportListener);
		this.appType = appType;
		type = appType;
	}

	public void loadFullFilms() {
		// vorschau is not reset here, but full is checked first, so it takes precedence.
		full = true;
		load();
	}

	public void loadVorchauFilms() {
		full = false;
		vorschau = true;
		load();
	}

	@Override
	protected void load() {
		// Local copies let the background task use the values from this call even if another load
		// call changes the fields.
		final boolean full = this.full, vorschau = this.vorschau;
		showDialog();
		PlatformDependentTask.Launcher.startPlatformDependentTask(new PlatformDependentTask(
				new AsyncTask<Void, Void, Boolean>() {
					
					@Override
					protected Boolean doInBackground(Void... params) {
						try {
							HttpClientHelper httpHelper = new HttpClientHelper(context, appType);
							ArrayList<Film> films = null;
							// If neither flag is set, films stays null and onComplete receives
							// null.
							if (full) {
								films = httpHelper.getCurrentFilms();
								films.addAll(httpHelper.getOtherFilms());
								// The fetch comes before the clear, so a failed fetch leaves the
								// saved section as it was. Clearing before setting leaves only the
								// new list.
								DBHelper.getInstance(context).clearSavedFilms(DBHelper.FilmSection.ALL_MOVIES);
								DBHelper.getInstance(context).setFilmSet(films,DBHelper.FilmSection.ALL_MOVIES);
							} else if(vorschau) {
								films = httpHelper.getUpcomingFilms();
								DBHelper.getInstance(context).clearSavedFilms(DBHelper.FilmSection.PREVIEW_MOVIES);
								DBHelper.getInstance(context).setFilmSet(films,DBHelper.FilmSection.PREVIEW_MOVIES);
							}
							transportListener.onComplete(films);
						} catch (Exception e) {
							e.printStackTrace();
							transportListener.onFailed(e);
						}
						// Runs after both the success path and the failure path, on the background
						// thread.
						hideDialog();
						return null;
					}
				}) {
		});
	}
}
