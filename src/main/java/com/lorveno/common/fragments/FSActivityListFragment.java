/*
 * Shows a paged list of recent user activities and opens a detail screen when a row is tapped.
 * fetchPageOfItems requests a page, parseResponse appends it to mActivities, and the inner adapter
 * draws the rows and asks for the next page as the last rows are drawn. The list and the first
 * visible row are kept in the saved-state bundle, and onStart rebuilds the adapter over that list.
 */
package com.lorveno.common.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lorveno.common.R;
import com.lorveno.common.activities.FSBlertDetailActivity;
import com.lorveno.common.activities.FSUserProfile2_1Activity;
import com.lorveno.common.objects.FSObject_Activity;
import com.lorveno.common.objects.FSObject_Blert;
import com.lorveno.common.objects.FSObject_User;
import com.lorveno.common.objects.FSResponse;
import com.lorveno.common.objects.FSResponse_ActivityArray;
import com.lorveno.common.views.FSActivityViewCell;
import com.lorveno.common.web.FSActivityAPIAccess;
import com.lorveno.common.web.FSWebAPIServiceHelper;

import java.util.ArrayList;

public class FSActivityListFragment extends FSPagingListFragment {

	private ArrayList<FSObject_Activity> mActivities = null;
	private ActivityArrayAdapter mAdapter;
	protected final static int mPageSize = 100;
	/**
	 * First visible row, captured in onSaveInstanceState and reapplied in onStart.
	 */
	private int mLastIndex = 0;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On a fresh create the list starts empty; after recreation onViewStateRestored supplies
		// it.
		if (savedInstanceState == null && mActivities == null) {
			mActivities = new ArrayList<FSObject_Activity>();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Covers a restored bundle with no "activities" entry, which leaves the field null.
		if (mActivities == null) {
			mActivities = new ArrayList<FSObject_Activity>();
		}
		// The adapter wraps this same list object, so items parseResponse adds appear once
		// notifyDataSetChanged runs.
		mAdapter = new ActivityArrayAdapter(mActivities);
		setListAdapter(mAdapter);
		getListView().setSelection(mLastIndex);
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		if (savedInstanceState != null) {
			mActivities = savedInstanceState.getParcelableArrayList("activities");
			mLastIndex = savedInstanceState.getInt("list_index");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		mLastIndex = getListView().getFirstVisiblePosition();
		savedInstanceState.putParcelableArrayList("activities", mActivities);
		savedInstanceState.putInt("list_index", mLastIndex);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		ListView list = getListView();
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				FSObject_Activity activity = mAdapter.getItem(position);
				// An activity that carries a blert opens its detail screen; any other activity
				// opens its user's profile.
				if (activity.getBlert() != null) {
					FSObject_Blert blert = activity.getBlert();
					Intent intent = new Intent(getActivity(),FSBlertDetailActivity.class);
					intent.putExtra("blert", blert);
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.anim_enter_from_right, R.anim.anim_leave_to_left);
				} else {
					FSObject_User user = activity.getUser();
					
					//launch user
					Intent intent = FSUserProfile2_1Activity.createUserIntent(new Intent(getActivity(), FSUserProfile2_1Activity.class), user);
					getActivity().startActivity(intent);
					getActivity().overridePendingTransition(R.anim.anim_enter_from_right, R.anim.anim_leave_to_left);
				}
			}
			
		});
	}

	public class ActivityArrayAdapter extends ArrayAdapter<FSObject_Activity> {

		public ActivityArrayAdapter(ArrayList<FSObject_Activity> activities) {
			super(getActivity(), 0, activities);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(R.layout.activity_cell, null);
			}
			FSActivityViewCell v = (FSActivityViewCell)convertView;
			if (v != null) {
				v.setActivity(getItem(position), getActivity());
			}
			// Asks for more while drawing one of the last three rows: with 20 rows, positions 17,
			// 18 and 19 pass the test (position > 16).
			if (position > getCount() - 4) {
				getNextPageOfItems();
			}
			return convertView;
		}
	}


	@Override
	protected String fetchPageOfItems() {
		// Passes the last fetch date stored by FSActivityAPIAccess along with the current page
		// number and page size.
		return FSWebAPIServiceHelper.getInstance().getRecentUserActivities(this, FSActivityAPIAccess.getLastFetchDate(getActivity()), mPageNumber, mPageSize, false, true);
	}

	@Override
	protected int parseResponse(FSResponse response) {
		FSResponse_ActivityArray activityCollection = (FSResponse_ActivityArray)response;

		final ArrayList<FSObject_Activity> activities = activityCollection.getActivitys();
		for (FSObject_Activity activity : activities) {
			mActivities.add(activity);
		}
		mAdapter.notifyDataSetChanged();

		// The fetch date is stored after each parsed page. The returned count is the size of this
		// page only, not the running total.
		FSActivityAPIAccess.setLastFetchDate(getActivity());
		return activities.size();
	}

	@Override
	protected void clearItems() {
		// Clearing through the adapter also empties mActivities, because the adapter wraps that
		// list.
		if (mAdapter != null) {
			mAdapter.clear();
		}
	}
}
