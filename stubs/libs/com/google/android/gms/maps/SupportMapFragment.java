package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the Google Maps Android API (Google Play services), which can't be used here: a fragment
 * showing a plain grey area in place of the map; getMap gives the stand-in GoogleMap once its view exists.
 */
public class SupportMapFragment extends Fragment {

	private final GoogleMap map = new GoogleMap();

	public static SupportMapFragment newInstance() {
		return new SupportMapFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = new View(getActivity());
		view.setBackgroundColor(Color.rgb(0xE0, 0xE0, 0xE0));
		return view;
	}

	public GoogleMap getMap() {
		return getView() != null ? map : null;
	}
}
