package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Play services' LatLngBounds (not served by any registry): the box between
 * a south-west and a north-east corner (boxes across the 180th meridian are not handled).
 */
public final class LatLngBounds {
	public final LatLng southwest;
	public final LatLng northeast;

	public LatLngBounds(LatLng southwest, LatLng northeast) {
		this.southwest = southwest;
		this.northeast = northeast;
	}

	public LatLng getCenter() {
		return new LatLng((southwest.latitude + northeast.latitude) / 2, (southwest.longitude + northeast.longitude) / 2);
	}

	public boolean contains(LatLng point) {
		return point.latitude >= southwest.latitude && point.latitude <= northeast.latitude
				&& point.longitude >= southwest.longitude && point.longitude <= northeast.longitude;
	}

	/** The smallest box holding every included point; may be built again after more includes. */
	public static final class Builder {
		private double mSouth = Double.POSITIVE_INFINITY;
		private double mNorth = Double.NEGATIVE_INFINITY;
		private double mWest = Double.POSITIVE_INFINITY;
		private double mEast = Double.NEGATIVE_INFINITY;

		public Builder include(LatLng point) {
			mSouth = Math.min(mSouth, point.latitude);
			mNorth = Math.max(mNorth, point.latitude);
			mWest = Math.min(mWest, point.longitude);
			mEast = Math.max(mEast, point.longitude);
			return this;
		}

		public LatLngBounds build() {
			if (mSouth > mNorth)
				throw new IllegalStateException("no included points");
			return new LatLngBounds(new LatLng(mSouth, mWest), new LatLng(mNorth, mEast));
		}
	}
}
