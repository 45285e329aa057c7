package com.solbelor.sidekick.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.solbelor.sidekick.AppConstant;
import com.solbelor.sidekick.AppPreference;
import com.solbelor.sidekick.model.UserModel;

/**
 * Asks the open map screens to refresh every MAP_SYNC_FREQUENCY minutes. The interval is read
 * again for each round, so a change in Settings holds from the next round on.
 */
public class MapRefreshService extends Service {
	private static boolean isRunning = false;

	private Handler mHandler;
	private final Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			// The same intent MainActivity.sendBroadcast and FindPhoneActivity.sendBroadcast
			// send; both screens listen for it.
			Intent intent = new Intent();
			intent.putExtra(AppConstant.EK_DATA, (String) null);
			intent.setAction(AppConstant.MY_ACTION_REFRESH_MAP);
			sendBroadcast(intent);

			scheduleNext();
		}
	};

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
		mHandler = new Handler();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		isRunning = true;
		mHandler.removeCallbacks(mRunnable);
		scheduleNext();
	}

	@Override
	public void onDestroy() {
		isRunning = false;
		mHandler.removeCallbacks(mRunnable);
		super.onDestroy();
	}

	private void scheduleNext() {
		// The stored value is an index into MAP_SYNC_FREQUENCY_ARR, with the default of Settings.
		int index = AppPreference.getInt("MAP_SYNC_FREQUENCY", UserModel.DEFAULT_MAP_SYNC_FREQUENCY);
		mHandler.postDelayed(mRunnable, AppConstant.MAP_SYNC_FREQUENCY_ARR[index] * 60000L);
	}
}
