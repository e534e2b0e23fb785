/*
 * Click listener that copies the fragment's force-popular checkbox state into its mForcePopular
 * field through package-private access.
 */
package com.lorveno.common.fragments;

import android.view.View;

class ForcePopularListener implements View.OnClickListener {
    final FSBlertCreateEditPhotoBlert2_3Fragment fragment;

    ForcePopularListener(FSBlertCreateEditPhotoBlert2_3Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.mForcePopular = fragment.mChkSelectForcePopular.isChecked();
    }

}
