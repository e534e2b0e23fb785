/*
 * Tab bar of the user profile with three tabs: bio, stats and blerts. A press does not change the
 * highlight; it only tells the delegate the tab ID, and the delegate calls setTab to highlight it.
 * setTab first resets the current tab to black text, the unselected background and the plain icon,
 * then paints the new tab with white text, the selected background and the white icon. Until
 * onFinishInflate has found the views, setTab only stores the ID, and onFinishInflate applies it
 * at the end. The blerts icon is a deer when R.string.sport is "hunting" and a fish otherwise.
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

/**
 * Tab bar of the user profile: bio, stats and blerts. Presses go to the delegate, which decides
 * whether to call setTab.
 */
public class FSUserProfile2_1TabView extends LinearLayout
{
	/**
	 * The IDs run 0, 1, 2 in a row; the loop in onFinishInflate and the range checks in setTab and
	 * clearTab depend on that.
	 */
	public static final int BIO_TAB = 0;
	public static final int STATS_TAB = 1;
	public static final int BLERTS_TAB = 2;
	
	/**
	 * -1 means no tab is selected; being out of range, setTab and clearTab touch no views for it.
	 */
	private int mSelectedTab = -1;
	private FSUserProfileTab2_1Delegate mDelegate = null;
	/**
	 * False until onFinishInflate has wired the buttons; before that setTab and clearTab leave the
	 * views alone.
	 */
	private boolean mInitialized = false;
	private boolean mIsHuntingScout = false;
	
	public FSUserProfile2_1TabView(Context context)
	{
		super(context);
	}

	public FSUserProfile2_1TabView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public FSUserProfile2_1TabView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	public interface FSUserProfileTab2_1Delegate
	{
		void FSUserProfileTab2_1Delegate_userDidPressTab(FSUserProfile2_1TabView view, int tabId);
	}
	
	public void setDelegate(FSUserProfileTab2_1Delegate delegate)
	{
		mDelegate = delegate;
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		
		// Must be set before the loop below, since the icon lookups read it to pick the blerts
		// icon.
		mIsHuntingScout = (getContext().getResources().getString(R.string.sport).equals("hunting"));
		
		for (int tab = BIO_TAB; tab <= BLERTS_TAB; tab++) {
			// A final copy for the listener, so each button reports its own tab rather than the
			// loop's last value.
			final int tabId = tab;
			ImageView buttonImage = (ImageView)findViewById(getImageResource(tabId));
			// Every tab starts with its plain icon; the highlight comes only from setTab.
			buttonImage.setImageResource(getImageOffResource(tabId));
			
			Button button = (Button)findViewById(getButtonResource(tabId));
			button.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					// Presses with no delegate set are ignored, and nothing is highlighted.
					if (mDelegate != null) mDelegate.FSUserProfileTab2_1Delegate_userDidPressTab(FSUserProfile2_1TabView.this, tabId);
				}
			});
		}
		
		mInitialized = true;
		
		// apply a tab set before inflation finished
		setTab(mSelectedTab);
	}
	
	private int getTextResource(int tabId)
	{
		// Any ID other than 0 or 1 maps to the blerts views, so callers must keep IDs in range.
		return ((tabId == BIO_TAB) ? (R.id.user_profile_tab_bio_text) :
				(tabId == STATS_TAB) ? (R.id.user_profile_tab_stats_text) : (R.id.user_profile_tab_blerts_text));
	}
	
	private int getButtonResource(int tabId)
	{
		return ((tabId == BIO_TAB) ? (R.id.user_profile_tab_bio_button) :
				(tabId == STATS_TAB) ? (R.id.user_profile_tab_stats_button) : (R.id.user_profile_tab_blerts_button));
	}
	
	private int getImageResource(int tabId)
	{
		return ((tabId == BIO_TAB) ? (R.id.user_profile_tab_bio_image) :
				(tabId == STATS_TAB) ? (R.id.user_profile_tab_stats_image) : (R.id.user_profile_tab_blerts_image));
	}
	
	private int getImageOnResource(int tabId)
	{
		// Example: with sport "hunting", tab 2 gets icon_deer_white when selected and
		// icon_deer_black when not.
		return ((tabId == BIO_TAB) ? (R.drawable.icon_bio_white) :
				(tabId == STATS_TAB) ? (R.drawable.icon_stats_white) :
				(mIsHuntingScout ? R.drawable.icon_deer_white : R.drawable.icon_fish_small_white));
	}
	
	private int getImageOffResource(int tabId)
	{
		return ((tabId == BIO_TAB) ? (R.drawable.icon_bio) :
				(tabId == STATS_TAB) ? (R.drawable.icon_stats) :
				(mIsHuntingScout ? R.drawable.icon_deer_black : R.drawable.icon_fish_small));
	}
	
	/**
	 * Highlights tabId (0 to 2) and clears the previous tab. Before inflation finishes the id is
	 * only stored.
	 */
	public void setTab(int tabId)
	{
		// For example, with bio selected, setTab(1) first resets bio to black text and the
		// unselected look, then paints stats and stores 1.
		clearTab(mSelectedTab);
		
		// An out-of-range ID such as -1 only clears the current tab.
		if (tabId >= BIO_TAB && tabId <= BLERTS_TAB && mInitialized) {
			TextView buttonTitle = (TextView)findViewById(getTextResource(tabId));
			Button buttonBackground = (Button)findViewById(getButtonResource(tabId));
			ImageView buttonImage = (ImageView)findViewById(getImageResource(tabId));
			
			buttonTitle.setTextColor(0xFFFFFFFF);
			buttonBackground.setBackgroundResource(R.drawable.tab_user_selected);
			buttonImage.setImageResource(getImageOnResource(tabId));
		}
		
		// Stored even before initialization or when out of range, so onFinishInflate can apply a
		// tab set early.
		mSelectedTab = tabId;
	}
	
	private void clearTab(int tabId)
	{
		if (tabId >= BIO_TAB && tabId <= BLERTS_TAB && mInitialized) {
			TextView buttonTitle = (TextView)findViewById(getTextResource(tabId));
			Button buttonBackground = (Button)findViewById(getButtonResource(tabId));
			ImageView buttonImage = (ImageView)findViewById(getImageResource(tabId));
			
			buttonTitle.setTextColor(0xFF000000);
			buttonBackground.setBackgroundResource(R.drawable.tab_user_unselected);
			buttonImage.setImageResource(getImageOffResource(tabId));
		}
		
		// clearTab always leaves no tab selected; setTab stores the new ID right after calling it.
		mSelectedTab = -1;
	}
}
