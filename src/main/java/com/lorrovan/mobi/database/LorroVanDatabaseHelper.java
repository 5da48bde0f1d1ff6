/*
 * Stores per-package filter counts in a private SQLite table. The constructor creates the table if
 * needed. Each public method then opens the database, does its work, and closes the cursor and
 * database in finally, so no connection is held between calls. addToFilterRecord merges a count
 * into the row for a package, getFilterRecordList reads rows newest first through
 * FilterRecordBuilder, and getTotalFilterNum sums all counts.
 */
package com.lorrovan.mobi.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.liqucn.database.SqlSelection;
import android.liqucn.util.DateUtil;
import android.liqucn.util.LQLog;

import com.lorrovan.mobi.module.FilterRecord;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LorroVanDatabaseHelper {

	private static final String DB_NAME = "lorrovan.db";

	private static final String TABLE_FILTER_RECORD = "filter_record";

	private Context mContext;

	public LorroVanDatabaseHelper(Context context) {
		this.mContext = context;
		create();
	}

	private void create() {
		SQLiteDatabase db = mContext.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
		// _date is filled as text in the fixed yyyy-MM-dd HH:mm:ss form written by
		// addToFilterRecord. Sorting that text gives chronological order, which the "_date DESC"
		// query relies on.
		final String createFilterRecord = "CREATE TABLE IF NOT EXISTS " + TABLE_FILTER_RECORD + "(" + "_id INTEGER PRIMARY KEY AUTOINCREMENT, name VARCHAR(200), package_name VARCHAR(100), _date DATETIME, total_count BIGINT, extra TEXT); ";
		db.execSQL(createFilterRecord);
		db.close();
	}

	private SQLiteDatabase getDatabase() {
		return mContext.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
	}

	/**
	 * 返回count个过滤对象记录，按日期倒序。
	 * @param count 大于0有效
	 * @return 记录列表，出错时可能为null
	 */
	public List<FilterRecord> getFilterRecordList(int count) {
		// A null limit means no LIMIT clause, so a count of 0 or below returns every row.
		String limit = null;
		if (count > 0) {
			limit = String.valueOf(count);
		}

		SQLiteDatabase db = null;
		Cursor cursor = null;
		List<FilterRecord> frList = null;
		try {
			db = getDatabase();
			cursor = db.query(TABLE_FILTER_RECORD, null, null, null, null, null, "_date DESC", limit);
			if (cursor != null) {
				// The list exists before rows are read, so an exception during the loop returns
				// the rows built so far. An exception before this line returns null.
				frList = new ArrayList<FilterRecord>();
				FilterRecordBuilder builder = new FilterRecordBuilder();
				while (cursor.moveToNext()) {
					FilterRecord record = builder.build(cursor);
					frList.add(record);
				}
			}
		} catch (Exception error) {
			LQLog.logE(mContext, error.toString(), error);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return frList;
	}

	/**
	 * 如果存在，则增加相应的计数，否则增加新的记录
	 * @param fr
	 * @return 返回是否操作成功
	 */
	public synchronized boolean addToFilterRecord(FilterRecord fr) {
		// synchronized keeps the count read and the following write together for callers sharing
		// this instance, so two adds for the same package cannot both start from the old total.
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = getDatabase();
			// 以包名为匹配条件
			final SqlSelection selection = new SqlSelection();
			selection.appendAndClause("package_name=?", new String[] { fr.mPackageName });

			cursor = db.query(TABLE_FILTER_RECORD, new String[] { FilterRecord._ID, FilterRecord.COLUMN_TOTAL_COUNT }, selection.getSelection(), selection.getParameters(), null, null,
					null);
			// id stays 0 when no row matches. AUTOINCREMENT ids start at 1, so id > 0 means an
			// existing row. If several rows share the package name, only the first one returned is
			// updated.
			int id = 0;
			long totalCount = 0;
			if (cursor != null && cursor.moveToFirst()) {
				id = cursor.getInt(0);
				totalCount = cursor.getLong(1);
			}
			ContentValues values = new ContentValues();
			values.put(FilterRecord.COLUMN_DATE, DateUtil.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
			if (id > 0) {
				// 更新当前记录计数
				values.put(FilterRecord.COLUMN_TOTAL_COUNT, fr.mTotalCount + totalCount);
				db.update(TABLE_FILTER_RECORD, values, "_id = ?", new String[] { String.valueOf(id) });
			} else {
				// 添加新的记录
				values.put(FilterRecord.COLUMN_TOTAL_COUNT, fr.mTotalCount);
				values.put(FilterRecord.COLUMN_NAME, fr.mName);
				values.put(FilterRecord.COLUMN_PACKAGE_NAME, fr.mPackageName);
				db.insert(TABLE_FILTER_RECORD, null, values);
			}
			return true;
		} catch (Exception e) {
			LQLog.logE(mContext, e.toString(), e);
			return false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
	}
	
	/**
	 * 获取记录的过滤总数
	 * @return 过滤总数
	 */
	public long getTotalFilterNum() {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		long totalNum = 0;
		try {
			db = getDatabase();
			// With no rows, SUM yields NULL rather than 0. On any exception, totalNum stays 0.
			cursor = db.rawQuery("SELECT SUM(total_count) FROM " + TABLE_FILTER_RECORD, null);
			if (cursor != null && cursor.moveToFirst()) {
				totalNum = cursor.getLong(0);
			}
		} catch (Exception e) {
			LQLog.logE(mContext, e.toString(), e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return totalNum;
	}
}
