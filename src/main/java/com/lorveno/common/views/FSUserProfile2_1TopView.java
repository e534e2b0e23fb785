/*
 * Fills the top section of a user profile from an FSObject_User: name, avatar, reputation stars,
 * pro and gold badges, role banner, follow and resume buttons, and three counters with their
 * buttons. setUser fills everything and ends by calling setUserCounters, which can also be called
 * alone to refresh the counters. Both methods find child views by id, so those children must
 * already be in this layout. A string resource named sport switches icons, badges and button
 * visibility for hunting. Button presses go to an optional delegate, and the avatar comes from the
 * picture helper's cache or from a request whose reply imageReceived matches by id.
 */
package com.lorveno.common.views;

import android.content.Context;
import android.graphics.Bitmap;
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
import com.lorveno.common.web.FSPictureAPIHelper;

/**
 * FSUserProfile2_1TopView implement the top part of the user profile view (image, rating, counters, etc).
 *
 */
public class FSUserProfile2_1TopView extends RelativeLayout implements FSPictureAPIHelper.PictureServiceHelperCallback {
    /**
     * Each callback passes this view back, so one delegate can tell apart several instances of the
     * header.
     */
    public interface FSUserProfile2_1TopViewDelegate {
        void FSUserProfile2_1TopView_UserDidPressFollowButton(FSUserProfile2_1TopView view);
        void FSUserProfile2_1TopView_UserDidPressResumeButton(FSUserProfile2_1TopView view);
        void FSUserProfile2_1TopView_UserDidPressBlertButton(FSUserProfile2_1TopView view);
        void FSUserProfile2_1TopView_UserDidPressSharedBlertButton(FSUserProfile2_1TopView view);
        void FSUserProfile2_1TopView_UserDidPressBlertsWithIntelButton(FSUserProfile2_1TopView view);
    }

    /**
     * Last user given to setUser or setUserCounters; it stays null until one of them receives a
     * non-null user.
     */
    private FSObject_User mUser = null;
    /**
     * Id returned by the picture helper for the pending avatar request, or null when the avatar
     * came from cache; imageReceived applies only a bitmap whose id equals it.
     */
    private String mUserPhotoId = null;
    /**
     * Follow state is kept apart from the button so setUser can reapply it; a setFollowing call
     * made before setUser is therefore not lost.
     */
    private boolean mIsFollowing = false;

    public FSUserProfile2_1TopView(Context context)
    {
        super(context);
    }

    public FSUserProfile2_1TopView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public FSUserProfile2_1TopView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * Held as given and may be replaced or cleared at any time; each press reads it at click time.
     */
    private FSUserProfile2_1TopViewDelegate mDelegate = null;
    public void setDelegate(FSUserProfile2_1TopViewDelegate delegate) {
        mDelegate = delegate;
    }

    /**
     * Writes the three counters and wires their buttons; a null user leaves both the view and
     * mUser unchanged. Lookups here are not null-checked, so the counter views must exist.
     * Listeners are set again on every call and replace the earlier ones.
     */
    public void setUserCounters(FSObject_User user) {
        if (user!=null) {
            mUser = user;

            boolean isHunting = false;
            // Only the exact value "hunting" selects the hunting variant; any other value uses the
            // fish icon and keeps the shared-location block shown.
            if (getResources()!=null && getResources().getString(R.string.sport).equals("hunting")) {
                isHunting = true;
            }

            TextView blertsComplete = (TextView)findViewById(R.id.user_profile_blerts_complete_text);
            ImageView blertsCompleteImage = (ImageView)findViewById(R.id.user_profile_blerts_complete_button_image);
            blertsComplete.setText(String.valueOf(mUser.getBlertsCount()));
            if (isHunting) {
                blertsCompleteImage.setImageResource(R.drawable.icon_deer_black);
            } else {
                blertsCompleteImage.setImageResource(R.drawable.icon_fish);
            }

            TextView blertsWithSharedLocation = (TextView)findViewById(R.id.user_profile_blerts_shared_location_text);
            blertsWithSharedLocation.setText(String.valueOf(mUser.getBlertsWithSharedLocationCount()));
            if (isHunting) {
                RelativeLayout layout = (RelativeLayout)findViewById(R.id.user_profile_blerts_shared_location_container);
                // INVISIBLE hides the block but keeps its space, so the neighbouring counters do
                // not shift; its count is still written above.
                layout.setVisibility(View.INVISIBLE);
            }

            TextView blertsWithIntel = (TextView)findViewById(R.id.user_profile_blerts_with_intel_text);
            blertsWithIntel.setText(String.valueOf(mUser.getBlertsWithIntelCount()));

            LinearLayout buttonContainer = (LinearLayout)findViewById(R.id.user_profile_blerts_buttons);
            // GONE also frees the buttons' space; they appear only once the user object reports
            // its values as updated.
            if (mUser.getAreValuesUpdated()) {
                buttonContainer.setVisibility(View.VISIBLE);
            } else {
                buttonContainer.setVisibility(View.GONE);
            }

            ImageButton blertsCompleteButton = (ImageButton)findViewById(R.id.user_profile_blerts_complete_button);
            blertsCompleteButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    userPressedBlertsButton();
                }
            });

            ImageButton sharedBlertsButton = (ImageButton)findViewById(R.id.user_profile_blerts_shared_location_button);
            sharedBlertsButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    userPressedSharedBlertsButton();
                }
            });

            ImageButton blertsWithIntelButton = (ImageButton)findViewById(R.id.user_profile_blerts_with_intel_button);
            blertsWithIntelButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    userPressedBlertsWithIntelButton();
                }
            });
        }
    }

    /**
     * Fills the whole header and then calls setUserCounters. If the name view is not found,
     * nothing beyond mUser changes, not even the counters.
     */
    public void setUser(FSObject_User user) {
        if (user!=null) {
            boolean isHunting = false;
            if (getResources()!=null && getResources().getString(R.string.sport).equals("hunting")) {
                isHunting = true;
            }

            mUser = user;

            TextView userName = (TextView)findViewById(R.id.user_profile_name);
            if (userName!=null) {
                userName.setText(mUser.getName());

                // A cache hit shows the bitmap at once and clears mUserPhotoId, so a reply to an
                // earlier request cannot overwrite it; a miss starts a request and stores its id
                // for imageReceived to match.
                Bitmap userPhoto = FSPictureAPIHelper.getInstance().getImageFromCache(mUser.getAvatar().getUrl());
                if (userPhoto!=null) {
                    mUserPhotoId = null;
                    ImageView image = (ImageView)findViewById(R.id.user_profile_image);
                    image.setImageBitmap(userPhoto);
                } else {
                    mUserPhotoId = FSPictureAPIHelper.getInstance().getImage(getContext(), this, mUser.getAvatar().getUrl(), true, true);
                }

                ImageView starImage;
                // Star i is orange when i is at most the reputation: with 3, stars 1 to 3 are
                // orange and 4 to 5 grey; 0 gives all grey and any value of 5 or more gives all
                // orange.
                for (int i = 1; i <= 5; i += 1) {
                    if (i == 1) {
                        starImage = (ImageView)findViewById(R.id.user_profile_star_1);
                    } else if (i == 2) {
                        starImage = (ImageView)findViewById(R.id.user_profile_star_2);
                    } else if (i == 3) {
                        starImage = (ImageView)findViewById(R.id.user_profile_star_3);
                    } else if (i == 4) {
                        starImage = (ImageView)findViewById(R.id.user_profile_star_4);
                    } else {
                        starImage = (ImageView)findViewById(R.id.user_profile_star_5);
                    }
                    if (i <= mUser.getReputationStars()) {
                        starImage.setImageResource(R.drawable.icon_star_orange);
                    } else {
                        starImage.setImageResource(R.drawable.icon_star_grey);
                    }
                }

                ImageView proImage = (ImageView)findViewById(R.id.user_profile_badge_pro);
                if (mUser.isPro()) {
                    proImage.setVisibility(View.VISIBLE);
                } else {
                    proImage.setVisibility(View.INVISIBLE);
                }
                // The hunting drawable replaces the badge image whether or not the badge is
                // visible.
                if (isHunting) {
                    proImage.setImageDrawable(getResources().getDrawable(R.drawable.badge_hunting_pro));
                }

                ImageView goldImage = (ImageView)findViewById(R.id.user_profile_badge_gold);
                if (mUser.isGold()) {
                    goldImage.setVisibility(View.VISIBLE);
                } else {
                    goldImage.setVisibility(View.INVISIBLE);
                }
                if (isHunting) {
                    goldImage.setImageDrawable(getResources().getDrawable(R.drawable.badge_hunting_gold));
                }

                TextView bannerText = (TextView)findViewById(R.id.user_profile_account_type);
                // Only the admin and staff levels show the banner, each with its own string; every
                // other level hides it.
                if (mUser.getAccountLevel() == FSObject_User.kUserRole_Admin) {
                    bannerText.setVisibility(View.VISIBLE);
                    bannerText.setText(getResources().getString(R.string.admin));
                } else if (mUser.getAccountLevel() == FSObject_User.kUserRole_Staff) {
                    bannerText.setVisibility(View.VISIBLE);
                    bannerText.setText(getResources().getString(R.string.staff));
                } else {
                    bannerText.setVisibility(View.INVISIBLE);
                }

                Button followButton = (Button)findViewById(R.id.user_profile_follow_button);
                followButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        userPressedFollowButton();
                    }
                });
                // The follow button is hidden when the user id from FSAuthController equals this
                // profile's id; otherwise the stored follow state is reapplied so the label
                // matches mIsFollowing.
                if (FSAuthController.getInstance().getUserId()==mUser.getId()) {
                    followButton.setVisibility(View.INVISIBLE);
                } else {
                    followButton.setVisibility(View.VISIBLE);
                    setFollowing(mIsFollowing);
                }

                Button resumeButton = (Button)findViewById(R.id.user_profile_resume_button);
                resumeButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        userPressedResumeButton();
                    }
                });
                // Hunting always hides the resume button. Otherwise a null or empty resume URL
                // hides it, the viewer's own profile shows "My Resume", and another user's profile
                // shows "Resume" only when that user is gold.
                if (isHunting) {
                    resumeButton.setVisibility(View.INVISIBLE);
                } else {
                    if (mUser.getResumeUrl()!=null && mUser.getResumeUrl().length()!=0) {
                        if (FSAuthController.getInstance().getUserId()==mUser.getId()) {
                            resumeButton.setText("My Resume");
                            resumeButton.setVisibility(View.VISIBLE);
                        } else {
                            if (!mUser.isGold()) {
                                resumeButton.setVisibility(View.INVISIBLE);
                            } else {
                                resumeButton.setText("Resume");
                                resumeButton.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        resumeButton.setVisibility(View.INVISIBLE);
                    }
                }

                // Counters are refreshed last with the same user, so one setUser call updates the
                // whole header.
                setUserCounters(mUser);
            }
        }
    }

    /**
     * Called when the user has pressed the follow button.
     */
    private void userPressedFollowButton() {
        // Each press handler forwards to the matching delegate method and ignores the press when
        // no delegate is set.
        if (mDelegate!=null) {
            mDelegate.FSUserProfile2_1TopView_UserDidPressFollowButton(this);
        }
    }
    private void userPressedResumeButton() {
        if (mDelegate!=null) {
            mDelegate.FSUserProfile2_1TopView_UserDidPressResumeButton(this);
        }
    }
    private void userPressedBlertsButton() {
        if (mDelegate!=null) {
            mDelegate.FSUserProfile2_1TopView_UserDidPressBlertButton(this);
        }
    }
    private void userPressedSharedBlertsButton() {
        if (mDelegate!=null) {
            mDelegate.FSUserProfile2_1TopView_UserDidPressSharedBlertButton(this);
        }
    }
    private void userPressedBlertsWithIntelButton() {
        if (mDelegate!=null) {
            mDelegate.FSUserProfile2_1TopView_UserDidPressBlertsWithIntelButton(this);
        }
    }

    /**
     * The state is stored first, so it is kept even when the button or resources are not yet
     * available. The label is "- " plus the follow string when following and "+ " plus it
     * otherwise.
     */
    public void setFollowing(boolean following) {
        mIsFollowing = following;
        Button followButton = (Button)findViewById(R.id.user_profile_follow_button);
        if (followButton!=null && getResources()!=null) {
            if (mIsFollowing) {
                followButton.setText(String.format("- %s", getResources().getString(R.string.follow)));
            } else {
                followButton.setText(String.format("+ %s", getResources().getString(R.string.follow)));
            }
        }
    }

    /**
     * PictureServiceHelperCallback
     */

    @Override
    public void imageReceived(String id, int resultCode, Bitmap bmp) {
        // Replies for other ids are ignored, including one for an avatar request that a later
        // setUser replaced; after a cache hit mUserPhotoId is null, so every reply is ignored.
        if (mUserPhotoId!=null && mUserPhotoId.equals(id)) {
            ImageView image = (ImageView)findViewById(R.id.user_profile_image);
            if (image!=null) {
                image.setImageBitmap(bmp);
            }
        }
    }
}
