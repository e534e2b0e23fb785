/*
 * Lists blerts for one specie, whose id goes into every page request. The specie comes from the
 * BLERT_SPECIE argument on first creation and from saved state after recreation.
 */
package com.lorveno.common.fragments;

import android.os.Bundle;

import com.lorveno.common.objects.FSObject_Specie;
import com.lorveno.common.web.FSWebAPIServiceHelper;

public class FSBlertSpecieFragment extends FSBlertMainFragment {

    public static final String BLERT_SPECIE = "specie";

    protected FSObject_Specie mSpecie;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On first creation the fragment needs arguments holding BLERT_SPECIE; with no arguments,
        // getParcelable is called on null and throws.
        if (savedInstanceState != null) {
            mSpecie = savedInstanceState.getParcelable(BLERT_SPECIE);
        } else {
            Bundle arguments = getArguments();
            mSpecie = arguments.getParcelable(BLERT_SPECIE);
        }

    }

    @Override
    protected String fetchPageOfItems() {
        return FSWebAPIServiceHelper.getInstance().getBlertForSpecie(this, mSpecie.getId(), mPageNumber, mPageSize, mShouldUseCache, true);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Saved under the key the arguments use, so onCreate finds it either way.
        savedInstanceState.putParcelable(BLERT_SPECIE, mSpecie);
    }
}
