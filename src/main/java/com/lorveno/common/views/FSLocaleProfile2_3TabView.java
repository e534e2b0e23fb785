/*
 * Draws a three-tab strip whose buttons report presses to a delegate. The selected tab gets white
 * text, a selected background and a white icon; the others get black text, an unselected
 * background and a dark icon. The tab constants are turned into layout ids and drawables by the
 * lookup methods, and setTab and clearTab use those lookups to restyle one tab. A press only tells
 * the delegate, which must call setTab itself to move the highlight. setTab may be called before
 * inflation finishes: the id is stored, and onFinishInflate applies it once the child views exist.
 */
package com.lorveno.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorveno.common.R;

public class FSLocaleProfile2_3TabView extends LinearLayout
{
	/**
	 * Tab ids run from 0 to 2 with no gaps; setTab and clearTab treat any value outside that
	 * range, such as -1, as no tab.
	 */
	public static final int TOP_BLERTS_TAB = 0;
	public static final int STATS_TAB = 1;
	public static final int BLERTS_TAB = 2;
	
	/**
	 * -1 means no tab is selected. This field also holds a tab chosen before inflation, so that
	 * onFinishInflate can style it.
	 */
	private int mSelectedTab = -1;
	private FSLocaleProfileTab2_3Delegate mDelegate = null;
	/**
	 * Set only at the end of onFinishInflate; until then setTab and clearTab skip the view
	 * lookups, because the children may not exist yet.
	 */
	private boolean mInitialized = false;
	/**
	 * Chosen from the sport string resource and read by the icon lookups to pick deer or fish
	 * icons for the blerts tab.
	 */
	private boolean mIsHuntingScout = false;
	
	public FSLocaleProfile2_3TabView(Context context)
	{
		super(context);
	}

	public FSLocaleProfile2_3TabView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public FSLocaleProfile2_3TabView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	public interface FSLocaleProfileTab2_3Delegate
	{
		void FSLocaleProfileTab2_3Delegate_userDidPressTab(FSLocaleProfile2_3TabView view, int tabId);
	}
	
	public void setDelegate(FSLocaleProfileTab2_3Delegate delegate)
	{
		mDelegate = delegate;
	}

	/* (non-Javadoc)
	 * @see android.view.ViewGroup#onFinishInflate()
	 */
	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		
		// Must be set before the icon lookup below, since getImageOffResource reads it to choose
		// the deer drawable.
		mIsHuntingScout = (getContext().getResources().getString(R.string.sport).equals("hunting"));
		
		if (mIsHuntingScout) {
			//use the hunting icon for the blerts tab
			ImageView buttonImage = (ImageView)findViewById(getImageResource(FSLocaleProfile2_3TabView.BLERTS_TAB));
			buttonImage.setImageResource(getImageOffResource(FSLocaleProfile2_3TabView.BLERTS_TAB));
		}
		
		Button buttonBio = (Button)findViewById(getButtonResource(FSLocaleProfile2_3TabView.TOP_BLERTS_TAB));
		Button buttonStats = (Button)findViewById(getButtonResource(FSLocaleProfile2_3TabView.STATS_TAB));
		Button buttonBlerts = (Button)findViewById(getButtonResource(FSLocaleProfile2_3TabView.BLERTS_TAB));
		
		buttonBio.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				tabPressed(FSLocaleProfile2_3TabView.TOP_BLERTS_TAB);
			}
		});
		
		buttonStats.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				tabPressed(FSLocaleProfile2_3TabView.STATS_TAB);
			}
		});
		
		buttonBlerts.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				tabPressed(FSLocaleProfile2_3TabView.BLERTS_TAB);
			}
		});
		
		// Marking the view initialized before setTab lets the stored selection be drawn. The
		// clearTab inside setTab first restyles that tab as unselected, then setTab styles it as
		// selected.
		mInitialized = true;
		
		//set the selected tab if it has been set
		setTab(mSelectedTab);
	}
	
	private void tabPressed(int tabId)
	{
		// A press only notifies the delegate; the highlight does not change here.
		if (mDelegate != null) mDelegate.FSLocaleProfileTab2_3Delegate_userDidPressTab(this, tabId);
	}
	
	private int getTextResource(int tabId)
	{
		return ((tabId == FSLocaleProfile2_3TabView.TOP_BLERTS_TAB) ? (R.id.locale_profile_tab_bio_text) :
				(tabId == FSLocaleProfile2_3TabView.STATS_TAB) ? (R.id.locale_profile_tab_stats_text) :
				(tabId == FSLocaleProfile2_3TabView.BLERTS_TAB) ? (R.id.locale_profile_tab_blerts_text) : -1);
	}
	
	private int getButtonResource(int tabId)
	{
		return ((tabId == FSLocaleProfile2_3TabView.TOP_BLERTS_TAB) ? (R.id.locale_profile_tab_bio_button) :
				(tabId == FSLocaleProfile2_3TabView.STATS_TAB) ? (R.id.locale_profile_tab_stats_button) :
				(tabId == FSLocaleProfile2_3TabView.BLERTS_TAB) ? (R.id.locale_profile_tab_blerts_button) : -1);
	}
	
	/**
	 * The top tab has no image view, so it maps to -1 like an unknown id. For -1 no view is found,
	 * and the null checks on buttonImage in setTab and clearTab skip the icon step.
	 */
	private int getImageResource(int tabId)
	{
		int resourceId = -1;
		
		if (tabId == STATS_TAB) {
			resourceId = R.id.locale_profile_tab_stats_image;
		}
		else if (tabId == BLERTS_TAB) {
			resourceId = R.id.locale_profile_tab_blerts_image;
		}
		
		return resourceId;
	}
	
	private int getImageOnResource(int tabId)
	{
		return ((tabId == FSLocaleProfile2_3TabView.TOP_BLERTS_TAB) ? (R.drawable.icon_bio_white) :
				(tabId == FSLocaleProfile2_3TabView.STATS_TAB) ? (R.drawable.icon_stats_white) :
				(tabId == FSLocaleProfile2_3TabView.BLERTS_TAB) ? (mIsHuntingScout ? R.drawable.icon_deer_white : R.drawable.icon_fish_small_white) : -1);
	}
	
	private int getImageOffResource(int tabId)
	{
		return ((tabId == FSLocaleProfile2_3TabView.TOP_BLERTS_TAB) ? (R.drawable.icon_bio) :
				(tabId == FSLocaleProfile2_3TabView.STATS_TAB) ? (R.drawable.icon_stats) :
				(tabId == FSLocaleProfile2_3TabView.BLERTS_TAB) ? (mIsHuntingScout ? R.drawable.icon_deer_black : R.drawable.icon_fish_small) : -1);
	}
	
	public void setTab(int tabId)
	{
		clearTab(mSelectedTab);
		
		// Example, setTab(1) after inflation: clearTab unstyles the old tab and resets
		// mSelectedTab to -1. Then the stats text turns opaque white, its background becomes the
		// selected drawable, its icon becomes the white stats icon, and mSelectedTab becomes 1.
		if (tabId >= FSLocaleProfile2_3TabView.TOP_BLERTS_TAB && tabId <= FSLocaleProfile2_3TabView.BLERTS_TAB && mInitialized) {
			TextView buttonTitle = (TextView)findViewById(getTextResource(tabId));
			Button buttonBackground = (Button)findViewById(getButtonResource(tabId));
			ImageView buttonImage = (ImageView)findViewById(getImageResource(tabId));
			
			buttonTitle.setTextColor(0xFFFFFFFF);
			buttonBackground.setBackgroundResource(R.drawable.tab_user_selected);
			if (buttonImage != null) buttonImage.setImageResource(getImageOnResource(tabId));
		}
		
		// Stored even when out of range or before inflation, so a later call or onFinishInflate
		// works from this value.
		mSelectedTab = tabId;
	}
	
	public void clearTab(int tabId)
	{
		if (tabId >= FSLocaleProfile2_3TabView.TOP_BLERTS_TAB && tabId <= FSLocaleProfile2_3TabView.BLERTS_TAB && mInitialized) {
			TextView buttonTitle = (TextView)findViewById(getTextResource(tabId));
			Button buttonBackground = (Button)findViewById(getButtonResource(tabId));
			ImageView buttonImage = (ImageView)findViewById(getImageResource(tabId));
			
			buttonTitle.setTextColor(0xFF000000);
			buttonBackground.setBackgroundResource(R.drawable.tab_user_unselected);
			if (buttonImage != null) buttonImage.setImageResource(getImageOffResource(tabId));
		}
		
		// Resets the selection whatever tabId was passed, even if it was not the selected tab.
		mSelectedTab = -1;
	}
}
