/*
 * Requests each popular page with the current page number, the page size of 12 and the cache flag.
 */
package com.lorveno.common.fragments;

import com.lorveno.common.web.FSWebAPIServiceHelper;

public class FSBlertPopularFragment extends FSBlertMainFragment {

    @Override
    protected String fetchPageOfItems() {
        return FSWebAPIServiceHelper.getInstance().getBlertPopular(this, mPageNumber, mPageSize, mShouldUseCache, true);
    }
}
