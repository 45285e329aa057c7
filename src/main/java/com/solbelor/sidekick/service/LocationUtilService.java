package com.solbelor.sidekick.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.android.gms.location.LocationServices;
import com.solbelor.sidekick.util.LocationUtil;

/**
 * Keeps location updates going while it runs: makes LocationUtil and connects its client (the
 * updates start once connected); onDestroy stops them. LocationUtil's instance stays, with the
 * last location.
 */
public class LocationUtilService extends Service {
	/**
	 * Static so SplashActivity and Starter can check it before starting the service.
	 */
	private static boolean isRunning = false;

	public static boolean isRunning() {
		return isRunning;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		isRunning = true;
		new LocationUtil(this).mGoogleApiClient.connect();
	}

	@Override
	public void onDestroy() {
		isRunning = false;

		LocationUtil locationUtil = LocationUtil.getInstance();
		if (locationUtil.mGoogleApiClient.isConnected()) {
			LocationServices.FusedLocationApi.removeLocationUpdates(locationUtil.mGoogleApiClient, locationUtil);
			locationUtil.mGoogleApiClient.disconnect();
		}
		super.onDestroy();
	}
}
