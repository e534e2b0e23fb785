/*
 * Click listener that copies the checked state of the fragment's mChkSelectMuted box into its
 * mHasIntel field on each click.
 */
package com.lorveno.common.fragments;

import android.view.View;

class MutedHasIntelListener implements View.OnClickListener {
    final FSBlertCreateEditPhotoBlert2_3Fragment fragment;

    MutedHasIntelListener(FSBlertCreateEditPhotoBlert2_3Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.mHasIntel = fragment.mChkSelectMuted.isChecked();
    }
}
