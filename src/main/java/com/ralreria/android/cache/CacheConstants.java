/*
 * Holds settings for the cache: its tag and package, the cache directory, status codes, default
 * expiry times in milliseconds, the entry limit and the buffer size.
 */
package com.ralreria.android.cache;

import com.lorrovan.mobi.LorroVanConstants;

public interface CacheConstants {

	String TAG = "ExampleCache";

	String PACKAGE_NAME = LorroVanConstants.PACKAGE_NAME;

	String API_SECRET = "YOUR_API_SECRET";

	String FILENAME_SEQUENCE_SEPARATOR = "-";

	String DEFAULT_DL_SUBDIR = LorroVanConstants.PATH_ROOT + "/Cache";

	int DESTINATION_EXTERNAL = 0;

	int DESTINATION_CACHE = 1;

	int STATUS_SUCCESS = 200;

	int STATUS_UNKNOWN_ERROR = 491;
	
	int STATUS_FILE_ERROR = 492;

	String DEFAULT_USER_AGENT = "Apache-HttpClient/Android";

	/**
	 * 3,600,000 ms, one hour.
	 */
	long DEF_FOR_API = 1000 * 60 * 60;

	/**
	 * 10,800,000 ms, three hours.
	 */
	long DEF_FOR_RAW = 1000 * 60 * 60 * 3;

	/**
	 * 259,200,000 ms, three days; this still fits in int arithmetic.
	 */
	long DEF_FOR_IMG = 1000 * 60 * 60 * 24 * 3;

	/**
	 * removeExpiredEntries trims the table to at most this many rows.
	 */
	int MAX_CACHES = 2000;
	
	int BUFFER_SIZE = 1024 * 2;
}
