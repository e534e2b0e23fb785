package com.lorveno.common.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lorveno.common.R;
import com.lorveno.common.activities.FSUserProfile2_1Activity;
import com.lorveno.common.objects.FSObject_User;
import com.lorveno.common.objects.FSResponse;
import com.lorveno.common.objects.FSResponse_UserArray;

import java.util.ArrayList;

/**
 * Common base of the user lists shown by FSUserGenericActivity (credders, followers, following,
 * locale followers). It pages through a user-array request, shows avatar and name per row, and a
 * row opens that user's profile. A subclass reads its arguments in onCreate and implements
 * fetchPageOfItems.
 */
public abstract class FSUserBaseListFragment extends FSPagingListFragment {

	protected static final int mPageSize = 20;

	protected ArrayList<FSObject_User> mUsers = null;
	private FSUserListFragment.UserArrayAdapter mAdapter = null;
	private int mLastIndex = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null && mUsers == null) {
			mUsers = new ArrayList<FSObject_User>();
		}
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		if (savedInstanceState != null) {
			mUsers = savedInstanceState.getParcelableArrayList("users");
			mLastIndex = savedInstanceState.getInt("list_index");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		mLastIndex = getListView().getFirstVisiblePosition();
		savedInstanceState.putParcelableArrayList("users", mUsers);
		savedInstanceState.putInt("list_index", mLastIndex);
	}

	@Override
	public void onStart() {
		super.onStart();
		if (mUsers == null) {
			mUsers = new ArrayList<FSObject_User>();
		}
		// The adapter is backed by mUsers, so rows added by parseResponse show up in it.
		mAdapter = new FSUserListFragment.UserArrayAdapter(getActivity(), mUsers) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = super.getView(position, convertView, parent);
				// one of the last three rows asks for the next page
				if (position > getCount() - 4) {
					getNextPageOfItems();
				}
				return row;
			}
		};
		setListAdapter(mAdapter);
		getListView().setSelection(mLastIndex);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent = FSUserProfile2_1Activity.createUserIntent(new Intent(getActivity(), FSUserProfile2_1Activity.class), mUsers.get(position));
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.anim_enter_from_right, R.anim.anim_leave_to_left);
	}

	/**
	 * Starts the request for page mPageNumber (mPageSize users, cache flag mShouldUseCache) with
	 * this fragment as the requester, and returns its id. The reply must be a user array
	 * (responseType 4).
	 */
	@Override
	protected abstract String fetchPageOfItems();

	@Override
	protected int parseResponse(FSResponse response) {
		ArrayList<FSObject_User> users = ((FSResponse_UserArray)response).getUsers();
		mUsers.addAll(users);
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
		return users.size();
	}

	@Override
	protected void clearItems() {
		if (mUsers != null) {
			mUsers.clear();
		}
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}
}
