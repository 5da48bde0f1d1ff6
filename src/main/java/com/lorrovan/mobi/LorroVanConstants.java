/*
 * Static constants. PATH_ROOT is computed once, when the class is first loaded.
 */
package com.lorrovan.mobi;

import android.os.Environment;

/**
 * Values shared by the app and the com.ralreria.android packages.
 */
public final class LorroVanConstants {

    public static final String PACKAGE_NAME = "com.lorrovan.mobi";

    /**
     * Must equal the manifest's versionCode; it is sent to the server on the client update check.
     */
    public static final int VERSIONCODE = 1;

    public static final String DEFAULT_CHARSET = "UTF-8";

    /**
     * The app's folder on external storage.
     */
    public static final String PATH_ROOT = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + "/LorroVan";
}
