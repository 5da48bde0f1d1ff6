package com.lorrovan.mobi.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.liqucn.util.LQLog;

import com.lorrovan.mobi.LorroVanApplication;
import com.lorrovan.mobi.ProxyService;
import com.lorrovan.mobi.Settings;

public class Myreceiver extends BroadcastReceiver{

	@Override
	public void onReceive(final Context context, Intent intent) {
		// Only the ELITOR_CLOCK action is handled.
		if (intent.getAction().equals("ELITOR_CLOCK")) {
			// Settings are read off the main thread. Unlike LorroVanReceiver, this calls
			// startService without first checking whether the service is running.
			new Thread(new Runnable() {
				@SuppressWarnings("deprecation")
				@Override
				public void run() {
					boolean isProxyRunning = Settings.getInstance(LorroVanApplication.getApplication()).isProxyRunning();  
					if (isProxyRunning) {
						context.startService(new Intent(context, ProxyService.class));
						LQLog.logV("lorrovan",
								"-----feile----");
					}
					
				}
			}).start();
		}
	}	
}
