package com.tellazo.utils;

import android.content.Context;

import com.google.android.maps.GeoPoint;
import com.tellazo.shoppoints.R;

/**
 * Coordinate helpers; E6 values are integer microdegrees (55.751244 is 55751244).
 */
public class Geo
{
	private static final double EARTH_RADIUS_M = 6371000;

	public static int dblToE6(double value)
	{
		// Rounds to the nearest microdegree, so a product of 55757699.99999 from floating-point
		// error still gives 55757700.
		return (int) Math.round(value * 1E6);
	}

	public static double e6ToDbl(int value)
	{
		return value / 1E6;
	}

	/**
	 * Zero on either axis counts as a missing coordinate, as in the places' hasValidLocation.
	 */
	public static boolean isCoordinateValid(double lat, double lng)
	{
		return lat >= -90 && lat <= 90 && lng >= -180 && lng <= 180 && lat != 0 && lng != 0;
	}

	/**
	 * Great-circle (haversine) distance in metres.
	 */
	public static double distance(double lat1, double lon1, double lat2, double lon2)
	{
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		// Clamping to 1 keeps asin's argument in range when rounding pushes sqrt(a) just above 1
		// for nearly antipodal points.
		return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1, Math.sqrt(a)));
	}

	public static double distanceE6(int lat1E6, int lon1E6, int lat2E6, int lon2E6)
	{
		return distance(e6ToDbl(lat1E6), e6ToDbl(lon1E6), e6ToDbl(lat2E6), e6ToDbl(lon2E6));
	}

	/**
	 * Below one kilometre the distance is shown in whole metres (string METERS, one integer
	 * argument), otherwise in kilometres (string KILOMETERS, one floating-point argument).
	 */
	public static String distanceToString(Context context, GeoPoint from, GeoPoint to)
	{
		double meters = distanceE6(from.getLatitudeE6(), from.getLongitudeE6(), to.getLatitudeE6(), to.getLongitudeE6());
		// Example: 950.4 m passes 950 to METERS, and 1234 m passes 1.234 to KILOMETERS.
		if (meters < 1000)
			return String.format(context.getString(R.string.METERS), (int) Math.round(meters));
		return String.format(context.getString(R.string.KILOMETERS), meters / 1000);
	}
}
