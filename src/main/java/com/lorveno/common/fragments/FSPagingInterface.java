package com.lorveno.common.fragments;

import android.support.v4.app.Fragment;

/**
 * Callbacks of the paging fragments (FSPagingFragment, FSPagingListFragment, FSBlertGridViewFragment).
 */
public class FSPagingInterface {

	public interface FSPagingDelegate {
		/**
		 * notFirstLoad is false only while the very first page of a non-refresh load is loading.
		 */
		public void FSPaging_setLoading(Fragment caller, boolean isLoading, boolean notFirstLoad);
	}

	public interface FSRefreshDelegate {
		/**
		 * The user pulled to refresh; the delegate starts the refresh itself.
		 */
		public void FSPaging_requestedRefresh(Fragment caller);
	}
}
