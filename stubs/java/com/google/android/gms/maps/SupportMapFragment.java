package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for Google Play services' SupportMapFragment (not served by any registry): a support
 * Fragment, e.g. from a layout's
 * &lt;fragment android:name="com.google.android.gms.maps.SupportMapFragment" android:id="@+id/map"/&gt;.
 * Its view is a plain View in a map-like colour (no renderer); getMapAsync hands its one
 * GoogleMap to the callback on the main looper.
 */
public class SupportMapFragment extends Fragment {
	private static final int MAP_COLOR = 0xFFE8E4DA;

	private GoogleMap mMap;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = new View(inflater.getContext());
		view.setBackgroundColor(MAP_COLOR);
		return view;
	}

	public void getMapAsync(final OnMapReadyCallback callback) {
		if (mMap == null)
			mMap = new GoogleMap(this);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onMapReady(mMap);
			}
		});
	}
}
