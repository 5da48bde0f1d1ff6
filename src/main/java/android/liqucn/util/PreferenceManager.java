/*
 * Wraps the default SharedPreferences for the whole process. getInstance creates one instance the
 * first time it is called. The get and put methods pass straight through to that single
 * SharedPreferences object.
 */
package android.liqucn.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 读写应用默认的SharedPreferences。
 * 
 * <p>
 * putXxx立即写入磁盘，putXxxAsyn先改内存，在后台写入磁盘。
 */
public final class PreferenceManager {

    private static PreferenceManager sInstance;

    private SharedPreferences mPreferences;

    private PreferenceManager(Context context) {
        mPreferences = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * One instance per process, over the application context, so any context may be passed.
     */
    public static synchronized PreferenceManager getInstance(Context context) {
        if (sInstance == null) {
            // The application context is kept, never the caller's. So an activity passed in first
            // is not kept alive by the static instance.
            sInstance = new PreferenceManager(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * defValue comes back when the key is missing. A key stored with another type makes getInt
     * throw ClassCastException.
     */
    public int getSharedInt(String key, int defValue) {
        return mPreferences.getInt(key, defValue);
    }

    public long getSharedLong(String key, long defValue) {
        return mPreferences.getLong(key, defValue);
    }

    public String getSharedString(String key, String defValue) {
        return mPreferences.getString(key, defValue);
    }

    public void putSharedLong(String key, long value) {
        // commit writes synchronously and returns whether it succeeded; that result is dropped
        // here.
        mPreferences.edit().putLong(key, value).commit();
    }

    public void putSharedString(String key, String value) {
        mPreferences.edit().putString(key, value).commit();
    }

    /**
     * Readers see the value at once. It reaches the disk in the background.
     */
    public void putSharedIntAsyn(String key, int value) {
        mPreferences.edit().putInt(key, value).apply();
    }

    public void putSharedLongAsyn(String key, long value) {
        mPreferences.edit().putLong(key, value).apply();
    }

}
