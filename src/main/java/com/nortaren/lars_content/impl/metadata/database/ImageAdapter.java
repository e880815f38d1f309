/*
 * Keeps one row per downloaded image in the Images table of its own database, looked up by id or
 * by remote URL. open must be called before any query, insert or delete, since the database handle
 * is set only there. close releases the handle, and drop closes it and deletes the whole database
 * file.
 */
package com.nortaren.lars_content.impl.metadata.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The downloaded images (covers and coupons): id, local file name, remote URL. Kept in a
 * database of its own.
 */
public class ImageAdapter {
	private static final String DATABASE = "MetaDataImages";
	private final Context context;
	private DatabaseHelper dbHelper;
	/**
	 * Null until open is called.
	 */
	private SQLiteDatabase db;

	public ImageAdapter(Context ctx) {
		this.context = ctx;
	}

	public ImageAdapter open() {
		dbHelper = new DatabaseHelper(context);
		db = dbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		dbHelper.close();
	}

	public void clear() {
		db.delete("Images", null, null);
	}

	public void drop() {
		close();
		context.deleteDatabase(DATABASE);
	}

	public ImageDBEntry get(String remoteUrl) {
		return get("remoteFilename = ?", remoteUrl);
	}

	public ImageDBEntry get(long id) {
		return get("_id = ?", Long.toString(id));
	}

	/**
	 * Returns null when nothing matches and the first row when several do.
	 */
	private ImageDBEntry get(String where, String arg) {
		Cursor c = db.query("Images", new String[] {"_id", "localFilename", "remoteFilename"}, where,
				new String[] {arg}, null, null, null);
		try {
			if (!c.moveToFirst()) {
				return null;
			}
			ImageDBEntry e = new ImageDBEntry();
			e.setId(c.getLong(0));
			e.setLocalFilename(c.getString(1));
			e.setRemoteFilename(c.getString(2));
			return e;
		} finally {
			c.close();
		}
	}

	/** @return the id of the new image */
	public long insert(ImageDBEntry entry) {
		ContentValues vals = new ContentValues();
		vals.put("localFilename", entry.getLocalFilename());
		vals.put("remoteFilename", entry.getRemoteFilename());
		// SQLiteDatabase.insert returns -1 on failure, so a failed insert yields the same -1 that
		// marks no image.
		entry.setId(db.insert("Images", null, vals));
		return entry.getId();
	}

	public void delete(long id) {
		db.delete("Images", "_id = ?", new String[] {Long.toString(id)});
	}

	public static class ImageDBEntry {
		private long id = -1;
		private String localFilename;
		private String remoteFilename;

		public long getId() { return id; }
		public void setId(long id) { this.id = id; }
		public String getLocalFilename() { return localFilename; }
		public void setLocalFilename(String localFilename) { this.localFilename = localFilename; }
		public String getRemoteFilename() { return remoteFilename; }
		public void setRemoteFilename(String remoteFilename) { this.remoteFilename = remoteFilename; }
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context ctx) {
			super(ctx, DATABASE, null, 1);
		}
		@Override
		public void onCreate(SQLiteDatabase db) {
			// AUTOINCREMENT keeps SQLite from reusing the ids of deleted rows, so a stale id never
			// names a newer image.
			db.execSQL("CREATE TABLE Images (_id INTEGER PRIMARY KEY AUTOINCREMENT, localFilename TEXT, "
					+ "remoteFilename TEXT)");
		}
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// An upgrade drops all stored image rows.
			db.execSQL("DROP TABLE IF EXISTS Images");
			onCreate(db);
		}
	}
}
