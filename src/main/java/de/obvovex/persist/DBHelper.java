/*
 * Stores film JSON in a single SQLite table, where each row carries one of three section flags.
 * Writes go through addFilm, which fills the id, the JSON and one flag column, and lets the table
 * stamp savedDate itself. Reads parse the JSON and the UTC savedDate back into Film objects, and
 * one of them also filters by country. Every instance method synchronizes on the shared Lock
 * string. Static flags record whether a section was downloaded within the last five minutes.
 */
package de.obvovex.persist;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.obvovex.model.Film;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class DBHelper extends SQLiteOpenHelper {

	// All Static variables
	// Database Version
	private static final int DATABASE_VERSION = 5;

	// Database Name
	private static final String DATABASE_NAME = "Debese-Starks";

	// Films table name
	private static final String TABLE_FILMS = "films";


	/**
	 * volatile makes a thread that sees a non-null instance in getInstance also see it fully
	 * constructed.
	 */
	private static volatile DBHelper instance;

	private static String Lock = "dblock";

	/**
	 * The first null check skips locking once the helper exists, and the second, inside the lock,
	 * stops two threads from both constructing it. The application context keeps the singleton
	 * from holding a shorter-lived context.
	 */
	public static DBHelper getInstance(final Context ctx) {
		if (instance == null) {
			synchronized (DBHelper.class) {
				if (instance == null)
					instance = new DBHelper(ctx.getApplicationContext());
			}
		}
		return instance;
	}

	private DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * The name and version arguments are ignored, so this constructor always opens DATABASE_NAME
	 * at DATABASE_VERSION; only the factory is passed through.
	 */
	public DBHelper(Context context, String name,
					SQLiteDatabase.CursorFactory factory, int version) {
		super(context, DATABASE_NAME, factory, DATABASE_VERSION);
	}

	public interface FilmContract {
		String _ID = "_id";
		String ID = "id";
		String JSON = "json";
		String SAVED_DATE = "savedDate";
		/**
		 * A row's section columns are 0 or 1, and addFilm sets exactly one of them, so one id can
		 * have a separate row per section. UNIQUE over the id and all three flags with ON CONFLICT
		 * REPLACE means adding id "42" to MY_MOVIES twice leaves one row whose savedDate is the
		 * time of the second insert.
		 */
		String CREATE_FILM_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_FILMS
				+ "(" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + ID	+ " TEXT NOT NULL," + JSON	+ " TEXT," + SAVED_DATE + " TIMESTAMP DEFAULT CURRENT_TIMESTAMP,"
				+ FilmSection.ALL_MOVIES.name() + " INTEGER DEFAULT 0, "
				+ FilmSection.PREVIEW_MOVIES.name() + " INTEGER DEFAULT 0, "
				+ FilmSection.MY_MOVIES.name() + " INTEGER DEFAULT 0, "
				+ "UNIQUE(" + ID + ", " + FilmSection.ALL_MOVIES.name() + ", " + FilmSection.MY_MOVIES.name() + ", " + FilmSection.PREVIEW_MOVIES.name()+ ") ON CONFLICT REPLACE)";
	}

	public enum FilmSection{
		ALL_MOVIES,
		MY_MOVIES,
		PREVIEW_MOVIES
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(FilmContract.CREATE_FILM_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drop older table if existed
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_FILMS);

		// Create tables again
		onCreate(db);
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Opening with a lower version fails instead of silently recreating the table.
		throw new SQLiteException("Can't downgrade database from version " + oldVersion + " to " + newVersion);
	}


	/**
	 * Rows are inserted with CONFLICT_IGNORE, so films already present in the section keep their
	 * old JSON and savedDate. The section is marked downloaded only after the loop finishes.
	 */
	public void setFilmSet(ArrayList<Film> fList, FilmSection where){
		synchronized (Lock) {
			SQLiteDatabase db = this.getWritableDatabase();
			for(Film f : fList){
				addFilm(f, db, false, where);
			}
			setAlreadyDownloaded(where);
		}
	}

	// Adding new film
	public void addFilm(Film f, FilmSection where) {
		synchronized (Lock) {
			SQLiteDatabase db = this.getWritableDatabase();
			addFilm(f, db, true, where);
		}
	}

	/**
	 * A null db opens the writable database. replace chooses INSERT OR REPLACE or INSERT OR
	 * IGNORE, and this statement-level choice overrides the table's ON CONFLICT REPLACE clause.
	 */
	public void addFilm(Film f, SQLiteDatabase db, boolean replace, FilmSection where) {
		synchronized (Lock) {

			if(db == null)
				db = this.getWritableDatabase();

			ContentValues values = new ContentValues();
			values.put(FilmContract.ID, f.getId());
			values.put(FilmContract.JSON, f.getJson().toString());
			// The other section columns take their default of 0.
			values.put(where.name(), 1);

			db.insertWithOnConflict(TABLE_FILMS, null, values, replace ? SQLiteDatabase.CONFLICT_REPLACE : SQLiteDatabase.CONFLICT_IGNORE);
		}
	}

	private static final char quote = '\'';
	private static final String equals = "=";


	public ArrayList<Film> getSavedFilms(FilmSection where){
		synchronized (Lock) {
			// Films are filtered to country "DE".
			return getSavedFilms(where, "DE");
		}
	}

	/**
	 * Country filtering happens in Java after loading, and films without a country list are
	 * dropped. A ParseException skips only its own row, but a JSONException on any row ends the
	 * scan and returns the films gathered so far.
	 */
	public ArrayList<Film> getSavedFilms(FilmSection where, String country){
		synchronized (Lock) {
			ArrayList<Film> result = new ArrayList<Film>();
			Film film = null;

			try {
				SQLiteDatabase db = this.getWritableDatabase();
				// The column name comes from the enum constant; only the flag value is bound as a
				// parameter.
				String selection = " WHERE " + where.name() + " = ?";
				String[] selectionArgs = { "1" };

				String selectQuery = "SELECT  * FROM " + TABLE_FILMS + selection;
				if(db.isOpen()){
					Cursor cursor = db.rawQuery(selectQuery, selectionArgs);
					if (cursor.moveToFirst()) {
						do {
							JSONObject film_json = new JSONObject(cursor.getString(cursor.getColumnIndex(FilmContract.JSON)));
							String timeString = cursor.getString(cursor.getColumnIndex(FilmContract.SAVED_DATE));
							// CURRENT_TIMESTAMP is written by SQLite as "yyyy-MM-dd HH:mm:ss" in UTC.
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							// SQLite's CURRENT_TIMESTAMP is UTC, so parsing in the device zone
							// would shift the saved time.
							sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
							Date mDate = null;
							try {
								mDate = sdf.parse(timeString);
								long timeInMilliseconds = mDate.getTime();
								film = new Film(film_json, timeInMilliseconds);
								if (film != null && film.getCountriesList() != null) {
									if(film.getCountriesList().contains(country)) {
										Log.i("Film", film.getoTitle()+ " is from " + country);
										result.add(film);
									}
								}
							} catch (ParseException e) {
								e.printStackTrace();
							}
						} while (cursor.moveToNext());

					}
					cursor.close();
				}else{
					Log.d("DBHelper", "getSavedFilms - db is closed");
				}
				db.close();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return result;
		}
	}

	/**
	 * Returns rows of every section, so a film saved in two sections appears twice. Parse errors
	 * are handled as in the filtered overload.
	 */
	public ArrayList<Film> getSavedFilms(){
		synchronized (Lock) {
			ArrayList<Film> result = new ArrayList<Film>();
			Film film = null;

			try {
				SQLiteDatabase db = this.getWritableDatabase();
				String[] selectionArgs = { "1" };

				String selectQuery = "SELECT  * FROM " + TABLE_FILMS + ";";
				Cursor cursor = db.rawQuery(selectQuery, null);
				if (cursor.moveToFirst()) {
					do {
						JSONObject film_json = new JSONObject(cursor.getString(cursor.getColumnIndex(FilmContract.JSON)));
						String timeString = cursor.getString(cursor.getColumnIndex(FilmContract.SAVED_DATE));
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
						Date mDate = null;
						try {
							mDate = sdf.parse(timeString);
							long timeInMilliseconds = mDate.getTime();
							film = new Film(film_json, timeInMilliseconds);
							result.add(film);
						} catch (ParseException e) {
							e.printStackTrace();
						}
					} while (cursor.moveToNext());
				}
				cursor.close();
				db.close();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return result;
		}
	}

	// Deleting single film
	public void deleteFilm(String idString) {
		synchronized (Lock) {
			Log.d("DBHelper", "removing film " + idString);
			SQLiteDatabase db = this.getWritableDatabase();
			// Only the MY_MOVIES row is removed; copies of the same id in other sections stay.
			db.delete(TABLE_FILMS, FilmContract.ID + "=? AND " + FilmSection.MY_MOVIES.name() + "= 1", new String[]{idString});
			db.close();
		}
	}

	// Check if film is exist
	public boolean isFilmExist(String id, FilmSection where) {
		synchronized (Lock) {
			boolean isExist = false;
			String selectQuery = "SELECT *  FROM " + TABLE_FILMS + " WHERE " + FilmContract.ID + " = ? AND " + where.name() + " = ?";
			SQLiteDatabase db = this.getWritableDatabase();
			Cursor cursor = db.rawQuery(selectQuery, new String[]{id, "1"});
			// True when at least one row matches both the id and the section flag.
			isExist = (cursor.moveToFirst());
			cursor.close();
			return isExist;
		}
	}


	// Getting single film
	public Film getFilm(String idString, FilmSection where) {
		// Returns the first matching row as a Film, or null when there is no row or its JSON or
		// date fails to parse. Any exception is caught and printed.
		synchronized (Lock) {
			Film film = null;

			try {
				String selectQuery = "SELECT * FROM " + TABLE_FILMS + " WHERE " + FilmContract.ID + " = ? AND " + where.name() + " = ?";

				SQLiteDatabase db = this.getWritableDatabase();

				Cursor cursor = db.rawQuery(selectQuery, new String[]{idString, "1"});

				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					JSONObject json = new JSONObject(cursor.getString(cursor.getColumnIndex(FilmContract.JSON)));
					String timeString = cursor.getString(cursor.getColumnIndex(FilmContract.SAVED_DATE));
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
					Date mDate = null;
					try {
						mDate = sdf.parse(timeString);
						long timeInMilliseconds = mDate.getTime();
						film = new Film(json, timeInMilliseconds);
						cursor.close();
						return film;
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}

				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return film;
		}
	}

	/**
	 * Only PREVIEW_MOVIES and ALL_MOVIES rows are deleted, so passing MY_MOVIES does nothing. The
	 * download flags are not reset here.
	 */
	public void clearSavedFilms(FilmSection where) {
		synchronized (Lock) {
			if(where == FilmSection.PREVIEW_MOVIES){
				SQLiteDatabase db = this.getWritableDatabase();
				String whereClause = where.name() + "= 1";
				db.delete(TABLE_FILMS, whereClause, null);
				if(db != null && db.isOpen())
					db.close();
			}
			if(where == FilmSection.ALL_MOVIES){
				SQLiteDatabase db = this.getWritableDatabase();
				String whereClause = where.name() + "= 1";
				db.delete(TABLE_FILMS, whereClause, null);
				if(db != null && db.isOpen())
					db.close();
			}
		}
	}

	public void clearSavedFilms() {
		synchronized (Lock) {
			SQLiteDatabase db = this.getWritableDatabase();
			// A null where clause deletes every row in all sections.
			db.delete(TABLE_FILMS, null, null);
			db.close();
		}
	}

	/**
	 * Process-wide state shared by the two static methods below, which do not take Lock.
	 */
	private static boolean ALREADY_DOWNLOADED_ALL_MOVIES = false;
	private static boolean ALREADY_DOWNLOADED_PREVIEW_MOVIES = false;
	private static Date LAST_SERVER_UPDATE = null;

	/**
	 * Both flags are cleared once more than five whole minutes have passed since the last
	 * setAlreadyDownloaded. With integer division, 5 min 59 s gives 5 and the flag stays true,
	 * while 6 min gives 6 and the flag resets. MY_MOVIES always reports false.
	 */
	public static boolean isAlreadyDownloaded(FilmSection section){
		boolean result = false;
		//Check last server update
		if(LAST_SERVER_UPDATE != null){
			Date currentDate = new Date();
			long currentMinutes = (currentDate.getTime() - LAST_SERVER_UPDATE.getTime()) / (60*1000);
			if(currentMinutes > 5){
				ALREADY_DOWNLOADED_ALL_MOVIES = false;
				ALREADY_DOWNLOADED_PREVIEW_MOVIES = false;
			}
		}

		switch (section){
			case ALL_MOVIES:
				result = ALREADY_DOWNLOADED_ALL_MOVIES;
				break;
			case MY_MOVIES:
				break;
			case PREVIEW_MOVIES:
				result = ALREADY_DOWNLOADED_PREVIEW_MOVIES;
				break;
		}
		return result;
	}

	public static void setAlreadyDownloaded(FilmSection section){
		switch (section){
			case ALL_MOVIES:
				ALREADY_DOWNLOADED_ALL_MOVIES = true;
				break;
			case MY_MOVIES:
				break;
			case PREVIEW_MOVIES:
				ALREADY_DOWNLOADED_PREVIEW_MOVIES = true;
				break;
		}
		// MY_MOVIES sets no flag but still refreshes this timestamp, which delays the expiry of
		// the other two flags.
		LAST_SERVER_UPDATE = new Date();
	}
}
