/*
 * Shows the users who gave cred to one blert. onCreate reads the blert from the "blert" argument,
 * and the inherited paging asks for each page with that blert's id.
 */
package com.lorveno.common.fragments;

import android.os.Bundle;

import com.lorveno.common.objects.FSObject_Blert;
import com.lorveno.common.web.FSWebAPIServiceHelper;

/**
 * Users who gave cred to a blert (argument "blert").
 */
public class FSCreddersListFragment extends FSUserBaseListFragment {

	private FSObject_Blert mBlert;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mBlert = getArguments().getParcelable("blert");
	}

	@Override
	protected String fetchPageOfItems() {
		return FSWebAPIServiceHelper.getInstance().getCreddersForBlert(this, mBlert.getId(), mPageNumber, mPageSize, mShouldUseCache, true);
	}
}
