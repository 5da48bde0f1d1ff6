/*
 * Answers questions about the current connection through ConnectivityManager and TelephonyManager.
 * It reports whether any active network exists, whether a mobile connection is roaming, whether
 * the active network is connected Wi-Fi, and a coarse type code. A missing system service or
 * active network gives false or NETWORK_UNKNOW rather than an exception. getNetworkType builds on
 * isWifiNetworkAvailable.
 */
package android.liqucn.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * 网络相关工具类
 */
public final class NetworkUtil {
    
    /**
     * Codes returned by getNetworkType; NETWORK_UNKNOW also covers any mobile type not listed in
     * its switch.
     */
    public static final int NETWORK_UNKNOW = 0;
    public static final int NETWORK_WIFI = 1;
    public static final int NETWORK_2G = 2;
    public static final int NETWORK_3G = 3;
    
    public static boolean isNetworkAvailable(Context context) {
        boolean networkAvailable = false;
        
        ConnectivityManager connectivity = (ConnectivityManager) 
                context.getSystemService(Context.CONNECTIVITY_SERVICE);  
        
        if (connectivity == null) {
            LQLog.logD("couldn't get connectivity manager");  
        } else {
            // Any active NetworkInfo counts as available here, whether or not isConnected is true,
            // unlike the Wi-Fi check.
            NetworkInfo activeInfo = connectivity.getActiveNetworkInfo();  
            if (activeInfo == null) {
                LQLog.logD("network is not available");
            } else {
                networkAvailable = true;
            }
        }
        
        return networkAvailable;
    }
    
    public static boolean isNetworkRoaming(Context context) {
        boolean isNetworkRoaming = false;
        
        ConnectivityManager connectivity = (ConnectivityManager) 
                context.getSystemService(Context.CONNECTIVITY_SERVICE);  
        
        if (connectivity == null) {
            LQLog.logD("couldn't get connectivity manager");  
        } else {
            NetworkInfo info = connectivity.getActiveNetworkInfo();  
            // Roaming is only checked when the active network is mobile, so Wi-Fi gives false even
            // while the phone roams.
            if (info != null && info.getType() == ConnectivityManager.TYPE_MOBILE) {
                TelephonyManager telephonyManager = (TelephonyManager)
                        context.getSystemService(Context.TELEPHONY_SERVICE);
                
                if (telephonyManager != null && telephonyManager.isNetworkRoaming()) {
                    LQLog.logD("network is roaming");
                    isNetworkRoaming = true;
                }
            }
        }

        return isNetworkRoaming;
    }
    
    /**
     * 当前网络是否是可用的WIFI网络
     * @param context
     * @return
     */
    public static boolean isWifiNetworkAvailable(Context context) {
        boolean isWifiNetwork = false;

        ConnectivityManager connectivity = (ConnectivityManager) 
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        
        if (connectivity == null) {
            LQLog.logD("couldn't get connectivity manager");  
        } else {           
            NetworkInfo info = connectivity.getActiveNetworkInfo();  
            // A Wi-Fi network that is still connecting gives false, because isConnected is
            // required.
            if (info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI) {
                isWifiNetwork = true;
            }
        }

        return isWifiNetwork;
    }
    
    public static int getNetworkType(Context context) {
        int networkType = NETWORK_UNKNOW;
        // Wi-Fi is checked first, so a device with both Wi-Fi and a mobile link reports
        // NETWORK_WIFI.
        if (isWifiNetworkAvailable(context)) {
            networkType = NETWORK_WIFI;
        } else {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                // Example: EDGE maps to NETWORK_2G and HSPA to NETWORK_3G, while any type not
                // listed, LTE included, leaves NETWORK_UNKNOW.
                switch (tm.getNetworkType()) {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    networkType = NETWORK_2G;
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA: 
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    networkType = NETWORK_3G;
                    break;
                }
            }
        }

        return networkType;
    }

}
