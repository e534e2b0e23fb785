/*
 * Fills the header of a waterbody profile with its name, state and counter values, and forwards
 * presses on its map, follow, blert and followers buttons to a delegate. setLocale binds the name
 * and state, wires the follow button, reapplies the follow label and then calls setLocaleCounters.
 * setLocaleCounters can also be called alone to refresh only the counters and their buttons. Both
 * methods keep the given object in mLocale and ignore null. The follow label depends on
 * mIsFollowing, which setFollowing stores even when the button cannot be found.
 */
package com.lorveno.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorveno.common.R;
import com.lorveno.common.objects.FSObject_Waterbody;

public class FSLocaleProfile2_3TopView extends RelativeLayout
{
	public interface FSLocaleProfile2_3TopViewDelegate
	{
		void FSLocaleProfile2_3TopView_UserDidPressMapButton(FSLocaleProfile2_3TopView view);
		void FSLocaleProfile2_3TopView_UserDidPressFollowButton(FSLocaleProfile2_3TopView view);
		void FSLocaleProfile2_3TopView_UserDidPressBlertButton(FSLocaleProfile2_3TopView view);
		void FSLocaleProfile2_3TopView_UserDidPressSharedBlertButton(FSLocaleProfile2_3TopView view);
		void FSLocaleProfile2_3TopView_UserDidPressBlertsWithIntelButton(FSLocaleProfile2_3TopView view);
		void FSLocaleProfile2_3TopView_UserDidPressFollowersButton(FSLocaleProfile2_3TopView view);
	}
	
	/**
	 * The last non-null waterbody passed to setLocale or setLocaleCounters; all counter text is
	 * read from it.
	 */
	private FSObject_Waterbody mLocale = null;
	/**
	 * Kept so that setLocale can redraw the follow label for a state that was set earlier.
	 */
	private boolean mIsFollowing = false;
	private FSLocaleProfile2_3TopViewDelegate mDelegate = null;

	public FSLocaleProfile2_3TopView(Context context)
	{
		super(context);
	}

	public FSLocaleProfile2_3TopView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public FSLocaleProfile2_3TopView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	public void setDelegate(FSLocaleProfile2_3TopViewDelegate delegate)
	{
		mDelegate = delegate;
	}
	
	public void setLocaleCounters(FSObject_Waterbody locale)
	{
		if (locale != null) {
			
			mLocale = locale;
			
			// Read on every call from the sport string resource. Hunting switches the blerts icon
			// to the deer drawable and hides the shared-location counter.
			boolean isHunting = this.getResources().getString(R.string.sport).equals("hunting");
	
			TextView blertsComplete = (TextView)findViewById(R.id.locale_profile_blerts_complete_text);
			ImageView blertsCompleteImage = (ImageView)findViewById(R.id.locale_profile_blerts_complete_button_image);
			blertsComplete.setText(String.valueOf(mLocale.getBlertsCount()));
			if (isHunting) {
				blertsCompleteImage.setImageResource(R.drawable.icon_deer_black);
			} else {
				blertsCompleteImage.setImageResource(R.drawable.icon_fish);
			}
			
			TextView blertsWithSharedLocation = (TextView)findViewById(R.id.locale_profile_blerts_shared_location_text);
			blertsWithSharedLocation.setText(String.valueOf(mLocale.getBlertsWithSharedLocationCount()));
			if (isHunting) {
				RelativeLayout blertsWithSharedLocationContainer = (RelativeLayout)findViewById(R.id.locale_profile_blerts_shared_location_container);
				// INVISIBLE keeps the container's space in the layout, so the remaining counters
				// stay in place.
				blertsWithSharedLocationContainer.setVisibility(View.INVISIBLE);
			}
			
			TextView blertsWithIntel = (TextView)findViewById(R.id.locale_profile_blerts_with_intel_text);
			blertsWithIntel.setText(String.valueOf(mLocale.getBlertsWithIntelCount()));
			
			TextView followersText = (TextView)findViewById(R.id.locale_profile_followers_text);			
			followersText.setText(String.valueOf(mLocale.getFollowersCount()));
			
			LinearLayout buttonContainer = (LinearLayout)findViewById(R.id.locale_profile_blerts_buttons);
			// The row of counter buttons is shown only once the waterbody reports its values as
			// updated. GONE also removes the row's space from the layout.
			if (mLocale.getAreValuesUpdated()) {
				buttonContainer.setVisibility(View.VISIBLE);
			} else {
				buttonContainer.setVisibility(View.GONE);
			}
			
			// Listeners are set again on each call. Each new listener replaces the previous one,
			// so repeated refreshes do not stack handlers.
			ImageButton mapButton = (ImageButton)findViewById(R.id.locale_profile_button_map);
			mapButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					userPressedMapButton();
				}
			});
			
			ImageButton blertsCompleteButton = (ImageButton)findViewById(R.id.locale_profile_blerts_complete_button);
			blertsCompleteButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					userPressedBlertsButton();
				}
			});
			
			ImageButton sharedBlertsButton = (ImageButton)findViewById(R.id.locale_profile_blerts_shared_location_button);
			sharedBlertsButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					userPressedSharedBlertsButton();
				}
			});
			
			ImageButton blertsWithIntelButton = (ImageButton)findViewById(R.id.locale_profile_blerts_with_intel_button);
			blertsWithIntelButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					userPressedBlertsWithIntelButton();
				}
			});
			
			ImageButton followersButton = (ImageButton)findViewById(R.id.locale_profile_followers_button);
			followersButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					userPressedFollowersButton();
				}
			});
		}
	}
	
	public void setLocale(FSObject_Waterbody locale)
	{
		if (locale != null) {
			
			mLocale = locale;
			
			TextView localeName = (TextView)findViewById(R.id.locale_profile_name);
			localeName.setText(mLocale.getName());
			
			TextView localeState = (TextView)findViewById(R.id.locale_profile_state);
			localeState.setText(mLocale.getState());
			
			Button followButton = (Button)findViewById(R.id.locale_profile_follow_button);
			followButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					userPressedFollowButton();
				}
			});
			
			// A locale is never the user's own, so the follow button always shows.
			// Reapplies the stored follow state, so a setFollowing call made before the locale
			// arrived shows on the label.
			setFollowing(mIsFollowing);
			
			// Runs last, after mLocale is set, so the counters come from the same object as the
			// name and state.
			this.setLocaleCounters(mLocale);
		}
	}
	
	/**
	 * Each press handler passes only the view itself and does nothing when no delegate is set.
	 */
	private void userPressedMapButton()
	{
		if (mDelegate != null) mDelegate.FSLocaleProfile2_3TopView_UserDidPressMapButton(this);
	}
	
	private void userPressedFollowButton()
	{
		if (mDelegate != null) mDelegate.FSLocaleProfile2_3TopView_UserDidPressFollowButton(this);
	}
	
	private void userPressedBlertsButton()
	{
		if (mDelegate != null) mDelegate.FSLocaleProfile2_3TopView_UserDidPressBlertButton(this);
	}
	
	private void userPressedSharedBlertsButton()
	{
		if (mDelegate != null) mDelegate.FSLocaleProfile2_3TopView_UserDidPressSharedBlertButton(this);
	}
	
	private void userPressedBlertsWithIntelButton()
	{
		if (mDelegate != null) mDelegate.FSLocaleProfile2_3TopView_UserDidPressBlertsWithIntelButton(this);
	}
	
	private void userPressedFollowersButton()
	{
		if (mDelegate != null) mDelegate.FSLocaleProfile2_3TopView_UserDidPressFollowersButton(this);
	}
	
	public void setFollowing(boolean isFollowing)
	{
		mIsFollowing = isFollowing;
		
		Button followButton = (Button)findViewById(R.id.locale_profile_follow_button);
		// The guard lets this run when the button is not found or no resources are available; the
		// state has already been stored above either way.
		if (followButton != null && this.getResources() != null) {
			// When not following, the label is "+ " before the follow string; when following, it
			// is "- ". For example, if that string reads Follow, setFollowing(true) changes "+
			// Follow" to "- Follow".
			if (!mIsFollowing) {
				followButton.setText(String.format("+ %s", this.getResources().getString(R.string.follow)));
			} else {
				followButton.setText(String.format("- %s", this.getResources().getString(R.string.follow)));
			}
		}
	}
}
