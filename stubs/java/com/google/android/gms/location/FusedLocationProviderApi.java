package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Play services' FusedLocationProviderApi (not served by any registry):
 * hands on to android.location.LocationManager of the client's application context. Updates
 * come from the GPS and network providers, at most one per LocationRequest interval each, on
 * the main looper.
 */
public class FusedLocationProviderApi {
	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

	private final Map<LocationListener, android.location.LocationListener> mRegistered =
			new HashMap<LocationListener, android.location.LocationListener>();

	FusedLocationProviderApi() {
	}

	private static LocationManager getManager(GoogleApiClient client) {
		return (LocationManager) client.getContext(LocationServices.API).getSystemService(Context.LOCATION_SERVICE);
	}

	/** The newest last known location of the enabled providers, or null. */
	public Location getLastLocation(GoogleApiClient client) {
		LocationManager manager = getManager(client);
		Location last = null;
		for (String provider : manager.getProviders(true)) {
			Location location = manager.getLastKnownLocation(provider);
			if (location != null && (last == null || location.getTime() > last.getTime()))
				last = location;
		}
		return last;
	}

	/** A listener already registered is registered again with the new request. */
	public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
		removeLocationUpdates(client, listener);

		LocationManager manager = getManager(client);
		android.location.LocationListener forward = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
			}
		};
		mRegistered.put(listener, forward);
		for (String provider : PROVIDERS) {
			if (manager.getAllProviders().contains(provider))
				manager.requestLocationUpdates(provider, request.getInterval(), 0, forward, Looper.getMainLooper());
		}
	}

	public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
		android.location.LocationListener forward = mRegistered.remove(listener);
		if (forward != null)
			getManager(client).removeUpdates(forward);
	}
}
