package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps Android API (Google Play services), which can't be used here: a point on
 * the map.
 */
public class LatLng {

	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
