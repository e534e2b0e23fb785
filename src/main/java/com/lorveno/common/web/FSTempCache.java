/*
 * Stores cache entries as rows of key, bytes and put time in one SQLite table, and returns a row
 * only while it is younger than the timeout given to the constructor. Each method gets its
 * database from the helper on every call, and the helper creates the table the first time the file
 * is opened.
 */
package com.lorveno.common.web;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * FSCache kept in an SQLite file; an entry is valid for mTimeout milliseconds after it was put.
 * Used from the services, the picture threads and the main thread, hence synchronized.
 */
public class FSTempCache extends FSCache {

	private static final String TABLE = "cache";

	private final long mTimeout;
	private final SQLiteOpenHelper mDbHelper;

	public FSTempCache(Context context, long timeoutMillis, String dbFileName) {
		mTimeout = timeoutMillis;
		// The schema is version 1 and onUpgrade is empty, so raising the version would leave the
		// existing table as it is.
		mDbHelper = new SQLiteOpenHelper(context, dbFileName, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + TABLE + " (key TEXT PRIMARY KEY, data BLOB, time INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	@Override
	public synchronized byte[] get(String key) {
		if (key == null) {
			return null;
		}
		byte[] data = null;
		Cursor cursor = mDbHelper.getReadableDatabase().query(TABLE, new String[] { "data", "time" },
				"key = ?", new String[] { key }, null, null, null);
		try {
			// With a timeout of 60000, a row put 60000 ms ago is still returned but one put 60001
			// ms ago gives null. A stale row stays in the table until a put replaces it or remove
			// or flush deletes it.
			if (cursor.moveToFirst() && System.currentTimeMillis() - cursor.getLong(1) <= mTimeout) {
				data = cursor.getBlob(0);
			}
		} finally {
			cursor.close();
		}
		return data;
	}

	@Override
	public synchronized void put(String key, byte[] data) {
		// A null key or null data is ignored, so no null ever reaches the table.
		if (key == null || data == null) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put("key", key);
		values.put("data", data);
		values.put("time", System.currentTimeMillis());
		// CONFLICT_REPLACE on the primary key makes a second put for the same key overwrite the
		// bytes and restart its time.
		mDbHelper.getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	@Override
	public synchronized void remove(String key) {
		if (key != null) {
			mDbHelper.getWritableDatabase().delete(TABLE, "key = ?", new String[] { key });
		}
	}

	@Override
	public synchronized void flush() {
		mDbHelper.getWritableDatabase().delete(TABLE, null, null);
	}
}
