/*
 * Fetches a URL with a blocking HTTP GET and returns the body as bytes; a non-200 status or any
 * exception yields null, and the client's connections are shut down on every path.
 */
package com.ralreria.android.ui.util;

import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

/**
 * 下载工具类
 */
public class AUtils {
	public static final byte[] download(String url) {
		//去掉空格和不间断空格
		url =url.replace("\u00A0", "").replace(" ", "");
		Log.i("", "----------------"+url);
		HttpClient httpclient = new DefaultHttpClient();
		// The 3000 ms socket timeout bounds each wait for incoming data, not the whole transfer.
		try {
			// 设置超时时间
			httpclient.getParams().setIntParameter(
					CoreConnectionPNames.SO_TIMEOUT, 3000);
			HttpGet httpReq = new HttpGet(url);
			HttpResponse response = httpclient.execute(httpReq);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				return EntityUtils.toByteArray(response.getEntity());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpclient.getConnectionManager().shutdown();
		}

		return null;
	}

}
