/*
 * Shows a paged list of regions, 100 per request, and reports a tapped region to the hosting
 * activity. The base class's fetch cycle calls fetchPageOfItems and parseResponse; parseResponse
 * appends rows through the adapter, and the adapter's getView asks for the next page when one of
 * the last rows is drawn. The selected region and the silver background flag come from the
 * arguments or the saved state and are passed to the adapter each time onStart rebuilds it.
 */
package com.lorveno.common.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lorveno.common.R;
import com.lorveno.common.controllers.FSAuthController;
import com.lorveno.common.objects.FSObject_Region;
import com.lorveno.common.objects.FSObject_User;
import com.lorveno.common.objects.FSResponse;
import com.lorveno.common.objects.FSResponse_RegionArray;
import com.lorveno.common.views.FSRegionViewCell;
import com.lorveno.common.web.FSWebAPIServiceHelper;

import java.util.ArrayList;

public class FSRegionListFragment extends FSPagingListFragment {


	// constants for communicating intent data
	public static final String SELECTED_REGION_PARAM = "selected_region";
	public static final String SHOULD_SHOW_SILVER_PARAM = "should_show_silver";

	/**
	 * Each region request asks for 100 rows.
	 */
	protected static final int mPageSize = 100;


	public interface FSRegionListFragmentInterface {
		public void FSRegionListFragment_userDidSelectRegion(FSObject_Region selectedRegion);
	}	
	

	/**
	 * The adapter is built on this list, so its adds and clears change it; it is saved as
	 * "regions".
	 */
	protected ArrayList<FSObject_Region> mRegions = null;
	protected FSObject_Region mSelectedRegion = null;
	protected boolean mShouldShowSilver = false;
	private RegionArrayAdapter mAdapter;
	private int mLastIndex = 0; 
	private FSRegionListFragmentInterface mDelegate = null;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The cast throws if the activity does not implement FSRegionListFragmentInterface.
		mDelegate = (FSRegionListFragmentInterface)getActivity();
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(savedInstanceState == null) {
			// The arguments are read only when the list has not been created yet.
			if(mRegions == null) {
				mRegions = new ArrayList<FSObject_Region>(); 
				Bundle arguments = getArguments();
				if(arguments != null) {
					// Without arguments nothing is preselected and the silver background stays
					// off.
					mSelectedRegion = (FSObject_Region)arguments.getParcelable(SELECTED_REGION_PARAM);
					mShouldShowSilver = arguments.getBoolean(SHOULD_SHOW_SILVER_PARAM);
				}
			}
		}
	
	}

	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		ListView listView = getListView();

		// set up the click listener
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		        
				// The position is used directly as the adapter index, so the authenticated user's
				// region, when it was added first, can be selected like any other row.
				FSObject_Region selectedRegion = mAdapter.getItem(position);
		        
		        // now pass it back up
				if(mDelegate != null) {
					mDelegate.FSRegionListFragment_userDidSelectRegion(selectedRegion);
				}
			 }
		});
		
	}
	
	
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		
		if(savedInstanceState != null) {

			mRegions = savedInstanceState.getParcelableArrayList("regions");
			mSelectedRegion = (FSObject_Region) savedInstanceState.getParcelable("selected_region");
			mShouldShowSilver = savedInstanceState.getBoolean("should_show_silver");
			mLastIndex = savedInstanceState.getInt("list_index");
		
		}
	}
	
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	
		mLastIndex = getListView().getFirstVisiblePosition();
		
		savedInstanceState.putParcelableArrayList("regions", mRegions);
		savedInstanceState.putParcelable("selected_region", mSelectedRegion);
		savedInstanceState.putBoolean("should_show_silver", mShouldShowSilver);
		savedInstanceState.putInt("list_index", mLastIndex);
		
	}


	
	@Override
	public void onStart() {
		super.onStart();

		if(mRegions == null) {
			mRegions = new ArrayList<FSObject_Region>();
		}
	
		// set the adapter with the cached items
		mAdapter = new RegionArrayAdapter(mRegions);

		setListAdapter(mAdapter);
		
		// -1 is passed when nothing is selected.
		int selectedRegionId = -1;
		if(mSelectedRegion != null) {
			selectedRegionId = mSelectedRegion.getId();
		}
		mAdapter.setSelectedRegionId(selectedRegionId, mShouldShowSilver);
		
		mAdapter.notifyDataSetChanged();
		
		// Restores the row saved on state save.
		getListView().setSelection(mLastIndex);
		
		// set the loading spinner if fetching
		setLoading(mIsFetching);
	}
	

	@Override
	protected String fetchPageOfItems() {
		// The base class increments mPageNumber first, so the first request asks for page 1.
		return FSWebAPIServiceHelper.getInstance().getRegions(
									this, 
									mPageNumber, 
									mPageSize, 
									true,
									true);
	}

	
	@Override
	protected int parseResponse(FSResponse response) {

		FSResponse_RegionArray responseArray = (FSResponse_RegionArray)response;
		ArrayList<FSObject_Region> regions = responseArray.getRegions();

		FSObject_User authedUser = FSAuthController.getInstance().getUser();
	
		// add the authed user's region before the fetched regions
		if(authedUser != null && mPageNumber == 1) {
			if(authedUser.getRegion() != null) {
				// Added before the first page's rows and left out of the returned count, so it
				// does not affect the comparison with the server total.
				mAdapter.add(authedUser.getRegion());
			}
		}
		
		// Regions are appended in the order the server returned them.
		for(FSObject_Region region : regions) {
			mAdapter.add(region);
		}
		
		// The user's region is not counted, so it does not affect the comparison with the server
		// total.
		return regions.size();
	}

	
	@Override
	protected void clearItems() {
		if(mAdapter != null) {
			mAdapter.clear();
		}
	}

	
	public class RegionArrayAdapter extends ArrayAdapter<FSObject_Region> {

		/**
		 * Stays -1 until onStart passes the selection in.
		 */
		private int mSelectedRegionId = -1;
		private boolean mSilverBackground = false;

		public RegionArrayAdapter(ArrayList<FSObject_Region> regions) {
			super(getActivity(), 0, regions);
		}

		void setSelectedRegionId(int regionId, boolean silverBackground) {
			mSelectedRegionId = regionId;
			mSilverBackground = silverBackground;
		}

		  public View getView(int position, View convertView, ViewGroup parent) {

			  if(convertView == null) {
				  convertView = getActivity().getLayoutInflater().inflate(R.layout.region_cell, null);

				  // The background is set only on newly inflated views; recycled views keep the
				  // one they already have.
				  if(mSilverBackground && convertView != null) {
					  convertView.setBackgroundResource(R.drawable.background_blert_details);
				  }
				  
			  }

			  FSRegionViewCell cell = (FSRegionViewCell)convertView;
			  
			  if(cell != null) {
				  
				  FSObject_Region region = getItem(position);
				  // set the region for the row
				  cell.setRegion(region, mSelectedRegionId == region.getId());
			  }

			  // handle paging
			  if(position > getCount() - 4) {
				  getNextPageOfItems();
			  }
			  
			  return convertView;
			  
		  }

	}	


}
