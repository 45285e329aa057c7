package com.google.android.gms.location;

import android.location.Location;

/**
 * Stand-in for Google Play services' location LocationListener (not served by any registry):
 * receives each new location of FusedLocationApi.requestLocationUpdates on the main looper.
 */
public interface LocationListener {
	void onLocationChanged(Location location);
}
