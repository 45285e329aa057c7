package com.google.android.gms.maps;

import android.content.Context;

/**
 * Stand-in for Google Play services' MapsInitializer (not served by any registry): keeps the
 * application context whose resources BitmapDescriptorFactory.fromResource reads.
 */
public final class MapsInitializer {
	private static Context sContext;

	private MapsInitializer() {
	}

	/** Returns 0 (success), as the service does. */
	public static int initialize(Context context) {
		sContext = context.getApplicationContext();
		return 0;
	}

	/** Null until initialize is called. */
	public static Context getContext() {
		return sContext;
	}
}
