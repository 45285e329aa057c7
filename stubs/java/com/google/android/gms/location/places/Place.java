package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for Google Play services' Place (not served by any registry): a place found by
 * GeoDataApi.getPlaceById.
 */
public final class Place {
	private final LatLng mLatLng;

	Place(LatLng latLng) {
		mLatLng = latLng;
	}

	public LatLng getLatLng() {
		return mLatLng;
	}
}
