package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' GoogleMap (not served by any registry): keeps its markers,
 * camera position and listeners; nothing is drawn. Camera moves take effect at once. A run or
 * test reads getMarkers()/getCameraPosition() and acts as the user with clickMarker,
 * longClick and dragMarker, which call the listeners as the map's gestures do.
 */
public class GoogleMap {

	public interface OnMarkerClickListener {
		/** true: the click is consumed. */
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMapLongClickListener {
		void onMapLongClick(LatLng point);
	}

	public interface OnMarkerDragListener {
		void onMarkerDragStart(Marker marker);

		void onMarkerDrag(Marker marker);

		void onMarkerDragEnd(Marker marker);
	}

	private final SupportMapFragment mFragment;
	private final List<Marker> mMarkers = new ArrayList<Marker>();
	private CameraPosition mCameraPosition = new CameraPosition.Builder().build();
	private OnMarkerClickListener mMarkerClickListener;
	private OnMapLongClickListener mMapLongClickListener;
	private OnMarkerDragListener mMarkerDragListener;

	GoogleMap(SupportMapFragment fragment) {
		mFragment = fragment;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options, mMarkers);
		mMarkers.add(marker);
		return marker;
	}

	/** Removes every marker. */
	public void clear() {
		mMarkers.clear();
	}

	/** The markers on the map, in the order they were added (hidden ones included). */
	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(mMarkers);
	}

	public CameraPosition getCameraPosition() {
		return mCameraPosition;
	}

	public void moveCamera(CameraUpdate update) {
		View view = mFragment.getView();
		if (view == null)
			mCameraPosition = update.toCameraPosition(0, 0, 1);
		else
			mCameraPosition = update.toCameraPosition(view.getWidth(), view.getHeight(),
					view.getResources().getDisplayMetrics().density);
	}

	/** Ends where moveCamera would, at once. */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		mMarkerClickListener = listener;
	}

	public void setOnMapLongClickListener(OnMapLongClickListener listener) {
		mMapLongClickListener = listener;
	}

	public void setOnMarkerDragListener(OnMarkerDragListener listener) {
		mMarkerDragListener = listener;
	}

	/** A tap on a visible marker of this map; returns the listener's answer (false without one). */
	public boolean clickMarker(Marker marker) {
		if (!mMarkers.contains(marker) || !marker.isVisible() || mMarkerClickListener == null)
			return false;
		return mMarkerClickListener.onMarkerClick(marker);
	}

	/** A long press on the map at point. */
	public void longClick(LatLng point) {
		if (mMapLongClickListener != null)
			mMapLongClickListener.onMapLongClick(point);
	}

	/** Drags a draggable marker of this map to point; returns false when it cannot be dragged. */
	public boolean dragMarker(Marker marker, LatLng point) {
		if (!mMarkers.contains(marker) || !marker.isDraggable())
			return false;
		if (mMarkerDragListener != null)
			mMarkerDragListener.onMarkerDragStart(marker);
		marker.setPosition(point);
		if (mMarkerDragListener != null) {
			mMarkerDragListener.onMarkerDrag(marker);
			mMarkerDragListener.onMarkerDragEnd(marker);
		}
		return true;
	}
}
