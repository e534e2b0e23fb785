package com.lorveno.common.fragments;

import com.lorveno.common.web.FSWebAPIServiceHelper;

/**
 * A user's blerts with intel; the user comes from FSBlertUserSearchFragment.
 */
public class FSBlertWithIntelByUserFragment extends FSBlertUserSearchFragment {

	@Override
	protected String fetchPageOfItems() {
		return FSWebAPIServiceHelper.getInstance().getBlertsWithIntelByUser(this, mUser.getId(), mPageNumber, mPageSize, mShouldUseCache, true);
	}
}
