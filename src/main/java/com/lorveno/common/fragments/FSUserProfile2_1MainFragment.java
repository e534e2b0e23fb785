/*
 * Shows a user's profile as one paging list whose row 0 is a header built from a top view and a
 * tab bar, with the selected tab's content below it: tab 0 shows a bio row and the highlight reel
 * as a three-column grid, tab 1 a stats row, and tab 2 the user's blerts in the same grid.
 * Requests go through the shared web service helper. Each request's id is kept in a field that
 * stays non-null while the request is open, dataReceived matches each reply by that id, and onStop
 * drops every listener and id. Both grid tabs share the base class paging counters, so
 * setSelectedTab parks them in per-tab fields and restores the new tab's copies. While the list
 * scrolls, setupTabView moves the tab bar out of the header into the host activity's view so it
 * stays visible, and puts it back at the top; views are rebuilt in each onStart and released in
 * onStop, while lists, counters and scroll position survive through the saved-state bundle.
 */
package com.lorveno.common.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.lorveno.common.R;
import com.lorveno.common.activities.FSActivityAndPrivateMessageActivity;
import com.lorveno.common.activities.FSAuthEditAccountActivity;
import com.lorveno.common.activities.FSBlertDetailActivity;
import com.lorveno.common.activities.FSBlertGenericActivity;
import com.lorveno.common.activities.FSPrivateMessageActivity;
import com.lorveno.common.activities.FSUserGenericActivity;
import com.lorveno.common.activities.FSUserProfile2_1Activity;
import com.lorveno.common.activities.FSUserProfile2_1EditHiglightReelActivity;
import com.lorveno.common.controllers.FSAuthController;
import com.lorveno.common.objects.FSObject_Blert;
import com.lorveno.common.objects.FSObject_Stat;
import com.lorveno.common.objects.FSObject_User;
import com.lorveno.common.objects.FSResponse;
import com.lorveno.common.objects.FSResponse_BlertArray;
import com.lorveno.common.objects.FSResponse_Error;
import com.lorveno.common.objects.FSResponse_Metadata;
import com.lorveno.common.objects.FSResponse_StatArray;
import com.lorveno.common.objects.FSResponse_User;
import com.lorveno.common.views.FSUserProfile2_1BioView;
import com.lorveno.common.views.FSUserProfile2_1BlertRowGrid;
import com.lorveno.common.views.FSUserProfile2_1StatsView;
import com.lorveno.common.views.FSUserProfile2_1TabView;
import com.lorveno.common.views.FSUserProfile2_1TopView;
import com.lorveno.common.web.FPSWebAPIIntentService;
import com.lorveno.common.web.FSWebAPIServiceHelper;

import java.util.ArrayList;

public class FSUserProfile2_1MainFragment extends FSPagingListFragment implements FSWebAPIServiceHelper.WebServiceHelperCallback, FSUserProfile2_1TabView.FSUserProfileTab2_1Delegate, FSUserProfile2_1StatsView.FSUserProfile2_1StatsViewDelegate, FSUserProfile2_1TopView.FSUserProfile2_1TopViewDelegate, FSBlertMainInterfaces.BlertMainFragmentCallback, FSUserProfile2_1BioView.FSUserProfile2_1BioViewDelegate {
	/**
	 * The host activity implements this; the returned view group is where the tab bar is pinned
	 * while the header is scrolled out of sight.
	 */
	public interface FSUserProfile2_1MainFragmentDelegate {
		public ViewGroup FSUserProfile2_1MainFragment_getActivityView();
	}
	
	/**
	 * The host activity, used to reach the view group that the tab bar is pinned to.
	 */
	FSUserProfile2_1MainFragmentDelegate mOtherDelegate = null;
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement the delegate interface, or this cast throws
		// ClassCastException.
		mOtherDelegate = (FSUserProfile2_1MainFragmentDelegate)getActivity();
		
	}
	/**
	 * Builds the bundle that onCreate reads under the keys "user", "userId" and "userName"; a
	 * caller may pass a full user or just an id or a name, and onStart fetches the user when only
	 * those are set.
	 */
	public static Bundle createArguments(FSObject_User user, int userId, String userName) {
		Bundle args = new Bundle();
		args.putParcelable("user", user);
		args.putInt("userId", userId);
		args.putString("userName", userName);

		return args;
	}
	
	/**
	 * Items per page request for both grid tabs; twelve items fill four grid rows of three.
	 */
	protected static final int mPageSize = 12;
	private FSObject_User mUser = null;
	/**
	 * -1 means no id was given; onStart fetches by id only when it is positive, or by name when
	 * one is set.
	 */
	private int mUserId = -1;
	private String mUserName = null;
	private ArrayList<FSObject_Stat> mStats = null;
	/**
	 * 0 is the highlight reel with the bio row, 1 the stats, 2 the user's blerts; -1 only until
	 * onCreate or a restore sets it.
	 */
	private int mSelectedTab = -1;
	
	/**
	 * The user's blerts in fetch order, shown three per grid row.
	 */
	private ArrayList<FSObject_Blert> mBlerts = null;
	/**
	 * Copies of the base class paging counters for the blerts tab, written when that tab is left
	 * and read back when it is selected again.
	 */
	protected int mBlertsPageNumber;
    protected int mBlertsTotalItems;
    protected int mBlertsTotalFetchedItems;
	
	private ArrayList<FSObject_Blert> mHighlightBlerts = null;
	/**
	 * The same copies for the highlight reel tab.
	 */
	protected int mHighlightBlertsPageNumber;
    protected int mHighlightBlertsTotalItems;
    protected int mHighlightBlertsTotalFetchedItems;
    
    
	/**
	 * Whether the signed-in user follows this profile; it sets the follow button state and picks
	 * the value sent on the next toggle.
	 */
	protected boolean mHasUserFollowed = false;
	

	/**
	 * Ids of open requests: null means none is in flight, so each fetch method starts a request
	 * only when its id is null, and dataReceived clears the id when the reply arrives.
	 */
	private String mUserFetchId = null;
	private String mUserStatsFetchId = null;
	private String mUserDetailsFetchId = null;
	private String mBlertsFetchId = null;
	private String mHighlightBlertsFetchId = null;
	private String mSetFollowedId = null;
	private String mGetFollowedStatusId = null;
	
	FSUserProfile2_1TopView mTopView = null;
	FSUserProfile2_1TabView mTabView = null;
	FSUserProfile2_1StatsView mStatsView = null;
	FSUserProfile2_1BioView mBioView = null;
	/**
	 * Vertical container holding the top view and, unless it is pinned to the activity view, the
	 * tab bar; it is row 0 of every list adapter.
	 */
	LinearLayout mHeaderView = null;
	BlertsListAdapter mBlertListAdapter = null;
	HighlightBlertsListAdapter mHighlightBlertListAdapter = null;
	                    
	/**
	 * First visible list position, used to restore the scroll when a tab's adapter is set; a tab
	 * press resets it to 0.
	 */
	protected int mLastIndex;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read only on a first creation; with saved state the fields come from
        // onViewStateRestored instead, and a non-null mUser is left as it is.
        if (savedInstanceState == null && mUser == null) {
            Bundle args = getArguments();
            mUser = args.getParcelable("user");
            mUserId = args.getInt("userId");
            mUserName = args.getString("userName");
            
            // Opens on the highlight reel tab with empty lists and zeroed counters for both grid
            // tabs.
            mSelectedTab = 0;
            
            mBlerts = new ArrayList<FSObject_Blert>();
            mBlertsPageNumber = 0;
            mBlertsTotalItems = 0;
            mBlertsTotalFetchedItems = 0;
            
            
            mHighlightBlerts = new ArrayList<FSObject_Blert>();
            mHighlightBlertsPageNumber = 0;
            mHighlightBlertsTotalItems = 0;
            mHighlightBlertsTotalFetchedItems = 0;
            
            
    		mHasUserFollowed = false;
        }
        
        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	super.onViewCreated(view, savedInstanceState);
    	ListView lv = this.getListView();
    	// The later call sets the divider height to zero; the list gets 30 px of side padding and
    	// a transparent selector and background.
    	lv.setDividerHeight(30);
    	lv.setPadding(30,0,30,0);
    	lv.setDividerHeight(0);
    	lv.setSelector(R.color.transparent);
    	view.setBackgroundResource(R.color.transparent);
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    	
    	// With only an id or a name, the user is fetched first and the views are built when the
    	// reply arrives; with neither, nothing is shown.
    	if (mUser == null && (mUserId > 0 || mUserName != null)) {
            fetchUser();
        }
        else if (mUser != null) {
        	// onStop released the views, so each start rebuilds them from the user held here.
        	initializeFromUser();
        }
    }
    
    @Override
    public void onStop() {
    	super.onStop();
    	
    	// Removing the listeners keeps replies from reaching this fragment while it is stopped,
    	// and clearing the ids lets the fetch methods start new requests on the next start.
    	FSWebAPIServiceHelper.getInstance().removeListener(this, mUserFetchId);
		FSWebAPIServiceHelper.getInstance().removeListener(this, mUserStatsFetchId);
		FSWebAPIServiceHelper.getInstance().removeListener(this, mUserDetailsFetchId);
		FSWebAPIServiceHelper.getInstance().removeListener(this, mBlertsFetchId);
		FSWebAPIServiceHelper.getInstance().removeListener(this, mHighlightBlertsFetchId);
		FSWebAPIServiceHelper.getInstance().removeListener(this, mSetFollowedId);
		FSWebAPIServiceHelper.getInstance().removeListener(this, mGetFollowedStatusId);
		
    	mUserFetchId = null;
    	mUserStatsFetchId = null;
    	mUserDetailsFetchId = null;
    	mBlertsFetchId = null;
    	mHighlightBlertsFetchId = null;
    	mSetFollowedId = null;
    	mGetFollowedStatusId = null;
    	
    	ViewGroup parentView = mOtherDelegate.FSUserProfile2_1MainFragment_getActivityView();
    	
    	// A pinned tab bar goes back into the header before the views are released, so the
    	// activity view does not keep it.
    	if (mTabView != null && mTabView.getParent() == parentView) {
    		parentView.removeView(mTabView);
    		mHeaderView.addView(mTabView);
    	}
    	
    	mTopView = null;
    	mTabView = null;
    	mStatsView = null;
    	mBioView = null;
    	mHeaderView = null;
    }
    
    @Override
	public void onViewStateRestored(Bundle savedInstanceState) {
    	super.onViewStateRestored(savedInstanceState);
    	
        // Restores what onSaveInstanceState wrote; a missing userId falls back to -1, the same as
        // no id.
        if (savedInstanceState != null) {
        	mUser = savedInstanceState.getParcelable("user");
        	mUserId = savedInstanceState.getInt("userId", -1);
        	mUserName = savedInstanceState.getString("userName");
        	mStats = savedInstanceState.getParcelableArrayList("stats");
        	mSelectedTab = savedInstanceState.getInt("selectedTab");
        	mBlerts = savedInstanceState.getParcelableArrayList("blerts");
        	mBlertsPageNumber = savedInstanceState.getInt("blertsPageNumber");
			mBlertsTotalItems = savedInstanceState.getInt("blertsTotalItems");
			mBlertsTotalFetchedItems = savedInstanceState.getInt("blertsTotalFetchedItems");
			
			mHighlightBlerts = savedInstanceState.getParcelableArrayList("highlightBlerts");
			mHighlightBlertsPageNumber = savedInstanceState.getInt("highlightBlertsPageNumber");
			mHighlightBlertsTotalItems = savedInstanceState.getInt("highlightBlertsTotalItems");
			mHighlightBlertsTotalFetchedItems = savedInstanceState.getInt("highlightBlertsTotalFetchedItems");
        	mHasUserFollowed = savedInstanceState.getBoolean("hasUserFollowed");
        	mLastIndex = savedInstanceState.getInt("lastIndex");
        }
        
    }
    
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		// The scroll position is read here so that setSelection can restore it when the tab is
		// rebuilt.
		mLastIndex = this.getListView().getFirstVisiblePosition();
		
		savedInstanceState.putParcelable("user", mUser);
		savedInstanceState.putInt("userId", mUserId);
		savedInstanceState.putString("userName", mUserName);
		savedInstanceState.putParcelableArrayList("stats", mStats);
		savedInstanceState.putInt("selectedTab", mSelectedTab);
		savedInstanceState.putParcelableArrayList("blerts", mBlerts);
		savedInstanceState.putInt("blertsPageNumber", mBlertsPageNumber);
		savedInstanceState.putInt("blertsTotalItems", mBlertsTotalItems);
		savedInstanceState.putInt("blertsTotalFetchedItems", mBlertsTotalFetchedItems);
		savedInstanceState.putParcelableArrayList("highlightBlerts", mHighlightBlerts);
		savedInstanceState.putInt("highlightBlertsPageNumber", mHighlightBlertsPageNumber);
		savedInstanceState.putInt("highlightBlertsTotalItems", mHighlightBlertsTotalItems);
		savedInstanceState.putInt("highlightBlertsTotalFetchedItems", mHighlightBlertsTotalFetchedItems);
		savedInstanceState.putBoolean("hasUserFollowed", mHasUserFollowed);
		savedInstanceState.putInt("lastIndex", mLastIndex);
	}
    
    
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	    // Inflate the menu; this adds items to the action bar if it is present.
		if(mUser != null && !mUser.isMe())
		{	
			// Only another user's profile gets this menu; while mUser is still null nothing is
			// added, and invalidateOptionsMenu in initializeFromUser rebuilds it once the user is
			// known.
			inflater.inflate(R.menu.user_profile, menu);
			
			if(!mUser.isGold())
			{
				// The private message item stays hidden unless the profile's user is gold.
				MenuItem item = menu.findItem(R.id.action_private_message);
				if(item != null)
				{
					item.setVisible(false);
				}
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// Only the private message item is handled here; every other item goes to the base class,
		// whose result is returned.
		boolean handled = true;
		if (id == R.id.action_private_message) {
			openMessages();
		} else {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}
	
    /**
     * Builds the header and shows the selected tab; onStart calls it when a user is held, and
     * dataReceived when the user fetch succeeds. It asks for the follow status when signed in,
     * puts the top view and tab bar into a vertical header, and installs a scroll listener that
     * keeps the tab bar's placement in step with the list.
     */
    @SuppressWarnings("deprecation")
	private void initializeFromUser() {
        if (mUser != null) {
            setLoading(false);
            
            if (FSAuthController.getInstance().isAuthenticated()) {
            	fetchFollowedStatus();
            }
            
            float scale = getActivity().getResources().getDisplayMetrics().density;
            // Converts dp to pixels, rounding to the nearest: at density 2.0, 130 dp gives
            // (int)(260 + 0.5) = 260 px, and at density 1.5, 35 dp gives (int)(52.5 + 0.5) = 53
            // px.
            int px130 = (int) (130 * scale + 0.5f);
            int px35 = (int) (35 * scale + 0.5f);
            
            mTopView = (FSUserProfile2_1TopView) this.getActivity().getLayoutInflater().inflate(R.layout.user_profile_top_2_1, null);
            
            if (mTopView != null) {
            	mTopView.setUser(mUser);
                mTopView.setFollowing(mHasUserFollowed);
                mTopView.setDelegate(this);
                mTopView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, px130));
            }
            
            mTabView = (FSUserProfile2_1TabView) this.getActivity().getLayoutInflater().inflate(R.layout.user_profile_tab_2_1, null);
			
            if (mTabView != null) {
                mTabView.setDelegate(this);
                mTabView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, px35));
			}

            mHeaderView = new LinearLayout(getActivity());
            mHeaderView.setOrientation(LinearLayout.VERTICAL);
            mHeaderView.addView(mTopView);
            mHeaderView.addView(mTabView);
            
            
            // Runs on every scroll, so the tab bar is pinned as soon as row 0 leaves the top and
            // returned when it comes back.
            this.getListView().setOnScrollListener(new AbsListView.OnScrollListener(){

				@Override
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {
					
				}

				@Override
				public void onScroll(AbsListView view,
						int firstVisibleItem,
						int visibleItemCount,
						int totalItemCount) {
					
					setupTabView(firstVisibleItem);
				}
				
            });
            
            // Passing the current tab still matters: setSelectedTab first parks the base counters
            // in that tab's fields, reads them back, and builds the adapter.
            setSelectedTab(mSelectedTab);

            // The menu depends on mUser, which may have just arrived.
            getActivity().invalidateOptionsMenu();
        }
    }
    
    /**
     * One-row adapter whose only row is the header view; getView ignores convertView and returns
     * the same instance every time, and the subclasses use it as their row 0.
     */
    private class HeaderViewAdapter extends BaseAdapter {
    	private View mHeaderView = null;
    	
    	public void setHeaderView(View view) {
    		mHeaderView = view;
    	}
    	
		@Override
		public int getCount() {
			return 1;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return mHeaderView;
		}
    	
    }
    
    /**
     * Adds the bio view as row 1, after the header.
     */
    private class BioListAdapter extends HeaderViewAdapter {
    	private View mBioView = null;
    	
    	public void setBioView(View bioView) {
    		mBioView = bioView;
    	}
    	
		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return position == 0 ? super.getView(position, convertView, parent) : mBioView;
		}
    	
    }
    
    /**
     * Adds the stats view as row 1, but only once one is set; until then the list holds just the
     * header.
     */
    private class StatsListAdapter extends HeaderViewAdapter {
    	private View mStatsView = null;
    	
    	public void setStatsView(View statsView) {
    		mStatsView = statsView;
    	}
    	
		@Override
		public int getCount() {
			return mStatsView != null ? 2 : 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return position == 0 ? super.getView(position, convertView, parent) : mStatsView;
		}
    	
    }
    
    // Pins the tab bar to the activity view once the header scrolls away, and puts it back into the header at the top.
    final void setupTabView(int firstVisibleItem) {
    	// Does nothing before initializeFromUser builds the views or after onStop releases them.
    	if (mOtherDelegate != null && mHeaderView != null && mTabView != null) {
    		ViewGroup parentView = mOtherDelegate.FSUserProfile2_1MainFragment_getActivityView();
    		
        	// The parent checks make each move happen once: at row 0 the bar moves from the
        	// activity view back into the header, and past row 0 it is added to the activity view
        	// as its first child.
        	if (firstVisibleItem == 0 && mTabView.getParent() == parentView) {
        		parentView.removeView(mTabView);
        		mHeaderView.addView(mTabView);
        	}
    		else if (firstVisibleItem >= 1 && mTabView.getParent() == mHeaderView) {
    			mHeaderView.removeView(mTabView);
    			parentView.addView(mTabView, 0);
    		}
    	}
    }
    
    /**
     * Switches the list to a tab. Order matters: the base paging counters still belong to the old
     * tab, so they are saved under mSelectedTab before it changes, and only then are the new tab's
     * counters loaded or zeroed. Tab 1 has no paging, so its counters are never saved or restored.
     */
    private void setSelectedTab(int selectedTab) {
    	setLoading(false);
    	
    	if (mSelectedTab == 2) {
    		mBlertsPageNumber = mPageNumber;
    		mBlertsTotalItems = mTotalItems;
    		mBlertsTotalFetchedItems = mTotalFetchedItems;
    	}
    	else if (mSelectedTab == 0) {
    		mHighlightBlertsPageNumber = mPageNumber;
    		mHighlightBlertsTotalItems = mTotalItems;
    		mHighlightBlertsTotalFetchedItems = mTotalFetchedItems;
    	}
    	
    	mSelectedTab = selectedTab;
    	mTabView.setTab(mSelectedTab);

    	mHeaderView.removeView(mStatsView);
    	mHeaderView.removeView(mBioView);
    	
    	if (mSelectedTab == 0) {
    		// A tab with fetched items reuses its list and counters; otherwise paging restarts at
    		// page 0.
    		if(mHighlightBlertsTotalFetchedItems != 0)
    		{
    			mPageNumber = mHighlightBlertsPageNumber;
    			mTotalItems = mHighlightBlertsTotalItems;
    			mTotalFetchedItems = mHighlightBlertsTotalFetchedItems;
    		}
    		else
    		{
    			mPageNumber = 0;
    			mTotalItems = 0;
    			mTotalFetchedItems = 0;
    			
    			// Only gold users have a highlight reel to load, which matches fetchPageOfItems;
    			// for other users the list stays empty.
    			if(mUser.isGold())
    			{
    				resetItems();
    			}
    			else {
    				setLoading(false);
    			}
    			
    		}
    		
    		// The bio view is inflated once and kept across tab switches until onStop.
    		if(mBioView == null)
    		{
    			mBioView = (FSUserProfile2_1BioView)this.getActivity().getLayoutInflater().inflate(R.layout.user_profile_bio_2_1, null);
    			
    		}
			if(mBioView != null)
			{
				mBioView.setUser(mUser);
				mBioView.setDelegate(this);
			}
    		
			// On the user's own profile the reel button shows, and the add prompt shows only while
			// no highlights have been fetched; parseResponse updates both when a page arrives.
			if(FSAuthController.getInstance().isMe(mUser.getId()))
			{
				mBioView.setHiglightReelButtonVisible(true);
				mBioView.setAddToHiglightReelVisible(mHighlightBlertsTotalFetchedItems == 0);
			}
			else {
				mBioView.setAddToHiglightReelVisible(false);
				mBioView.setHiglightReelButtonVisible(false);
			}
			
			// A new adapter on each switch, so the list rebuilds from row 0 with the current data.
			mHighlightBlertListAdapter = new HighlightBlertsListAdapter();
			mHighlightBlertListAdapter.setHeaderView(mHeaderView);
			mHighlightBlertListAdapter.setBioView(mBioView);
			if (getListView() != null) {
				setListAdapter(mHighlightBlertListAdapter);
				// mLastIndex is 0 after a tab press, or the saved position after a restore.
				this.getListView().setSelection(mLastIndex);
    		}
			// Placing the tab bar directly matches it to the restored position without waiting for
			// a scroll event.
			setupTabView(mLastIndex);
		}
		else if (mSelectedTab == 1) {
        	if (mStatsView == null) {
        		mStatsView = (FSUserProfile2_1StatsView) this.getActivity().getLayoutInflater().inflate(R.layout.user_profile_stat_2_1, null);
        	}
        	
        	if (mStatsView != null) {
            	mStatsView.setDelegate(this);
            	mStatsView.setStats(mStats, getActivity());
        	}
        	
        	// Stats are fetched only when none are held; dataReceived fills the view when the
        	// reply arrives.
        	if (mStats == null || mStats.size() == 0) {
        		fetchUserStats();
        	}
        	
        	StatsListAdapter statsListAdapter = new StatsListAdapter();
        	statsListAdapter.setHeaderView(mHeaderView);
        	statsListAdapter.setStatsView(mStatsView);
        	setListAdapter(statsListAdapter);
        	
    		if (getListView() != null)
    		{
    			this.getListView().setSelection(mLastIndex);
    		}
    		
    		setupTabView(mLastIndex);
   		}
    	else if (mSelectedTab == 2) {
    		// Like tab 0, but an empty blerts tab always reloads through resetItems, with no gold
    		// check.
    		if (mBlertsTotalFetchedItems != 0) {
    			mPageNumber = mBlertsPageNumber;
    			mTotalItems = mBlertsTotalItems;
    			mTotalFetchedItems = mBlertsTotalFetchedItems;
    		}
    		else {
    			mPageNumber = 0;
    			mTotalItems = 0;
    			mTotalFetchedItems = 0;
    			
    			resetItems();
    		}
    		
    		mBlertListAdapter = new BlertsListAdapter();
			mBlertListAdapter.setHeaderView(mHeaderView);
			setListAdapter(mBlertListAdapter);
    		if (getListView() != null)
			{
    			this.getListView().setSelection(mLastIndex);
			}
			
    		setupTabView(mLastIndex);
   		}
	}
    
    /**
     * Shows the header as row 0 and the user's blerts three per row.
     */
    private class BlertsListAdapter extends HeaderViewAdapter {
    	
		@Override
		public int getCount() {
			// Rows are the header plus ceil(n / 3) grid rows: with 7 blerts, (7 + 2) / 3 = 3, so
			// getCount is 4.
			return super.getCount() + (mBlerts.size() + 2) / 3;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(position == 0)
			{
				return super.getView(position, convertView, parent);
			}
			else {
				// Position p shows blerts 3(p - 1) to 3(p - 1) + 2; with 7 blerts, position 3
				// gives k = 6, so cell 0 shows blert 6 and cells 1 and 2 are hidden.
				int i = position - 1;
				int k = i * 3;
		    	FSUserProfile2_1BlertRowGrid blertRow;
		    	
				if (convertView == null) {
					convertView = getActivity().getLayoutInflater().inflate(R.layout.user_profile_blert_row_2_1, null);
				}
				
				blertRow = (FSUserProfile2_1BlertRowGrid)convertView;

				if (blertRow != null) {

		    		for (i = k; i < k + 3; ++i) {

		    			// k is a multiple of 3, so i % 3 runs 0, 1, 2 across the row's cells.
		    			int j = i % 3;
		    			if (i < mBlerts.size()) {
		    				blertRow.getGridViewCell(j).setVisibility(View.VISIBLE);
		    				blertRow.getGridViewCell(j).setBlert(mBlerts.get(i), getBlertDelegate(), getActivity());
		    			}
		    			else {
		    				// A recycled row may still hold older blerts, so every cell is either
		    				// filled or hidden; INVISIBLE keeps the cell's space in the layout,
		    				// unlike GONE.
		    				blertRow.getGridViewCell(j).setVisibility(View.INVISIBLE);
		    			}
		    		}
				}
				
				// Drawing the last row asks the base class for the next page: with getCount 4,
				// only position 3 passes position > 2.
				if (position > getCount() - 2) {
					getNextPageOfItems();
				}
				
				return convertView;
			}
			
		}

		@Override
		public int getItemViewType(int position) {
			// Row 0 is the header and every other row is a blert grid, so any convertView recycled
			// for a grid row is itself a grid row.
			return position == 0 ? 0 : 1; 
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}
    }
    
    /**
     * Handed to each grid cell, so a tapped blert comes back to
     * BlertMainFragmentCallback_blertSelected here.
     */
    FSBlertMainInterfaces.BlertMainFragmentCallback getBlertDelegate()
    {
    	return this;
    }
    
    /**
     * Header, bio, then highlight blerts three per row; inside this class super.getCount() is the
     * two fixed rows.
     */
    private class HighlightBlertsListAdapter extends BioListAdapter {
    	
		@Override
		public int getCount() {
			return super.getCount() + (mHighlightBlerts.size() + 2) / 3;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(position < super.getCount())
			{
				return super.getView(position, convertView, parent);
			}
			else {
				// Grid rows start at position 2: with 4 highlights, getCount is 2 + 2 = 4, and
				// position 3 gives k = 3, so cell 0 shows highlight 3 and cells 1 and 2 are
				// hidden.
				int i = position - super.getCount();
				int k = i * 3;
		    	FSUserProfile2_1BlertRowGrid blertRow;
		    	
				if (convertView == null) {
					convertView = getActivity().getLayoutInflater().inflate(R.layout.user_profile_blert_row_2_1, null);
				}
				
				blertRow = (FSUserProfile2_1BlertRowGrid)convertView;
				
				if (blertRow != null) {

		    		for (i = k; i < k + 3; ++i) {

		    			int j = i % 3;
		    			
		    			// Unlike the blerts tab, every cell here has featured display enabled.
		    			blertRow.getGridViewCell(j).setEnableFeatured(true);
		    			
		    			if (i < mHighlightBlerts.size()) {
		    				blertRow.getGridViewCell(j).setVisibility(View.VISIBLE);
		    				blertRow.getGridViewCell(j).setBlert(mHighlightBlerts.get(i), getBlertDelegate(), getActivity());
		    			}
		    			else {
		    				blertRow.getGridViewCell(j).setVisibility(View.INVISIBLE);
		    			}
		    		}
				}
				
				if (position > getCount() - 2) {
					getNextPageOfItems();
				}
				
				return convertView;
			}
			
		}

		@Override
		public int getItemViewType(int position) {
			// The header and bio share type 0; getView ignores convertView for both, so only grid
			// rows are recycled.
			return position < super.getCount() ? 0 : 1; 
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}
    }
    
  
    
    /**
     * Fetches by id or name; dataReceived builds the views from the reply.
     */
    private void fetchUser() {
    	if (mUserFetchId == null) {
	    	mUserFetchId = FSWebAPIServiceHelper.getInstance().getUser(this, mUserId, mUserName, true);
	    	setLoading(true);
    	}
    }
    
    private void fetchUserStats() {
    	if (mUserStatsFetchId == null) {
	    	// Uses mUser's id, so it is called only once a user is set.
	    	mUserStatsFetchId = FSWebAPIServiceHelper.getInstance().getStats(this, "/users/", mUser.getId(), true);
	    	setLoading(true);
    	}
    }
    
    /**
     * Refreshes the user's counters without a loading state; fetchPageOfItems calls it while the
     * user's values are not marked updated.
     */
    private void fetchUserDetails() {
    	if (mUserDetailsFetchId == null) {
	    	mUserDetailsFetchId = FSWebAPIServiceHelper.getInstance().getDetails(this, "/users/", mUser.getId(), true);
    	}
    }
    
    
    
	private void fetchFollowedStatus() {
    	if (mGetFollowedStatusId == null) {
    		// Asks whether the signed-in user, read from the auth controller, follows this
    		// profile; initializeFromUser calls it only when signed in.
    		mGetFollowedStatusId = FSWebAPIServiceHelper.getInstance().getFollowStatus(this, FSAuthController.getInstance().getUser().getId(), "/users/", mUser.getId(), true);
    	}
    }
	
    /**
     * Sends the opposite of the current follow state, and the reply updates mHasUserFollowed and
     * the button. It goes ahead only when promptIfNotAuthenticated returns true, and another press
     * while the request is open does nothing.
     */
    private void setFollowedStatus() {
		if (FSAuthController.getInstance().promptIfNotAuthenticated(getActivity())) {
	    	if (mSetFollowedId == null) {
		    	mSetFollowedId = FSWebAPIServiceHelper.getInstance().setFollowStatus(this, !mHasUserFollowed, "/users/", mUser.getId(), false);
		    	setLoading(true);
	    	}
    	}
    }
    
    private void openFollowers() {
    	Intent i = FSUserGenericActivity.createFollowersListIntent(new Intent(getActivity(), FSUserGenericActivity.class), mUser);
    	getActivity().startActivity(i);
    	getActivity().overridePendingTransition(R.anim.anim_enter_from_right, R.anim.anim_leave_to_left);
    }
    
    private void openFollowing() {
    	Intent i = FSUserGenericActivity.createFollowingListIntent(new Intent(getActivity(), FSUserGenericActivity.class), mUser);
    	getActivity().startActivity(i);
    	getActivity().overridePendingTransition(R.anim.anim_enter_from_right, R.anim.anim_leave_to_left);
    }
    
    /**
     * Requires promptIfNotGoldMember to return true. On the user's own profile, found by comparing
     * ids, it opens the combined activity and private message screen; on any other profile it
     * opens a private message screen for this user.
     */
    private void openMessages() {
    	if(FSAuthController.getInstance().promptIfNotGoldMember(getActivity()))
    	{
    		if(mUser.getId() == FSAuthController.getInstance().getUserId())
    		{
    			Intent intent = new Intent(getActivity(), FSActivityAndPrivateMessageActivity.class);
        		intent = FSActivityAndPrivateMessageActivity.createIntent(intent, true);
        		startActivity(intent);
        		getActivity().overridePendingTransition(R.anim.anim_enter_from_right, R.anim.anim_leave_to_left);
    		}
    		else {
    			Intent i = FSPrivateMessageActivity.createUserIntent(new Intent(getActivity(), FSPrivateMessageActivity.class), mUser);
    	    	startActivity(i);
    	    	getActivity().overridePendingTransition(R.anim.anim_enter_from_right, R.anim.anim_leave_to_left);
    		}
    	}
    }
    
    private void openResume() {
    	// Any exception, such as no app being able to handle the view intent, ends in a short
    	// toast rather than a crash.
    	try {
	    	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mUser.getResumeUrl()));
	    	startActivity(browserIntent);
    	}
    	catch(Exception e) {
    		Toast.makeText(getActivity(), "An error occurred while trying to view the resume", Toast.LENGTH_SHORT).show();
    	}
    }
    
    @Override
    public void dataReceived(String id, int resultCode, int responseType, FSResponse response) {
    	// A null id field never matches, because String.equals(null) is false.
    	if (id.equals(mUserFetchId)) {
    		if (resultCode == FPSWebAPIIntentService.HTTP_SUCCESS) {
    			FSResponse_User userResponse = (FSResponse_User)response;
    			FSObject_User user = userResponse.getUser();
    			
    			// A success without a user leaves the fragment with no views built.
    			if (user != null) {
	        		mUser = user;
	        		
	        		initializeFromUser();
    			}
    		}
    		
    		// Cleared even on failure, so a later onStart can fetch again.
    		mUserFetchId = null;
    		
    		// initializeFromUser has ended the loading; without a user nothing else will.
    		if (mUser == null) {
    			setLoading(false);
    		}
		}
		else if (id.equals(mUserStatsFetchId)) {
			if (resultCode == FPSWebAPIIntentService.HTTP_SUCCESS) {
				FSResponse_StatArray statResponse = (FSResponse_StatArray)response;
				ArrayList<FSObject_Stat> stats = statResponse.getStats();
				
				// A success without stats keeps the old list; the view is updated only while it
				// exists and the fragment is attached.
				if (stats != null) {
					mStats = stats;
					if (mStatsView != null && getActivity() != null) {
						mStatsView.setStats(mStats, getActivity());
					}
				}
				
			}
			
			mUserStatsFetchId = null;
			
			// Ends the loading state that fetchUserStats started, whatever the result.
			setLoading(false);
		}
		else if (id.equals(mUserDetailsFetchId)) {
			if (resultCode == FPSWebAPIIntentService.HTTP_SUCCESS) {
				FSResponse_Metadata metadataResponse = response.getMetadata();
				
				if (mUser != null) {
	        		// Only the counters come from the reply's metadata; the top view then shows
	        		// the new numbers.
	        		mUser.setCountParamsFromMetadata(metadataResponse);
	        		
	        		if (mTopView != null) {
	        			mTopView.setUserCounters(mUser);
	        		}
				}
			}
			
			// This request never set a loading state, so none is ended here.
			mUserDetailsFetchId = null;
		}
		else if (id.equals(mSetFollowedId) || id.equals(mGetFollowedStatusId)) {
			if (resultCode == FPSWebAPIIntentService.HTTP_SUCCESS) {
				FSResponse_User userResponse = (FSResponse_User)response;
    			FSObject_User user = userResponse.getUser();
    			
    			if (user != null) {
	        		mUser = user;
    			}
    			
    			FSResponse_Metadata metadata = userResponse.getMetadata();
    			
    			mHasUserFollowed = metadata.getStatusFlag();
    			
    			if (mTopView != null) {
    				mTopView.setFollowing(mHasUserFollowed);
    			}
    			
			}
			else {
				// Only a failed set is reported; a failed status read leaves the current state as
				// it is.
				if (id.equals(mSetFollowedId)) {

					CharSequence text = "Set Follow Error!";
					int duration = Toast.LENGTH_LONG;

					// A failed request comes with no response.
					FSResponse_Error error = response != null ? response.getError() : null;

					// With a full error, the toast reads the title, a colon, then the description;
					// otherwise it shows the default text.
					if (error != null && error.getTitle() != null && error.getDescription() != null) {
						text = error.getTitle() + ": " + error.getDescription();
					}
					
					Toast toast = Toast.makeText(getActivity(), text, duration);
					toast.show();
				}
			}
			
			// Two separate checks, because the reply's id may match either field; only the set
			// request started a loading state, so only it ends one.
			if (id.equals(mSetFollowedId)) {
				mSetFollowedId = null;
				
				setLoading(false);
			}
			if (id.equals(mGetFollowedStatusId)) {
				mGetFollowedStatusId = null;
			}
		}
		
		else {
			super.dataReceived(id, resultCode, responseType, response);
		}
    }
    
    private void openBlert(FSObject_Blert blert) {
    	Intent intent = new Intent(getActivity(), FSBlertDetailActivity.class);
		intent = FSBlertDetailActivity.createBlertIntent(intent, blert);
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.anim_enter_from_right, R.anim.anim_leave_to_left);
    }
    
    
    private void openUser(FSObject_User user) {
		Intent intent = new Intent(getActivity(), FSUserProfile2_1Activity.class);
    	intent = FSUserProfile2_1Activity.createUserIntent(intent, user);
    	startActivity(intent);
    	getActivity().overridePendingTransition(R.anim.anim_enter_from_right, R.anim.anim_leave_to_left);
		
    }

    /**
     * Opens the detail screen over the whole list, starting at index blertNum.
     */
    private void openBlerts(ArrayList<FSObject_Blert> blerts, int blertNum) { 	
			Intent intent = new Intent(getActivity(), FSBlertDetailActivity.class);
			intent = FSBlertDetailActivity.createBlertsIntent(intent, blerts, blertNum);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.anim_enter_from_right, R.anim.anim_leave_to_left);
			 
	}
    
    @Override
    protected int parseResponse(FSResponse response) {
    	int count = 0;
    	
    	if (mBlertsFetchId != null) {
			FSResponse_BlertArray responseArray = (FSResponse_BlertArray)response;


			ArrayList<FSObject_Blert>blerts = responseArray.getBlerts();
			
			for (FSObject_Blert blert : blerts) {
				
				// Appended, so blerts from earlier pages keep their grid positions.
				mBlerts.add(blert);
			}

			mBlertsFetchId = null;

			if (mBlertListAdapter != null) {
				mBlertListAdapter.notifyDataSetChanged();
			}
			
			// The count is the size of this page, not of the whole list.
			count = blerts.size();
    	}
    	else if (mHighlightBlertsFetchId != null) {
    		FSResponse_BlertArray responseArray = (FSResponse_BlertArray)response;


			ArrayList<FSObject_Blert>blerts = responseArray.getBlerts();
			
			for (FSObject_Blert blert : blerts) {
				
				mHighlightBlerts.add(blert);
			}

			mHighlightBlertsFetchId = null;
			
			if (mHighlightBlertListAdapter != null) {
				mHighlightBlertListAdapter.notifyDataSetChanged();
			}
			
			// Highlights have arrived, so on the user's own profile the add prompt hides once the
			// list is non-empty.
			if(mBioView != null)
			{
				
				if(FSAuthController.getInstance().isMe(mUser.getId()))
				{
					mBioView.setHiglightReelButtonVisible(true);
					mBioView.setAddToHiglightReelVisible(mHighlightBlerts.size() == 0);
				}
				else {
					mBioView.setAddToHiglightReelVisible(false);
					mBioView.setHiglightReelButtonVisible(false);
				}
			}
			
			count = blerts.size();
    	}
   	
    	return count;
    }
    
	@Override
	protected String fetchPageOfItems() {
    	
    	String fetchId = null;

    	if (mUser != null) {
    		
    		// The counters are refreshed along with page loads until the user's values are marked
    		// updated.
    		if (!mUser.getAreValuesUpdated()) {
    			fetchUserDetails();
    		}
    		
    		if (mSelectedTab == 2) {
    			mBlertsFetchId = FSWebAPIServiceHelper.getInstance().getBlertSearchUser(this, mUser.getId(), mPageNumber, FSUserProfile2_1MainFragment.mPageSize, mShouldUseCache, true);
    			fetchId = mBlertsFetchId;
    		}
    		else if(mSelectedTab == 0) {
    			
    			if(mUser.isGold())
    			{
    				mHighlightBlertsFetchId = FSWebAPIServiceHelper.getInstance().getHighlightReelBlertsForUser(this, mUser.getId(), mPageNumber, FSUserProfile2_1MainFragment.mPageSize, mShouldUseCache, true);
    				fetchId = mHighlightBlertsFetchId;
    			}

    		}
    	}

    	return fetchId;
    }
    
    
    @Override
	protected void clearItems() {
		if (mSelectedTab == 2) {
			mBlerts.clear();
			
			if (mBlertListAdapter != null) {
				mBlertListAdapter.notifyDataSetChanged();
			}
		}
		else if (mSelectedTab == 0) {
			mHighlightBlerts.clear();
			
			if (mHighlightBlertListAdapter != null) {
				mHighlightBlertListAdapter.notifyDataSetChanged();
			}
		}
	}
    
	@Override
	public void FSUserProfileTab2_1Delegate_userDidPressTab(FSUserProfile2_1TabView caller, int tab) {
		if (tab != mSelectedTab) {
			
			// A newly pressed tab opens at its top.
			mLastIndex = 0;
			
			setSelectedTab(tab);
		}
		
	}
	
	@Override
	public void FSUserProfile2_1StatsView_userDidPressFollowers(FSUserProfile2_1StatsView caller) {
		openFollowers();
	}
	
	@Override
	public void FSUserProfile2_1StatsView_userDidPressFollowing(FSUserProfile2_1StatsView caller) {
		openFollowing();
	}
	
	@Override
	public void FSUserProfile2_1StatsView_userDidSelectBlert(FSUserProfile2_1StatsView caller, FSObject_Blert blert) {
		openBlert(blert);
	}
	
	@Override
	public void FSUserProfile2_1StatsView_userDidSelectUser(FSUserProfile2_1StatsView caller, FSObject_User user) {
		openUser(user);
	}
    
    @Override
    public void FSUserProfile2_1TopView_UserDidPressFollowButton(FSUserProfile2_1TopView caller) {
    	setFollowedStatus();
    }
    
    @Override
    public void FSUserProfile2_1TopView_UserDidPressResumeButton(FSUserProfile2_1TopView caller) {
    	openResume();
    }
    
    @Override
    public void FSUserProfile2_1TopView_UserDidPressBlertButton(FSUserProfile2_1TopView caller) {
    	// Shows the blerts tab through setSelectedTab, keeping mLastIndex as it is.
    	setSelectedTab(2);
    }
    
    @Override
    public void FSUserProfile2_1TopView_UserDidPressSharedBlertButton(FSUserProfile2_1TopView caller)
    {
    	// Opens the shared-location list only when the user has at least one such blert; otherwise
    	// the press does nothing.
    	if(mUser.getBlertsWithSharedLocationCount() > 0)
    	{
    		Intent i = FSBlertGenericActivity.createSharedIntent(new Intent(getActivity(), FSBlertGenericActivity.class), mUser);
    		startActivity(i);
    		getActivity().overridePendingTransition(R.anim.anim_enter_from_right, R.anim.anim_leave_to_left);
    	}
    }
    @Override
    public void FSUserProfile2_1TopView_UserDidPressBlertsWithIntelButton(FSUserProfile2_1TopView caller)
    {
    	// Opens the intel list only when the user has at least one such blert.
    	if(mUser.getBlertsWithIntelCount() > 0)
    	{
    		Intent i = FSBlertGenericActivity.createWithIntelIntent(new Intent(getActivity(), FSBlertGenericActivity.class), mUser);
	    	startActivity(i);
	    	getActivity().overridePendingTransition(R.anim.anim_enter_from_right, R.anim.anim_leave_to_left);
    	}
    }

	@Override
	public void BlertMainFragmentCallback_blertSelected(Object caller, FSObject_Blert blert) {
		// Finds the tapped blert in the selected tab's list and opens the detail screen over that
		// list at its index.
		ArrayList<FSObject_Blert> blerts = mSelectedTab == 2 ? mBlerts : mHighlightBlerts;
		openBlerts(blerts, blerts.indexOf(blert));
	}

	@Override
	public void BlertMainFragmentCallback_fragmentNeeedsMoreData(Object caller) {
	}

	@Override
	public void FSUserProfile2_1BioView_userDidClickHighlightReel() {
		// Both checks must pass: the profile must be the user's own, and only then is
		// promptIfNotGoldMember called, since && stops at the first false.
		if(FSAuthController.getInstance().isMe(mUser.getId()) && FSAuthController.getInstance().promptIfNotGoldMember(getActivity()))
		{
			Intent i = FSUserProfile2_1EditHiglightReelActivity.createUserIntent(new Intent(getActivity(), FSUserProfile2_1EditHiglightReelActivity.class), mUser);
	    	startActivity(i);
	    	getActivity().overridePendingTransition(R.anim.anim_enter_from_right, R.anim.anim_leave_to_left);
		}
	}
	
	@Override
	public void FSUserProfile2_1BioView_userDidClickEditBio() {
		// Opens the account editor; no user is put into the intent.
		Intent intent = new Intent(getActivity(), FSAuthEditAccountActivity.class);
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.anim_enter_from_right, R.anim.anim_leave_to_left);
	}
}
