package com.solbelor.sidekick.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.Places;
import com.parse.ParseGeoPoint;
import com.solbelor.sidekick.AppConstant;
import com.solbelor.sidekick.AppPreference;
import com.solbelor.sidekick.SideKickApp;
import com.solbelor.sidekick.model.UserModel;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * The device's location. LocationUtilService makes the one instance and connects its client;
 * once connected, location updates run every LOCATION_SYNC_FREQUENCY seconds. Each new location
 * is kept in mCurrentLocation and saved on the user with UserModel.UpdateLocation, whose save
 * broadcasts MY_ACTION_REFRESH_MAP.
 */
public class LocationUtil implements GoogleApiClient.ConnectionCallbacks, LocationListener {
	private static LocationUtil instance = null;

	public Location mCurrentLocation;
	public GoogleApiClient mGoogleApiClient;
	LocationRequest mLocationRequest;

	/**
	 * Null until LocationUtilService has made the instance.
	 */
	public static LocationUtil getInstance() {
		return instance;
	}

	public LocationUtil(Context context) {
		instance = this;

		createLocationRequest();
		// The client also serves the place search of HomeFragment.
		mGoogleApiClient = new GoogleApiClient.Builder(context)
				.addApi(LocationServices.API)
				.addApi(Places.GEO_DATA_API)
				.addConnectionCallbacks(this)
				.build();
	}

	public void createLocationRequest() {
		// The stored value is an index into LOCATION_SYNC_FREQUENCY_ARR (seconds); default as in Settings.
		int index = AppPreference.getInt("LOCATION_SYNC_FREQUENCY", UserModel.DEFAULT_LOCATION_SYNC_FREQUENCY);
		mLocationRequest = LocationRequest.create().setInterval(AppConstant.LOCATION_SYNC_FREQUENCY_ARR[index] * 1000L);
	}

	/**
	 * Runs the updates with the current request. Before the client is connected this does
	 * nothing: onConnected starts them.
	 */
	public void startLocationUpdates() {
		if (mGoogleApiClient.isConnected()) {
			LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
		if (lastLocation != null) {
			onLocationChanged(lastLocation);
		}
		startLocationUpdates();
	}

	@Override
	public void onLocationChanged(Location location) {
		mCurrentLocation = location;
		UserModel.UpdateLocation(new ParseGeoPoint(location.getLatitude(), location.getLongitude()));
	}

	/**
	 * The address lines of the point joined by ", ", or "" when the geocoder finds none or fails.
	 * Blocks: call it off the UI thread.
	 */
	public static String GetLocationName(double lat, double lng) {
		StringBuilder name = new StringBuilder();
		try {
			List<Address> addresses = new Geocoder(SideKickApp.getContext(), Locale.getDefault()).getFromLocation(lat, lng, 1);
			if (addresses != null && addresses.size() > 0) {
				Address address = addresses.get(0);
				for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
					if (i > 0)
						name.append(", ");
					name.append(address.getAddressLine(i));
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return name.toString();
	}
}
