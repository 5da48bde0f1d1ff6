/*
 * Called before each request to add the parameters the request needs.
 */
package com.ralreria.android.cache;

import android.content.Context;

/**
 * URL转化器，在请求前把程序需要的参数加入{@link RequestInfo#mRequestParams}
 */
public interface IUrlTranslator {

	void decodeUrl(Context context, RequestInfo info);
}
