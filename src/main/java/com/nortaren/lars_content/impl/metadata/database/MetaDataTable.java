/*
 * Creates the MetaData table, one row per media item keyed by its text id, with title, artist,
 * shoplink, fingerprint file names and cover and coupon image ids; an upgrade drops the table with
 * all its rows.
 */
package com.nortaren.lars_content.impl.metadata.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * The MetaData table; MetaDataAdapter reads its columns by position.
 */
public class MetaDataTable {

	public static void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE MetaData (_id TEXT PRIMARY KEY, title TEXT, artist TEXT, shoplink TEXT, "
				+ "localFPFilename TEXT, remoteFPFilename TEXT, coverId INTEGER, couponId INTEGER)");
	}

	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS MetaData");
		onCreate(db);
	}
}
