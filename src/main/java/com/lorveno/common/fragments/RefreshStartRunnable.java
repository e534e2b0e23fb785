package com.lorveno.common.fragments;

final class RefreshStartRunnable implements Runnable {
    final FSBlertGridViewFragment fragment;

    RefreshStartRunnable(FSBlertGridViewFragment f) {
        fragment = f;
    }
    public void run() {
        // The fragment's refresh layout must already exist when this runs.
        fragment.mSwipeRefreshLayout.setRefreshing(true);
    }
}
