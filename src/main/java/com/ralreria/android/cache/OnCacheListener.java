/*
 * Receives the result of a cache request, matched to the request by id.
 */
package com.ralreria.android.cache;

import com.ralreria.android.cache.exception.CacheException;

/**
 * 缓存监听器
 */
public interface OnCacheListener {

	/**
	 * @param data 经过{@link IDataTranslator}转换后的数据
	 */
	void onCacheSuccess(int id, RequestInfo info, Object data);

	/**
	 * Gets a CacheException whose code says what failed.
	 */
	void onCacheFailed(int id, RequestInfo info, CacheException e);
}
