/*
 * Holds constants for the market code: a log tag, the shared package name, Intent extra keys, and
 * the APK MIME type.
 */
package com.ralreria.android;

import com.lorrovan.mobi.LorroVanConstants;

public final class MarketConstants {

	public static final String TAG = "example_market";

	
	/**
	 * Taken from LorroVanConstants so both packages use one package name.
	 */
	public static final String PACKAGE_NAME = LorroVanConstants.PACKAGE_NAME;

	public static final String EXTRA_FROM_NOTIFICATION = "extra_from_notification";

	public static final String EXTRA_TITLE = "extra_title";
	public static final String EXTRA_TYPE = "extra_type";
	public static final String EXTRA_URL = "extra_url";
	public static final String EXTRA_FILE = "extra_file";

	
	public static final String EXTRA_ID = "extra_id";
	
	public static final String EXTRA_PACKAGE_NAME = "extra_package_name";

	/**
	 * The standard MIME type Android uses for .apk packages, for example when handing a downloaded
	 * file to the installer.
	 */
	public static final String MIMETYPE_APK = "application/vnd.android.package-archive";

}
