/*
 * Stores metadata entries in a "MetaData" SQLite table and keeps their cover and coupon images in
 * a separate ImageAdapter store, joining the two when rows are read. open() must run before any
 * other method, since it creates imageAdapter, dbHelper and db; close, clear and drop act on both
 * stores. Rows turn into entries through getEntry, which reads columns by position and resolves
 * each image id through ImageAdapter. Entries are written with replace, which inserts a row or, on
 * a conflicting key, replaces the old one.
 */
package com.nortaren.lars_content.impl.metadata.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.nortaren.lars_content.MediaItem;
import com.nortaren.lars_content.impl.metadata.AndroidMetadataEntry;
import com.nortaren.lars_content.impl.metadata.Coupon;

import java.util.ArrayList;
import java.util.List;

public class MetaDataAdapter implements MetaDataDatabase {
	private Context context;
	private DatabaseHelper dbHelper;
	private SQLiteDatabase db;
	private ImageAdapter imageAdapter;

	public MetaDataAdapter(Context ctx) {
		this.context = ctx;
	}

	@Override
	public MetaDataAdapter open() throws SQLException {
		imageAdapter = new ImageAdapter(context);
		imageAdapter.open();
		dbHelper = new DatabaseHelper(context);
		// getWritableDatabase may call DatabaseHelper.onCreate for a new file, or onUpgrade when
		// the stored schema version is below 2.
		db = dbHelper.getWritableDatabase();
		return this;
	}

	@Override
	public void close() {
		// Both fields are set only by open(), so calling this first throws NullPointerException.
		imageAdapter.close();
		dbHelper.close();
	}

	@Override
	public void replace(AndroidMetadataEntry entry) {
		ContentValues args = createContentValues(entry);
		db.replace("MetaData", null, args);
	}

	@Override
	public List<AndroidMetadataEntry> getAll() {
		// No ordering is requested, so entries come back in whatever order SQLite returns the
		// rows.
		Cursor c = db.query(true, "MetaData", null, null, null, null, null, null, null);
		List<AndroidMetadataEntry> entries = new ArrayList<AndroidMetadataEntry>();
		try {
			if (c != null) {
				while (c.moveToNext()) {
					entries.add(getEntry(c));
				} 
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return entries;
	}

	@Override
	public AndroidMetadataEntry get(String id) {
		AndroidMetadataEntry entry = null;
		// The id is bound as a parameter; with no matching row, entry stays null and null is
		// returned.
		Cursor c = db.query(true, "MetaData", null, "_id = ?",
				new String[]{id}, null, null, null, null);
		try {
			if (c != null) {
				if (c.moveToFirst()) {
					entry = getEntry(c);
				} 
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return entry;
	}

	@Override
	public void delete(String id) {
		db.delete("MetaData", "_id = ?", new String[]{id});
	}

	@Override
	public List<AndroidMetadataEntry> getDepreciatedEntries(String... retainIds) {
		List<AndroidMetadataEntry> entries;
		// With no ids to retain, every row counts as depreciated, so all entries are returned.
		if (retainIds == null || retainIds.length == 0) {
			entries = getAll();
		} else {
			entries = new ArrayList<AndroidMetadataEntry>();
			Cursor c = null;
			try {
				// one placeholder per retained id
				StringBuilder sb = new StringBuilder();
				// For retainIds {"a","b"} the loop builds "?,?", giving "NOT IN (?,?)" with a and
				// b bound in order.
				for (int i = 0; i < retainIds.length; i++) {
					if (i > 0) {
						sb.append(",");
					}
					sb.append("?");
				}
				String q = "SELECT * FROM MetaData WHERE _id NOT IN (" + sb.toString() + ")";
				c = db.rawQuery(q, retainIds);
				if (c != null) {
					while(c.moveToNext()) {
						entries.add(getEntry(c));
					} 
				}
			} finally { 
				if (c != null) {
					c.close();
				}
			}
		}
		return entries;
	}

	public void clear() {
		imageAdapter.clear();
		db.delete("MetaData", null, null);
	}

	public void drop() {
		imageAdapter.drop();
		if (db.isOpen()) {
			close();
		}
		// Uses the same name that DatabaseHelper passes to SQLiteOpenHelper, so this removes the
		// database file itself.
		context.deleteDatabase("MetaData");
	}

	@Override
	public int getImageUsage(long coverId) {
		int cnt;
		Cursor c = null;
		try {
			// COUNT yields exactly one row, so moveToFirst is not checked; the result is 0 when no
			// entry uses the cover.
			String q = "SELECT COUNT(_id) FROM MetaData WHERE coverId = ?";
			c = db.rawQuery(q, new String[] {Long.toString(coverId)});
			c.moveToFirst();
			cnt = c.getInt(0);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return cnt;
	}

	@Override
	public long getImageId(String url) {
		ImageAdapter.ImageDBEntry entry = imageAdapter.get(url);
		// -1 marks a missing image, the same value getEntry stores when a cover lookup fails.
		return entry != null ? entry.getId() : -1;
	}

	@Override
	public long insertImage(String localFile, String remoteUrl) {
		ImageAdapter.ImageDBEntry entry = new ImageAdapter.ImageDBEntry();
		entry.setLocalFilename(localFile);
		entry.setRemoteFilename(remoteUrl);
		return imageAdapter.insert(entry);
	}

	@Override
	public void deleteImage(long coverId) {
		imageAdapter.delete(coverId);
	}

	private ContentValues createContentValues(AndroidMetadataEntry entry) {
		ContentValues vals = new ContentValues();
		// getEntry reads columns by index 0 to 7 in this same order, so reads map back to fields
		// only while the table keeps this column order.
		vals.put("_id", entry.getId());
		vals.put("title", entry.getTitle());
		vals.put("artist", entry.getArtistName());
		vals.put("shoplink", entry.getShoplink());
		vals.put("localFPFilename", entry.getFilename());
		vals.put("remoteFPFilename", entry.getFingerprintRemoteUrl());
		vals.put("coverId", entry.getDefaultCoverId());
		vals.put("couponId", entry.getDefaultCouponId());
		return vals;
	}

	private AndroidMetadataEntry getEntry(Cursor c) {
		AndroidMetadataEntry e = new AndroidMetadataEntry();
		// basic entry members:
		e.setId(c.getString(0));
		e.setTitle(c.getString(1));
		e.setArtistName(c.getString(2));
		e.setShoplink(c.getString(3));
		e.setFilename(c.getString(4));
		e.setFingerprintRemoteUrl(c.getString(5));
		e.setOrigin(MediaItem.Origin.remote);
		// cover image:
		long coverId = c.getLong(6);
		ImageAdapter.ImageDBEntry img = imageAdapter.get(coverId);
		if (img!=null) {
			e.setDefaultCoverId(img.getId());	
			e.setCoverImageLocalFilename(img.getLocalFilename());
			e.setCoverImageRemoteUrl(img.getRemoteFilename());
		} else {
			e.setDefaultCoverId(-1L);
			e.setCoverImageLocalFilename(null);
			e.setCoverImageRemoteUrl(null);
		}
		// coupon:
		long couponId = c.getLong(7);
		// The coupon id is resolved through the same image store; the Coupon's filename is the
		// image's local file.
		img = imageAdapter.get(couponId);
		if (img!=null) {
			e.couponId = img.getId();
			e.setCoupon(new Coupon());
			e.getCoupon().setFilename(img.getLocalFilename());
			e.setCouponImageLocalFilename(img.getLocalFilename());
			e.setCouponImageRemoteUrl(img.getRemoteFilename());
		} else {
			e.couponId = -1L;
			e.setCoupon(null);
		}
		return e;
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context ctx) {
			// Raising the version number past 2 makes SQLiteOpenHelper call onUpgrade on existing
			// databases.
			super(ctx, "MetaData", null, 2);
		}
		@Override
		public void onCreate(SQLiteDatabase db) {
			MetaDataTable.onCreate(db);
		}
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			MetaDataTable.onUpgrade(db, oldVersion, newVersion);
		}
	}

}
