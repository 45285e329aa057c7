package com.google.android.gms.location.places;

/**
 * Stand-in for Google Play services' AutocompleteFilter (not served by any registry): the type
 * of the filter argument of GeoDataApi.getAutocompletePredictions. The callers pass null (no
 * filter), so the stand-in holds no filter options and cannot be built.
 */
public final class AutocompleteFilter {
	private AutocompleteFilter() {
	}
}
