/*
 * Fills a cache request's parameter list before it is sent. The caller's own params are copied in
 * first, then the auth level, clamped to a known range, decides which extra groups are appended:
 * user info, certification, and device and client details. The channel value is read from manifest
 * metadata once and kept in a static field for later calls.
 */
package com.ralreria.android.cache.impl;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.liqucn.util.DeviceUtil;
import android.liqucn.util.StringUtil;
import android.os.Bundle;

import com.ralreria.android.cache.CacheConstants;
import com.ralreria.android.cache.IUrlTranslator;
import com.ralreria.android.cache.RequestInfo;
import com.ralreria.android.util.GlobalUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * URL转化器接口的实现，该类包含以下功能：
 * <ul>
 * 		<li>解析URL程序变量</li>
 * </ul>
 */
public class UrlTranslatorImpl implements IUrlTranslator, CacheConstants {
	
	/**
	 * Parameter names the server receives for each device or client value.
	 */
	private final static String LABEL_WIDE = "w";
	private final static String LABEL_HEIGHT = "h";
	private final static String LABEL_DPI = "dpi";
	private final static String LABEL_MODEL = "model";

	private static final String LABEL_SDK = "sdk";
	private static final String LABEL_LOCALE = "locale";
	private static final String LABEL_UNIQUELY_CODE = "uniquely_code";
	private static final String LABEL_CLIENT_VERSION = "client_version";
	private static final String LABEL_CLIENT_PACKAGE = "client_packagename";
	private static final String LABEL_CHANNEL = "channel";
	private static final String LABEL_LOGIN_TYPE = "login_type";
	private static final String LABEL_SESSION = "session";
	private static final String LABEL_IMEI = "imei";
	
	/**
	 * Stays null until the first getChannel call, and stays null if the metadata key is absent, so
	 * the lookup then repeats on each call.
	 */
	private static String mChannel;
	

	@Override
	public void decodeUrl(Context context, RequestInfo info) {
		
		// Add program require params.
		appendUriParameter(context, info);
		
	}

	/**
	 * info must be non-null; an existing mRequestParams list is reused, so calling this twice on
	 * the same info appends every value a second time.
	 */
	private static void appendUriParameter(Context context, RequestInfo info) {

		if (null == info.mRequestParams) {
			info.mRequestParams = new ArrayList<NameValuePair>();
		}
		
		if (null != info.mParams) {
			info.mRequestParams.addAll(info.mParams);
		}

		// Clamps mAuthLevel: below AUTHLEVEL_BASE becomes BASE, above AUTHLEVEL_MAX becomes MAX,
		// and AUTHLEVEL_AUTO inside the range is treated as AUTHLEVEL_CLIENT.
		int level = RequestInfo.AUTHLEVEL_BASE;
		if (info.mAuthLevel < RequestInfo.AUTHLEVEL_BASE) {
			level = RequestInfo.AUTHLEVEL_BASE;
		} else if (info.mAuthLevel > RequestInfo.AUTHLEVEL_MAX) {
			level = RequestInfo.AUTHLEVEL_MAX;
		} else {
			level = (info.mAuthLevel == RequestInfo.AUTHLEVEL_AUTO ? RequestInfo.AUTHLEVEL_CLIENT : info.mAuthLevel);
		}
		
		if (level > RequestInfo.AUTHLEVEL_CLIENT) {
			appendUserInfo(context, info.mRequestParams);
		}

		// Device and client details are sent only for levels above AUTHLEVEL_PUBLIC.
		if (level > RequestInfo.AUTHLEVEL_PUBLIC) {
			appendCertification(context, info.mRequestParams);
			
			appendOprationInfo(context, info.mRequestParams);
		}
	}

	private static void appendOprationInfo(Context context,
			List<NameValuePair> requestParams) {
		// The rect's right and bottom edges are sent as the w and h values.
		final Rect rect = DeviceUtil.getScreenRect(context);
		requestParams.add(new BasicNameValuePair(LABEL_WIDE, String
				.valueOf(rect.right)));
		requestParams.add(new BasicNameValuePair(LABEL_HEIGHT, String
				.valueOf(rect.bottom)));
		requestParams.add(new BasicNameValuePair(LABEL_DPI, String
				.valueOf(DeviceUtil.getScreenDensityDpi(context))));
		requestParams.add(new BasicNameValuePair(LABEL_SDK, DeviceUtil.getSDKVersion()));
		// Locale.toString gives forms such as "en_US".
		requestParams.add(new BasicNameValuePair(LABEL_LOCALE, String
				.valueOf(context.getResources().getConfiguration().locale)));
		requestParams.add(new BasicNameValuePair(LABEL_CLIENT_VERSION, String
				.valueOf(GlobalUtil.getVersionCode(context))));

		requestParams.add(new BasicNameValuePair(LABEL_UNIQUELY_CODE,
				GlobalUtil.getUUID(context)));

		requestParams.add(new BasicNameValuePair(LABEL_CHANNEL,
				getChannel(context)));
		
		requestParams.add(new BasicNameValuePair(LABEL_IMEI, DeviceUtil.getIMEI(context)));

		requestParams
				.add(new BasicNameValuePair(LABEL_CLIENT_PACKAGE, context.getPackageName()));
		
		String brand = DeviceUtil.getDeviceBrand();
		String model = DeviceUtil.getDeviceModel();
		
		// When StringUtil.containsIgnoreCase(model, brand) holds, the model is sent alone;
		// otherwise brand and model are joined by a space, so brand "abc" with model "Z2" sends
		// "abc Z2".
		if (StringUtil.containsIgnoreCase(model, brand)) {
			requestParams.add(new BasicNameValuePair(LABEL_MODEL, model));
		} else {
			requestParams.add(new BasicNameValuePair(LABEL_MODEL, brand + " " + model));
		}
	}

	private static void appendUserInfo(Context context,
			List<NameValuePair> requestParams) {
		
		
	}

	
	private static void appendCertification(Context context,
			List<NameValuePair> requestParams) {
		
	}
	
	/**
	 * The cast throws ClassCastException if the metadata value is not a String, for example a
	 * number-only value that the manifest parser stores as an Integer.
	 */
	public static String getChannel(Context context) {
        if (mChannel == null) {
            mChannel = (String) readKey(context, "UMENG_CHANNEL");
        }
        return mChannel;
    }

    /*
     * get metadata value by key from ApplicationInfo
     */
    private static Object readKey(Context context, String key) {
        Object result = null;
        try {
            // Without GET_META_DATA the returned ApplicationInfo carries no metaData bundle.
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            result = bundle.get(key);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return result;
    }
}
