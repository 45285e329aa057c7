package com.google.android.gms.location;

/**
 * Stand-in for Google Play services' LocationRequest (not served by any registry): how often
 * location updates are wanted.
 */
public final class LocationRequest {
	private long mInterval;

	private LocationRequest() {
	}

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setInterval(long millis) {
		mInterval = millis;
		return this;
	}

	public long getInterval() {
		return mInterval;
	}
}
