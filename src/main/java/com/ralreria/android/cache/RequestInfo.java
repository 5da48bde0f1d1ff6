/*
 * Describes one resource request: its uri, resource type, method, parameters, auth level and cache
 * lifetime. The constructor sets a GET method, client auth and cache use, plus the default expiry
 * for the type. The setters return this, so calls chain.
 */
package com.ralreria.android.cache;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.util.LangUtils;

public class RequestInfo {
	public static final int AUTHLEVEL_PUBLIC = 0;
	public static final int AUTHLEVEL_CLIENT = 1;
	public static final int AUTHLEVEL_USER = 2;
	public static final int AUTHLEVEL_AUTO = 3;
	public static final int AUTHLEVEL_MAX = 3;
	public static final int AUTHLEVEL_BASE = AUTHLEVEL_PUBLIC;

	/**
	 * These negative values are markers, not durations: default picks a per-type constant,
	 * no-cache becomes 0, and no-limit is stored unchanged as -2.
	 */
	public static final int EXPIRES_DEFAULT = -1;
	public static final int EXPIRES_NO_LIMIT = -2;
	public static final int EXPIRES_NO_CACHE = -3;

	public String mUri;
	public ResType mType;
	public long mExpires;
	public boolean mUseCache;
	public List<NameValuePair> mParams;
	public List<NameValuePair> mRequestParams;
	public int mAuthLevel;
	/**
	 * ImageCache stores the image url here so it comes back with the cache callback.
	 */
	public Object mObject; // 扩展对象;
	public ResMethod mResMethod;


    public RequestInfo(ResType type, String uri) {
		mType = type;
		mUri = uri;
		// setExpires reads mType, so the type must be assigned first.
		setExpires(EXPIRES_DEFAULT);
		mResMethod = ResMethod.get;
		mAuthLevel = AUTHLEVEL_CLIENT;
		mUseCache = true;
	}

	public RequestInfo setAuthLevel(int authLevel) {
		mAuthLevel = authLevel;
		return this;
	}

	public RequestInfo setExpires(int expires) {
		if (expires == EXPIRES_DEFAULT) {
			if (mType == ResType.api)
				mExpires = CacheConstants.DEF_FOR_API;
			else if (mType == ResType.image)
				mExpires = CacheConstants.DEF_FOR_IMG;
			else
				mExpires = CacheConstants.DEF_FOR_RAW;
		} else if (expires == EXPIRES_NO_CACHE)
			mExpires = 0;
		else
			mExpires = expires;
		return this;
	}

	public RequestInfo setUseCache(boolean useCache) {
		mUseCache = useCache;
		return this;
	}

	public RequestInfo setParams(List<NameValuePair> param) {
		mParams = param;
		return this;
	}

	public RequestInfo setMethod(ResMethod method) {
		mResMethod = method;
		return this;
	}

	@Override
	public int hashCode() {
		// Starting from super.hashCode, the identity hash, means two requests with equal fields
		// still usually hash differently. mUseCache and mRequestParams do not take part.
		int base = super.hashCode();
		int seed = LangUtils.hashCode(base, mType);
		seed = LangUtils.hashCode(seed, mResMethod);
		seed = LangUtils.hashCode(seed, mUri);
		seed = LangUtils.hashCode(seed, mAuthLevel);
		seed = LangUtils.hashCode(seed, Long.valueOf(mExpires));
		seed = LangUtils.hashCode(seed, mParams);
		return seed;
	}
}
