/*
 * Prepares a cache request's url before download and checks API text before it is cached.
 * decodeUrl has to run before the fetch, because the translator it calls is what fills the
 * parameters that a get then puts on the query string.
 */
package com.ralreria.android.cache;

import android.content.Context;
import android.text.TextUtils;

import com.ralreria.android.cache.exception.CacheException;

import java.util.Collections;

import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 请求辅助方法
 */
class Helpers {

	/**
	 * Lets the manager's url translator fill mRequestParams, then returns the url to fetch. For
	 * get the params, ordered by name, are appended to the query; for post the url stays as it is
	 * and the params go in the body.
	 */
	static String decodeUrl(Context context, CacheManager manager, RequestInfo info) {
		IUrlTranslator translator = manager.getUrlTranslator();
		if (translator != null) {
			// Without a translator, the parameters are whatever the caller already put in the
			// request.
			translator.decodeUrl(context, info);
		}
		String url = info.mUri;
		if (info.mResMethod == ResMethod.get && info.mRequestParams != null
				&& !info.mRequestParams.isEmpty()) {
			Collections.sort(info.mRequestParams, new ListSortor.PostListSortor(1));
			url += (url.indexOf('?') < 0 ? "?" : "&")
					+ URLEncodedUtils.format(info.mRequestParams, "UTF-8");
		}
		return url;
	}

	/**
	 * API answers are JSON: an object, an array or a bare number (the rule version). An empty
	 * answer, or anything else such as an html page, is an error and must not be cached.
	 */
	static void checkResponse(String response) throws CacheException {
		if (TextUtils.isEmpty(response) || TextUtils.isEmpty(response.trim())) {
			throw new CacheException(-1, "empty response", null);
		}
		Object value;
		try {
			value = new JSONTokener(response).nextValue();
		} catch (Exception e) {
			throw new CacheException(-2, "unable parse response", e);
		}
		// This check is needed because the tokener also returns unquoted text such as <html> as a
		// String, and returns quoted strings, booleans and JSON null as values; all of these fail
		// here with code -2.
		if (!(value instanceof JSONObject || value instanceof JSONArray || value instanceof Number)) {
			throw new CacheException(-2, "unable parse response", null);
		}
	}
}
