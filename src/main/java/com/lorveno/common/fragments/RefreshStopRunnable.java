/*
 * Turns off the swipe-to-refresh spinner of the grid fragment it was built with.
 */
package com.lorveno.common.fragments;

final class RefreshStopRunnable implements Runnable {
    final FSBlertGridViewFragment fragment;

    RefreshStopRunnable(FSBlertGridViewFragment f) {
        fragment = f;
    }
    public void run() {
        fragment.mSwipeRefreshLayout.setRefreshing(false);
    }
}
