package com.lorveno.common.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.lorveno.common.R;

/**
 * A full-screen map centred on one point (a blert's or a locale's) with a pin on it: blue for the
 * user's own blert, purple otherwise.
 */
public class FSMapActivity extends FSBaseHomeFragmentActivity {
	private static final String LATITUDE_PARAM = "latitude";
	private static final String LONGITUDE_PARAM = "longitude";
	private static final String IS_MINE_PARAM = "isMine";

	private double mLatitude;
	private double mLongitude;
	private boolean mIsMine;
	private SupportMapFragment mMapFragment = null;

	/**
	 * The last flag is false at every caller; this screen only shows the point, so it is not kept.
	 */
	public static Intent createMapIntent(Intent i, double latitude, double longitude, boolean isMine, boolean unused) {
		i.putExtra(LATITUDE_PARAM, latitude);
		i.putExtra(LONGITUDE_PARAM, longitude);
		i.putExtra(IS_MINE_PARAM, isMine);
		return i;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);

		// The intent is kept across recreation, so it is the only source of the point.
		mLatitude = getIntent().getDoubleExtra(LATITUDE_PARAM, 0);
		mLongitude = getIntent().getDoubleExtra(LONGITUDE_PARAM, 0);
		mIsMine = getIntent().getBooleanExtra(IS_MINE_PARAM, false);

		// The fragment manager restores the map fragment after recreation, so it is looked up first.
		FragmentManager fm = getSupportFragmentManager();
		mMapFragment = (SupportMapFragment) fm.findFragmentByTag("map_fragment");
		if (mMapFragment == null) {
			mMapFragment = SupportMapFragment.newInstance();
			fm.beginTransaction().replace(R.id.map_activity_frag_container, mMapFragment, "map_fragment").commit();
		}

		if (getActionBar() != null) {
			getActionBar().setTitle(getResources().getString(R.string.map_title));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		GoogleMap map = mMapFragment.getMap();
		if (map != null) {
			// Cleared first, so a second resume does not stack another pin.
			map.clear();
			LatLng latLng = new LatLng(mLatitude, mLongitude);
			map.addMarker(new MarkerOptions().position(latLng)
					.icon(BitmapDescriptorFactory.fromResource(mIsMine ? R.drawable.icon_pin_blue : R.drawable.icon_pin_purple)));
			map.moveCamera(CameraUpdateFactory.newLatLng(latLng));
			map.animateCamera(CameraUpdateFactory.zoomTo(14), 1, null);
		}
	}
}
