/*
 * Fetches, page by page, blerts shared at the mWaterbody set up by the parent class, using its id.
 */
package com.lorveno.common.fragments;

import com.lorveno.common.web.FSWebAPIServiceHelper;

public class FSBlertSharedAtLocaleFragment extends FSBlertWaterbodyFragment {

    @Override
    protected String fetchPageOfItems() {
        return FSWebAPIServiceHelper.getInstance().getBlertsSharedAtLocale(this, mWaterbody.getId(), mPageNumber, mPageSize, mShouldUseCache, true);
    }
}
