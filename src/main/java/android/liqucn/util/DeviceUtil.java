/*
 * Static reads of device facts: screen size and density from the resources' display metrics, the
 * SDK level, the build brand and model, and the IMEI. Every method reads the value afresh, and
 * nothing is cached.
 */
package android.liqucn.util;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

/**
 * 设备信息工具类
 */
public final class DeviceUtil {

    private DeviceUtil() {
        //no instance
    }

    /**
     * From (0, 0) to the screen's width and height in pixels.
     */
    public static Rect getScreenRect(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new Rect(0, 0, dm.widthPixels, dm.heightPixels);
    }

    public static int getScreenDensityDpi(Context context) {
        return context.getResources().getDisplayMetrics().densityDpi;
    }

    /**
     * Pixels per dp, e.g. 1.5 on a 240 dpi screen.
     */
    public static float getScreenDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static String getSDKVersion() {
        // Returns the API level as text, e.g. "19".
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    /**
     * "" when there is no telephony service, no id, or the platform refuses it (newer systems
     * throw a SecurityException to apps).
     */
    public static String getIMEI(Context context) {
        // Starts as "" so that every failure path returns an empty string, never null.
        String imei = "";
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                // makeSafe turns a null device id into "".
                imei = StringUtil.makeSafe(tm.getDeviceId());
            }
        } catch (Exception e) {
            LQLog.logW("couldn't get imei", e);
        }
        return imei;
    }

    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

}
