package com.lorveno.common.activities;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;

import com.lorveno.common.R;
import com.lorveno.common.controllers.FSAuthController;
import com.lorveno.common.controllers.FSChannelController;
import com.lorveno.common.fragments.FSBlertChannelFragment;
import com.lorveno.common.fragments.FSBlertFromMapWithFilterFragment;
import com.lorveno.common.fragments.FSBlertPopularFragment;
import com.lorveno.common.fragments.FSMainMap2_1Fragment;
import com.lorveno.common.fragments.FSMapFilterViewFragment;
import com.lorveno.common.fragments.FSSettingsListFragment;
import com.lorveno.common.objects.FSObject_Channel;
import com.lorveno.common.objects.FSObject_Specie;
import com.lorveno.common.views.FSTabBarController;

import java.util.ArrayList;

/**
 * The launcher: an action bar over the current tab's screen and the tab bar at the bottom. Feed
 * shows a channel (picked in the action bar's list), Featured the popular blerts, Post opens the
 * create screen, Map the main map (with its filter and list over it), Profile the settings list.
 * Each tab's fragment is kept here and added again when its tab is shown, so it keeps its data.
 */
public class FSMainActivity extends FragmentActivity implements FSTabBarController.FSTabBarControllerDelegate,
		FSChannelController.FSChannelControllerDelegate, FSBlertChannelFragment.FSBlertChannelFragmentDelegate,
		FSMapFilterViewFragment.FSMapFilterViewFragmentDelegate, ActionBar.OnNavigationListener {

	private static final String[] TAB_TAGS = {"feed", "featured", null, "map", "profile"};

	private FSTabBarController mTabBar;
	private Fragment[] mTabFragments = new Fragment[TAB_TAGS.length];
	private View mOverlay;
	private int mCurrentTab = FSTabBarController.TAB_FEED;
	private String mChannel = null;
	private ArrayList<FSObject_Channel> mChannels = new ArrayList<FSObject_Channel>();
	// Set when the channels were fetched again, as at each sign-in and sign-out: the feed then
	// loads its channel anew for the user now signed in.
	private boolean mReloadFeed = false;

	private int mLocationFilter = FSMapFilterViewFragment.WATERBODY_LOCATION_SELECTION;
	private int mDateFilter = FSMapFilterViewFragment.DATE_ALL_SELECTION;
	private ArrayList<FSObject_Specie> mSpeciesFilter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		mTabBar = (FSTabBarController) findViewById(R.id.main_tab_bar);
		mTabBar.setDelegate(this);
		mOverlay = findViewById(R.id.main_overlay_container);

		if (FSChannelController.getInstance().getChannels() != null) {
			mChannels = FSChannelController.getInstance().getChannels();
		}

		if (savedInstanceState != null) {
			mCurrentTab = savedInstanceState.getInt("currentTab");
			mChannel = savedInstanceState.getString("channel");
			mLocationFilter = savedInstanceState.getInt("locationFilter");
			mDateFilter = savedInstanceState.getInt("dateFilter");
			mSpeciesFilter = savedInstanceState.getParcelableArrayList("speciesFilter");
			mTabFragments[mCurrentTab] = getSupportFragmentManager().findFragmentByTag(TAB_TAGS[mCurrentTab]);
		} else {
			mChannel = defaultChannel();
			getSupportFragmentManager().beginTransaction()
					.add(R.id.main_frag_container, getTabFragment(FSTabBarController.TAB_FEED), TAB_TAGS[FSTabBarController.TAB_FEED])
					.commit();
		}

		// The filter and the list of the map sit over the map on the back stack.
		getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				boolean overlayShown = getSupportFragmentManager().getBackStackEntryCount() > 0;
				mOverlay.setVisibility(overlayShown ? View.VISIBLE : View.GONE);
				invalidateOptionsMenu();
			}
		});
		mOverlay.setVisibility(getSupportFragmentManager().getBackStackEntryCount() > 0 ? View.VISIBLE : View.GONE);

		if (mTabFragments[FSTabBarController.TAB_FEED] != null) {
			((FSBlertChannelFragment) mTabFragments[FSTabBarController.TAB_FEED]).setChannelDelegate(this);
		}

		mTabBar.setTab(mCurrentTab);
		setupActionBar();
	}

	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();

		applyChannel();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The list may have changed while this screen was not shown.
		FSChannelController.getInstance().setDelegate(this);
		if (FSChannelController.getInstance().getChannels() != null) {
			FSChannelController_channelsUpdated(FSChannelController.getInstance().getChannels());
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		FSChannelController.getInstance().setDelegate(null);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		savedInstanceState.putInt("currentTab", mCurrentTab);
		savedInstanceState.putString("channel", mChannel);
		savedInstanceState.putInt("locationFilter", mLocationFilter);
		savedInstanceState.putInt("dateFilter", mDateFilter);
		savedInstanceState.putParcelableArrayList("speciesFilter", mSpeciesFilter);
	}

	// * * * * TABS * * * *

	@Override
	public void FSTabBarController_userSelectedTab(FSTabBarController controller, int tabId) {
		if (tabId == FSTabBarController.TAB_POST) {
			userSelectedPost();
		} else {
			showTab(tabId);
		}
	}

	private void userSelectedPost() {
		if (FSAuthController.getInstance().promptIfNotAuthenticated(this)) {
			// A text blert while the question forum is shown, otherwise a photo blert.
			int blertType = FSBlertCreateEdit2_3Activity.BLERT_TYPE_PHOTO;
			if (mCurrentTab == FSTabBarController.TAB_FEED && FSBlertChannelFragment.QUESTION_FORUM.equals(mChannel)) {
				blertType = FSBlertCreateEdit2_3Activity.BLERT_TYPE_TEXT;
			}
			Intent i = FSBlertCreateEdit2_3Activity.createArgumentsCreate(new Intent(this, FSBlertCreateEdit2_3Activity.class), blertType);
			startActivity(i);
			overridePendingTransition(R.anim.anim_enter_below, R.anim.anim_none);
		}
	}

	private void showTab(int tabId) {
		FragmentManager fm = getSupportFragmentManager();
		// Leaves the map's filter or list first.
		fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		fm.executePendingTransactions();

		if (tabId != mCurrentTab) {
			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(R.id.main_frag_container, getTabFragment(tabId), TAB_TAGS[tabId]);
			ft.commit();
			fm.executePendingTransactions();

			mCurrentTab = tabId;
			mTabBar.setTab(tabId);
		}

		applyChannel();
		setupActionBar();
		invalidateOptionsMenu();
	}

	/**
	 * The tab's fragment, made on first use. The feed gets no arguments, since they would be read
	 * again at each add; its channel is set once it runs (applyChannel).
	 */
	private Fragment getTabFragment(int tabId) {
		if (mTabFragments[tabId] == null) {
			if (tabId == FSTabBarController.TAB_FEED) {
				FSBlertChannelFragment feed = new FSBlertChannelFragment();
				feed.setChannelDelegate(this);
				mTabFragments[tabId] = feed;
			} else if (tabId == FSTabBarController.TAB_FEATURED) {
				mTabFragments[tabId] = new FSBlertPopularFragment();
			} else if (tabId == FSTabBarController.TAB_MAP) {
				mTabFragments[tabId] = new FSMainMap2_1Fragment();
			} else if (tabId == FSTabBarController.TAB_PROFILE) {
				mTabFragments[tabId] = new FSSettingsListFragment();
			}
		}
		return mTabFragments[tabId];
	}

	private FSBlertChannelFragment getFeedFragment() {
		return (FSBlertChannelFragment) mTabFragments[FSTabBarController.TAB_FEED];
	}

	private FSMainMap2_1Fragment getMapFragment() {
		return (FSMainMap2_1Fragment) mTabFragments[FSTabBarController.TAB_MAP];
	}

	// * * * * ACTION BAR * * * *

	private void setupActionBar() {
		ActionBar actionBar = getActionBar();
		if (actionBar == null) {
			return;
		}

		if (mCurrentTab == FSTabBarController.TAB_FEED) {
			// The channel list replaces the title.
			ArrayList<String> names = new ArrayList<String>();
			for (FSObject_Channel channel : mChannels) {
				names.add(channel.getName());
			}
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(actionBar.getThemedContext(), android.R.layout.simple_spinner_item, names);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
			actionBar.setListNavigationCallbacks(adapter, this);
			int index = indexOfChannel(mChannel);
			if (index >= 0) {
				actionBar.setSelectedNavigationItem(index);
			}
		} else {
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			actionBar.setDisplayShowTitleEnabled(true);
			int title = R.string.app_name;
			if (mCurrentTab == FSTabBarController.TAB_FEATURED) {
				title = R.string.tab_featured;
			} else if (mCurrentTab == FSTabBarController.TAB_MAP) {
				title = R.string.tab_map;
			} else if (mCurrentTab == FSTabBarController.TAB_PROFILE) {
				title = R.string.tab_profile;
			}
			actionBar.setTitle(title);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		if (mCurrentTab == FSTabBarController.TAB_MAP && getSupportFragmentManager().getBackStackEntryCount() == 0) {
			getMenuInflater().inflate(R.menu.main_map_menu, menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.ab_menu_map_filter) {
			FSMapFilterViewFragment filter = new FSMapFilterViewFragment();
			filter.setArguments(FSMapFilterViewFragment.createArguments(mLocationFilter, mDateFilter, mSpeciesFilter));
			showOverlay(filter);
			return true;
		} else if (id == R.id.ab_menu_map_list) {
			FSBlertFromMapWithFilterFragment list = new FSBlertFromMapWithFilterFragment();
			list.setArguments(getMapFragment().getFilterBundle());
			showOverlay(list);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void showOverlay(Fragment fragment) {
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.main_overlay_container, fragment)
				.addToBackStack(null)
				.commit();
	}

	// * * * * CHANNELS * * * *

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		if (itemPosition < mChannels.size()) {
			String channel = mChannels.get(itemPosition).getToken();
			if (!channel.equals(mChannel)) {
				mChannel = channel;
				applyChannel();
			}
		}
		return true;
	}

	@Override
	public void FSChannelController_channelsUpdated(ArrayList<FSObject_Channel> channels) {
		ArrayList<FSObject_Channel> shown = mChannels;
		mChannels = channels;

		// The feed opens on the default channel once the list is known, or when its channel is gone.
		if (indexOfChannel(mChannel) < 0) {
			mChannel = defaultChannel();
			applyChannel();
		} else if (channels != shown) {
			mReloadFeed = true;
			applyChannel();
		}

		setupActionBar();
	}

	@Override
	public void FSBlertChannelFragmentDelegate_didSetChannel(String channel) {
		// The feed went back to another channel (near me was declined); the list follows.
		mChannel = channel;
		if (mChannel == null) {
			mChannel = defaultChannel();
			applyChannel();
		}
		setupActionBar();
	}

	/**
	 * Shows mChannel in the feed; a channel chosen while the feed was not running is applied when
	 * it runs again. The same channel again changes nothing, unless the channels were fetched again.
	 */
	private void applyChannel() {
		FSBlertChannelFragment feed = getFeedFragment();
		if (feed != null && feed.isResumed() && mChannel != null) {
			feed.setChannel(mChannel);
			if (mReloadFeed) {
				mReloadFeed = false;
				feed.resetItems();
			}
		}
	}

	/**
	 * The first channel that needs no location, or null while the list is unknown.
	 */
	private String defaultChannel() {
		for (FSObject_Channel channel : mChannels) {
			if (!FSBlertChannelFragment.BLERTS_NEAR_ME.equals(channel.getToken())) {
				return channel.getToken();
			}
		}
		return null;
	}

	private int indexOfChannel(String token) {
		for (int i = 0; i < mChannels.size(); i++) {
			if (mChannels.get(i).getToken().equals(token)) {
				return i;
			}
		}
		return -1;
	}

	// * * * * MAP * * * *

	@Override
	public void FSMapFilterViewFragment_userDidApplyFilter(FSMapFilterViewFragment caller, int locationFilter, int dateFilter, ArrayList<FSObject_Specie> speciesFilter) {
		mLocationFilter = locationFilter;
		mDateFilter = dateFilter;
		mSpeciesFilter = speciesFilter;

		getSupportFragmentManager().popBackStackImmediate();
		getMapFragment().setFilterParams(locationFilter, dateFilter, speciesFilter);
	}
}
