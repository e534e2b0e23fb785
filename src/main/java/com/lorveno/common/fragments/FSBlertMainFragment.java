/*
 * Hosts either a grid or a list child fragment and feeds it pages through the paging base class.
 * setGridView builds the chosen child with the current blerts in its arguments, hands it the
 * scroll index, loading state and this fragment as delegate, and swaps it into the container;
 * onStart does this on every start. parseResponse appends each fetched page to both the child and
 * mBlerts, and clearItems empties both. The child reports taps, refresh swipes and its need for
 * more data back here. Subclasses choose the query in fetchPageOfItems.
 */
package com.lorveno.common.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.lorveno.common.R;
import com.lorveno.common.activities.FSBlertDetailActivity;
import com.lorveno.common.objects.FSObject_Blert;
import com.lorveno.common.objects.FSResponse;
import com.lorveno.common.objects.FSResponse_BlertArray;
import com.lorveno.common.web.FSObjectManager;

import java.util.ArrayList;

public class FSBlertMainFragment extends FSPagingFragment implements FSBlertMainInterfaces.BlertMainFragmentCallback, FSPagingInterface.FSRefreshDelegate {

    protected Fragment mCurrentFragment;
    /**
     * The same object as mCurrentFragment, seen through the child interface; null before the first
     * setGridView and after onDestroy.
     */
    protected FSBlertMainInterfaces.BlertMainFragment mCurrentFragmentInterface;
    /**
     * Every blert loaded so far, in order; this list goes to the detail screen and is saved across
     * recreation.
     */
    protected ArrayList<FSObject_Blert> mBlerts = null;
    protected MenuItem mGridListSelect;
    /**
     * Scroll index carried from one child to the next and across stops.
     */
    protected int mLastIndex;
    protected boolean mIsLoading;
    protected boolean mIsGridVisible;
    protected boolean mShouldShowFeatured;

    public static final String SHOULD_SHOW_FEATURED = "should_show_featured";
    public static final String BLERTS = "blerts";

    /**
     * Items asked for per page by each subclass's fetchPageOfItems.
     */
    protected static final int mPageSize = 12;

    /**
     * Told when nothing has been fetched before and the new page is empty.
     */
    private FSBlertNoresultsFragmentCallback mBlertDelegate;

    public interface FSBlertNoresultsFragmentCallback {

        public void FSBlertMainFragment_noResults(FSBlertMainFragment fragment);
    }

    public void setBlerDelegate(FSBlertNoresultsFragmentCallback delegate) {
        mBlertDelegate = delegate;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On a fresh creation, featured badges default to on when there are no arguments.
        if (savedInstanceState == null && mBlerts == null) {
            mBlerts = new ArrayList<FSObject_Blert>();

            Bundle arguments = getArguments();
            if (arguments == null) {
                mShouldShowFeatured = true;
            } else {
                mShouldShowFeatured = arguments.getBoolean(SHOULD_SHOW_FEATURED);
            }

            mIsGridVisible = true; // Default value.
        }

        // Runs on every creation, restored or not, so BLERTS in the arguments replace mBlerts.
        // mTotalFetchedItems counts them as already fetched, which keeps the no-results check
        // quiet.
        Bundle arguments = getArguments();
        if (arguments != null) {
            ArrayList<FSObject_Blert> blerts = arguments.getParcelableArrayList(BLERTS);

            if (blerts != null) {
                mBlerts = blerts;
                mTotalFetchedItems = blerts.size();
            }
        }

        // Without this, onCreateOptionsMenu is not called.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        return inflater.inflate(R.layout.blert_main_fragment, container, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.action_bar_menu_grid_list, menu);

        mGridListSelect = menu.findItem(R.id.ab_menu_grid_list);

        // mIsGridVisible may already be set, so the icon is fixed as soon as the item exists.
        setGridViewHeader();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        int id = item.getItemId();

        if (id == R.id.ab_menu_grid_list) {
            mIsGridVisible = !mIsGridVisible;
            // Builds a new child of the other kind right away.
            setGridView(mIsGridVisible);

        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {
            mBlerts = savedInstanceState.getParcelableArrayList(BLERTS);
            mIsGridVisible = savedInstanceState.getBoolean("isGridVisible");
            mIsLoading = savedInstanceState.getBoolean("isLoading");
            mLastIndex = savedInstanceState.getInt("lastIndex");
            mShouldShowFeatured = savedInstanceState.getBoolean("shouldShowFeatured");
            // Runs after onCreate. setLoading(false) replaces the restored isLoading, so the
            // recreated screen starts without a spinner and onStart pushes false to the new child.
            setLoading(false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (mCurrentFragmentInterface != null) {
            // Asks the child for its live position before saving.
            mLastIndex = mCurrentFragmentInterface.BlertMainFragment_getLastIndex(this);
        }
        savedInstanceState.putParcelableArrayList(BLERTS, mBlerts);
        savedInstanceState.putBoolean("isGridVisible", mIsGridVisible);
        savedInstanceState.putBoolean("isLoading", mIsLoading);
        savedInstanceState.putInt("lastIndex", mLastIndex);
        savedInstanceState.putBoolean("shouldShowFeatured", mShouldShowFeatured);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Replaces the child on every start with a new one built from mBlerts, then pushes the
        // loading state to it.
        setGridView(mIsGridVisible);
        setLoading(mIsLoading);
    }

    @Override
    public void onStop() {
        super.onStop();

        if (mCurrentFragmentInterface != null) {
            // Keeps the index for the child built at the next start.
            mLastIndex = mCurrentFragmentInterface.BlertMainFragment_getLastIndex(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Drops the child references, so the null-checked paths skip the old child.
        mCurrentFragmentInterface = null;
        mCurrentFragment = null;
    }

    @Override
    public void setLoading(boolean loading) {
        mIsLoading = loading;
        super.setLoading(loading);

        // Base class first, then mirrored to the child so its spinner matches.
        if (mCurrentFragmentInterface != null) {
            mCurrentFragmentInterface.BlertMainFragment_loading(this, loading);
        }
    }

    public ArrayList<FSObject_Blert> getBlerts() {
        return mBlerts;
    }

    private void setGridViewHeader() {
        // The icon shows the mode the button switches to: the list icon while the grid is showing.
        // This needs both the menu item and an attached activity.
        if ((mGridListSelect != null) && (getActivity() != null)) {
            if (mIsGridVisible) {
                mGridListSelect.setIcon(getResources().getDrawable(R.drawable.ic_action_view_as_list));
            } else {
                mGridListSelect.setIcon(getResources().getDrawable(R.drawable.ic_action_view_as_grid));
            }
        }
    }

    public void setGridView(boolean isGridView) {
        if (mCurrentFragmentInterface != null) {
            // Reads the outgoing child's position first, then clears its delegate so its taps or
            // page requests no longer reach here.
            mLastIndex = mCurrentFragmentInterface.BlertMainFragment_getLastIndex(this);
            mCurrentFragmentInterface.BlertMainFragment_setDelegate(this, null);
        }

        // The child fragment manager is used only while attached; otherwise only the flag and icon
        // change below.
        FragmentManager fm = isAdded() ? getChildFragmentManager() : null;
        if (fm != null) {

            FragmentTransaction ft = fm.beginTransaction();

            Bundle arguments = new Bundle();

            ArrayList<FSObject_Blert> blerts = null;
            if (mBlerts != null) {
                // The child receives the list returned by updateBlertsAll, not mBlerts itself.
                blerts = FSObjectManager.getInstance().updateBlertsAll(mBlerts);
                arguments.putParcelableArrayList(BLERTS, blerts);
            }

            arguments.putBoolean(SHOULD_SHOW_FEATURED, mShouldShowFeatured);

            if (isGridView) {
                FSBlertGridViewFragment gridFrag = new FSBlertGridViewFragment();
                gridFrag.setRefreshDelegate(this);
                gridFrag.setArguments(arguments);
                mCurrentFragment = gridFrag;
                mCurrentFragmentInterface = gridFrag;
            } else {
                FSBlertListViewFragment listFrag = new FSBlertListViewFragment();
                listFrag.setRefreshDelegate(this);
                listFrag.setArguments(arguments);
                mCurrentFragment = listFrag;
                mCurrentFragmentInterface = listFrag;
            }

            // Set before commit; the child stores the index and loading state until its view and
            // onStart apply them.
            mCurrentFragmentInterface.BlertMainFragment_setDelegate(this, this);
            mCurrentFragmentInterface.BlertMainFragment_setLastIndex(this, mLastIndex);
            mCurrentFragmentInterface.BlertMainFragment_loading(this, mIsLoading);

            // Replacing removes the previous child from the container.
            ft.replace(R.id.blert_main_frag_container, mCurrentFragment, "fragment");
            ft.commit();
        }

        mIsGridVisible = isGridView;

        setGridViewHeader();
    }

    public void refreshBlerts() {
        // Needs a current child, which exists once setGridView has run while attached.
        mBlerts = FSObjectManager.getInstance().updateBlertsAll(mBlerts);
        // Reload keeps the child's scroll position, unlike clear and add. The child gets a copy:
        // sharing mBlerts would add each later page twice.
        mCurrentFragmentInterface.BlertMainFragment_reloadBlerts(this, new ArrayList<FSObject_Blert>(mBlerts));
    }

    @Override
    protected int parseResponse(FSResponse response) {
        // The base class must deliver an FSResponse_BlertArray here, or the cast throws.
        FSResponse_BlertArray response_blerts = (FSResponse_BlertArray) response;

        ArrayList<FSObject_Blert> blerts = response_blerts.getBlerts();
        blerts = FSObjectManager.getInstance().updateBlertsAll(blerts);

        if (mCurrentFragmentInterface != null) {
            mCurrentFragmentInterface.BlertMainFragment_addBlerts(this, blerts);
        }

        for (FSObject_Blert blert : blerts) {
            mBlerts.add(blert);
        }

        if (mBlertDelegate != null) {
            // With nothing preloaded (0) and an empty page (0), the sum is 0 and the delegate
            // fires; a page of 12 gives 12 and does not.
            if ((mTotalFetchedItems + blerts.size()) == 0) {
                mBlertDelegate.FSBlertMainFragment_noResults(this);
            }
        }

        // The page's item count is returned to the paging base.
        return blerts.size();
    }

    @Override
    protected void clearItems() {
        if (mCurrentFragmentInterface != null) {
            // Empties the child's list and mBlerts, so both restart from the next page.
            mCurrentFragmentInterface.BlertMainFragment_clearBlerts(this);
        }

        if (mBlerts != null) {
            mBlerts.clear();
        }
    }

    @Override
    public void BlertMainFragmentCallback_fragmentNeeedsMoreData(Object caller) {
        // The child is near its end, so the base fetches the next page.
        getNextPageOfItems();
    }

    @Override
    public void BlertMainFragmentCallback_blertSelected(Object caller, FSObject_Blert blert) {

        // Pass the Blerts and the selected position to the FSBlertDetailActivity.

        Intent intent = new Intent(getActivity(), FSBlertDetailActivity.class);

        // indexOf gives the first equal element's position, or -1 if absent.
        intent = FSBlertDetailActivity.createBlertsIntent(intent, mBlerts, mBlerts.indexOf(blert));

        startActivity(intent);

        // overridePendingTransition applies to the activity just started, so it has to follow
        // startActivity.
        getActivity().overridePendingTransition(R.anim.anim_enter_from_right, R.anim.anim_leave_to_left);
    }

    @Override
    public void FSPaging_requestedRefresh(Fragment fragment) {
        // A swipe in the child arrives here and goes to the base's refreshPressed.
        refreshPressed();
    }
}
