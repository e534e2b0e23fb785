/*
 * Lists blerts from a user search; the user's id goes into every page request. The user comes from
 * the BLERT_USER argument on first creation and from saved state after recreation.
 */
package com.lorveno.common.fragments;

import android.os.Bundle;

import com.lorveno.common.objects.FSObject_User;
import com.lorveno.common.web.FSWebAPIServiceHelper;

public class FSBlertUserSearchFragment extends FSBlertMainFragment {

    public static final String BLERT_USER = "user";

    protected FSObject_User mUser;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On first creation the fragment needs arguments holding BLERT_USER; with no arguments,
        // getParcelable is called on null and throws.
        if (savedInstanceState != null) {
            mUser = savedInstanceState.getParcelable(BLERT_USER);
        } else {
            Bundle arguments = getArguments();
            mUser = arguments.getParcelable(BLERT_USER);
        }

    }

    @Override
    protected String fetchPageOfItems() {
        return FSWebAPIServiceHelper.getInstance().getBlertSearchUser(this, mUser.getId(), mPageNumber, mPageSize, mShouldUseCache, true);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Saved under the key the arguments use, so onCreate finds it either way.
        savedInstanceState.putParcelable(BLERT_USER, mUser);
    }
}
