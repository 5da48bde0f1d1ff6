/*
 * Downloads one request's response into the app's cache directory and returns the file. The file
 * name comes from the request, so repeat requests reuse it. downloadFile sends a GET or a form
 * POST through a new HTTP client, streams a 200 body into a temporary file beside the target, and
 * then renames that file into place. Every failure is logged and returns null. The finally block
 * closes the streams, deletes the temporary file and shuts the client down.
 */
package com.ralreria.android.cache;

import android.content.Context;
import android.liqucn.util.LQLog;
import android.liqucn.util.codec.MD5;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;

/**
 * 下载器，把请求的内容保存到程序的缓存目录
 */
class Downloader {

	/**
	 * Milliseconds, used for both the connect timeout and the socket read timeout, so a read that
	 * stalls also fails after 30 s.
	 */
	private static final int TIMEOUT = 30 * 1000;

	private final Context mContext;

	Downloader(Context context) {
		mContext = context;
	}

	/**
	 * Fetches url (get, or post with mRequestParams) into the cache folder. Each request key (url,
	 * params, auth level) has one file name, so a new download replaces the old file: it is
	 * written to a temporary file first and renamed once complete.
	 * 
	 * @return the file, or null when the status is not 200 or anything fails
	 */
	File downloadFile(RequestInfo info, String url) {
		File dir = mContext.getCacheDir();
		// The key is built from info.mUri, not from the url argument, so parameters a translator
		// appends to the url never change the file name; null params contribute 0 to the key.
		String key = info.mUri + CacheConstants.FILENAME_SEQUENCE_SEPARATOR
				+ (info.mParams == null ? 0 : info.mParams.hashCode())
				+ CacheConstants.FILENAME_SEQUENCE_SEPARATOR + info.mAuthLevel;
		// The type comes first so names of different resource types stay apart, followed by the
		// MD5 hex of the key; getBytes uses the platform default charset.
		File file = new File(dir, info.mType + CacheConstants.FILENAME_SEQUENCE_SEPARATOR
				+ MD5.md5Hex(key.getBytes()));
		// A new client for every call, released by shutdown in finally, so no connections are
		// shared between downloads.
		HttpClient client = new DefaultHttpClient();
		File tmp = null;
		InputStream is = null;
		OutputStream os = null;
		try {
			HttpUriRequest request;
			if (info.mResMethod == ResMethod.post) {
				HttpPost post = new HttpPost(url);
				// A post without params is sent with no body at all.
				if (info.mRequestParams != null) {
					post.setEntity(new UrlEncodedFormEntity(info.mRequestParams, "UTF-8"));
				}
				request = post;
			} else {
				request = new HttpGet(url);
			}
			request.setHeader("User-Agent", CacheConstants.DEFAULT_USER_AGENT);
			client.getParams().setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, TIMEOUT);
			client.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT, TIMEOUT);
			HttpResponse response = client.execute(request);
			int status = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();
			// Any status but 200, including other 2xx codes, counts as a failure, and nothing is
			// written.
			if (status != HttpStatus.SC_OK || entity == null) {
				LQLog.logW(CacheConstants.TAG, "download failed, status " + status + ": " + url);
				return null;
			}
			dir.mkdirs();
			// Created in the same directory so the later renameTo stays on one file system. The
			// prefix is the whole target name, which is always longer than the three characters
			// createTempFile requires, because the MD5 hex alone is 32.
			tmp = File.createTempFile(file.getName(), null, dir);
			is = entity.getContent();
			os = new FileOutputStream(tmp);
			byte[] buffer = new byte[CacheConstants.BUFFER_SIZE];
			int len;
			while ((len = is.read(buffer)) != -1) {
				os.write(buffer, 0, len);
			}
			// Closed before the rename so every byte is written first; setting it to null keeps
			// the finally block from closing it a second time.
			os.close();
			os = null;
			// If the rename fails the method falls through to return null. After a successful
			// rename the temporary path no longer exists, so the delete in finally does not touch
			// the returned file.
			if (tmp.renameTo(file)) {
				return file;
			}
		} catch (Exception e) {
			// Covers connection errors, timeouts and write errors alike; the caller only ever sees
			// null.
			LQLog.logW(CacheConstants.TAG, "download failed: " + url, e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
			if (os != null) {
				try {
					os.close();
				} catch (Exception e) {
				}
			}
			if (tmp != null) {
				tmp.delete();
			}
			client.getConnectionManager().shutdown();
		}
		return null;
	}
}
