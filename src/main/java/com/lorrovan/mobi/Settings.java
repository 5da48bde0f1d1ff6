/*
 * Keeps two boolean flags in a private preferences file named "settings", separate from the
 * default preferences. getInstance makes one instance over the application context. Every read
 * goes to the same SharedPreferences object, so a value set from one component is seen at once by
 * all others in the process.
 */
package com.lorrovan.mobi;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Flags kept in preferences, so they survive a restart. The proxy is off and record mode on until
 * set otherwise.
 */
public class Settings {

    private static final String PREF_NAME = "settings";

    private static final String KEY_PROXY_RUNNING = "proxy_running";

    private static final String KEY_FILTER_MODE = "filter_mode";

    private static Settings sInstance;

    private final SharedPreferences mPreferences;

    private Settings(Context context) {
        mPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized Settings getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new Settings(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Whether the user turned blocking on; the receivers restart the service while this is set.
     */
    public boolean isProxyRunning() {
        return mPreferences.getBoolean(KEY_PROXY_RUNNING, false);
    }

    public void setProxyRunning(boolean running) {
        // commit writes to disk before returning, so the flag is stored even if the process dies
        // right after.
        mPreferences.edit().putBoolean(KEY_PROXY_RUNNING, running).commit();
    }

    /**
     * Whether blocked requests are recorded.
     */
    public boolean isFilterMode() {
        return mPreferences.getBoolean(KEY_FILTER_MODE, true);
    }

    public void setFilterMode(boolean filterMode) {
        mPreferences.edit().putBoolean(KEY_FILTER_MODE, filterMode).commit();
    }
}
