package com.lorveno.common.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lorveno.common.R;
import com.lorveno.common.objects.FSObject_User;
import com.lorveno.common.views.FSUserProfile2_1StatsUserViewCell;

import java.util.ArrayList;

/**
 * A plain list of users given by the host (no fetching). A tap reports the user to the host,
 * which must implement FSUserListFragmentInterface.
 */
public class FSUserListFragment extends ListFragment {

	public interface FSUserListFragmentInterface {
		public void FSUserListFragment_userDidSelectUser(FSObject_User user);
	}

	private FSUserListFragmentInterface mDelegate = null;
	private final ArrayList<FSObject_User> mUsers = new ArrayList<FSObject_User>();
	private UserArrayAdapter mAdapter = null;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mDelegate = (FSUserListFragmentInterface)activity;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// the list lies over other content, so it gets its own background
		view.setBackgroundResource(R.color.white);
		mAdapter = new UserArrayAdapter(getActivity(), mUsers);
		setListAdapter(mAdapter);
	}

	/**
	 * May be called before the fragment is attached; the list is kept and shown once the view
	 * exists.
	 */
	public void setUsers(ArrayList<FSObject_User> users) {
		mUsers.clear();
		mUsers.addAll(users);
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		if (mDelegate != null) {
			mDelegate.FSUserListFragment_userDidSelectUser(mUsers.get(position));
		}
	}

	/**
	 * Rows of avatar and name, backed by the list passed in. Also used by FSUserBaseListFragment.
	 */
	public static class UserArrayAdapter extends ArrayAdapter<FSObject_User> {

		public UserArrayAdapter(Context context, ArrayList<FSObject_User> users) {
			super(context, 0, users);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.user_profile_stat_user_cell_2_1, parent, false);
				// the list handles the taps, so the row's own button is not used here
				((FSUserProfile2_1StatsUserViewCell)convertView).getButton().setVisibility(View.GONE);
			}
			((FSUserProfile2_1StatsUserViewCell)convertView).setUser(getItem(position));
			return convertView;
		}
	}
}
