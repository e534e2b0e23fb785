package com.lorveno.common.fragments;

import com.lorveno.common.web.FSWebAPIServiceHelper;

/**
 * Blerts with intel at one waterbody; the waterbody comes from FSBlertWaterbodyFragment.
 */
public class FSBlertWithIntelAtLocale extends FSBlertWaterbodyFragment {

	@Override
	protected String fetchPageOfItems() {
		return FSWebAPIServiceHelper.getInstance().getBlertsWithIntelAtLocale(this, mWaterbody.getId(), mPageNumber, mPageSize, mShouldUseCache, true);
	}
}
