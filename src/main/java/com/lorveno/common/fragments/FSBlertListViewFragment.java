/*
 * List child that FSBlertMainFragment drives through BlertMainFragment: the parent adds, clears or
 * replaces blerts, sets the scroll position and toggles loading. This fragment keeps its own copy
 * of the rows in mBlerts behind a BaseAdapter. Taps from cells and near-end page requests from the
 * adapter come in through BlertMainFragmentCallback and go on to the parent's delegate with this
 * fragment as caller. Swipe-to-refresh goes to the separate refresh delegate. The adapter is
 * rebuilt in each onStart and the scroll position is recorded in onStop, so both survive a stop
 * and restart.
 */
package com.lorveno.common.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.lorveno.common.R;
import com.lorveno.common.objects.FSObject_Blert;
import com.lorveno.common.views.FSBlertListViewCell;

import java.util.ArrayList;

/**
 * List child of FSBlertMainFragment: one FSBlertListViewCell per blert. Cell taps and page requests
 * go back through BlertMainFragmentCallback to the parent.
 */
public class FSBlertListViewFragment extends Fragment implements FSBlertMainInterfaces.BlertMainFragment, FSBlertMainInterfaces.BlertMainFragmentCallback {

	protected FSPagingInterface.FSRefreshDelegate mRefreshDelegate;
	protected SwipeRefreshLayout mSwipeRefreshLayout;
	/**
	 * Set by the parent through BlertMainFragment_setDelegate; until then, taps and page requests
	 * are dropped.
	 */
	protected FSBlertMainInterfaces.BlertMainFragmentCallback mMainFragmentDelegate = null;
	protected ListView mListView = null;
	protected BaseAdapter mAdapter = null;
	protected ArrayList<FSObject_Blert> mBlerts = null;
	/**
	 * First visible row, recorded when the list stops or is asked for it, and applied with
	 * setSelection in onStart and after a reload.
	 */
	protected int mLastIndex = 0;
	/**
	 * Kept so that a loading state set before the view exists is applied once onCreateView runs.
	 */
	protected boolean mIsLoading = false;

	public void setRefreshDelegate(FSPagingInterface.FSRefreshDelegate delegate) {
		mRefreshDelegate = delegate;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			mBlerts = savedInstanceState.getParcelableArrayList(FSBlertMainFragment.BLERTS);
			mLastIndex = savedInstanceState.getInt("last_index");
		} else if (getArguments() != null) {
			ArrayList<FSObject_Blert> blerts = getArguments().getParcelableArrayList(FSBlertMainFragment.BLERTS);
			// A copy of its own, so the parent's adds never reach this list twice.
			if (blerts != null) {
				mBlerts = new ArrayList<FSObject_Blert>(blerts);
			}
		}

		if (mBlerts == null) {
			mBlerts = new ArrayList<FSObject_Blert>();
		}
	}

	protected BaseAdapter createAdapter() {
		return new BlertListAdapter();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View parentView = inflater.inflate(R.layout.blert_list_fragment, container, false);

		mListView = (ListView) parentView.findViewById(R.id.listview);

		mSwipeRefreshLayout = (SwipeRefreshLayout) parentView.findViewById(R.id.refresher);
		// Without a refresh delegate, a swipe only shows the spinner, which stays until loading is
		// set false or the fragment stops.
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				if (mRefreshDelegate != null) {
					mRefreshDelegate.FSPaging_requestedRefresh(FSBlertListViewFragment.this);
				}
			}
		});
		mSwipeRefreshLayout.setColorSchemeResources(R.color.light_gray_color, R.color.light_gray_color, R.color.light_gray_color, R.color.dark_gray_color);

		BlertMainFragment_loading(this, mIsLoading);

		return parentView;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		savedInstanceState.putParcelableArrayList(FSBlertMainFragment.BLERTS, mBlerts);
		savedInstanceState.putInt("last_index", BlertMainFragment_getLastIndex(this));
	}

	@Override
	public void onStart() {
		super.onStart();

		// A new adapter is attached on every start; pushes made while the fragment was stopped
		// changed only mBlerts, and the new adapter shows them.
		mAdapter = createAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setSelection(mLastIndex);
	}

	@Override
	public void onStop() {
		super.onStop();

		// Read before the list stops so the next onStart can return to the same row.
		mLastIndex = mListView.getFirstVisiblePosition();
		mSwipeRefreshLayout.setRefreshing(false);
	}

	@Override
	public void BlertMainFragmentCallback_blertSelected(Object caller, FSObject_Blert blert) {
		if (mMainFragmentDelegate != null) {
			// The parent always sees this fragment as the caller, whatever object reported the
			// tap.
			mMainFragmentDelegate.BlertMainFragmentCallback_blertSelected(this, blert);
		}
	}

	@Override
	public void BlertMainFragmentCallback_fragmentNeeedsMoreData(Object caller) {
		if (mMainFragmentDelegate != null) {
			mMainFragmentDelegate.BlertMainFragmentCallback_fragmentNeeedsMoreData(this);
		}
	}

	@Override
	public void BlertMainFragment_addBlerts(Object caller, ArrayList<FSObject_Blert> blerts) {
		// Before onStart there is no adapter; the rows still land in mBlerts and appear once an
		// adapter is attached.
		mBlerts.addAll(blerts);
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void BlertMainFragment_clearBlerts(Object caller) {
		mBlerts.clear();
		if (mAdapter != null) {
			// Invalidated rather than changed, because the whole earlier data set is gone.
			mAdapter.notifyDataSetInvalidated();
		}
	}

	@Override
	public void BlertMainFragment_setDelegate(Object caller, FSBlertMainInterfaces.BlertMainFragmentCallback delegate) {
		mMainFragmentDelegate = delegate;
	}

	@Override
	public void BlertMainFragment_setLastIndex(Object caller, int lastIndex) {
		mLastIndex = lastIndex;
	}

	@Override
	public int BlertMainFragment_getLastIndex(Object caller) {
		if (mListView != null) {
			mLastIndex = mListView.getFirstVisiblePosition();
		}
		return mLastIndex;
	}

	@Override
	public void BlertMainFragment_reloadBlerts(Object caller, ArrayList<FSObject_Blert> blerts) {
		// Replaces the rows with a copy. When a view exists, the current scroll position is read
		// first and restored on a new adapter, so the user stays on the same row.
		mBlerts = new ArrayList<FSObject_Blert>(blerts);
		if (mListView != null) {
			mLastIndex = mListView.getFirstVisiblePosition();
			mAdapter = createAdapter();
			mListView.setAdapter(mAdapter);
			mListView.setSelection(mLastIndex);
		}
	}

	@Override
	public void BlertMainFragment_loading(Object caller, boolean isLoading) {
		mIsLoading = isLoading;
		if (mSwipeRefreshLayout != null) {
			mSwipeRefreshLayout.setRefreshing(isLoading);
		}
	}

	/**
	 * Rows over mBlerts; one of the last rows shown asks for the next page.
	 */
	protected abstract class BlertAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mBlerts.size();
		}

		@Override
		public Object getItem(int position) {
			return mBlerts.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are just positions, so they shift whenever rows are cleared or replaced.
			return position;
		}

		protected void checkNeedsMoreData(int position) {
			// Asks for more once one of the last three rows is bound; with 50 rows, that means
			// positions 47, 48 and 49. Each bind of those rows asks again, and an empty list never
			// asks.
			if (position > (getCount() - 4)) {
				// Here this is the adapter; the fragment's method passes the request on to the
				// parent with the fragment as caller.
				BlertMainFragmentCallback_fragmentNeeedsMoreData(this);
			}
		}
	}

	private class BlertListAdapter extends BlertAdapter {
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View cell = convertView;
			if (cell == null) {
				// The root of the row layout must be an FSBlertListViewCell, or the cast below
				// throws.
				cell = getActivity().getLayoutInflater().inflate(R.layout.blert_list_cell, parent, false);
			}

			((FSBlertListViewCell) cell).setBlert((FSObject_Blert) getItem(position), FSBlertListViewFragment.this, getActivity());

			checkNeedsMoreData(position);

			return cell;
		}
	}
}
