package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Api;

/**
 * Stand-in for Google Play services' Places (not served by any registry): the places service's
 * Api and its GeoDataApi, which hands on to android.location.Geocoder.
 */
public final class Places {
	public static final Api GEO_DATA_API = new Api("Places.GEO_DATA_API");
	public static final GeoDataApi GeoDataApi = new GeoDataApi();

	private Places() {
	}
}
