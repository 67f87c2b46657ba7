package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps Android API (Google Play services), which can't be used here: the place and
 * title of a marker.
 */
public class MarkerOptions {

	private LatLng position;
	private String title;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}
}
