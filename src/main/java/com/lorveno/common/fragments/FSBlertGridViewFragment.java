/*
 * Shows blerts in a GridView with swipe-to-refresh. The adapter wraps the same ArrayList as
 * mBlerts without copying, so add and clear calls from the parent change the list that
 * onSaveInstanceState stores. Scroll position lives in mLastIndex: it is read from the grid on
 * stop, on save and on queries, and reapplied with setSelection in onStart or after a reload. The
 * loading state is stored even before the view exists and is applied once the SwipeRefreshLayout
 * is inflated.
 */
package com.lorveno.common.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.lorveno.common.R;
import com.lorveno.common.objects.FSObject_Blert;
import com.lorveno.common.views.FSBlertGridViewCell;

import java.util.ArrayList;

/**
 * Grid child of FSBlertMainFragment. The parent drives it through BlertMainFragment, and it sends
 * cell taps and page requests back through BlertMainFragmentCallback to mMainFragmentDelegate.
 */
public class FSBlertGridViewFragment extends Fragment implements FSBlertMainInterfaces.BlertMainFragment, FSBlertMainInterfaces.BlertMainFragmentCallback {


    protected FSPagingInterface.FSRefreshDelegate mRefreshDelegate;
    protected SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Null until the parent calls setDelegate, and set back to null when the parent swaps
     * children; while null, taps and page requests go nowhere.
     */
    private FSBlertMainInterfaces.BlertMainFragmentCallback mMainFragmentDelegate = null;
    private BlertGridAdapter mAdapter = null;
    private GridView mGridView = null;
    private ArrayList<FSObject_Blert> mBlerts = null;
    /**
     * First visible adapter position, applied to the grid with setSelection.
     */
    private int mLastIndex = 0;
    private boolean mShouldShowFeatured = false;
    /**
     * Lets a loading state that the parent set before onCreateView reach the spinner once it
     * exists.
     */
    private boolean mIsLoading = false;

    public void setRefreshDelegate(FSPagingInterface.FSRefreshDelegate delegate) {
        mRefreshDelegate = delegate;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reads arguments only on a fresh creation with no list yet; a recreated fragment gets its
        // list in onViewStateRestored. Without arguments, featured badges stay off. If the
        // arguments lack BLERTS, mBlerts stays null and onStart substitutes an empty list.
        if (savedInstanceState == null && mBlerts == null) {
            Bundle arguments = getArguments();
            if (arguments != null) {
                mBlerts = arguments.getParcelableArrayList(FSBlertMainFragment.BLERTS);
                mShouldShowFeatured = arguments.getBoolean(FSBlertMainFragment.SHOULD_SHOW_FEATURED);
            } else { mBlerts = new ArrayList<FSObject_Blert>(); }
        }
    }

    /**
     * Inside the anonymous listener, this is the listener, so this accessor hands the fragment
     * itself to the refresh delegate.
     */
    private Fragment getFragment() { return this; }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View parentView = inflater.inflate(R.layout.blert_grid_fragment, container, false);

        if (null != parentView) {
            mGridView = (GridView) parentView.findViewById(R.id.gridview);

            mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The position indexes the adapter's list, which is the same list as mBlerts.
                    FSObject_Blert blert = (FSObject_Blert)mAdapter.getItem(position);
                    // Here the caller is the listener, but the relay ignores caller and forwards
                    // the fragment to the parent.
                    BlertMainFragmentCallback_blertSelected(this, blert);
                }
            });

            mSwipeRefreshLayout = (SwipeRefreshLayout)parentView.findViewById(R.id.refresher);

            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    if (mRefreshDelegate != null) {
                        // The parent set itself as refresh delegate before adding this fragment,
                        // so the swipe reaches its FSPaging_requestedRefresh.
                        mRefreshDelegate.FSPaging_requestedRefresh(getFragment());
                    }
                }
            });

            mSwipeRefreshLayout.setColorScheme(R.color.light_gray_color, R.color.light_gray_color, R.color.light_gray_color, R.color.dark_gray_color);

            // Applies a loading state that arrived while mSwipeRefreshLayout was still null.
            BlertMainFragment_loading(this, mIsLoading);
        }

        return parentView;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Keys match those written by onSaveInstanceState; BLERTS is the same key the parent uses
        // for arguments.
        if (savedInstanceState != null) {
            mBlerts = savedInstanceState.getParcelableArrayList(FSBlertMainFragment.BLERTS);
            mLastIndex = savedInstanceState.getInt("last_index");
            mShouldShowFeatured = savedInstanceState.getBoolean("shouldShowFeatured");
            mIsLoading = savedInstanceState.getBoolean("isLoading");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Reads the live scroll position so the saved index is current, not the one from the last
        // stop.
        mLastIndex = mGridView.getFirstVisiblePosition();
        savedInstanceState.putParcelableArrayList(FSBlertMainFragment.BLERTS, mBlerts);
        savedInstanceState.putInt("last_index", mLastIndex);
        savedInstanceState.putBoolean("shouldShowFeatured", mShouldShowFeatured);
        savedInstanceState.putBoolean("isLoading", mIsLoading);
    }

    @Override
    public void onStart() {
        super.onStart();

        if (mBlerts == null) { mBlerts = new ArrayList<FSObject_Blert>(); }

        // A new adapter on each start wraps the current mBlerts. This needs onCreateView to have
        // found the grid first.
        mAdapter = new BlertGridAdapter(mBlerts, this);

        mGridView.setAdapter(mAdapter);

        // Restores the position from saved state, from the parent's setLastIndex, or from the last
        // stop.
        mGridView.setSelection(mLastIndex);
    }

    @Override
    public void onStop() {
        super.onStop();

        mLastIndex = mGridView.getFirstVisiblePosition();

        // Turns the spinner off without clearing mIsLoading.
        if (mSwipeRefreshLayout != null)
            mSwipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void BlertMainFragmentCallback_blertSelected(Object caller, FSObject_Blert blert) {
        if (mMainFragmentDelegate != null) {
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
        // Does nothing before onStart has built the adapter. Adds the whole page, then notifies
        // once so the grid redraws once.
        if (mAdapter != null) {
            for (FSObject_Blert blert : blerts) {
                mAdapter.add(blert);
            }

            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void BlertMainFragment_clearBlerts(Object caller) {
        if (mAdapter != null) {
            // The list is emptied in place, so mBlerts empties too; invalidation tells the grid
            // its old data is gone.
            mAdapter.clear();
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
        // Prefers the grid's live first visible position and caches it. Without a grid, the stored
        // value is returned, e.g. one set by setLastIndex before the view exists.
        int last = mLastIndex;
        if (mGridView != null) {
            mLastIndex = mGridView.getFirstVisiblePosition();
            last = mLastIndex;
        }

        return last;
    }

    @Override
    public void BlertMainFragment_reloadBlerts(Object caller, ArrayList<FSObject_Blert> blerts) {
        mBlerts = blerts;
        // Keeps the first visible position across the adapter swap, so the grid does not jump to
        // the top. Before onCreateView there is no grid yet; onStart then shows mBlerts.
        if (mGridView != null) {
            mLastIndex = mGridView.getFirstVisiblePosition();

            mAdapter = new BlertGridAdapter(mBlerts, this);
            mGridView.setAdapter(mAdapter);

            mGridView.setSelection(mLastIndex);
        }
    }

    @Override
    public void BlertMainFragment_loading(Object caller, boolean isLoading) {
        // Stored even without a view, so onCreateView can apply it later.
        mIsLoading = isLoading;
        if (mSwipeRefreshLayout != null) { mSwipeRefreshLayout.setRefreshing(isLoading); }
    }

    /**
     * An inner class, so it reads the fragment's mShouldShowFeatured and getActivity for each
     * cell.
     */
    public class BlertGridAdapter extends BaseAdapter {

        private ArrayList<FSObject_Blert> mBlerts = null;
        /**
         * Receives cell callbacks and page requests. The fragment passes itself, so both reach the
         * parent through the fragment's relays.
         */
        private FSBlertMainInterfaces.BlertMainFragmentCallback mDelegate = null;

        public void setDelegate(FSBlertMainInterfaces.BlertMainFragmentCallback delegate) {
            mDelegate = delegate;
        }

       public BlertGridAdapter(ArrayList<FSObject_Blert> blerts, FSBlertMainInterfaces.BlertMainFragmentCallback delegate) {
           mBlerts = blerts;
           // A null list becomes a fresh empty one, which is then not shared with the fragment.
           if (mBlerts == null) { mBlerts = new ArrayList<FSObject_Blert>(); }

           setDelegate(delegate);
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View cell = convertView;

            // Reuses the recycled cell when the grid offers one; the blert_grid_cell root must be
            // an FSBlertGridViewCell for the cast below.
            if (cell == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                cell = inflater.inflate(R.layout.blert_grid_cell, null);
            }

            FSBlertGridViewCell blertView = (FSBlertGridViewCell)cell;
            if (blertView != null) {
                blertView.setEnableFeatured(mShouldShowFeatured);
                FSObject_Blert blert = (FSObject_Blert)getItem(position);
                blertView.setBlert(blert, mDelegate, getActivity());
            }

            // Ask for the next page when one of the last cells is shown.
            if (position > (getCount() -4)) {
                // With 12 items the test is position > 8, so positions 9, 10 and 11 ask; with
                // fewer than four items every position asks. getView runs on each redraw, so the
                // same request can repeat.
                if (mDelegate != null) { mDelegate.BlertMainFragmentCallback_fragmentNeeedsMoreData(this); }
            }

            return cell;
        }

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
            // The position doubles as the id, so ids shift after add or clear.
            return position;
        }

        public void add(Object object) {
            // Casts to FSObject_Blert; any other type throws ClassCastException.
            mBlerts.add((FSObject_Blert)object);
        }

        public void clear() {
            mBlerts.clear();
        }
    }
}
