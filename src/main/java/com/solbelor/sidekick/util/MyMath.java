package com.solbelor.sidekick.util;

import com.google.android.gms.maps.model.LatLng;

import java.util.Random;

public class MyMath {
	public static final double EPSILON = 0.00001;

	private static final double EARTH_RADIUS = 6371009; // metres
	private static final double METERS_PER_MILE = 1609.344;
	private static final Random mRandom = new Random();

	/** A random number from min to max, both included. */
	public static int getRandom(int min, int max) {
		return min + mRandom.nextInt(max - min + 1);
	}

	public static double meterToMile(double meter) {
		return meter / METERS_PER_MILE;
	}

	/**
	 * The point the given metres east and north of from (negative values go west and south).
	 */
	public static LatLng move(LatLng from, double toEast, double toNorth) {
		double lat = from.latitude + Math.toDegrees(toNorth / EARTH_RADIUS);
		double lng = from.longitude + Math.toDegrees(toEast / (EARTH_RADIUS * Math.cos(Math.toRadians(from.latitude))));
		return new LatLng(lat, lng);
	}
}
