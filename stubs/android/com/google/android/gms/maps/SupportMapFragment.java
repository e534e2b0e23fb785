// Stand-in for the SupportMapFragment of Google Play services Maps, which no registry here
// serves: only what the app calls, written from its callers. A support-library Fragment whose
// view is a plain coloured area; its GoogleMap keeps the map state.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

	private GoogleMap mMap;

	public SupportMapFragment() {
	}

	public static SupportMapFragment newInstance() {
		return new SupportMapFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout view = new FrameLayout(inflater.getContext());
		view.setBackgroundColor(Color.rgb(0xC8, 0xDC, 0xC0));
		if (mMap == null) {
			mMap = new GoogleMap(inflater.getContext().getApplicationContext());
		}
		mMap.setView(view);
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (mMap != null) {
			mMap.setView(null);
		}
	}

	/**
	 * The map, or null until the fragment's view has been made.
	 */
	public GoogleMap getMap() {
		return mMap;
	}
}
