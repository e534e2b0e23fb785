/*
 * Shows species fetched a page at a time, checks the row of the selected species and passes a
 * tapped species to the host. The arguments give the preselected species and the silver row flag.
 * These and the fetched rows go into the saved state and come back in onViewStateRestored. onStart
 * builds a new adapter over mSpecies each time, and parseResponse and clearItems work through that
 * adapter, so the list and the adapter hold the same rows. The adapter's getView asks for the next
 * page as the end of the list is drawn.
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
import com.lorveno.common.objects.FSObject_Specie;
import com.lorveno.common.objects.FSResponse;
import com.lorveno.common.objects.FSResponse_SpecieArray;
import com.lorveno.common.web.FSWebAPIServiceHelper;

import java.util.ArrayList;

/**
 * Lists species, marks the selected one and reports taps to the host activity.
 */
public class FSSpecieListFragment extends FSPagingListFragment {


	// constants for communicating intent data
	public static final String SELECTED_SPECIE_PARAM = "selected_specie";
	public static final String SHOULD_SHOW_SILVER_PARAM = "should_show_silver";

	/**
	 * Rows asked for per request in fetchPageOfItems.
	 */
	protected static final int mPageSize = 100;


	public interface FSSpecieListFragmentInterface {
		public void FSSpecieListFragment_userDidSelectSpecie(FSObject_Specie selectedSpecie);
	}


	/**
	 * Backing list of the adapter; it also goes into the saved state, so rows survive a rebuild
	 * without being fetched again.
	 */
	protected ArrayList<FSObject_Specie> mSpecies = null;
	protected FSObject_Specie mSelectedSpecie = null;
	protected boolean mShouldShowSilver = false;
	private SpecieArrayAdapter mAdapter;
	/**
	 * First visible row, captured in onSaveInstanceState and scrolled back to in onStart.
	 */
	private int mLastIndex = 0;
	private FSSpecieListFragmentInterface mDelegate = null;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The host activity must implement FSSpecieListFragmentInterface.
		mDelegate = (FSSpecieListFragmentInterface)getActivity();
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Arguments are read only on a fresh create with no list yet, so a re-added instance keeps
		// its list and selection instead of resetting them from the arguments.
		if(savedInstanceState == null) {
			if(mSpecies == null) {
				mSpecies = new ArrayList<FSObject_Specie>();
				Bundle arguments = getArguments();
				if(arguments != null) {
					mSelectedSpecie = (FSObject_Specie)arguments.getParcelable(SELECTED_SPECIE_PARAM);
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
				// The adapter shares mSpecies, so the position maps to the row that was drawn.
				FSObject_Specie selectedSpecie = mAdapter.getItem(position);
				if(mDelegate != null) {
					mDelegate.FSSpecieListFragment_userDidSelectSpecie(selectedSpecie);
				}
			}
		});
	}


	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);

		// Replaces the list and settings before onStart builds the adapter over them.
		if(savedInstanceState != null) {
			mSpecies = savedInstanceState.getParcelableArrayList("species");
			mSelectedSpecie = (FSObject_Specie) savedInstanceState.getParcelable("selected_specie");
			mShouldShowSilver = savedInstanceState.getBoolean("should_show_silver");
			mLastIndex = savedInstanceState.getInt("list_index");
		}
	}


	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		mLastIndex = getListView().getFirstVisiblePosition();

		savedInstanceState.putParcelableArrayList("species", mSpecies);
		savedInstanceState.putParcelable("selected_specie", mSelectedSpecie);
		savedInstanceState.putBoolean("should_show_silver", mShouldShowSilver);
		savedInstanceState.putInt("list_index", mLastIndex);
	}


	@Override
	public void onStart() {
		super.onStart();

		if(mSpecies == null) {
			mSpecies = new ArrayList<FSObject_Specie>();
		}

		// The adapter is backed by mSpecies, so rows fetched earlier remain.
		mAdapter = new SpecieArrayAdapter(mSpecies);
		setListAdapter(mAdapter);

		// Passes -1 when nothing is selected; the check shows only on a row whose id equals this
		// value.
		mAdapter.setSelectedSpecieId(mSelectedSpecie != null ? mSelectedSpecie.getId() : -1, mShouldShowSilver);
		mAdapter.notifyDataSetChanged();

		getListView().setSelection(mLastIndex);

		// A fetch may still be running across a rebuild, so the loading display is set again from
		// mIsFetching.
		setLoading(mIsFetching);
	}


	@Override
	protected String fetchPageOfItems() {
		// Requests page mPageNumber of mPageSize species with this fragment as the requester and
		// returns the string getSpecies gives back.
		return FSWebAPIServiceHelper.getInstance().getSpecies(
									this,
									mPageNumber,
									mPageSize,
									mShouldUseCache,
									true);
	}


	@Override
	protected int parseResponse(FSResponse response) {
		// The response must be a species array; any other type throws ClassCastException here.
		ArrayList<FSObject_Specie> species = ((FSResponse_SpecieArray)response).getSpecies();

		for(FSObject_Specie specie : species) {
			// Adding through the adapter appends to mSpecies, the list it was built on.
			mAdapter.add(specie);
		}

		// The count of species in this page, which can be below mPageSize at the end of the list.
		return species.size();
	}


	@Override
	protected void clearItems() {
		// Before onStart there is no adapter and nothing is cleared; afterwards clearing the
		// adapter empties mSpecies as well.
		if(mAdapter != null) {
			mAdapter.clear();
		}
	}


	public class SpecieArrayAdapter extends ArrayAdapter<FSObject_Specie> {

		private int mSelectedSpecieId = -1;
		private boolean mSilverBackground = false;

		public SpecieArrayAdapter(ArrayList<FSObject_Specie> species) {
			super(getActivity(), 0, species);
		}

		void setSelectedSpecieId(int specieId, boolean silverBackground) {
			mSelectedSpecieId = specieId;
			mSilverBackground = silverBackground;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			if(convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(R.layout.specie_cell, null);
				// The background is set only when a row is first inflated, so recycled rows keep
				// the one they got then.
				if(mSilverBackground) {
					convertView.setBackgroundResource(R.drawable.background_blert_details);
				}
			}

			FSObject_Specie specie = getItem(position);
			((TextView) convertView.findViewById(R.id.specie_cell_name)).setText(specie.getName());
			convertView.findViewById(R.id.specie_cell_check).setVisibility(
					mSelectedSpecieId == specie.getId() ? View.VISIBLE : View.INVISIBLE);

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
