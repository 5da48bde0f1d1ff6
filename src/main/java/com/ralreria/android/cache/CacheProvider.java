/*
 * Exposes the cache table through a ContentProvider. Every call ignores the uri, works on
 * CacheFiles.TABLE_NAME, and passes selection and arguments straight to SQLite. insert and update
 * add timestamps the caller left out. The helper is made in onCreate, but the database is opened
 * only on the first query or write.
 */
package com.ralreria.android.cache;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * 缓存记录的ContentProvider，数据保存在{@link CacheFiles#createTable}建立的表中
 */
public class CacheProvider extends ContentProvider {

	public static final String AUTHORITY = CacheConstants.PACKAGE_NAME + ".cache";

	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

	private static final String DATABASE_NAME = "cache.db";

	private static final int DATABASE_VERSION = 1;

	private SQLiteOpenHelper mOpenHelper;

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			// Version 1 with an empty onUpgrade: raising DATABASE_VERSION would leave the old
			// table as it is.
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			CacheFiles.createTable(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	@Override
	public boolean onCreate() {
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		// One type for every uri, since the uri is never parsed.
		return CacheFiles.CONTENT_TYPE;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		return mOpenHelper.getReadableDatabase().query(CacheFiles.TABLE_NAME, projection,
				selection, selectionArgs, null, null, sortOrder);
	}

	/**
	 * update_time and access_time are NOT NULL; CacheFiles gives neither, so they are stamped
	 * here when absent.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// A single timestamp is used for both, so a new row starts with update_time equal to
		// access_time.
		long now = System.currentTimeMillis();
		if (!values.containsKey(CacheFiles.UPDATE_TIME)) {
			values.put(CacheFiles.UPDATE_TIME, now);
		}
		if (!values.containsKey(CacheFiles.ACCESS_TIME)) {
			values.put(CacheFiles.ACCESS_TIME, now);
		}
		long id = mOpenHelper.getWritableDatabase().insert(CacheFiles.TABLE_NAME, null, values);
		// SQLiteDatabase.insert returns -1 on failure, which becomes a null uri. Otherwise the row
		// id is appended, e.g. row 7 gives the given uri followed by /7.
		return id < 0 ? null : ContentUris.withAppendedId(uri, id);
	}

	/**
	 * A new file for an existing row is new content, so update_time is stamped with it.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// An update that sets only access_time or expires leaves update_time alone.
		if (values.containsKey(CacheFiles.FILE_PATH) && !values.containsKey(CacheFiles.UPDATE_TIME)) {
			values.put(CacheFiles.UPDATE_TIME, System.currentTimeMillis());
		}
		// Returns the number of rows changed.
		return mOpenHelper.getWritableDatabase().update(CacheFiles.TABLE_NAME, values, selection,
				selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return mOpenHelper.getWritableDatabase().delete(CacheFiles.TABLE_NAME, selection,
				selectionArgs);
	}
}
