package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.android.gms.maps.MapsInitializer;

/**
 * Stand-in for Google Play services' BitmapDescriptorFactory (not served by any registry):
 * marker images from a bitmap or from a drawable resource (read with the context given to
 * MapsInitializer.initialize, which must come first, as with the service).
 */
public final class BitmapDescriptorFactory {
	private BitmapDescriptorFactory() {
	}

	public static BitmapDescriptor fromBitmap(Bitmap image) {
		return new BitmapDescriptor(image);
	}

	public static BitmapDescriptor fromResource(int resourceId) {
		if (MapsInitializer.getContext() == null)
			throw new IllegalStateException("MapsInitializer.initialize was not called");
		return new BitmapDescriptor(BitmapFactory.decodeResource(MapsInitializer.getContext().getResources(), resourceId));
	}
}
