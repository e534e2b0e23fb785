/*
 * Shows the users whom one user follows. onCreate reads that user from the "user" argument, and
 * each page request passes the user's id; nothing is put in saved state.
 */
package com.lorveno.common.fragments;

import android.os.Bundle;

import com.lorveno.common.objects.FSObject_User;
import com.lorveno.common.web.FSWebAPIServiceHelper;

/**
 * Users whom a user follows (argument "user").
 */
public class FSFollowingListFragment extends FSUserBaseListFragment {

	private FSObject_User mUser;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mUser = getArguments().getParcelable("user");
	}

	@Override
	protected String fetchPageOfItems() {
		return FSWebAPIServiceHelper.getInstance().getUsersThatAUserIsFollowing(this, mUser.getId(), mPageNumber, mPageSize, mShouldUseCache, true);
	}
}
