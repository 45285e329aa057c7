/*
 * Predictions are geocoded street addresses rather than entries from Google's Places service, and
 * bounds only move matches inside them to the front instead of biasing the search as the service
 * does. getPlaceById looks nothing up: it parses coordinates back out of each id, whereas the
 * service's place ids are opaque strings that only it can resolve.
 */
package com.google.android.gms.location.places;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for Google Play services' GeoDataApi (not served by any registry): place search
 * hands on to android.location.Geocoder.getFromLocationName. A place id is the address's
 * "latitude,longitude", so getPlaceById rebuilds the Place from the id alone.
 */
public class GeoDataApi {
	private static final int MAX_RESULTS = 5;

	GeoDataApi() {
	}

	/**
	 * Addresses matching the query; those inside bounds come first. filter: none is applied
	 * (see AutocompleteFilter).
	 */
	public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(GoogleApiClient client,
			final String query, final LatLngBounds bounds, AutocompleteFilter filter) {
		final Context context = client.getContext(Places.GEO_DATA_API);
		return new PendingResult<AutocompletePredictionBuffer>(new Callable<AutocompletePredictionBuffer>() {
			@Override
			public AutocompletePredictionBuffer call() {
				List<AutocompletePrediction> predictions = new ArrayList<AutocompletePrediction>();
				List<Address> addresses;
				try {
					addresses = findAddresses(new Geocoder(context, Locale.getDefault()), query);
				} catch (IOException e) {
					return new AutocompletePredictionBuffer(new Status(Status.ERROR), predictions);
				}
				if (bounds != null) {
					Collections.sort(addresses, new Comparator<Address>() {
						@Override
						public int compare(Address a, Address b) {
							return inside(bounds, a) - inside(bounds, b);
						}
					});
				}
				for (Address address : addresses) {
					if (address.hasLatitude() && address.hasLongitude())
						predictions.add(toPrediction(address));
				}
				return new AutocompletePredictionBuffer(new Status(Status.SUCCESS), predictions);
			}
		});
	}

	public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, final String... placeIds) {
		// Throws unless the client is connected with GEO_DATA_API.
		client.getContext(Places.GEO_DATA_API);
		return new PendingResult<PlaceBuffer>(new Callable<PlaceBuffer>() {
			@Override
			public PlaceBuffer call() {
				List<Place> places = new ArrayList<Place>();
				for (String placeId : placeIds) {
					String[] parts = placeId.split(",");
					try {
						places.add(new Place(new LatLng(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]))));
					} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
						return new PlaceBuffer(new Status(Status.ERROR), places);
					}
				}
				return new PlaceBuffer(new Status(Status.SUCCESS), places);
			}
		});
	}

	private static int inside(LatLngBounds bounds, Address address) {
		return bounds.contains(new LatLng(address.getLatitude(), address.getLongitude())) ? 0 : 1;
	}

	private static AutocompletePrediction toPrediction(Address address) {
		String placeId = address.getLatitude() + "," + address.getLongitude();
		StringBuilder lines = new StringBuilder();
		for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
			if (i > 0)
				lines.append(", ");
			lines.append(address.getAddressLine(i));
		}
		String fullText = lines.length() > 0 ? lines.toString()
				: (address.getFeatureName() != null ? address.getFeatureName() : placeId);
		String primaryText = address.getFeatureName() != null ? address.getFeatureName() : fullText;
		return new AutocompletePrediction(placeId, primaryText, fullText);
	}

	/**
	 * Below API 33 the blocking call; from 33 on (where the blocking call is deprecated) the
	 * listener call, waited for here.
	 */
	private static List<Address> findAddresses(Geocoder geocoder, String query) throws IOException {
		if (Build.VERSION.SDK_INT < 33) {
			List<Address> addresses = geocoder.getFromLocationName(query, MAX_RESULTS);
			return addresses == null ? new ArrayList<Address>() : new ArrayList<Address>(addresses);
		}
		final List<Address> found = new ArrayList<Address>();
		final String[] error = new String[1];
		final CountDownLatch done = new CountDownLatch(1);
		geocoder.getFromLocationName(query, MAX_RESULTS, new Geocoder.GeocodeListener() {
			@Override
			public void onGeocode(List<Address> addresses) {
				found.addAll(addresses);
				done.countDown();
			}

			@Override
			public void onError(String errorMessage) {
				error[0] = errorMessage != null ? errorMessage : "geocoder failed";
				done.countDown();
			}
		});
		try {
			if (!done.await(60, TimeUnit.SECONDS))
				throw new IOException("geocoder timed out");
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		if (error[0] != null)
			throw new IOException(error[0]);
		return found;
	}
}
