/*
 * Static helpers that read the app's own version code, keep a per-install random id in private
 * preferences and show short toasts. The class has no state of its own; the id is stored only in
 * the global preferences file.
 */
package com.ralreria.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.widget.Toast;

import java.util.UUID;

/**
 * Static helpers for the package's own version, install id and short toasts.
 */
public final class GlobalUtil {

    /**
     * Name of the preferences file that holds the install id.
     */
    private static final String PREF_NAME = "global";

    private static final String PREF_UUID = "uuid";

    /**
     * The versionCode of this package, or 0 when the package manager does not know it.
     */
    public static int getVersionCode(Context context) {
        try {
            // Flags 0 request only the basic package info, which is enough for versionCode.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * A random id made on the first call and kept in preferences, so it stays the same until the
     * app's data is cleared.
     */
    public static synchronized String getUUID(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String uuid = sp.getString(PREF_UUID, null);
        // The method is synchronized so two threads on the first call cannot each create and store
        // a different id; commit writes synchronously, so the id is saved before it is returned.
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            sp.edit().putString(PREF_UUID, uuid).commit();
        }
        return uuid;
    }

    public static void shortToast(Context context, int resId) {
        // Toast has to be shown from a thread with a Looper, normally the main thread.
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }
}
