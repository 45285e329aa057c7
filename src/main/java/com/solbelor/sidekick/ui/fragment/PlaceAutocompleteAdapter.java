package com.solbelor.sidekick.ui.fragment;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;

/**
 * Suggestions for HomeFragment's AutoCompleteTextView: the places Places.GeoDataApi finds for
 * the typed text, places inside mBounds first, one text row each.
 */
public class PlaceAutocompleteAdapter extends ArrayAdapter<AutocompletePrediction> {

	private GoogleApiClient mGoogleApiClient;
	private LatLngBounds mBounds;
	private AutocompleteFilter mPlaceFilter;

	/**
	 * filter: null for no filter.
	 */
	public PlaceAutocompleteAdapter(Context context, GoogleApiClient googleApiClient, LatLngBounds bounds, AutocompleteFilter filter) {
		super(context, android.R.layout.simple_list_item_1, android.R.id.text1);

		mGoogleApiClient = googleApiClient;
		mBounds = bounds;
		mPlaceFilter = filter;
	}

	@Override
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				// Runs on the filter's own thread, so the query may block.
				FilterResults results = new FilterResults();
				ArrayList<AutocompletePrediction> list = getAutocomplete(constraint);
				if (list != null) {
					results.values = list;
					results.count = list.size();
				}
				return results;
			}

			@Override
			@SuppressWarnings("unchecked")
			protected void publishResults(CharSequence constraint, FilterResults results) {
				clear();
				if (results != null && results.count > 0) {
					addAll((ArrayList<AutocompletePrediction>) results.values);
				}
			}
		};
	}

	/**
	 * Null when there is no text, the client is not connected or the search fails.
	 */
	private ArrayList<AutocompletePrediction> getAutocomplete(CharSequence constraint) {
		if (constraint == null || !mGoogleApiClient.isConnected())
			return null;

		AutocompletePredictionBuffer buffer = Places.GeoDataApi.getAutocompletePredictions(mGoogleApiClient,
				constraint.toString(), mBounds, mPlaceFilter).await();
		if (!buffer.getStatus().isSuccess()) {
			buffer.release();
			return null;
		}

		ArrayList<AutocompletePrediction> list = new ArrayList<AutocompletePrediction>();
		for (int i = 0; i < buffer.getCount(); i++) {
			list.add(buffer.get(i));
		}
		buffer.release();
		return list;
	}
}
