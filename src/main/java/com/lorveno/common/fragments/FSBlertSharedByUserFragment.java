/*
 * Fetches, page by page, blerts shared by the mUser set up by the parent class, using its id.
 */
package com.lorveno.common.fragments;

import com.lorveno.common.web.FSWebAPIServiceHelper;

public class FSBlertSharedByUserFragment extends FSBlertUserSearchFragment {

    @Override
    protected String fetchPageOfItems() {
        return FSWebAPIServiceHelper.getInstance().getBlertsSharedByUser(this, mUser.getId(), mPageNumber, mPageSize, mShouldUseCache, true);
    }

}
