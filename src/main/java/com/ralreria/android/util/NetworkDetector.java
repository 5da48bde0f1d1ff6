/*
 * Connectivity helpers for activities. detect reports whether the system's active network is
 * available, and showToast shows a long custom toast at the bottom of the screen. A private ping
 * helper runs the shell ping command once against a fixed external host. It logs the command
 * output and reports success from the process exit code.
 */
package com.ralreria.android.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.lorrovan.mobi.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class NetworkDetector {

    public static boolean detect(final Activity act) {
        // Returns false when the connectivity service is missing or there is no active network.
        // Otherwise the active network's isAvailable decides.
        final Context context = act.getApplicationContext();
        boolean netstatus = false;
        final ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            if (info != null) {
                netstatus = info.isAvailable();
            }
        }
        return netstatus;
    }

    public static void showToast(final Activity act) {
        final LayoutInflater inflater = act.getLayoutInflater();
        // With a null parent, the layout attributes of the XML root are not applied, so
        // toast_item's content alone forms the toast.
        final View layout = inflater.inflate(R.layout.toast_item, null);
        final Toast toast = new Toast(act);
        toast.setGravity(Gravity.BOTTOM, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }

    private static final boolean ping() {
        String result = null;
        try {
            String ip = "www.baidu.com";// ping 的地址，可以换成任何一种可靠的外网
            Process p = Runtime.getRuntime()
                    .exec("ping -c 1 -w 100 " + ip);// ping 1次，-w 指定超时时间

            // 读取ping的内容，可不加。
            InputStream input = p.getInputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(input));
            StringBuffer stringBuffer = new StringBuffer();
            String content = "";
            // Drains stdout before waitFor so the process cannot stall on a full output pipe.
            while ((content = in.readLine()) != null) {
                stringBuffer.append(content);
            }
            Log.i("TTT", "result content : " + stringBuffer.toString());

            // ping的状态
            int status = p.waitFor();
            // Exit status 0 means a reply came back. The result string only feeds the log written
            // in finally.
            if (status == 0) {
                result = "successful~";
                return true;
            } else {
                result = "failed~ cannot reach the IP address";
            }
        } catch (IOException e) {
            result = "failed~ IOException";
        } catch (InterruptedException e) {
            result = "failed~ InterruptedException";
        } finally {
            Log.i("TTT", "result = " + result);
        }
        return false;
    }
}
