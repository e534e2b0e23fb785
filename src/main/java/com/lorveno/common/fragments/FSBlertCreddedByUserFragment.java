/*
 * Supplies one page of user search results by asking the shared web API helper for the blerts
 * credded by the shown user.
 */
package com.lorveno.common.fragments;

import com.lorveno.common.web.FSWebAPIServiceHelper;

public class FSBlertCreddedByUserFragment extends FSBlertUserSearchFragment {

	@Override
	protected String fetchPageOfItems() {

		FSWebAPIServiceHelper api = FSWebAPIServiceHelper.getInstance();
		return api.getBlertsCreddedByUser(this, mUser.getId(), mPageNumber, mPageSize, mShouldUseCache, true);
	}
}
