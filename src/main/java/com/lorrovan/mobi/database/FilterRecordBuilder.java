/*
 * Turns the current cursor row into a FilterRecord for the database helper. It looks up each
 * column by name and copies the id, name, package name, last date and total count.
 */
package com.lorrovan.mobi.database;

import android.database.Cursor;
import android.liqucn.database.DatabaseBuilder;
import android.liqucn.util.DateUtil;
import android.liqucn.util.LQLog;

import com.lorrovan.mobi.module.FilterRecord;

public class FilterRecordBuilder implements DatabaseBuilder<FilterRecord> {

	@Override
	public FilterRecord build(Cursor cursor) {
		int id = cursor.getColumnIndexOrThrow(FilterRecord._ID);
		int name = cursor.getColumnIndexOrThrow(FilterRecord.COLUMN_NAME);
		int packageName = cursor.getColumnIndexOrThrow(FilterRecord.COLUMN_PACKAGE_NAME);
		// Each lookup throws if the query did not select that column, so the cursor must come from
		// an all-column query such as the one in getFilterRecordList.
		int date = cursor.getColumnIndexOrThrow(FilterRecord.COLUMN_DATE);
		int totalCount = cursor.getColumnIndexOrThrow(FilterRecord.COLUMN_TOTAL_COUNT);

		FilterRecord record = new FilterRecord();
		record.mId = cursor.getInt(id);
		record.mName = cursor.getString(name);
		record.mPackageName = cursor.getString(packageName);
		String strDate = cursor.getString(date);
		// A date that fails to parse is logged and leaves mLastDate unset, and the record is still
		// returned.
		try {
			record.mLastDate = DateUtil.parseDate(strDate, "yyyy-MM-dd HH:mm:ss");
		} catch (Exception e) {
			LQLog.logW("lorrovan", e);
			e.printStackTrace();
		}
		record.mTotalCount = cursor.getLong(totalCount);
		return record;
	}

}
