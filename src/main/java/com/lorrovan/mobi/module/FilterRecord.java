/*
 * Row model for filter records: column name constants for a table that also gets the _ID column
 * from BaseColumns, plus public fields for one record. It is Serializable, so a record can travel
 * whole between components.
 */
package com.lorrovan.mobi.module;

import android.provider.BaseColumns;

import java.io.Serializable;
import java.util.Date;

public class FilterRecord implements BaseColumns, Serializable {

	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_DATE = "_date";
	public static final String COLUMN_PACKAGE_NAME = "package_name";
	public static final String COLUMN_TOTAL_COUNT = "total_count";
	public static final String COLUMN_EXTRA = "extra";

	private static final long serialVersionUID = 622210296849168841L;

	public int mId;
	public String mName;
	public String mPackageName;
	public long mTotalCount;
	public Date mLastDate; 
}
