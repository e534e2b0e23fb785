package com.lorveno.common.fragments;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorveno.common.R;
import com.lorveno.common.objects.FSResponse;
import com.lorveno.common.web.FPSWebAPIIntentService;
import com.lorveno.common.web.FSWebAPIServiceHelper;

/**
 * Base for lists loaded page by page. Subclasses build the request, parse replies and clear rows.
 * This class keeps the page counter, the totals and the one request id in flight, and only accepts
 * replies that match that id.
 */
public abstract class FSPagingListFragment extends ListFragment implements FSWebAPIServiceHelper.WebServiceHelperCallback {

	
	// preset variables
	protected int mPageNumber;
	protected boolean mShouldUseCache;

	protected FSPagingInterface.FSPagingDelegate mPagingDelegate;
	protected FSPagingInterface.FSRefreshDelegate mRefreshDelegate;
	protected SwipeRefreshLayout mSwipeRefreshLayout;

	// real time variables
	protected int mTotalItems;
	protected int mTotalFetchedItems = 0;
	protected boolean mWasRefresh;
	protected boolean mIsFetching;
	protected String mFetchId = null;
	
	
	public void setPagingDelegate(FSPagingInterface.FSPagingDelegate _delegate) {
		mPagingDelegate = _delegate;
	}

	public void setRefreshDelegate(FSPagingInterface.FSRefreshDelegate _delegate) {
		mRefreshDelegate = _delegate;
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The fetched-count check stops counters already held by a retained instance from being
		// reset.
		if(savedInstanceState == null && mTotalFetchedItems == 0) {
			// setup the data information for the activity and the fragment
			mPageNumber = 0;
			mTotalItems = 0;
			mTotalFetchedItems = 0; 
			mShouldUseCache = true;
			mWasRefresh = false;
		}
		
	}
	
	
	private ListFragment getListFragment() {
		return this;
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		// inflate the view
		View top = inflater.inflate(R.layout.base_list_fragment_refresh, container, false);
		if(top == null) {return null;}

		// add the update method
		mSwipeRefreshLayout = (SwipeRefreshLayout)top.findViewById(R.id.refresher);
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A pull while a page is loading is ignored and the spinner is dropped, so only
				// one request runs at a time. A refresh delegate, if set, takes over the refresh.
				if(!mIsFetching) {
					if(mRefreshDelegate != null) {
						mRefreshDelegate.FSPaging_requestedRefresh(getListFragment());
					} else {
						refreshPressed();
					}
				} else {
					mSwipeRefreshLayout.setRefreshing(false);
				}
			}
		});

		// add the custom colors
		mSwipeRefreshLayout.setColorScheme(
				R.color.light_gray_color, 
				R.color.light_gray_color, 
				R.color.light_gray_color, 
				R.color.dark_gray_color);
		
		return top;
	}	


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// remove the background
		view.setBackgroundResource(R.color.transparent);
	}


	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		
		if(savedInstanceState != null) {
			mPageNumber = savedInstanceState.getInt("pageNumber");
			mTotalItems = savedInstanceState.getInt("totalItems");
			mTotalFetchedItems = savedInstanceState.getInt("totalFetchedItems");
			mShouldUseCache = savedInstanceState.getBoolean("shouldUseCache");
			mWasRefresh = savedInstanceState.getBoolean("wasRefresh");
		}
		
	}

	
	@Override
	public void onStart() {
		super.onStart();

		// if there are no fetched items, get more
		if(mTotalFetchedItems == 0) {
			resetItems();
		}
		
		// set the pbcontrol
		setLoading(mIsFetching);
	}
	
	@Override
	public void onStop() {
		
		// cancel any requests
		if(mFetchId != null) {
			// Once the listener and id are dropped, a reply arriving after stop no longer matches.
			// onStart refetches only when nothing has been fetched yet.
			FSWebAPIServiceHelper.getInstance().removeListener(this, mFetchId);
			mFetchId = null;
		}
		// the cancelled page is asked for again at the next load
		if(mIsFetching) {
			mPageNumber--;
		}
		mIsFetching = false;
	
		super.onStop();
	}
	
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// save out values 
		savedInstanceState.putInt("pageNumber", mPageNumber);
		savedInstanceState.putInt("totalItems", mTotalItems);
		savedInstanceState.putInt("totalFetchedItems", mTotalFetchedItems);
		savedInstanceState.putBoolean("shouldUseCache", mShouldUseCache);
		savedInstanceState.putBoolean("wasRefresh", mWasRefresh);


	}


	// event methods
	public void refreshPressed() {
		// Old rows stay on screen until the first page of the refresh arrives, and dataReceived
		// clears them then. mShouldUseCache stays false from here on.
		mWasRefresh = true;
		mShouldUseCache = false;
		
		// empty the items and fetch the first page
		resetItems();
	}
	
	
	public void resetItems() {

		
		mPageNumber = 0;
		mTotalItems = 0;
		mTotalFetchedItems = 0;
	
		// any adapters need to clear any items stored
		if(!mWasRefresh) {
			clearItems();
		}
		
		// stop fetching if already fetching
		if(mIsFetching && mFetchId != null) {
			FSWebAPIServiceHelper.getInstance().removeListener(this, mFetchId);
			mIsFetching = false;
		}
		
		// fetch the first page of items
		getNextPageOfItems();
	
	}

	
	public void getNextPageOfItems() {

		// only fetch if not already fetching and more items remain
		if(!mIsFetching) {
			// Fetch while nothing has arrived yet or the server total is not reached. For example,
			// 40 of 45 fetches again, but 45 of 45 stops.
			if(mTotalFetchedItems == 0 || mTotalItems != mTotalFetchedItems) {
			
				// Pages start at 1: resetItems sets 0 and this increments before the request.
				mPageNumber++;
	
				// now actually do the fetching
				mFetchId = fetchPageOfItems();
				
				// set it to fetching if id exists
				if(mFetchId != null) {
					mIsFetching = true;
					setLoading(true);
				} else {
					setLoading(false);
					// A null id means no request was started, so the page number is rolled back
					// and the same page is asked for next time.
					mPageNumber--;
				}
				
			} 
		}
		
	}


	// helper methods
	public void setLoading(boolean isLoading) {
		// inform the paging delegate
		if(mPagingDelegate != null) {
			// The last argument is false only while the very first page of a non-refresh load is
			// loading.
			mPagingDelegate.FSPaging_setLoading(this, isLoading, !isLoading || (mTotalFetchedItems != 0 || mWasRefresh));
		}
		
		if(mSwipeRefreshLayout != null) {
			mSwipeRefreshLayout.setRefreshing(isLoading);
		}
	}	
	

	
	// data callback
	@Override
	public void dataReceived(String requestId, int resultCode,
			int responseType, FSResponse response) {

		// if the fetch id matches
		if(mFetchId != null && mFetchId.equals(requestId)) {

			// if response code is error, stop trying
			if(resultCode != FPSWebAPIIntentService.HTTP_SUCCESS) {

				// A failed result only ends the fetch. Items and totals are left as they were, and
				// the page number is rolled back so the next fetch asks for the same page.
				mIsFetching = false;
				mFetchId = null;
				mPageNumber--;

				setLoading(false);
				
			} else {

				// this fetch was successful, reset the flag
				if(mWasRefresh) {
					// Clearing here, not in refreshPressed, keeps the old rows visible until new
					// data replaces them.
					clearItems();
					mWasRefresh = false;
				}

				mTotalItems = response.getMetadata().getTotalResults();
				
				int itemsAdded = parseResponse(response);

				// Uses the count the subclass reports, which can be smaller than the page after
				// filtering.
				mTotalFetchedItems += itemsAdded;


				// A server total of 0, or a page that adds nothing, is treated as everything
				// fetched. For example, 20 parsed makes the total 20, which stops further paging.
				if(mTotalItems == 0 || itemsAdded == 0) {
					mTotalItems = mTotalFetchedItems;
				}

				
				mIsFetching = false;
				mFetchId = null;
				setLoading(false);
			}

		}
		
	}


	// protected methods that need to be implemented in subclasses
	protected abstract String fetchPageOfItems();


	/**
	 * Must return the number of rows added; it is compared against the server total to decide
	 * whether more pages remain.
	 */
	protected abstract int parseResponse(FSResponse response);
	
	
	protected abstract void clearItems();
	
}
