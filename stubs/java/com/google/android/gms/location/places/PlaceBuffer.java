package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Status;

import java.util.List;

/**
 * Stand-in for Google Play services' PlaceBuffer (not served by any registry): the places of
 * GeoDataApi.getPlaceById.
 */
public final class PlaceBuffer extends ResultBuffer<Place> {
	PlaceBuffer(Status status, List<Place> places) {
		super(status, places);
	}
}
