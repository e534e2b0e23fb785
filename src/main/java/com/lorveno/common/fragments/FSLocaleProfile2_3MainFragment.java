/*
 * Shows one locale's profile as a scrolling list whose first row is a header holding a top view
 * and a tab bar, followed by the content of the chosen tab. Tab 0 lists highlight-reel blerts, tab
 * 1 shows a stats view, and tab 2 lists all of the locale's blerts, with blert lists drawn three
 * per row. onStart builds the header from the locale, fetches the follow status for signed-in
 * users and selects the saved tab; setSelectedTab then swaps the inherited paging counters between
 * the two blert lists and installs a matching adapter. Web requests go through the shared service
 * helper, and each is tracked by a string id field that dataReceived matches to route the
 * response, while paged blert fetches go through the fetchPageOfItems, parseResponse and
 * clearItems overrides. As the list scrolls past the header, the tab bar is moved into a view
 * supplied by the host activity so it stays visible; onStop moves it back and stops listening for
 * all seven request ids.
 */
package com.lorveno.common.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.lorveno.common.R;
import com.lorveno.common.activities.FSBlertDetailActivity;
import com.lorveno.common.activities.FSBlertGenericActivity;
import com.lorveno.common.activities.FSMapActivity;
import com.lorveno.common.activities.FSUserGenericActivity;
import com.lorveno.common.activities.FSUserProfile2_1Activity;
import com.lorveno.common.controllers.FSAuthController;
import com.lorveno.common.objects.FSObject_Blert;
import com.lorveno.common.objects.FSObject_Stat;
import com.lorveno.common.objects.FSObject_User;
import com.lorveno.common.objects.FSObject_Waterbody;
import com.lorveno.common.objects.FSResponse;
import com.lorveno.common.objects.FSResponse_BlertArray;
import com.lorveno.common.objects.FSResponse_Error;
import com.lorveno.common.objects.FSResponse_Metadata;
import com.lorveno.common.objects.FSResponse_StatArray;
import com.lorveno.common.objects.FSResponse_Waterbody;
import com.lorveno.common.views.FSLocaleProfile2_3TabView;
import com.lorveno.common.views.FSLocaleProfile2_3TopView;
import com.lorveno.common.views.FSUserProfile2_1BlertRowGrid;
import com.lorveno.common.views.FSUserProfile2_1StatsView;
import com.lorveno.common.web.FPSWebAPIIntentService;
import com.lorveno.common.web.FSWebAPIServiceHelper;

import java.util.ArrayList;

/**
 *
 * LocaleProfile UI
 *
 * Presents Locale information and blert highlight reel.
 *
 */


public class FSLocaleProfile2_3MainFragment extends FSPagingListFragment implements FSWebAPIServiceHelper.WebServiceHelperCallback,
        FSLocaleProfile2_3TabView.FSLocaleProfileTab2_3Delegate,
        FSUserProfile2_1StatsView.FSUserProfile2_1StatsViewDelegate,
        FSLocaleProfile2_3TopView.FSLocaleProfile2_3TopViewDelegate,
        FSBlertMainInterfaces.BlertMainFragmentCallback {

    /**
     * Locale being shown; while it is null, onStart can only call fetchLocale using mLocaleId or
     * mLocaleName.
     */
    private FSObject_Waterbody mLocale = null;
    /**
     * -1 means no id; onStart treats only values above 0 as usable.
     */
    private int mLocaleId = -1;
    private String mLocaleName = null;
    /**
     * Stats for tab 1; when this is null or empty, selecting that tab requests them.
     */
    private ArrayList<FSObject_Stat> mStats = null;

    /**
     * 0 is the highlight reel, 1 is stats and 2 is all blerts; it stays -1 until onCreate sets 0
     * or state is restored.
     */
    private int mSelectedTab = -1;

    /**
     * Full list for tab 2 and highlight list for tab 0; the adapters wrap these same list objects,
     * so pages are appended and clears are done in place rather than by replacing the lists.
     */
    private ArrayList<FSObject_Blert> mBlerts = null;
    private ArrayList<FSObject_Blert> mHighlightBlerts = null;
    /**
     * Per-list paging counters kept while the other tab is active; setSelectedTab copies them to
     * and from the inherited mPageNumber, mTotalItems and mTotalFetchedItems.
     */
    protected int mBlertsPageNumber;
    protected int mBlertsTotalItems;
    protected int mBlertsTotalFetchedItems;
    protected int mHighlightBlertsPageNumber;
    protected int mHighlightBlertsTotalItems;
    protected int mHighlightBlertsTotalFetchedItems;
    /**
     * Whether the signed-in user follows the locale, taken from the status flag of the follow
     * responses.
     */
    protected boolean mHasUserFollowed = false;
    /**
     * Rebuilt on each tab selection; parseResponse and clearItems notify them after changing their
     * lists.
     */
    BlertsListAdapter mBlertListAdapter;
    BlertsListAdapter mHighlightBlertListAdapter;
    /**
     * First visible list position, saved with state and reapplied as the list selection after a
     * tab change; a tab press resets it to 0.
     */
    protected int mLastIndex;

    /**
     * Ids of pending requests, where null means none is pending. dataReceived compares incoming
     * ids with these to route responses, and several fetch methods skip starting a request while
     * their id is set.
     */
    private String mLocaleFetchId = null;
    private String mLocaleStatsFetchId = null;
    private String mLocaleDetailsFetchId = null;
    private String mBlertsFetchId = null;
    private String mHighlightBlertsFetchId = null;
    private String mSetFollowedId = null;
    private String mGetFollowedStatusId = null;

    /**
     * Built by initializeFromLocale and dropped in onStop; the header is a vertical layout holding
     * the top view and then the tab view, and it serves as row 0 of every adapter.
     */
    FSLocaleProfile2_3TopView mTopView = null;
    FSLocaleProfile2_3TabView mTabView = null;
    FSUserProfile2_1StatsView mStatsView = null;
    LinearLayout mHeaderView = null;

    /**
     * Host activity, cast in onAttach; it supplies the ViewGroup that the tab bar floats in.
     */
    FSLocaleProfile2_3MainFragmentDelegate mOtherDelegate = null;

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // The host activity must implement FSLocaleProfile2_3MainFragmentDelegate, or this cast
        // throws ClassCastException.
        mOtherDelegate = (FSLocaleProfile2_3MainFragmentDelegate)getActivity();
    }

    /**
     * Builds the arguments that onCreate reads, so the keys must match the ones used there;
     * callers pass either a full locale or an id or name to fetch it by.
     */
    public static Bundle createArguments(FSObject_Waterbody locale, int localeId, String localeName) {
        Bundle args = new Bundle();
        args.putParcelable("locale", locale);
        args.putInt("localeId", localeId);
        args.putString("localeName", localeName);
        return args;
    }

    /**
     * Blerts requested per page; 12 fills four grid rows of three.
     */
    protected static final int mPageSize = 12;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are read only on a fresh start with no locale held yet; on recreation,
        // onViewStateRestored restores the saved values instead.
        if (savedInstanceState == null && mLocale == null) {
            Bundle args = getArguments();

            mLocale = args.getParcelable("locale");
            mLocaleId = args.getInt("localeId");
            mLocaleName = args.getString("localeName");

            mSelectedTab = 0;

            mBlerts = new ArrayList<>();
            mBlertsPageNumber = 0;
            mBlertsTotalItems = 0;
            mBlertsTotalFetchedItems = 0;

            mHighlightBlerts = new ArrayList<>();
            mHighlightBlertsPageNumber = 0;
            mHighlightBlertsTotalItems = 0;
            mHighlightBlertsTotalFetchedItems = 0;

            mHasUserFollowed = false;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ListView lv = getListView();

        lv.setDividerHeight(30);

        /*
         * Padding keeps ListView items from being placed
         * right to the edge of the screen.
         */
        lv.setPadding(30, 0, 30, 0);
        lv.setDividerHeight(0);
        // A transparent selector means pressing a row shows no highlight.
        lv.setSelector(R.color.transparent);

        view.setBackgroundResource(R.color.transparent);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // With no locale but an id above 0 or a name, the locale must be fetched first; a held
        // locale builds the UI straight away, and with neither nothing happens.
        if(mLocale == null && (mLocaleId > 0 || mLocaleName != null))
        {
            fetchLocale();
        }
        else if(mLocale != null)
        {
            initializeFromLocale();
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Stops listening for every pending request; nulling the ids afterwards lets the guarded
        // fetches start again on the next onStart.
        FSWebAPIServiceHelper.getInstance().removeListener(this, mLocaleFetchId);
        FSWebAPIServiceHelper.getInstance().removeListener(this, mLocaleStatsFetchId);
        FSWebAPIServiceHelper.getInstance().removeListener(this, mLocaleDetailsFetchId);
        FSWebAPIServiceHelper.getInstance().removeListener(this, mBlertsFetchId);
        FSWebAPIServiceHelper.getInstance().removeListener(this, mHighlightBlertsFetchId);
        FSWebAPIServiceHelper.getInstance().removeListener(this, mSetFollowedId);
        FSWebAPIServiceHelper.getInstance().removeListener(this, mGetFollowedStatusId);

        mLocaleFetchId = null;
        mLocaleStatsFetchId = null;
        mLocaleDetailsFetchId = null;
        mBlertsFetchId = null;
        mHighlightBlertsFetchId = null;
        mSetFollowedId = null;
        mGetFollowedStatusId = null;

        // If the tab bar is floating in the activity view, it is put back into the header so the
        // activity view does not keep a child that this fragment is about to drop.
        ViewGroup parentView = mOtherDelegate.FSLocaleProfile2_3MainFragment_getActivityView();
        if(mTabView != null && mTabView.getParent() == parentView)
        {
            parentView.removeView(mTabView);
            mHeaderView.addView(mTabView);
        }

        // initializeFromLocale builds fresh views on the next onStart.
        mTopView = null;
        mTabView = null;
        mStatsView = null;
        mHeaderView = null;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Restores everything written by onSaveInstanceState; only localeId has an explicit
        // default of -1, which matches the field default, while other missing ints read as 0.
        if (savedInstanceState != null) {
            mLocale = savedInstanceState.getParcelable("locale");
            mLocaleId = savedInstanceState.getInt("localeId", -1);
            mLocaleName = savedInstanceState.getString("localeName");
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

        // Captured here so the scroll position survives recreation; setSelectedTab reapplies it.
        mLastIndex = getListView().getFirstVisiblePosition();

        savedInstanceState.putParcelable("locale", mLocale);
        savedInstanceState.putInt("localeId", mLocaleId);
        savedInstanceState.putString("localeName", mLocaleName);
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

    private void initializeFromLocale()
    {
        if (mLocale != null) {

            setLoading(false);

            // The follow status needs the user's id, so it is fetched only when someone is signed
            // in.
            if(FSAuthController.getInstance().isAuthenticated())
            {
                fetchFollowedStatus();
            }

            // Converts dp to pixels. At density 2.0, 165 * 2.0 + 0.5 = 330.5, which truncates to
            // 330 px; the added 0.5 makes the truncation round to the nearest pixel.
            final float scale = getActivity().getResources().getDisplayMetrics().density;

            int width = LinearLayout.LayoutParams.MATCH_PARENT;
            int height = (int) (165 * scale + 0.5f);
            mTopView = (FSLocaleProfile2_3TopView)getActivity().getLayoutInflater().inflate(R.layout.locale_profile_top_2_3, null);
            if(mTopView != null) {
                mTopView.setLocale(mLocale);
                mTopView.setFollowing(mHasUserFollowed);
                mTopView.setDelegate(this);
                mTopView.setLayoutParams(new LinearLayout.LayoutParams(width, height));
            }

            width = LinearLayout.LayoutParams.MATCH_PARENT;
            // The tab bar is 35 dp; at density 1.5 that is 52.5 + 0.5 = 53 px.
            height = (int) (35 * scale + 0.5f);
            mTabView = (FSLocaleProfile2_3TabView)getActivity().getLayoutInflater().inflate(R.layout.locale_profile_tab_2_3, null);
            if(mTabView != null) {
                mTabView.setDelegate(this);
                mTabView.setLayoutParams(new LinearLayout.LayoutParams(width, height));
            }

            mHeaderView = new LinearLayout(getActivity());
            mHeaderView.setOrientation(LinearLayout.VERTICAL);
            mHeaderView.addView(mTopView);
            mHeaderView.addView(mTabView);

            // Every scroll event re-checks where the tab bar should live.
            getListView().setOnScrollListener(new AbsListView.OnScrollListener()
            {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState)
                {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
                {
                    setupTabView(firstVisibleItem);
                }
            });

            // Passing the current tab builds its adapter; setSelectedTab first stores the paging
            // counters under that same tab, so reselecting it loses nothing.
            setSelectedTab(mSelectedTab);
        }
    }

    /**
     * Keeps the tab bar visible. Row 0 is the header, so once firstVisibleItem is 1 or more the
     * header has scrolled away and the tab bar moves from the header into the activity view at
     * index 0; back at row 0 it returns to the end of the header. Each move checks the current
     * parent first because a view can have only one parent.
     */
    private void setupTabView(int firstVisibleItem)
    {
        if(mOtherDelegate != null && mHeaderView != null && mTabView != null) {
            ViewGroup parentView = mOtherDelegate.FSLocaleProfile2_3MainFragment_getActivityView();
            if (firstVisibleItem == 0 && mTabView.getParent() == parentView) {
                parentView.removeView(mTabView);
                mHeaderView.addView(mTabView);
            } else if (firstVisibleItem >= 1 && mTabView.getParent() == mHeaderView) {
                mHeaderView.removeView(mTabView);
                parentView.addView(mTabView, 0);
            }
        }
    }

    private void setSelectedTab(int selectedTab)
    {
        setLoading(false);

        // Saves the outgoing tab's paging counters; tab 1 does not page, so nothing is saved when
        // leaving it.
        if(mSelectedTab == 2) {
            mBlertsPageNumber = mPageNumber;
            mBlertsTotalItems = mTotalItems;
            mBlertsTotalFetchedItems = mTotalFetchedItems;
        } else if(mSelectedTab == 0) {
            mHighlightBlertsPageNumber = mPageNumber;
            mHighlightBlertsTotalItems = mTotalItems;
            mHighlightBlertsTotalFetchedItems = mTotalFetchedItems;
        }

        mSelectedTab = selectedTab;

        mTabView.setTab(mSelectedTab);

        // Detaches the stats view if the header holds it, because StatsListAdapter returns it as a
        // row of its own.
        mHeaderView.removeView(mStatsView);

        // A list with fetched items resumes its saved counters; a list with none restarts at page
        // 0 and calls resetItems.
        if(mSelectedTab == 0)
        {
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
                resetItems();
            }

            // A new adapter wraps the same list each time, so items already fetched show at once.
            mHighlightBlertListAdapter = new BlertsListAdapter(mHighlightBlerts);
            mHighlightBlertListAdapter.setHeaderView(mHeaderView);
            setListAdapter(mHighlightBlertListAdapter);
            if(getListView() != null) {
                getListView().setSelection(mLastIndex);
            }
            // Places the tab bar to match the restored scroll position before any scroll event
            // arrives.
            setupTabView(mLastIndex);
        }
        else if(mSelectedTab == 1)
        {
            if(mStatsView == null) {
                // Inflated once and reused across tab changes until onStop drops it.
                mStatsView = (FSUserProfile2_1StatsView)getActivity().getLayoutInflater().inflate(R.layout.user_profile_stat_2_1, null);
            }

            if(mStatsView != null) {
                mStatsView.setDelegate(this);
                mStatsView.setStats(mStats, getActivity());
            }

            // Only a missing or empty stats list triggers a request; dataReceived fills the view
            // when the response arrives.
            if(mStats == null || mStats.size() == 0)
            {
                fetchLocaleStats();
            }

            // The stats tab does not page: the header comes first and the stats view is row 1.
            StatsListAdapter statsListAdapter = new StatsListAdapter();
            statsListAdapter.setHeaderView(mHeaderView);
            statsListAdapter.setStatsView(mStatsView);
            setListAdapter(statsListAdapter);
            if(getListView() != null) {
                getListView().setSelection(mLastIndex);
            }
            setupTabView(mLastIndex);
        }
        else if(mSelectedTab == 2)
        {
            if(mBlertsTotalFetchedItems != 0)
            {
                mPageNumber = mBlertsPageNumber;
                mTotalItems = mBlertsTotalItems;
                mTotalFetchedItems = mBlertsTotalFetchedItems;
            }
            else
            {
                mPageNumber = 0;
                mTotalItems = 0;
                mTotalFetchedItems = 0;
                resetItems();
            }

            mBlertListAdapter = new BlertsListAdapter(mBlerts);
            mBlertListAdapter.setHeaderView(mHeaderView);
            setListAdapter(mBlertListAdapter);
            if(getListView() != null) {
                getListView().setSelection(mLastIndex);
            }
            setupTabView(mLastIndex);
        }
    }

    private void fetchLocale()
    {
    }

    private void fetchLocaleStats()
    {
        mLocaleStatsFetchId = FSWebAPIServiceHelper.getInstance().getStats(this, "/locales/", mLocale.getId(), true);
        // Loading shows until dataReceived handles the stats response, which clears it whether or
        // not the request succeeded.
        setLoading(true);
    }

    private void fetchLocaleDetails()
    {
        // The guard stops repeated page fetches from starting duplicate detail requests while one
        // is pending.
        if(mLocaleDetailsFetchId == null) {
            mLocaleDetailsFetchId = FSWebAPIServiceHelper.getInstance().getDetails(this, "/locales/", mLocale.getId(), true);
        }
    }

    private void fetchFollowedStatus() {
        if(mGetFollowedStatusId == null) {
            // Uses the signed-in user's id; it is called only after isAuthenticated has returned
            // true.
            mGetFollowedStatusId = FSWebAPIServiceHelper.getInstance().getFollowStatus(this, FSAuthController.getInstance().getUser().getId(), "/locales/", mLocale.getId(), true);
        }
    }

    private void setFollowedStatus() {

        // Asks the user to sign in if needed. The request asks for the opposite of the current
        // state, so each press toggles following, and only one toggle may be pending at a time.
        if(FSAuthController.getInstance().promptIfNotAuthenticated(getActivity())) {
            if(mSetFollowedId == null) {
                mSetFollowedId = FSWebAPIServiceHelper.getInstance().setFollowStatus(this, !mHasUserFollowed, "/locales/", mLocale.getId(), false);
                setLoading(true);
            }
        }
    }

    private void openFollowers() {

        // The followers list opens only when there are followers to show.
        if(mLocale.getFollowersCount() > 0) {
            Intent i = FSUserGenericActivity.createFollowersListIntent(new Intent(getActivity(), FSUserGenericActivity.class), mLocale);

            getActivity().startActivity(i);
            getActivity().overridePendingTransition(R.anim.anim_enter_from_right, R.anim.anim_leave_to_left);
        }
    }

    private void openMap() {
        // Hands the locale's latitude and longitude to the map screen.
        Intent i = FSMapActivity.createMapIntent(new Intent(getActivity(), FSMapActivity.class), mLocale.getLatitude(), mLocale.getLongitude(), false, false);
        startActivity(i);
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

    private void openBlerts(ArrayList<FSObject_Blert> blerts, int blertNum) {

        Intent intent = new Intent(getActivity(), FSBlertDetailActivity.class);
        // Opens the detail screen with the whole list and the chosen blert's position in it.
        intent = FSBlertDetailActivity.createBlertsIntent(intent, blerts, blertNum);

        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.anim_enter_from_right, R.anim.anim_leave_to_left);
    }

    @Override
    public void dataReceived(String id, int resultCode, int responseType, FSResponse response) {

        if (id.equals(mLocaleFetchId)) {

            if (resultCode == FPSWebAPIIntentService.HTTP_SUCCESS) {

                // The cast relies on the helper answering a locale fetch with a waterbody
                // response.
                FSResponse_Waterbody localeResponse = (FSResponse_Waterbody) response;
                FSObject_Waterbody locale = localeResponse.getWaterbody();

                if (locale != null) {
                    mLocale = locale;
                    initializeFromLocale();
                }
            }

            mLocaleFetchId = null;
        }
        else if(id.equals(mLocaleStatsFetchId))
        {
            if (resultCode == FPSWebAPIIntentService.HTTP_SUCCESS) {

                FSResponse_StatArray statResponse = (FSResponse_StatArray) response;
                ArrayList<FSObject_Stat> stats = statResponse.getStats();

                if (stats != null) {
                    mStats = stats;

                    if(mStatsView != null && getActivity() != null) {
                        mStatsView.setStats(mStats, getActivity());
                    }
                }
            }

            mLocaleStatsFetchId = null;
            setLoading(false);
        }
        else if(id.equals(mLocaleDetailsFetchId))
        {
            if(resultCode == FPSWebAPIIntentService.HTTP_SUCCESS)
            {
                FSResponse_Metadata metadataResponse = response.getMetadata();

                if(mLocale != null)
                {
                    // Fills the locale's counters from the response metadata, then redraws them in
                    // the top view.
                    mLocale.setCountParamsFromMetadata(metadataResponse);

                    if(mTopView != null) {
                        mTopView.setLocaleCounters(mLocale);
                    }
                }
            }

            mLocaleDetailsFetchId = null;
        }
        else if(id.equals(mSetFollowedId) || id.equals(mGetFollowedStatusId))
        {
            if (resultCode == FPSWebAPIIntentService.HTTP_SUCCESS) {

                // Both the set and get requests answer with the locale and a status flag that says
                // whether the user follows it.
                FSResponse_Waterbody localeResponse = (FSResponse_Waterbody) response;

                FSObject_Waterbody locale = localeResponse.getWaterbody();
                if(locale != null) {
                    mLocale = locale;
                }

                mHasUserFollowed = localeResponse.getMetadata().getStatusFlag();

                // Only for a toggle, and only when getAreValuesUpdated is true, the follower count
                // is adjusted locally: with 10 followers a successful follow gives 11 and an
                // unfollow gives 9.
                if(mLocale.getAreValuesUpdated() && id.equals(mSetFollowedId)) {
                    int n = mHasUserFollowed ? 1 : -1;
                    mLocale.setFollowersCount(mLocale.getFollowersCount() + n);
                    if(mTopView != null) {
                        mTopView.setLocaleCounters(mLocale);
                    }
                }

                if(mTopView != null) {
                    mTopView.setFollowing(mHasUserFollowed);
                }
            }
            else {

                // If the request to follow/unfollow failed,
                // alert the user so they know the request didn't complete.
                if (id.equals(mSetFollowedId)) {

                    // Fallback text, used unless the response carries an error with both a title
                    // and a description.
                    String text = "Set Follow Error!";

                    // A failed request comes with no response.
                    FSResponse_Error error = response != null ? response.getError() : null;
                    if(error != null && error.getTitle() != null && error.getDescription() != null) {
                        text = error.getTitle() + ": " + error.getDescription();
                    }

                    int duration = Toast.LENGTH_LONG;
                    Toast toast = Toast.makeText(getActivity(), text, duration);
                    toast.show();
                }
            }

            // Only the toggle turned loading on, so only it turns loading off; a status check
            // clears just its id.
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

    @Override
    public void FSLocaleProfileTab2_3Delegate_userDidPressTab(FSLocaleProfile2_3TabView caller, int tab)
    {
        // Reselecting the current tab does nothing; a different tab starts scrolled to the top.
        if(tab != mSelectedTab)
        {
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

    }

    @Override
    public void FSUserProfile2_1StatsView_userDidSelectBlert(FSUserProfile2_1StatsView caller, FSObject_Blert blert) {
        openBlert(blert);
    }

    @Override
    public void FSUserProfile2_1StatsView_userDidSelectUser(FSUserProfile2_1StatsView caller, FSObject_User user) {
        openUser(user);
    }

    /**
     * Implemented by the host activity: returns the ViewGroup that the tab bar moves into while
     * the header is scrolled off.
     */
    public interface FSLocaleProfile2_3MainFragmentDelegate
    {
        public abstract ViewGroup FSLocaleProfile2_3MainFragment_getActivityView();
    }

    @Override
    public void FSLocaleProfile2_3TopView_UserDidPressFollowButton(FSLocaleProfile2_3TopView caller) {
        setFollowedStatus();
    }

    @Override
    public void FSLocaleProfile2_3TopView_UserDidPressBlertButton(FSLocaleProfile2_3TopView caller) {
        // Switches to tab 2 without resetting mLastIndex, unlike a tab press.
        setSelectedTab(2);
    }

    @Override
    public void FSLocaleProfile2_3TopView_UserDidPressSharedBlertButton(FSLocaleProfile2_3TopView caller) {

        // Opens only when the locale has at least one blert to list.
        if(FSLocaleProfile2_3MainFragment.this.mLocale.getBlertCount() > 0) {
            Intent i = FSBlertGenericActivity.createSharedIntent(new Intent(getActivity(), FSBlertGenericActivity.class), FSLocaleProfile2_3MainFragment.this.mLocale);
            startActivity(i);
            getActivity().overridePendingTransition(R.anim.anim_enter_from_right, R.anim.anim_leave_to_left);
        }
    }

    @Override
    public void FSLocaleProfile2_3TopView_UserDidPressBlertsWithIntelButton(FSLocaleProfile2_3TopView caller) {

        // Opens only when the locale's with-intel count is above 0.
        if(FSLocaleProfile2_3MainFragment.this.mLocale.getBlertsWithIntelCount() > 0) {
            Intent i = FSBlertGenericActivity.createWithIntelIntent(new Intent(getActivity(), FSBlertGenericActivity.class), FSLocaleProfile2_3MainFragment.this.mLocale);
            startActivity(i);
            getActivity().overridePendingTransition(R.anim.anim_enter_from_right, R.anim.anim_leave_to_left);
        }
    }

    @Override
    public void FSLocaleProfile2_3TopView_UserDidPressFollowersButton(FSLocaleProfile2_3TopView caller) {
        openFollowers();
    }

    @Override
    public void FSLocaleProfile2_3TopView_UserDidPressMapButton(FSLocaleProfile2_3TopView caller) {
        openMap();
    }

    @Override
    protected int parseResponse(FSResponse response)
    {
        int count = 0;

        if(mBlertsFetchId != null)
        {
            FSResponse_BlertArray responseArray = (FSResponse_BlertArray)response;
            ArrayList<FSObject_Blert> blerts = responseArray.getBlerts();

            for(FSObject_Blert blert : blerts)
            {
                mBlerts.add(blert);
            }

            mBlertsFetchId = null;

            if(mBlertListAdapter != null)
            {
                mBlertListAdapter.notifyDataSetChanged();
            }

            count = blerts.size();
        }
        else if(mHighlightBlertsFetchId != null)
        {
            FSResponse_BlertArray responseArray = (FSResponse_BlertArray)response;
            ArrayList<FSObject_Blert> blerts = responseArray.getBlerts();

            for(FSObject_Blert blert : blerts)
            {
                mHighlightBlerts.add(blert);
            }

            mHighlightBlertsFetchId = null;

            if(mHighlightBlertListAdapter != null)
            {
                mHighlightBlertListAdapter.notifyDataSetChanged();
            }

            count = blerts.size();
        }

        return count;
    }

    @Override
    protected String fetchPageOfItems() {

        String fetchId = null;

        if(mLocale != null) {

            // Detail counters are requested alongside a page for as long as the locale lacks them.
            if(mLocale.getAreValuesUpdated() == false)
                fetchLocaleDetails();

            if(mSelectedTab == 2) {
                // The page number comes from the inherited counters and the cache flag from the
                // paging base class.
                mBlertsFetchId = FSWebAPIServiceHelper.getInstance().getBlertSearchWaterbody(this, mLocale.getId(), mPageNumber, mPageSize, mShouldUseCache, true);
                fetchId = mBlertsFetchId;
            }
            else if(mSelectedTab == 0)
            {
                mHighlightBlertsFetchId = FSWebAPIServiceHelper.getInstance().getHighlightReelBlertsForLocale(this, mLocale.getId(), mPageNumber, mPageSize, mShouldUseCache, true);
                fetchId = mHighlightBlertsFetchId;
            }
        }

        return fetchId;
    }

    @Override
    protected void clearItems()
    {
        // Empties only the active tab's list; tab 1 has nothing to clear.
        if(mSelectedTab == 2) {
            mBlerts.clear();
            if (mBlertListAdapter != null)
                mBlertListAdapter.notifyDataSetChanged();
        }
        else if(mSelectedTab == 0)
        {
            mHighlightBlerts.clear();
            if(mHighlightBlertListAdapter != null)
                mHighlightBlertListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Lays out blerts three to a row after the header row, reading from the list it was given.
     */
    private class BlertsListAdapter extends HeaderViewAdapter
    {
        ArrayList<FSObject_Blert> mPrivateBlerts;

        public BlertsListAdapter(ArrayList<FSObject_Blert> blerts)
        {
            super();

            mPrivateBlerts = blerts;
        }

        @Override
        public int getCount() {

            // The header row plus one row per three blerts, rounded up: 7 blerts give (7 + 2) / 3
            // = 3 rows, so the count is 4, and an empty list gives 1.
            return super.getCount() + (mPrivateBlerts.size() + 2) / 3;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            if(position == 0)
            {
                return super.getView(position, convertView, parent);
            }
            else
            {
                // Adjust the position offset!
                int row = position - 1;

                // Multiple blerts in one "row"
                int startBlert = row * 3;

                // Basic check to see if we need to inflate blert row ourselves or we are re-using a previously inflated & dismissed one that can be re-used.
                if(convertView == null) {
                    // getItemViewType keeps headers and blert rows apart, so a recycled
                    // convertView here is always a blert row.
                    convertView = getActivity().getLayoutInflater().inflate(R.layout.user_profile_blert_row_2_1, null);
                }

                FSUserProfile2_1BlertRowGrid blertRow = (FSUserProfile2_1BlertRowGrid)convertView;
                if(blertRow != null) {
                    // For position 3 with 7 blerts: row 2 and startBlert 6, so cell 0 shows blert
                    // 6 while cells 1 and 2 are hidden. INVISIBLE rather than GONE keeps the space
                    // of the empty cells.
                    for(int i=startBlert; i<startBlert+3; i++) {
                        int cell = i%3;
                        if (i < mPrivateBlerts.size()) {
                            blertRow.getGridViewCell(cell).setVisibility(View.VISIBLE);
                            blertRow.getGridViewCell(cell).setBlert(mPrivateBlerts.get(i), getBlertDelegate(), FSLocaleProfile2_3MainFragment.this.getActivity());
                        } else {
                            blertRow.getGridViewCell(cell).setVisibility(View.INVISIBLE);
                        }
                    }
                }

                // Near the end (2 from end of list), so send the request for the next set of data, to get it loading while they're looking at this second-to-last item.
                if(position > getCount() - 2)
                {
                    // position > getCount() - 2 holds only for the last position; with a count of
                    // 4 that is position 3.
                    getNextPageOfItems();
                }

                return convertView;
            }
        }

        @Override
        public int getItemViewType(int position) {

            // Type 0 is the header and type 1 is a blert row, matching the two types declared
            // below.
            return position == 0 ? 0 : 1;
        }

        @Override
        public int getViewTypeCount() {

            return 2;
        }
    }

    /**
     * Shows the header and then the stats view as a single extra row.
     */
    private class StatsListAdapter extends HeaderViewAdapter
    {
        private View mStatsView = null;

        private StatsListAdapter()
        {
            super();
        }

        public void setStatsView(View statsView)
        {
            mStatsView = statsView;
        }

        @Override
        public int getCount() {

            // Without a stats view, only the header row shows.
            return mStatsView != null ? 2 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            return position == 0 ? super.getView(position, convertView, parent) : mStatsView;
        }
    }

    /**
     * Base adapter whose only row is the shared header; subclasses add rows after it and pass
     * position 0 here. getItem returns null and item ids equal positions.
     */
    private class HeaderViewAdapter extends BaseAdapter {
        private View mHeaderView = null;

        public void setHeaderView(View headerView) {
            mHeaderView = headerView;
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
     * Given to each blert cell as its callback, so cell selections reach blertSelected.
     */
    FSBlertMainInterfaces.BlertMainFragmentCallback getBlertDelegate() {
        return this;
    }

    @Override
    public void BlertMainFragmentCallback_fragmentNeeedsMoreData(Object caller) {

    }

    @Override
    public void BlertMainFragmentCallback_blertSelected(Object caller, FSObject_Blert blert) {
        // Picks the active list: tab 2 uses the full list and the other tabs use the highlights.
        // indexOf finds the first equal blert and returns -1 when there is none, which is passed
        // on unchanged.
        ArrayList<FSObject_Blert> blerts = mSelectedTab == 2 ? mBlerts : mHighlightBlerts;
        openBlerts(blerts, blerts.indexOf(blert));
    }
}
