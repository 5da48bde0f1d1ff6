/*
 * Turns a content URI that the cache resolved into data of the request's resource type: text for
 * API responses, a Drawable for images, or the URI itself for anything else. translator picks the
 * branch, and each private reader opens the URI through the ContentResolver. Each reader logs its
 * failures and returns null, and closes its streams in finally.
 */
package com.ralreria.android.cache.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;

import com.ralreria.android.cache.IDataTranslator;
import com.ralreria.android.cache.RequestInfo;
import com.ralreria.android.cache.ResType;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * 数据转化器接口的实现
 */
public class DataTranslatorImpl implements IDataTranslator {


	private static final String TAG = DataTranslatorImpl.class.getSimpleName();
	
	/**
	 * 图片数据转化
	 * 
	 * @param context Context
	 * @param uri 数据路径
	 * 
	 * @return 文件数据，如果没有找到改文件，则返回null
	 */
	private Drawable getImageData(Context context, Uri uri) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// RGB_565 stores 2 bytes per pixel and no alpha, against 4 for the default ARGB_8888, so a
		// 100x100 image takes 20,000 bytes instead of 40,000.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		
		Drawable drawable = null;
		InputStream is = null;
		try {
			is = context.getContentResolver().openInputStream(uri);
			drawable = new BitmapDrawable(BitmapFactory.decodeStream(is, null, options));
		} catch (FileNotFoundException ce) {
			Log.e(TAG, "file not found error when create Drawable from URI=" + uri, ce);
		} catch (Exception e) {
			// Any error other than a missing file gets one more attempt on a fresh stream; if that
			// also throws, drawable stays null.
			Log.e(TAG, "Do retry, after unknow error when create Drawable from URI=" + uri, e);
			try {
				// The first stream is used up or was never opened: the retry reads a new one.
				if (is != null) {
					is.close();
				}
				is = context.getContentResolver().openInputStream(uri);
				drawable = new BitmapDrawable(BitmapFactory.decodeStream(is, null, options));
			} catch (Exception se) {
				Log.e(TAG, "Failed. Unknow error when create Drawable from URI=" + uri, e);
			}
		} finally {
			// Closes whichever stream is current, which is the retry's stream when a retry ran.
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}			
		}
		return drawable;
	}

	/**
	 * 将文件转化成 JSONObject 字符串
	 * 
	 * @param context Context
	 * @param uri 数据路径
	 * 
	 * @return 文件数据，如果没有找到改文件，则返回null
	 */
	private String getAPIData(Context context, Uri uri) {
		InputStream is = null;
		BufferedReader in = null;
		try {
			StringBuffer sb = new StringBuffer();
			
			is = context.getContentResolver().openInputStream(uri);
			
			in = new BufferedReader(new InputStreamReader(is));
			String line;
			
			// readLine drops line terminators, so "a\nb" comes back as "ab"; an empty file yields
			// "" rather than null.
			while ((line = in.readLine()) != null) {
				sb.append(line); 
			}
			
			// The finally block still runs after this return, so both streams are closed on
			// success too.
			return sb.toString();
			
		} catch (FileNotFoundException fe) {
			Log.e(TAG, "file not found error when get api data from URI=" + uri, fe);
		} catch (Exception e) {
			Log.e(TAG, "Translate to JSONObject failed.", e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
		
		// Reached only when opening or reading threw.
		return null;
	}

	@Override
	public Object translator(Context context, RequestInfo info, Uri uri) {
		ResType type = null != info ? info.mType : null;
		// A missing context, request info, type or URI returns the URI unchanged, which may itself
		// be null.
		if (context == null || type == null || uri == null) {
			return uri;
		}
		switch (type) {
		case api:
			return getAPIData(context, uri);
		case image:
			return getImageData(context, uri);
		}
		return uri;
	}

}
