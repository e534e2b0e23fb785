/*
 * Click listener that copies the fragment's has-intel checkbox state into its mHasIntel field
 * through package-private access.
 */
package com.lorveno.common.fragments;

import android.view.View;

class HasIntelForcePopularListener implements View.OnClickListener {
    final FSBlertCreateEditPhotoBlert2_3Fragment fragment;

    HasIntelForcePopularListener(FSBlertCreateEditPhotoBlert2_3Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.mHasIntel = fragment.mChkSelectHasIntel.isChecked();
    }
}
