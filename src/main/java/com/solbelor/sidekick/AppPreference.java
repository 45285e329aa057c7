/*
 * Static wrappers over the default SharedPreferences, reached through SideKickApp's context, so
 * they need SideKickApp.onCreate to have run. Writes use apply, which updates the in-memory values
 * at once and saves to disk in the background.
 */
package com.solbelor.sidekick;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's settings, kept in the default SharedPreferences of SideKickApp.
 */
public class AppPreference {

	/**
	 * Fetched on each call rather than kept in a field.
	 */
	private static SharedPreferences getPrefs() {
		return PreferenceManager.getDefaultSharedPreferences(SideKickApp.getContext());
	}

	public static String getStr(String key, String defValue) {
		return getPrefs().getString(key, defValue);
	}

	public static int getInt(String key, int defValue) {
		return getPrefs().getInt(key, defValue);
	}

	public static boolean getBool(String key, boolean defValue) {
		return getPrefs().getBoolean(key, defValue);
	}

	public static void setStr(String key, String value) {
		getPrefs().edit().putString(key, value).apply();
	}

	public static void setInt(String key, int value) {
		getPrefs().edit().putInt(key, value).apply();
	}

	public static void setBool(String key, boolean value) {
		getPrefs().edit().putBoolean(key, value).apply();
	}

	public static boolean contains(String key) {
		return getPrefs().contains(key);
	}

	public static void removeKey(String key) {
		getPrefs().edit().remove(key).apply();
	}
}
