package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Status;

import java.util.List;

/**
 * Stand-in for Google Play services' AutocompletePredictionBuffer (not served by any registry):
 * the predictions of GeoDataApi.getAutocompletePredictions.
 */
public final class AutocompletePredictionBuffer extends ResultBuffer<AutocompletePrediction> {
	AutocompletePredictionBuffer(Status status, List<AutocompletePrediction> predictions) {
		super(status, predictions);
	}
}
