/*
 * On whatever broadcast it is registered for, starts each of the battery, map refresh and location
 * services whose static isRunning flag is false, so a running one gets no second onStart.
 */
package com.solbelor.sidekick.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Starter extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!BatteryMonitorService.isRunning()) {
			Intent serviceIntent = new Intent(context,
					BatteryMonitorService.class);
			context.startService(serviceIntent);
		}

		if (!MapRefreshService.isRunning()) {
			Intent serviceIntent = new Intent(context,
					MapRefreshService.class);
			context.startService(serviceIntent);
		}
		
		if (!LocationUtilService.isRunning()) {
			Intent serviceIntent = new Intent(context, LocationUtilService.class);
			context.startService(serviceIntent);
		}
	}
}
