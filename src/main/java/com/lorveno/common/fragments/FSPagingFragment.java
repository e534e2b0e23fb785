package com.lorveno.common.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.lorveno.common.R;
import com.lorveno.common.objects.FSResponse;
import com.lorveno.common.web.FPSWebAPIIntentService;
import com.lorveno.common.web.FSWebAPIServiceHelper;

/**
 * Base class for paged web loads. Subclasses supply fetchPageOfItems, parseResponse and
 * clearItems, and this class tracks page number, totals and the in-flight request id.
 */
public class FSPagingFragment extends Fragment implements FSWebAPIServiceHelper.WebServiceHelperCallback {

    protected int mPageNumber;
    protected int mTotalItems;
    protected int mTotalFetchedItems = 0;
    protected boolean mShouldUseCache;
    protected boolean mWasRefresh;
    protected boolean mIsFetching;

    protected String mFetchId = null;
    protected FSPagingInterface.FSPagingDelegate mPagingDelegate;

    // ------------------------------------------------------------------------------------------------------------------------------------ Interface methods -----------------------------------
    // -------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    // -------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------

    public void setPagingDelegate(FSPagingInterface.FSPagingDelegate pagingDelegate) {
        mPagingDelegate = pagingDelegate;
    }

    // ------------------------------------------------------------------------------------------------------------------------------------ Lifecycle methods ---------------------------------------------
    // -------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    // -------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A nonzero fetched count means this instance kept its data, so the paging state is left
        // alone.
        if (savedInstanceState != null || mTotalFetchedItems != 0) {
            // We've restored from memory; keep the existing paging state
        } else {
            // Initialize the page items
            mPageNumber = 0;
            mTotalItems = 0;
            mTotalFetchedItems = 0;
            mShouldUseCache = true;
            mWasRefresh = false;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // If our paged data hasn't been loaded yet, let's start fetching it
        if (mTotalFetchedItems == 0) {
            // Only the first start with no fetched data triggers a load.
            resetItems();
        }
    }

    @Override
    public void onStop() {
        // if we are fetching blerts but stop due to some event, remove listener from api server
        if (mFetchId != null) {
            // Detaching the listener stops callbacks after onStop. Clearing mIsFetching lets the
            // next start fetch again.
            FSWebAPIServiceHelper.getInstance().removeListener(this, mFetchId);
            mFetchId = null;
        }
        // The cancelled page is asked for again at the next load.
        if (mIsFetching) {
            mPageNumber -= 1;
        }
        mIsFetching = false;

        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.setBackgroundResource(R.color.transparent);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {
            mPageNumber = savedInstanceState.getInt("pageNumber");
            mTotalItems = savedInstanceState.getInt("totalItems");
            mTotalFetchedItems = savedInstanceState.getInt("totalFetchedItems");
            mShouldUseCache = savedInstanceState.getBoolean("shouldUseCache");
            mWasRefresh = savedInstanceState.getBoolean("wasRefresh");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The base bundle is filled first, and the paging keys are added to it.
        super.onSaveInstanceState(savedInstanceState);

        // Save page items & information required to restore later
        savedInstanceState.putInt("pageNumber", mPageNumber);
        savedInstanceState.putInt("totalItems", mTotalItems);
        savedInstanceState.putInt("totalFetchedItems", mTotalFetchedItems);
        savedInstanceState.putBoolean("shouldUseCache", mShouldUseCache);
        savedInstanceState.putBoolean("wasRefresh", mWasRefresh);
    }


    // ------------------------------------------------------------------------------------------------------------------------------------ Additional lifecycle methods -----------------------------
    // -------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    // -------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------


    public void refreshPressed() {
        // Mark the refresh flag
        mWasRefresh = true;

        // A refresh bypasses the cache, and old items stay visible until the first successful
        // response clears them in dataReceived.
        mShouldUseCache = false;

        // Reset the items
        resetItems();
    }

    public void resetItems() {
        // Reset page size information
        mPageNumber = 0;
        mTotalItems = 0;
        mTotalFetchedItems = 0;

        // Clear items if this is not a refresh
        if (mWasRefresh == false) {
            // Only non-refresh resets clear the items right away.
            clearItems();
        }

        // If we are fetching, cancel our listener
        if (mIsFetching && mFetchId != null) {
            // Stops callbacks from the abandoned request before a new one starts.
            FSWebAPIServiceHelper.getInstance().removeListener(this, mFetchId);
            mIsFetching = false;
        }

        // Check if we should load the next page of items
        getNextPageOfItems();
    }

    public void getNextPageOfItems() {
        // Only fetch if nothing is in progress and more items remain
        if (mIsFetching == false && (mTotalItems == 0 || mTotalItems != mTotalFetchedItems)) {
            // Pages start at 1. The number is raised before fetchPageOfItems reads it and is
            // undone below when no request starts.
            mPageNumber += 1;

            // Fetch the next page of items
            mFetchId = fetchPageOfItems();

            if (mFetchId != null) {
                mIsFetching = true;

                // Call loading
                setLoading(true);
            }
            else {
                // Call loading
                setLoading(false);

                // Reset page number
                mPageNumber -= 1;
            }
        }
    }

    public void setLoading(boolean loading) {
        if (mPagingDelegate != null) {
            // The last argument is false only when a first, non-refresh load is starting.
            mPagingDelegate.FSPaging_setLoading(this, loading, (loading == false) || (mTotalFetchedItems != 0) || mWasRefresh);
        }
    }


    // ------------------------------------------------------------------------------------------------------------------------------------ Webservice callbacks --------------------------------------
    // -------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    // -------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------


    /*
        Starts fetching the next page of items; returns the request id, or null if no request was started.
     */
    protected String fetchPageOfItems() {
        // Placeholder for later
        return null;
    }

    /*
      Parse the given response object and return the number of items it contained
    */
    protected int parseResponse(FSResponse response) {
        // Placeholder for subclasses
        return 0;
    }

    /*
        Clear the contained items
     */
    protected void clearItems() {
        // Placeholder for later
    }

    // Implementation of the webservice callback, calls the overridable 'parseResponse' method.
    @Override
    public void dataReceived(String idString, int errorCode, int callType, FSResponse response) {
        // Responses for any other request id are stale and ignored.
        if (mFetchId != null && mFetchId.equals(idString)) {

            // On error the fetch state is cleared and the page number undone, so a later call
            // retries the same page.
            if (errorCode != FPSWebAPIIntentService.HTTP_SUCCESS) {

                mIsFetching = false;
                setLoading(false);
                mFetchId = null;
                mPageNumber -= 1;

            } else {
                // A refresh replaces the old items only once new data has arrived.
                if (mWasRefresh) {
                    clearItems();
                    mWasRefresh = false;
                }

                mTotalItems = response.getMetadata().getTotalResults();

                int itemCount = parseResponse(response);
                mTotalFetchedItems += itemCount;

                // When the server reports no total, or a page brings nothing, the fetched count
                // stands in. For example, one page of 40 gives a total of 40, so no further page is
                // requested.
                if (mTotalItems == 0 || itemCount == 0) {
                    mTotalItems = mTotalFetchedItems;
                }

                // Mark flag that we have stopped fetching, and inform the world of our changes
                mIsFetching = false;
                setLoading(false);
                mFetchId = null;
            }
        }
    }
}
