/*
 * A checked exception that carries a numeric code next to its message and cause.
 */
package com.ralreria.android.cache.exception;

/**
 * 缓存请求失败，带错误码
 */
public class CacheException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Codes set in Helpers.checkResponse: -1 for an empty response, -2 for one that cannot be
	 * parsed.
	 */
	private final int mErrorCode;

	public CacheException(int code, String message, Throwable cause) {
		super(message, cause);
		mErrorCode = code;
	}

	public int getErrorCode() {
		return mErrorCode;
	}
}
