/*
 * Loads the blerts for a single waterbody. onCreate takes the waterbody from saved state or from
 * the arguments, and each page request sends its id.
 */
package com.lorveno.common.fragments;

import android.os.Bundle;

import com.lorveno.common.objects.FSObject_Waterbody;
import com.lorveno.common.web.FSWebAPIServiceHelper;

/**
 * Blerts posted at one waterbody (locale), given by the "waterbody" argument.
 */
public class FSBlertWaterbodyFragment extends FSBlertMainFragment {

	/**
	 * Key for both the argument and the saved state, so onCreate reads either one the same way.
	 */
	public static final String BLERT_WATERBODY = "waterbody";

	protected FSObject_Waterbody mWaterbody;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			mWaterbody = savedInstanceState.getParcelable(BLERT_WATERBODY);
		} else {
			mWaterbody = getArguments().getParcelable(BLERT_WATERBODY);
		}
	}

	@Override
	protected String fetchPageOfItems() {
		// Needs mWaterbody to be set in onCreate, since its id goes into every page request.
		return FSWebAPIServiceHelper.getInstance().getBlertSearchWaterbody(this, mWaterbody.getId(), mPageNumber, mPageSize, mShouldUseCache, true);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		savedInstanceState.putParcelable(BLERT_WATERBODY, mWaterbody);
	}
}
