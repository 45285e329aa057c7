package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Stand-in for Google Play services' CameraUpdate (not served by any registry): a camera move,
 * made by CameraUpdateFactory: to a position, or to the centre of bounds at the largest zoom
 * showing them inside the map less the padding.
 */
public final class CameraUpdate {
	private static final double TILE_DP = 256;
	private static final float MAX_ZOOM = 21;

	private final CameraPosition mPosition;
	private final LatLngBounds mBounds;
	private final int mPadding;

	CameraUpdate(CameraPosition position, LatLngBounds bounds, int padding) {
		mPosition = position;
		mBounds = bounds;
		mPadding = padding;
	}

	/** width, height: the map's size in pixels; density: pixels per dp. */
	CameraPosition toCameraPosition(int width, int height, float density) {
		if (mPosition != null)
			return mPosition;
		// Web Mercator: the world is TILE_DP * 2^zoom dp wide and high.
		double lngFraction = (mBounds.northeast.longitude - mBounds.southwest.longitude) / 360;
		double latFraction = (mercatorY(mBounds.northeast.latitude) - mercatorY(mBounds.southwest.latitude)) / (2 * Math.PI);
		double tile = TILE_DP * density;
		double zoom = Math.min(log2(Math.max(width - 2 * mPadding, 1) / tile / lngFraction),
				log2(Math.max(height - 2 * mPadding, 1) / tile / latFraction));
		return new CameraPosition.Builder().target(mBounds.getCenter())
				.zoom((float) Math.max(0, Math.min(MAX_ZOOM, zoom))).build();
	}

	private static double mercatorY(double latitude) {
		return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
	}

	private static double log2(double value) {
		return Math.log(value) / Math.log(2);
	}
}
