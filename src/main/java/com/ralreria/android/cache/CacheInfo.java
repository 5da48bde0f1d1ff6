/*
 * A plain holder for one cache row's id, file path and times.
 */
package com.ralreria.android.cache;

/**
 * One row of the cache table, read for expiry and size trimming.
 */
class CacheInfo {
	int id;
	String filePath;
	long updateTime;
	long accessTime;
	long expires;
}
