/*
 * Shows the bio block of a user profile: name, region, member-since text, bio and link, plus
 * buttons for the highlight reel and for editing the bio. onFinishInflate hooks the three buttons
 * to private handlers that forward to the delegate, and both reel buttons raise the same
 * highlight-reel callback. setUser fills the text fields from the user object, hides empty parts,
 * moves the member-since text when only a region exists, and decides whether the edit-bio prompt
 * appears. The two visibility setters let the owner show or hide the reel button and the
 * tap-to-add container apart from the user data.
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
import com.lorveno.common.controllers.FSAuthController;
import com.lorveno.common.objects.FSObject_User;
import com.lorveno.common.utilities.FSUtil;

public class FSUserProfile2_1BioView extends LinearLayout{

	public interface FSUserProfile2_1BioViewDelegate {
		public void FSUserProfile2_1BioView_userDidClickHighlightReel();
		public void FSUserProfile2_1BioView_userDidClickEditBio();
	}
	
	/**
	 * The last user shown; setUser compares against it by reference to skip repeated calls.
	 */
	private FSObject_User mUser = null;
	
	/**
	 * May stay null; each click handler checks it before calling.
	 */
	FSUserProfile2_1BioViewDelegate mDelegate;
	
	public FSUserProfile2_1BioView(Context context) {
		super(context);
	}

	public FSUserProfile2_1BioView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public FSUserProfile2_1BioView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setDelegate(FSUserProfile2_1BioViewDelegate delegate) {
		mDelegate = delegate;
	}
	
	/**
	 * Looks up the buttons by id, so the inflated layout has to contain all three ids.
	 */
	public void onFinishInflate() {
		ImageButton highlighReelButton = (ImageButton)this.findViewById(R.id.user_profile_bio_reel_button);
		highlighReelButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				userDidPressAddToReel();
			}
		});
		
		// This button and the reel image button both go to the same handler and the same delegate
		// callback.
		Button tapToAddButton = (Button)this.findViewById(R.id.user_profile_bio_tap_to_add_button);
		tapToAddButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				userDidPressAddToReel();
			}
		});
		
		Button editBioButton = (Button)this.findViewById(R.id.user_profile_bio_edit_bio_button);
		editBioButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				userDidPressEditBio();
			}
		});
	}
	
	private void userDidPressAddToReel() {
		if (mDelegate != null) {
			mDelegate.FSUserProfile2_1BioView_userDidClickHighlightReel();
		}
	}
	
	private void userDidPressEditBio() {
		if (mDelegate != null) {
			mDelegate.FSUserProfile2_1BioView_userDidClickEditBio();
		}
	}
	
	/**
	 * Null is ignored, and so is the same instance passed again. Changes made to a user object
	 * that is already shown are therefore not redisplayed by calling this again with that object.
	 */
	public void setUser(FSObject_User user) {
		if (user != null) {
			if (mUser != user) {
				mUser = user;
				
				boolean isHunting = false;
				// The sport string resource selects the hunting variant, which swaps in different
				// images for the three reel placeholders.
				if (getResources() != null && getResources().getString(R.string.sport).equals("hunting")) {
					isHunting = true;
				}
				
				boolean hasFullName = false;
				if (mUser.getFullname() != null && mUser.getFullname().length() > 0) {
					hasFullName = true;
				}
				
				boolean hasRegion = false;
				// A region object whose name is empty counts as no region.
				if (mUser.getRegion() != null && mUser.getRegion().getName().length() > 0) {
					hasRegion = true;
				}
				
				// Starts true and is cleared whenever a name, a bio or a visible link is shown, so
				// the edit prompt only appears on a profile that has none of them.
				boolean showEditButton = true;
				
				boolean isViewingMe = FSAuthController.getInstance().isMe(mUser.getId());
				
				if (isHunting) {
					/* Custom images */
					ImageView preImg1 = (ImageView)findViewById(R.id.user_profile_bio_tap_to_add_to_reel_1);
					ImageView preImg2 = (ImageView)findViewById(R.id.user_profile_bio_tap_to_add_to_reel_2);
					ImageView preImg3 = (ImageView)findViewById(R.id.user_profile_bio_tap_to_add_to_reel_3);
					
					preImg1.setImageResource(R.drawable.hs_reel_photo_with_tap);
					preImg2.setImageResource(R.drawable.hs_reel_photo);
					preImg3.setImageResource(R.drawable.hs_reel_photo);
				}
				
				TextView memberSinceText = (TextView)findViewById(R.id.user_profile_bio_member_since_text);
				// Without a member-since date the text view keeps whatever it held before.
				if (mUser.getMemberSince() != null && getContext() != null && getContext().getResources() != null) {
					String memberSinceStr = getContext().getResources().getString(R.string.member_since) + " ";
					memberSinceStr += FSUtil.stringSinceFromDate(mUser.getMemberSince());

					memberSinceText.setText(memberSinceStr);
				}
				
				TextView fullname = (TextView)findViewById(R.id.user_profile_bio_name_text);
				if (hasFullName) {
					fullname.setText(mUser.getFullname());
					showEditButton = false;
				} else {
					fullname.setText("");
				}
				
				TextView region = (TextView)findViewById(R.id.user_profile_bio_location_text);
				if (hasRegion) {
					region.setText(mUser.getRegion().getName());
				} else {
					region.setText("");
				}
				
				RelativeLayout nameRegionContainer = (RelativeLayout)findViewById(R.id.user_profile_bio_name_region_container);
				
				if (hasFullName == false && hasRegion == false) {
					nameRegionContainer.setVisibility(GONE);
				} else {
					nameRegionContainer.setVisibility(VISIBLE);
					// The parent check keeps the move from running twice, because after the first
					// move the text view's parent is the container, not this view.
					if (hasFullName == false && memberSinceText.getParent() == this) {
						/* Region has info, user does not. Move "member since" text
						 * to the container with the region info.
						 */
						this.removeView(memberSinceText);
						nameRegionContainer.addView(memberSinceText);
					}
				}
				
				TextView bio = (TextView)findViewById(R.id.user_profile_bio_details_text);
				
				if (mUser.getBio() != null && mUser.getBio().length() > 0) {
					bio.setText(mUser.getBio());
					bio.setVisibility(VISIBLE);
					showEditButton = false;
				} else {
					bio.setVisibility(GONE);
				}
				
				TextView link = (TextView)findViewById(R.id.user_profile_bio_link_text);
				// The link is shown only for gold users. A non-gold user's link stays hidden and
				// does not stop the edit button from appearing.
				if (mUser.getBioLink() != null && mUser.getBioLink().length() > 0 && mUser.isGold()) {
					link.setText(mUser.getBioLink());
					link.setVisibility(VISIBLE);
					showEditButton = false;
				} else {
					link.setVisibility(GONE);
				}
				
				Button editBioButton = (Button)findViewById(R.id.user_profile_bio_edit_bio_button);
				// For example, viewing your own profile with only a region set leaves
				// showEditButton true, so the button is shown. A full name, a bio or a gold link
				// hides it, and so does viewing another user.
				if (showEditButton == true && isViewingMe == true) {
					editBioButton.setVisibility(VISIBLE);
				} else {
					editBioButton.setVisibility(GONE);
				}
			}
		}
	}
	
	/**
	 * Hides with GONE, so the button also gives up its layout space.
	 */
	public void setHiglightReelButtonVisible(boolean visible) {
		ImageButton reelImage = (ImageButton)this.findViewById(R.id.user_profile_bio_reel_button);
		if (visible == true) {
			reelImage.setVisibility(VISIBLE);
		} else {
			reelImage.setVisibility(GONE);
		}
	}

	public void setAddToHiglightReelVisible(boolean visible) {
		RelativeLayout reelContainer = (RelativeLayout)this.findViewById(R.id.user_profile_bio_tap_to_add_container);
		if (visible == true) {
			reelContainer.setVisibility(VISIBLE);
		} else {
			reelContainer.setVisibility(GONE);
		}
	}
}
