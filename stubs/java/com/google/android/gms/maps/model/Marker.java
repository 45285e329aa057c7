package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Stand-in for Google Play services' Marker (not served by any registry): a marker on a
 * GoogleMap, made by GoogleMap.addMarker; remove() takes it off that map.
 */
public final class Marker {
	private final List<Marker> mMapMarkers;
	private LatLng mPosition;
	private final String mTitle;
	private final String mSnippet;
	private final BitmapDescriptor mIcon;
	private final float mAnchorU;
	private final float mAnchorV;
	private boolean mDraggable;
	private boolean mVisible = true;

	/** mapMarkers: the markers list of the map it is on. */
	public Marker(MarkerOptions options, List<Marker> mapMarkers) {
		mMapMarkers = mapMarkers;
		mPosition = options.getPosition();
		mTitle = options.getTitle();
		mSnippet = options.getSnippet();
		mIcon = options.getIcon();
		mAnchorU = options.getAnchorU();
		mAnchorV = options.getAnchorV();
		mDraggable = options.isDraggable();
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public void setPosition(LatLng position) {
		mPosition = position;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSnippet() {
		return mSnippet;
	}

	public BitmapDescriptor getIcon() {
		return mIcon;
	}

	public float getAnchorU() {
		return mAnchorU;
	}

	public float getAnchorV() {
		return mAnchorV;
	}

	public boolean isDraggable() {
		return mDraggable;
	}

	public void setDraggable(boolean draggable) {
		mDraggable = draggable;
	}

	public boolean isVisible() {
		return mVisible;
	}

	public void setVisible(boolean visible) {
		mVisible = visible;
	}

	public void remove() {
		mMapMarkers.remove(this);
	}
}
