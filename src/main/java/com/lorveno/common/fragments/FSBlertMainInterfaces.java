package com.lorveno.common.fragments;

import com.lorveno.common.objects.FSObject_Blert;

import java.util.ArrayList;

/**
 * Contracts between FSBlertMainFragment and its grid, list and text children. Callers are passed
 * as Object, since fragments, listeners, adapters and cells all pass themselves.
 */
public class FSBlertMainInterfaces {

	/**
	 * The child view: the parent pushes blerts, its delegate, scroll position and loading state.
	 */
	public interface BlertMainFragment {
		public void BlertMainFragment_addBlerts(Object caller, ArrayList<FSObject_Blert> blerts);
		public void BlertMainFragment_clearBlerts(Object caller);
		public void BlertMainFragment_setDelegate(Object caller, BlertMainFragmentCallback delegate);
		public void BlertMainFragment_setLastIndex(Object caller, int lastIndex);
		public int BlertMainFragment_getLastIndex(Object caller);
		public void BlertMainFragment_reloadBlerts(Object caller, ArrayList<FSObject_Blert> blerts);
		public void BlertMainFragment_loading(Object caller, boolean isLoading);
	}

	/**
	 * Upward callback: a blert was tapped, or the end of the shown list is near.
	 */
	public interface BlertMainFragmentCallback {
		public void BlertMainFragmentCallback_blertSelected(Object caller, FSObject_Blert blert);
		public void BlertMainFragmentCallback_fragmentNeeedsMoreData(Object caller);
	}
}
