/*
 * Lists blerts for one channel, adding location handling for the near-me channel and a text-only
 * child layout for the question forum. The channel and coordinates come from saved state or
 * fragment arguments. setChannel swaps the channel and reloads through resetItems. For near me,
 * resetItems checks GPS and uses the last known location, or waits for onLocationChanged before
 * the base reset fetches. If the user declines location, restoreLastChannel goes back to the
 * previous channel and reports it to the delegate.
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
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.lorveno.common.R;
import com.lorveno.common.objects.FSObject_Blert;
import com.lorveno.common.web.FSObjectManager;
import com.lorveno.common.web.FSWebAPIServiceHelper;

import java.util.ArrayList;

public class FSBlertChannelFragment extends FSBlertMainFragment implements LocationListener {
	public static final String BLERT_CHANNEL = "channel";
	public static final String BLERT_LATITUDE = "latitude";
	public static final String BLERT_LONGITUDE = "longitude";
	/**
	 * Channel value that needs device coordinates before anything is fetched.
	 */
	public static final String BLERTS_NEAR_ME = "blerts_near_me";
	/**
	 * Channel value shown in the text layout and without an options menu.
	 */
	public static final String QUESTION_FORUM = "question_forum";
	
	public interface FSBlertChannelFragmentDelegate {
		public void FSBlertChannelFragmentDelegate_didSetChannel(String channel);
	}
	
	private FSBlertChannelFragmentDelegate mChannelDelegate;
	
	public void setChannelDelegate(FSBlertChannelFragmentDelegate delegate)
	{
		mChannelDelegate = delegate;
	}
	
	protected double mLatitude;
	protected double mLongitude;
	protected LocationManager mLocationManager;
	protected String mChannel;
	/**
	 * Channel shown before the latest setChannel, used by restoreLastChannel; reset in onCreate,
	 * so it is not kept across recreation.
	 */
	protected String mLastChannel;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLastChannel = null;
		if (savedInstanceState != null) {
			mChannel = savedInstanceState.getString("channel");
			mLatitude = savedInstanceState.getDouble("latitude");
			mLongitude = savedInstanceState.getDouble("longitude");
		} else {
			Bundle args = getArguments();
			if (args != null) {
				mChannel = args.getString(BLERT_CHANNEL);
				mLatitude = args.getDouble(BLERT_LATITUDE, 0);
				mLongitude = args.getDouble(BLERT_LONGITUDE, 0);
			}
		}
		setHasOptionsMenu(!QUESTION_FORUM.equals(mChannel));
	}

	@Override
	protected String fetchPageOfItems() {
		// Fetches only for a non-empty channel, and for near me only when the coordinates are not
		// both zero. Example: near me at (0, 0) returns null without a request, while any other
		// channel at (0, 0) still fetches.
		if (mChannel != null && mChannel.length() != 0 && !(mLatitude == 0 && mLongitude == 0 && BLERTS_NEAR_ME.equals(mChannel))) {
			return FSWebAPIServiceHelper.getInstance().getBlertForChannel(this, mChannel, mPageNumber, mPageSize, mLatitude, mLongitude, mShouldUseCache, true);
		}
		return null;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("channel", mChannel);
		outState.putDouble("latitude", mLatitude);
		outState.putDouble("longitude", mLongitude);
	}

	public void setChannel(String channel) {
		// Setting the same channel again does nothing. A null current channel always passes, and
		// restoreLastChannel relies on that.
		if (mChannel == null || !mChannel.equals(channel)) {
			mLastChannel = mChannel;
			mChannel = channel;
			resetItems();
			setHasOptionsMenu(!QUESTION_FORUM.equals(mChannel));
			if (getActivity() != null) {
				getActivity().invalidateOptionsMenu();
			}
			// The scroll position starts at the top, and the layout is rebuilt so a switch to or
			// from the question forum changes the child fragment.
			mLastIndex = 0;
			setGridView(mIsGridVisible);
		}
	}
	
	@Override
	public void resetItems() {
		if (mChannel != null && BLERTS_NEAR_ME.equals(mChannel)) {
			// The old channel's rows and request go first, so the early returns below leave none;
			// without coordinates nothing is fetched, and the next start tries again.
			mLatitude = 0;
			mLongitude = 0;
			super.resetItems();
		}
		// Loading shows during the location checks; each early exit that shows a dialog turns it
		// off again.
		setLoading(true);
		if (mChannel != null && BLERTS_NEAR_ME.equals(mChannel)) {
			mLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
			boolean deviceHasGPS = mLocationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER);
			if (!deviceHasGPS) {
				new AlertDialog.Builder(getActivity()).setTitle(getResources().getString(R.string.location_services))
				.setMessage(getResources().getString(R.string.device_does_not_have_gps))
				.setPositiveButton(getResources().getString(R.string.dismiss), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						restoreLastChannel();
					}
				}).show();
				setLoading(false);
				return;
			}
			boolean enabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			if (!enabled) {
				new AlertDialog.Builder(getActivity()).setTitle(getResources().getString(R.string.location_services))
				.setMessage(getResources().getString(R.string.enable_location_prompt))
				.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS); 
						startActivity(callGPSSettingIntent);
					}

				}).setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						restoreLastChannel();
					}

				}).show();
				setLoading(false);
				return;
			}
			
			// enabledOnly is false, so disabled providers may also be chosen.
			String provider = mLocationManager.getBestProvider(new Criteria(), false);
			Location loc = mLocationManager .getLastKnownLocation(provider);
			if (loc == null) {
				// Asks for updates at most every 400 ms or 1 m. Loading stays on, and the fetch
				// waits for onLocationChanged.
				mLocationManager.requestLocationUpdates(provider, 400, 1, this);
				Toast toast = Toast.makeText(getActivity(), getResources().getString(R.string.refreshing_location), Toast.LENGTH_SHORT);
				toast.show();
				return;
			} else {
				mLatitude = loc.getLatitude();
				mLongitude = loc.getLongitude();
			}
		}
		
		super.resetItems();
	}

	/**
	 * Declining near me shows and reloads the previous channel and tells the delegate, so the
	 * selector matches what is shown.
	 */
	private void restoreLastChannel() {
		// The previous channel is read first because setChannel overwrites mLastChannel. Nulling
		// mChannel makes the same-channel guard accept it. With no previous channel, the fragment
		// ends with none and the delegate receives null.
		String channel = mLastChannel;
		mChannel = null;
		setChannel(channel);
		if (mChannelDelegate != null) {
			mChannelDelegate.FSBlertChannelFragmentDelegate_didSetChannel(mChannel);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops location updates so no fix arrives while paused; resetItems requests them again.
		if (mLocationManager != null) {
			mLocationManager.removeUpdates(this);
			mLocationManager = null;
		}
	}
	
	@Override
	public void onLocationChanged(Location location) {
		// Handles only one fix: updates are removed, and the base reset runs directly, skipping
		// this class's GPS checks.
		mLatitude = location.getLatitude();
		mLongitude = location.getLongitude();
		if (mLocationManager != null) {
			mLocationManager.removeUpdates(this);
			mLocationManager = null;
		}
		super.resetItems();
	}

	@Override
	public void onProviderDisabled(String provider) {
		
	}

	@Override
	public void onProviderEnabled(String provider) {
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// Any status other than AVAILABLE stops the loading indicator, but the listener stays
		// registered.
		if (status != LocationProvider.AVAILABLE) {
			Toast toast = Toast.makeText(getActivity(), getResources().getString(R.string.location_unavailable), Toast.LENGTH_SHORT);
			toast.show();
			setLoading(false);
		}
		
	}
	
	@Override
	public void setGridView(boolean isGrid) {
		// Question forum always uses FSBlertTextViewFragment, whatever isGrid is. The old child's
		// last index is carried over and its delegate is cleared. The child gets the current
		// blerts refreshed through FSObjectManager. The transaction is committed only while this
		// fragment is added.
		if (QUESTION_FORUM.equals(mChannel)) {
            if (mCurrentFragmentInterface != null) {
            	mLastIndex = mCurrentFragmentInterface.BlertMainFragment_getLastIndex(this);
            	mCurrentFragmentInterface.BlertMainFragment_setDelegate(this, null);
            }
            
            FragmentManager fm = isAdded() ? this.getChildFragmentManager() : null;
            if (fm != null) {
                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                
                Bundle arguments = new Bundle();
                if (mBlerts != null) {
                    ArrayList<FSObject_Blert> blerts = FSObjectManager.getInstance().updateBlertsAll(mBlerts);
                    arguments.putParcelableArrayList("blerts", blerts);
                }
                arguments.putBoolean("should_show_featured",mShouldShowFeatured);
                FSBlertTextViewFragment frag = new FSBlertTextViewFragment();
                frag.setRefreshDelegate(this);
                frag.setArguments(arguments);
                mCurrentFragment = frag;
                mCurrentFragmentInterface = frag;
                mCurrentFragmentInterface.BlertMainFragment_setDelegate(this, this);
                mCurrentFragmentInterface.BlertMainFragment_setLastIndex(this, mLastIndex);
                mCurrentFragmentInterface.BlertMainFragment_loading(this, mIsLoading);
                fragmentTransaction.replace(R.id.blert_main_frag_container, mCurrentFragment, "fragment");
                fragmentTransaction.commit();
            }
		} else {
			super.setGridView(isGrid);
		}
	}
}
