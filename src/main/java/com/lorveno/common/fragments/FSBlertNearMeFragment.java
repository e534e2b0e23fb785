/*
 * Lists blerts near the device's last known or newly reported position. resetItems clears the
 * list, checks that a GPS provider exists and is enabled, then either uses the last known location
 * at once or registers this fragment for location updates. setLocation stores the coordinates and
 * reloads through the base class. fetchPageOfItems sends a request only once a location is set,
 * and onPause or the first fix unregisters the listener.
 */
package com.lorveno.common.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.widget.Toast;

import com.lorveno.common.R;
import com.lorveno.common.web.FSWebAPIServiceHelper;

/**
 * Blerts near the device's location. Each reset looks the location up again; without GPS, with
 * GPS off or while waiting for a fix, it tells the user and loads nothing yet.
 */
public class FSBlertNearMeFragment extends FSBlertMainFragment implements LocationListener {

	/**
	 * Valid only while mHasLocation is true; setLocation sets both together.
	 */
	protected double mLatitude;
	protected double mLongitude;
	protected boolean mHasLocation = false;
	/**
	 * Non-null while this fragment may be registered for updates; onPause and onLocationChanged
	 * unregister it and clear this field.
	 */
	protected LocationManager mLocationManager;

	@Override
	protected String fetchPageOfItems() {
		// Returns null instead of a request id while no position is known.
		if (mHasLocation) {
			return FSWebAPIServiceHelper.getInstance().getBlertsNearMe(this, mLatitude, mLongitude, mPageNumber, mPageSize, mShouldUseCache, true);
		}
		return null;
	}

	@Override
	public void resetItems() {
		// Drops the old rows and any request first; with no location yet nothing is fetched, and
		// the next start tries again (e.g. after the location settings screen).
		mHasLocation = false;
		// Runs with mHasLocation already false, so any page fetch during this reset gets null from
		// fetchPageOfItems instead of using old coordinates.
		super.resetItems();

		mLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		if (!mLocationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
			new AlertDialog.Builder(getActivity()).setTitle(getResources().getString(R.string.location_services))
			.setMessage(getResources().getString(R.string.device_does_not_have_gps))
			.setPositiveButton(getResources().getString(R.string.dismiss), null).show();
			return;
		}

		if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			new AlertDialog.Builder(getActivity()).setTitle(getResources().getString(R.string.location_services))
			.setMessage(getResources().getString(R.string.enable_location_prompt))
			.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
				}
			}).setNegativeButton(getResources().getString(R.string.no), null).show();
			return;
		}

		// Empty Criteria with enabledOnly false may pick any provider, not necessarily GPS, and
		// getLastKnownLocation may return null for it.
		String provider = mLocationManager.getBestProvider(new Criteria(), false);
		Location loc = mLocationManager.getLastKnownLocation(provider);
		if (loc == null) {
			// Waits for a fix; onLocationChanged then loads.
			setLoading(true);
			// Updates come at most every 400 ms and only after a move of at least 1 metre.
			mLocationManager.requestLocationUpdates(provider, 400, 1, this);
			Toast.makeText(getActivity(), getResources().getString(R.string.refreshing_location), Toast.LENGTH_SHORT).show();
			return;
		}

		setLocation(loc);
	}

	private void setLocation(Location location) {
		mLatitude = location.getLatitude();
		mLongitude = location.getLongitude();
		mHasLocation = true;
		// Calls the base reset, not this.resetItems, which would clear mHasLocation and start the
		// location lookup again.
		super.resetItems();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops updates so no fix arrives while paused; a pending lookup is dropped, and the next
		// resetItems starts over.
		if (mLocationManager != null) {
			mLocationManager.removeUpdates(this);
			mLocationManager = null;
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		// Unregisters after the first fix, so one request reloads the list only once.
		if (mLocationManager != null) {
			mLocationManager.removeUpdates(this);
			mLocationManager = null;
		}
		setLocation(location);
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// Updates stay registered, so a later fix still loads the list; only the spinner and a
		// message change here.
		if (status != LocationProvider.AVAILABLE) {
			Toast.makeText(getActivity(), getResources().getString(R.string.location_unavailable), Toast.LENGTH_SHORT).show();
			setLoading(false);
		}
	}
}
