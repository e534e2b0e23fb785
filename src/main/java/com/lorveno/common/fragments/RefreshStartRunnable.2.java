package com.lorveno.common.fragments;

class RefreshStartRunnable implements Runnable {
	final FSPagingListFragment fragment;

	RefreshStartRunnable(final FSPagingListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void run() {
		// Run only after onCreateView has set the layout, or this throws.
		this.fragment.mSwipeRefreshLayout.setRefreshing(true);
	}
}
