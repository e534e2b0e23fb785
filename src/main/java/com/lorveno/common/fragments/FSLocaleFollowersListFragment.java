/*
 * Shows the users who follow one locale. onCreate reads the locale, a waterbody object, from the
 * "locale" argument, and each page request passes its id.
 */
package com.lorveno.common.fragments;

import android.os.Bundle;

import com.lorveno.common.objects.FSObject_Waterbody;
import com.lorveno.common.web.FSWebAPIServiceHelper;

/**
 * Users who follow a locale (argument "locale").
 */
public class FSLocaleFollowersListFragment extends FSUserBaseListFragment {

	private FSObject_Waterbody mLocale;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLocale = getArguments().getParcelable("locale");
	}

	@Override
	protected String fetchPageOfItems() {
		return FSWebAPIServiceHelper.getInstance().getFollowersOfALocation(this, mLocale.getId(), mPageNumber, mPageSize, mShouldUseCache, true);
	}
}
