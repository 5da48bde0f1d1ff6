/*
 * Wraps android.util.Log with a default tag that can be replaced and with switches for warning,
 * debug and verbose output. Error logging has no switch and always goes through, as isLoggableE
 * reflects. Overloads without a tag use the current TAG field. The Context overloads ignore the
 * context and pass on to the plain ones.
 */
package android.liqucn.util;

import android.content.Context;
import android.util.Log;

/**
 * LiquCN定制Log
 */
public final class LQLog {

    /**
     * Read on each call, so setLogTag affects all later calls that give no tag.
     */
    private static String TAG = "LiquMarket";

    /**
     * All three switches start on and stay on until a setEnableLog call turns one off.
     */
    private static boolean LOGW = true;
    private static boolean LOGD = true;
    private static boolean LOGV = true;

    private LQLog() {
        //no instance
    }

    public static void logE(String msg) {
        logE(TAG, msg);
    }

    /**
     * The parameter named TAG hides the field, so the caller's tag is used here as given.
     */
    public static void logE(String TAG, String msg) {
        Log.e(TAG, msg);
    }

    public static void logE(String msg, Throwable tr) {
        logE(TAG, msg, tr);
    }

    public static void logE(String TAG, String msg, Throwable tr) {
        Log.e(TAG, msg, tr);
    }

    public static void logE(Context context, String msg) {
        logE(msg);
    }

    public static void logE(Context context, String msg, Throwable tr) {
        logE(msg, tr);
    }

    public static void logW(String msg) {
        logW(TAG, msg);
    }

    public static void logW(String TAG, String msg) {
        if (LOGW) {
            Log.w(TAG, msg);
        }
    }

    public static void logW(String msg, Throwable tr) {
        logW(TAG, msg, tr);
    }

    public static void logW(String TAG, String msg, Throwable tr) {
        if (LOGW) {
            Log.w(TAG, msg, tr);
        }
    }

    public static void logD(String msg) {
        logD(TAG, msg);
    }

    public static void logD(String TAG, String msg) {
        if (LOGD) {
            Log.d(TAG, msg);
        }
    }

    public static void logV(String msg) {
        logV(TAG, msg);
    }

    public static void logV(String TAG, String msg) {
        if (LOGV) {
            Log.v(TAG, msg);
        }
    }

    public static void setLogTag(String tag) {
        TAG = tag;
    }

    public static void setEnableLogW(boolean isEnable) {
        LOGW = isEnable;
    }

    public static void setEnableLogD(boolean isEnable) {
        LOGD = isEnable;
    }

    public static void setEnableLogV(boolean isEnable) {
        LOGV = isEnable;
    }

    public static boolean isLoggableE() {
        return true;
    }

    public static boolean isLoggableW() {
        return LOGW;
    }

    public static boolean isLoggableD() {
        return LOGD;
    }

    public static boolean isLoggableV() {
        return LOGV;
    }

}
