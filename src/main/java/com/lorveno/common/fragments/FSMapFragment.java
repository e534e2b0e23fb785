package com.lorveno.common.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.lorveno.common.R;

/**
 * A map with one pin. When the pin may move, a tap puts it on a new point and the host is told
 * through FSMapFragmentInterface; the pin is not draggable. The settings are plain fields, so they
 * survive the host removing and re-adding this same instance.
 */
public class FSMapFragment extends Fragment implements GoogleMap.OnMapClickListener {

	public interface FSMapFragmentInterface {
		public void FSMapFragment_userSelectedLatLong(double latitude, double longitude);
	}

	// 0.0 in either coordinate means no point, as in the host.
	private double mLatitude = 0.0;
	private double mLongitude = 0.0;
	private boolean mCanMovePin = false;
	private boolean mIsPinBlue = false;

	private SupportMapFragment mMapFragment = null;
	private GoogleMap mMap = null;
	private FSMapFragmentInterface mDelegate = null;

	public void setInitialLatLng(double latitude, double longitude) {
		mLatitude = latitude;
		mLongitude = longitude;
	}

	public void setCanMovePin(boolean canMovePin) {
		mCanMovePin = canMovePin;
	}

	public void setIsPinBlue(boolean isPinBlue) {
		mIsPinBlue = isPinBlue;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mDelegate = (FSMapFragmentInterface)getActivity();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without saved state the fields keep what the setters gave, also on a re-add.
		if (savedInstanceState != null) {
			mLatitude = savedInstanceState.getDouble("latitude");
			mLongitude = savedInstanceState.getDouble("longitude");
			mCanMovePin = savedInstanceState.getBoolean("canMovePin");
			mIsPinBlue = savedInstanceState.getBoolean("isPinBlue");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putDouble("latitude", mLatitude);
		outState.putDouble("longitude", mLongitude);
		outState.putBoolean("canMovePin", mCanMovePin);
		outState.putBoolean("isPinBlue", mIsPinBlue);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.map_pin_fragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// A re-added instance has a new child manager, so the map is looked up by tag each time.
		FragmentManager fm = getChildFragmentManager();
		mMapFragment = (SupportMapFragment) fm.findFragmentByTag("map_fragment");
		if (mMapFragment == null) {
			mMapFragment = SupportMapFragment.newInstance();
			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(R.id.map_pin_fragment_map, mMapFragment, "map_fragment");
			ft.commit();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		mMap = mMapFragment.getMap();
		if (mMap != null) {
			mMap.setOnMapClickListener(this);
			showPin();

			// The pin's point at zoom 14, else roughly the middle of the contiguous United States.
			if (mLatitude != 0.0 && mLongitude != 0.0) {
				mMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(mLatitude, mLongitude)));
				mMap.animateCamera(CameraUpdateFactory.zoomTo(14.0f), 1, null);
			} else {
				mMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(39.8282, -98.5795)));
				mMap.animateCamera(CameraUpdateFactory.zoomTo(2.0f), 1, null);
			}
		}
	}

	private void showPin() {
		mMap.clear();
		if (mLatitude != 0.0 && mLongitude != 0.0) {
			mMap.addMarker(new MarkerOptions()
					.position(new LatLng(mLatitude, mLongitude))
					.icon(BitmapDescriptorFactory.fromResource(mIsPinBlue ? R.drawable.icon_pin_blue : R.drawable.icon_pin_purple)));
		}
	}

	private void userMovedPin(LatLng point) {
		mLatitude = point.latitude;
		mLongitude = point.longitude;
		showPin();
		if (mDelegate != null) {
			mDelegate.FSMapFragment_userSelectedLatLong(mLatitude, mLongitude);
		}
	}

	@Override
	public void onMapClick(LatLng point) {
		if (mCanMovePin) {
			userMovedPin(point);
		}
	}
}
