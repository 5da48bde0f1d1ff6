/*
 * Converts the downloaded or cached file at uri into the data handed to the listener.
 */
package com.ralreria.android.cache;

import android.content.Context;
import android.net.Uri;

/**
 * 数据转化器，把下载或缓存的文件转换成回调给监听器的数据
 */
public interface IDataTranslator {

	Object translator(Context context, RequestInfo info, Uri uri);
}
