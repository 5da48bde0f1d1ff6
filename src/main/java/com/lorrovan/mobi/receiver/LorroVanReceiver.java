/*
 * Restarts ProxyService on any broadcast it receives, when Settings says the proxy should be
 * running but Util reports the service is not, so a running service is not started again.
 */
package com.lorrovan.mobi.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorrovan.mobi.ProxyService;
import com.lorrovan.mobi.Settings;
import com.lorrovan.mobi.Util;

public class LorroVanReceiver extends BroadcastReceiver{
	@Override
	public void onReceive(Context context, Intent intent) {
	    boolean isProxyRunning = Settings.getInstance(context).isProxyRunning();
	    if (isProxyRunning) {
	    	if (!Util.isServiceRunning(context)) {
		    	Intent in = new Intent(context, ProxyService.class);
		    	context.startService(in);
			}
		}
	}
}
