/*
 * Application entry point that publishes itself and one BitmapCacheManager through static getters,
 * and sets up the Parse client and the image loader once per process.
 */
package com.solbelor.sidekick;

import android.app.Application;
import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.parse.Parse;

public class SideKickApp extends Application {
	private static SideKickApp instance;
	private static BitmapCacheManager mBitmapCacheManager;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before anything else, since AppPreference and other helpers reach the context
		// through getContext, which returns null until this runs.
		instance = this;
		mBitmapCacheManager = new BitmapCacheManager();

		// Parse ignores a second initialize in the same process.
		Parse.initialize(new Parse.Configuration.Builder(this)
				.applicationId(getString(R.string.parse_application_id))
				.clientKey(getString(R.string.parse_client_key))
				.server(getString(R.string.parse_server_url))
				.build());

		// The shared ImageLoader must be initialised here before any screen uses it.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}

	public static Context getContext() {
		return instance;
	}

	public static BitmapCacheManager getBitmapCacheManager() {
		return mBitmapCacheManager;
	}

	public static String getAppPackageName() {
		return instance.getPackageName();
	}
}
