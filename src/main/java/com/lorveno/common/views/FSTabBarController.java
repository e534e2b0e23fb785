/*
 * Wires five tab buttons from the inflated layout to click handlers and tracks which one is
 * highlighted. A click only reports the tab id to the delegate through tabPressed. The highlight
 * changes only when setTab is called, so whoever handles the delegate call decides whether the tab
 * really switches. setTab may run before inflation: it then just records the id, and
 * onFinishInflate replays it once the buttons exist. Highlighting swaps each button's background
 * between the on and off drawable chosen for that tab id.
 */
package com.lorveno.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.lorveno.common.R;

public class FSTabBarController extends RelativeLayout {

	/* Interface for classes that want to respond to tab bar actions */
	public interface FSTabBarControllerDelegate {
		public void FSTabBarController_userSelectedTab(FSTabBarController controller, int tabId);
	}
	
	/* Int values to represent the 5 tabs */
	public final static int TAB_FEED = 0;
	public final static int TAB_FEATURED = 1;
	public final static int TAB_POST = 2;
	public final static int TAB_MAP = 3;
	public final static int TAB_PROFILE = 4;
	
	/*
	 * Buttons used as tabs
	 */
	private Button mBtnFeed;
	private Button mBtnFeatured;
	private Button mBtnPost;
	private Button mBtnMap;
	private Button mBtnProfile;
	
	/* Remembers the last selected button */
	private int mSelectedTab = -1;
	/**
	 * False until onFinishInflate has looked up the buttons; setTab checks it before touching any
	 * button.
	 */
	private boolean mInitialized = false;
	
	private FSTabBarControllerDelegate mDelegate = null;
	
	public FSTabBarController(Context context) {
		super(context);
	}

	public FSTabBarController(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FSTabBarController(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		// The buttons are found by id among this view's inflated children, so the layout has to
		// contain all five ids.
		mBtnFeed = (Button)findViewById(R.id.tab_button_feed);
		mBtnFeatured = (Button)findViewById(R.id.tab_button_recent);
		mBtnPost = (Button)findViewById(R.id.tab_button_camera);
		mBtnMap = (Button)findViewById(R.id.tab_button_map);
		mBtnProfile = (Button)findViewById(R.id.tab_button_profile);
		
		mBtnFeed.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				tabPressed(TAB_FEED);
			}
		});
		
		mBtnFeatured.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				tabPressed(TAB_FEATURED);
			}
		});
		
		mBtnPost.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				tabPressed(TAB_POST);
			}
		});
		
		mBtnMap.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				tabPressed(TAB_MAP);
			}
		});
		
		mBtnProfile.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				tabPressed(TAB_PROFILE);
			}
		});
		
		mInitialized = true;
		
		/* A tab stored before inflation is highlighted now */
		int tabId = mSelectedTab;
		// The reset is needed because setTab skips an id equal to mSelectedTab. For example,
		// setTab(3) before inflation leaves mSelectedTab at 3, and without the reset the replayed
		// setTab(3) would do nothing, so no button would be highlighted. If nothing was stored,
		// tabId is -1 and setTab ignores it.
		mSelectedTab = -1;
		setTab(tabId);
	}
	
	public void setDelegate(FSTabBarControllerDelegate delegate) {
		mDelegate = delegate;
	}
	
	/* On click listener delegates to this function */
	public void tabPressed(int tabId) {
		// Only notifies the delegate; the highlight is left as it is.
		if (mDelegate != null) {
			mDelegate.FSTabBarController_userSelectedTab(this, tabId);
		}
	}
	
	/**
	 * Callers pass one of the TAB_ constants. Once inflated, the previous tab's off image is
	 * restored before the new tab's on image is set. For example, moving from TAB_FEED to TAB_MAP
	 * puts tab_button_feed on the feed button, then tab_button_map_pressed on the map button. The
	 * id is stored whether or not the buttons exist yet.
	 */
	public void setTab(int tabId) {
		/* Don't do anything if this is the same as current tab */
		if (tabId != mSelectedTab) {
			if (tabId >= 0) {
				/* Button images won't change until inflated */
				if (mInitialized) {
					/* Don't try to un-press a tab that is
					 * not yet pressed
					 */
					if (mSelectedTab >= 0) {
						/* Re-set the image for previous button */
						getButton(mSelectedTab).setBackgroundResource(getOffImage(mSelectedTab));
					}
					
					/* Set the new tab image */ 
					getButton(tabId).setBackgroundResource(getOnImage(tabId));
				}
	
				mSelectedTab = tabId;
			}
		}
	}
		
	private int getOnImage(int tab) {
		if (tab == TAB_FEED) {
			return R.drawable.tab_button_feed_pressed;
		} else if (tab == TAB_FEATURED) {
			return R.drawable.tab_button_all_pressed;
		} else if (tab == TAB_POST) {
			// TAB_POST uses the same drawable in both states, so selecting it does not change how
			// it looks.
			return R.drawable.tab_button_camera;
		} else if (tab == TAB_MAP) {
			return R.drawable.tab_button_map_pressed;
		} else if (tab == TAB_PROFILE) {
			return R.drawable.tab_button_profile_2_pressed;
		}
		
		return 0;
	}
	
	private int getOffImage(int tab) {
		if (tab == TAB_FEED) {
			return R.drawable.tab_button_feed;
		} else if (tab == TAB_FEATURED) {
			return R.drawable.tab_button_all;
		} else if (tab == TAB_POST) {
			return R.drawable.tab_button_camera;
		} else if (tab == TAB_MAP) {
			return R.drawable.tab_button_map;
		} else if (tab == TAB_PROFILE) {
			return R.drawable.tab_button_profile_2;
		}
		
		return 0;
	}
	
	private Button getButton(int tab) {
		if (tab == TAB_FEED) {
			return mBtnFeed;
		} else if (tab == TAB_FEATURED) {
			return mBtnFeatured;
		} else if (tab == TAB_POST) {
			return mBtnPost;
		} else if (tab == TAB_MAP) {
			return mBtnMap;
		} else if (tab == TAB_PROFILE) {
			return mBtnProfile;
		}
		
		return null;
	}
}
