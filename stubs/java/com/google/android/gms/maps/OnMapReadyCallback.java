package com.google.android.gms.maps;

/**
 * Stand-in for Google Play services' OnMapReadyCallback (not served by any registry): receives
 * the map of SupportMapFragment.getMapAsync.
 */
public interface OnMapReadyCallback {
	void onMapReady(GoogleMap googleMap);
}
