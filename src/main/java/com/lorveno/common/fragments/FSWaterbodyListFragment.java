/*
 * Shows the waterbodies of the region given in the arguments, fetched a page at a time, and passes
 * a tapped waterbody to the host. The region, the silver row flag and the fetched rows go into the
 * saved state and come back in onViewStateRestored. onStart builds a new adapter over mWaterbodies
 * each time, and parseResponse and clearItems work through that adapter, so the list and the
 * adapter hold the same rows. Each row shows name and state, and drawing one of the last rows asks
 * for the next page.
 */
package com.lorveno.common.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lorveno.common.R;
import com.lorveno.common.objects.FSObject_Region;
import com.lorveno.common.objects.FSObject_Waterbody;
import com.lorveno.common.objects.FSResponse;
import com.lorveno.common.objects.FSResponse_WaterbodyArray;
import com.lorveno.common.web.FSWebAPIServiceHelper;

import java.util.ArrayList;

/**
 * Lists the waterbodies (locales) of one region and reports taps to the host activity.
 */
public class FSWaterbodyListFragment extends FSPagingListFragment {


	// constants for communicating intent data
	public static final String REGION_PARAM = "region";
	public static final String SHOULD_SHOW_SILVER_PARAM = "should_show_silver";

	/**
	 * Rows asked for per request in fetchPageOfItems.
	 */
	protected static final int mPageSize = 100;


	public interface FSWaterbodyListFragmentInterface {
		public void FSWaterbodyListFragment_userDidSelectWaterbody(FSObject_Waterbody selectedWaterbody);
	}


	/**
	 * Backing list of the adapter; it also goes into the saved state, so rows survive a rebuild
	 * without being fetched again.
	 */
	protected ArrayList<FSObject_Waterbody> mWaterbodies = null;
	protected FSObject_Region mRegion = null;
	protected boolean mShouldShowSilver = false;
	private WaterbodyArrayAdapter mAdapter;
	/**
	 * First visible row, captured in onSaveInstanceState and scrolled back to in onStart.
	 */
	private int mLastIndex = 0;
	private FSWaterbodyListFragmentInterface mDelegate = null;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The host activity must implement FSWaterbodyListFragmentInterface.
		mDelegate = (FSWaterbodyListFragmentInterface)getActivity();
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Arguments are read only on a fresh create with no list yet, so a re-added instance keeps
		// its list and region instead of resetting them from the arguments.
		if(savedInstanceState == null) {
			if(mWaterbodies == null) {
				mWaterbodies = new ArrayList<FSObject_Waterbody>();
				Bundle arguments = getArguments();
				if(arguments != null) {
					mRegion = (FSObject_Region)arguments.getParcelable(REGION_PARAM);
					mShouldShowSilver = arguments.getBoolean(SHOULD_SHOW_SILVER_PARAM);
				}
			}
		}
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter shares mWaterbodies, so the position maps to the row that was drawn.
				FSObject_Waterbody selectedWaterbody = mAdapter.getItem(position);
				if(mDelegate != null) {
					mDelegate.FSWaterbodyListFragment_userDidSelectWaterbody(selectedWaterbody);
				}
			}
		});
	}


	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);

		// Replaces the list and settings before onStart builds the adapter over them.
		if(savedInstanceState != null) {
			mWaterbodies = savedInstanceState.getParcelableArrayList("waterbodies");
			mRegion = (FSObject_Region) savedInstanceState.getParcelable("region");
			mShouldShowSilver = savedInstanceState.getBoolean("should_show_silver");
			mLastIndex = savedInstanceState.getInt("list_index");
		}
	}


	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		mLastIndex = getListView().getFirstVisiblePosition();

		savedInstanceState.putParcelableArrayList("waterbodies", mWaterbodies);
		savedInstanceState.putParcelable("region", mRegion);
		savedInstanceState.putBoolean("should_show_silver", mShouldShowSilver);
		savedInstanceState.putInt("list_index", mLastIndex);
	}


	@Override
	public void onStart() {
		super.onStart();

		if(mWaterbodies == null) {
			mWaterbodies = new ArrayList<FSObject_Waterbody>();
		}

		// The adapter is backed by mWaterbodies, so rows fetched earlier remain.
		mAdapter = new WaterbodyArrayAdapter(mWaterbodies, mShouldShowSilver);
		setListAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();

		getListView().setSelection(mLastIndex);

		// A fetch may still be running across a rebuild, so the loading display is set again from
		// mIsFetching.
		setLoading(mIsFetching);
	}


	@Override
	protected String fetchPageOfItems() {
		// mRegion must be set by now, from the arguments or the saved state, since its id selects
		// the waterbodies; the request is for page mPageNumber of mPageSize rows with this
		// fragment as requester.
		return FSWebAPIServiceHelper.getInstance().getBodiesOfWaterForRegion(
									this,
									mRegion.getId(),
									mPageNumber,
									mPageSize,
									mShouldUseCache,
									true);
	}


	@Override
	protected int parseResponse(FSResponse response) {
		// The response must be a waterbody array; any other type throws ClassCastException here.
		ArrayList<FSObject_Waterbody> waterbodies = ((FSResponse_WaterbodyArray)response).getWaterbodies();

		for(FSObject_Waterbody waterbody : waterbodies) {
			// Adding through the adapter appends to mWaterbodies, the list it was built on.
			mAdapter.add(waterbody);
		}

		// The count of waterbodies in this page, which can be below mPageSize at the end of the
		// list.
		return waterbodies.size();
	}


	@Override
	protected void clearItems() {
		// Before onStart there is no adapter and nothing is cleared; afterwards clearing the
		// adapter empties mWaterbodies as well.
		if(mAdapter != null) {
			mAdapter.clear();
		}
	}


	public class WaterbodyArrayAdapter extends ArrayAdapter<FSObject_Waterbody> {

		private boolean mSilverBackground = false;

		public WaterbodyArrayAdapter(ArrayList<FSObject_Waterbody> waterbodies, boolean silverBackground) {
			super(getActivity(), 0, waterbodies);
			// The flag is fixed per adapter, so every row of one adapter gets the same background.
			mSilverBackground = silverBackground;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			if(convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(R.layout.waterbody_cell, null);
				// The background is set only when a row is first inflated, so recycled rows keep
				// the one they got then.
				if(mSilverBackground) {
					convertView.setBackgroundResource(R.drawable.background_blert_details);
				}
			}

			FSObject_Waterbody waterbody = getItem(position);
			((TextView) convertView.findViewById(R.id.waterbody_cell_name)).setText(waterbody.getName());
			((TextView) convertView.findViewById(R.id.waterbody_cell_state)).setText(waterbody.getState());

			// handle paging: fetch when one of the last three rows is drawn
			if(position > getCount() - 4) {
				// With 100 rows, positions 97 to 99 reach here; with fewer than 4 rows every row
				// does, and each redraw of such a row calls again.
				getNextPageOfItems();
			}

			return convertView;
		}
	}
}
