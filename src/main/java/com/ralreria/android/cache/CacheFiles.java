/*
 * Maps each request to a cached file through rows in a content-provider table. Each row is keyed
 * by URL, a hash of the request params, and the auth level. getCacheFile and insertCache build
 * that key in the same way and must stay in step: getCacheFile looks up and checks expiry, and
 * insertCache updates the row or adds a new one. removeExpiredEntries deletes expired rows with
 * their files, then trims the table to the size limit. createTable defines the columns both rely
 * on.
 */
package com.ralreria.android.cache;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.liqucn.util.NetworkUtil;
import android.liqucn.util.SQLUtil;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class CacheFiles implements BaseColumns {

	public static final String URL = "URL";

	public static final String EXPIRES = "expires";

	public static final String POSTHASH = "post_hash";

	public static final String AUTHLEVEL = "auth_level";

	public static final String UPDATE_TIME = "update_time";

	public static final String ACCESS_TIME = "access_time";

	public static final String FILE_PATH = "file_path";

	public static final String CONTENT_NAME = "cache_content";

	static final String TABLE_NAME = CONTENT_NAME;

	public static final Uri CONTENT_URI = Uri.withAppendedPath(
		CacheProvider.CONTENT_URI, CONTENT_NAME);

	public static final String CONTENT_TYPE =
		"vnd.android.cursor.dir/" + CacheConstants.PACKAGE_NAME + ".cache";

	public static final String CONTENT_ITEM_TYPE =
		"vnd.android.cursor.item/" + CacheConstants.PACKAGE_NAME + ".cache";

	/**
	 * The args arrays below list their values in this same column order: URL, hash, auth level.
	 */
	private static final String WHERE = SQLUtil.getSelectionAnd(new String[]{
		URL, POSTHASH, AUTHLEVEL
	});

	private static final String WHERE_ID = SQLUtil.getSelectionAnd(new String[]{
		_ID
	});

	/**
	 * Returns the cached file, or null if there is no row, the file is missing, or the entry
	 * expired while the network is up (its row and file are then deleted). Expired entries are
	 * still returned offline, and every hit refreshes ACCESS_TIME.
	 */
	public static File getCacheFile(Context context, CacheManager manager,
		RequestInfo info) {
		// Null params hash to the string "0", the same as the POSTHASH column default.
		String[] args = new String[3];
		args[0] = info.mUri;
		if (info.mParams != null) {
			args[1] = String.valueOf(info.mParams.hashCode());
		} else {
			args[1] = "0";
		}
		args[2] = String.valueOf(info.mAuthLevel);

		File file = null;
		ContentResolver cr = context.getContentResolver();
		Cursor cursor = cr.query(CONTENT_URI, null, WHERE, args, null);
		if (cursor != null) {
			try {
				if (!cursor.moveToFirst()) {
					return file;
				}
				String filePath = cursor.getString(cursor
					.getColumnIndexOrThrow(FILE_PATH));
				long expires = cursor.getLong(cursor
					.getColumnIndexOrThrow(EXPIRES));
				long updateTime = cursor.getLong(cursor
					.getColumnIndexOrThrow(UPDATE_TIME));
				file = new File(filePath);
				if (file.exists()) {
					// An entry with EXPIRES_NO_LIMIT never expires
					if (expires != RequestInfo.EXPIRES_NO_LIMIT) {
						long ctime = System.currentTimeMillis();
						// The entry is expired once now passes updateTime + expires; for example,
						// with updateTime 1,000,000 and expires 3,600,000 it expires after
						// 4,600,000. Offline, an expired file is still returned.
						if (ctime - (expires + updateTime) > 0 && NetworkUtil.isNetworkAvailable(context)) {
							cr.delete(CONTENT_URI, WHERE, args);
							file.delete();
							file = null;
						} else {
							ContentValues values = new ContentValues();
							values.put(ACCESS_TIME, ctime);
							cr.update(CONTENT_URI, values, WHERE, args);
						}
					} else {
						ContentValues values = new ContentValues();
						values.put(ACCESS_TIME, System.currentTimeMillis());
						cr.update(CONTENT_URI, values, WHERE, args);
					}
				} else {
					// A row whose file is gone is deleted, so a later insertCache adds a fresh row
					// in place of updating.
					cr.delete(CONTENT_URI, WHERE, args);
					file = null;
				}
			} catch (Exception e) {
				Log.w(CacheConstants.TAG, e.getLocalizedMessage(), e);
			} finally {
				try {
					cursor.close();
				} catch (Exception ignored) {
				}
			}
		}
		return file;
	}

	/**
	 * Updates the row matching the request key, or inserts a new one when no row matches.
	 */
	static void insertCache(Context context, RequestInfo info, File file) {
		String[] args = new String[3];
		args[0] = info.mUri;
		if (info.mParams != null) {
			args[1] = String.valueOf(info.mParams.hashCode());
		} else {
			args[1] = "0";
		}
		args[2] = String.valueOf(info.mAuthLevel);

		ContentResolver cr = context.getContentResolver();
		ContentValues values = new ContentValues();
		values.put(URL, info.mUri);
		values.put(FILE_PATH, file.getAbsolutePath());
		values.put(EXPIRES, info.mExpires);
		// Stores the same hash string the lookup key uses, so later queries match this row.
		values.put(POSTHASH, args[1]);
		values.put(AUTHLEVEL, info.mAuthLevel);

		Cursor cursor = cr.query(CONTENT_URI, null, WHERE, args, null);
		if (cursor != null && cursor.moveToFirst()) {
			cr.update(CONTENT_URI, values, WHERE, args);
		} else {
			cr.insert(CONTENT_URI, values);
		}
		if (cursor != null) {
			cursor.close();
		}
	}

	static void removeCache(Context context, String where, String[] whereArgs) {
		context.getContentResolver().delete(CONTENT_URI, where, whereArgs);
	}

	static void removeExpiredEntries(Context context) {
		// Locking on the class keeps two purges in this process from deleting the same rows at
		// once.
		synchronized (CacheFiles.class) {
			String[] proj = new String[]{
				_ID, FILE_PATH, UPDATE_TIME, ACCESS_TIME, EXPIRES
			};
			ContentResolver cr = context.getContentResolver();
			Cursor cursor = cr.query(CONTENT_URI, proj, null, null, null);
			if (cursor != null) {
				// Loads every row into memory before deleting anything, so the cursor is closed
				// before any deletes run.
				int maxCount = cursor.getCount();
				ArrayList<CacheInfo> caches = new ArrayList<CacheInfo>(maxCount);
				for (int i = 0; i < maxCount; i++) {
					cursor.moveToPosition(i);
					CacheInfo info = new CacheInfo();
					info.id = cursor.getInt(cursor.getColumnIndex(_ID));
					info.filePath = cursor
						.getString(cursor.getColumnIndex(FILE_PATH));
					info.updateTime = cursor.getLong(cursor
						.getColumnIndex(UPDATE_TIME));
					info.accessTime = cursor.getLong(cursor
						.getColumnIndex(ACCESS_TIME));
					info.expires = cursor.getLong(cursor
						.getColumnIndex(EXPIRES));
					caches.add(info);
				}
				cursor.close();

				// Drop expired entries first, then trim the rest down to MAX_CACHES by access order
				Collections.sort(caches, new ListSortor.CacheExpiredSortor());
				long time = System.currentTimeMillis();
				Iterator<CacheInfo> iter = caches.iterator();
				// The loop relies on CacheExpiredSortor putting the soonest-expiring rows first
				// and stops at the first unexpired one. Rows with EXPIRES_NO_LIMIT are skipped.
				while (iter.hasNext()) {
					CacheInfo info = iter.next();
					if (info.expires == RequestInfo.EXPIRES_NO_LIMIT) {
						continue;
					}
					// Uses <=, so an entry at exactly updateTime + expires is purged here, though
					// getCacheFile would still return it.
					if (info.updateTime + info.expires <= time) {
						if (!TextUtils.isEmpty(info.filePath)) {
							new File(info.filePath).delete();
						}
						cr.delete(CONTENT_URI, WHERE_ID, new String[]{
							String.valueOf(info.id)
						});
						iter.remove();
					} else {
						break;
					}
				}

				if (caches.size() > CacheConstants.MAX_CACHES) {
					Collections.sort(caches, new ListSortor.CacheAccessSortor());
					// Walks down from the end, so remove(i) never shifts an index still to be
					// visited; with 2005 rows, indices 2004 to 2000 go, five in all.
					for (int i = caches.size() - 1; i >= CacheConstants.MAX_CACHES; i--) {
						CacheInfo info = caches.get(i);
						if (!TextUtils.isEmpty(info.filePath)) {
							new File(info.filePath).delete();
						}

						cr.delete(CONTENT_URI, WHERE_ID, new String[]{
							String.valueOf(info.id)
						});
						caches.remove(i);
					}
				}
			}
		}
	}

	/**
	 * Column types and defaults here must match what insertCache writes and what the queries read.
	 */
	static final void createTable(SQLiteDatabase db) {
		StringBuilder sb = new StringBuilder();
		sb.append(_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
		sb.append(URL).append(" TEXT NOT NULL, ");
		sb.append(FILE_PATH).append(" TEXT NOT NULL, ");
		sb.append(UPDATE_TIME).append(" LONG NOT NULL, ");
		// Times and expires are milliseconds, and EXPIRES_NO_LIMIT means the entry never expires.
		sb.append(EXPIRES).append(" LONG NOT NULL, ");
		sb.append(ACCESS_TIME).append(" LONG NOT NULL, ");
		// The default 0 here matches the "0" used for requests without params.
		sb.append(POSTHASH).append(" INTEGER NOT NULL DEFAULT 0, ");
		sb.append(AUTHLEVEL).append(" INTEGER NOT NULL DEFAULT 0");
		SQLUtil.createTable(db, CONTENT_NAME, sb.toString());
	}

}
