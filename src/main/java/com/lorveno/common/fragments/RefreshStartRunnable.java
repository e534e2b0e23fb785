/*
 * Turns on the swipe-to-refresh spinner of whichever fragment it was built with, reading the
 * fragment's mSwipeRefreshLayout field directly.
 */
package com.lorveno.common.fragments;

final class RefreshStartRunnable implements Runnable {
    final FSBlertGridViewFragment fragment;
    final FSPagingListFragment listFragment;

    RefreshStartRunnable(FSBlertGridViewFragment f) {
        fragment = f;
        listFragment = null;
    }

	RefreshStartRunnable(final FSPagingListFragment fragment) {
		this.fragment = null;
		this.listFragment = fragment;
	}

    public void run() {
        // The grid fragment is used when set, otherwise the list fragment.
        if (fragment != null) {
            fragment.mSwipeRefreshLayout.setRefreshing(true);
        } else {
		this.listFragment.mSwipeRefreshLayout.setRefreshing(true);
        }
    }
}
