/*
 * Shows one blert (a post by a user) in full: header photo, author, body text with clickable links
 * and @names, a map, cred and comment counts, the latest comments and, for Gold users on their own
 * blert, a highlight-reel checkbox. The blert arrives as the "blert" argument and is kept across
 * recreation together with the cred flag and the loaded comments. onStart refreshes the blert from
 * FSObjectManager, registers for cred broadcasts, starts a comment search and calls updateUI to
 * fill the views bound in onCreateView; onResume then sets up the child map, and onStop drops
 * every listener. Answers from the picture and web helpers come back through imageReceived and
 * dataReceived, which match each response to the request id stored when the call was made.
 */
package com.lorveno.common.fragments;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.lorveno.common.R;
import com.lorveno.common.activities.FSBlertCreateEdit2_3Activity;
import com.lorveno.common.activities.FSBlertGenericActivity;
import com.lorveno.common.activities.FSCommentActivity;
import com.lorveno.common.activities.FSLocaleProfile3_3Activity;
import com.lorveno.common.activities.FSMapActivity;
import com.lorveno.common.activities.FSUserGenericActivity;
import com.lorveno.common.activities.FSUserProfile2_1Activity;
import com.lorveno.common.controllers.FSAuthController;
import com.lorveno.common.objects.FSObject_Blert;
import com.lorveno.common.objects.FSObject_Comment;
import com.lorveno.common.objects.FSObject_User;
import com.lorveno.common.objects.FSResponse;
import com.lorveno.common.objects.FSResponse_CommentArray;
import com.lorveno.common.utilities.FSUtil;
import com.lorveno.common.views.FSCommentViewCell;
import com.lorveno.common.web.FPSWebAPIIntentService;
import com.lorveno.common.web.FSCredHelper;
import com.lorveno.common.web.FSObjectManager;
import com.lorveno.common.web.FSPictureAPIHelper;
import com.lorveno.common.web.FSWebAPIServiceHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Acts as the callback target for image downloads, web API calls and comment cells, so responses
 * for stale request ids must be dropped in onStop before the fragment stops.
 */
public class FSBlertDetailFragment extends Fragment implements FSPictureAPIHelper.PictureServiceHelperCallback, FSWebAPIServiceHelper.WebServiceHelperCallback, FSCommentViewCell.FSCommentViewCellInterface {
	private TextView mTxtBottomUserName, mTxtTimeAgo, mTxtBody, mTxtBottomFishType, mTxtCityState, mTxtFishType, mTxtUserNameTop, mTxtTitle, mTxtPostedOn, mTxtGivenCredBy;
	TextView mTxtWaterbody, mTxtWaterbodyState;
	private Button mBtnCommentSelected, mBtnTopGiveCredSelected;
	private RelativeLayout mSpecieLayout, mMapContainer, mMapButtonContainer, mViewCreddersLayout, mViewDetailsContainer, mTopDetailsContainer, mHighlightReelContainer;
	RelativeLayout mWaterbodyLayout;
	private LinearLayout mViewCommentLayout;
	private ImageView mImgLocationPublicImage, mImgCompleteImage, mImgHasIntelImage, mImgBottomUser, mImgTopUser, mImgTopMain, mImgUserGold, mImgUserPro;
	private CheckBox mChkIncludeInHighlightReel;
	/**
	 * True when the app's sport string resource is "hunting"; set in onStart, which runs before
	 * onResume, and used there and in updateUI to keep a public location off the map.
	 */
	private boolean mIsHunting ;


	/**
	 * The blert shown; replaced with FSObjectManager's copy in onStart, and every local change
	 * (cred count, comment count, featured) is written back through updateBlert.
	 */
	FSObject_Blert mBlert = null;
	/**
	 * The latest page of comments from the comment search, with deleted ones filtered out in
	 * setupComments; null until the first response or a restored state.
	 */
	private ArrayList<FSObject_Comment> mComments = null;
	/**
	 * Whether the signed-in user has given cred; set by mCredValueReceiver and decides whether the
	 * top button offers to give or to remove cred.
	 */
	private boolean mHasUserGivenCred = false;
	private SupportMapFragment mMapFragment = null;
	/**
	 * Fetch id returned by the last setValue call, so the receiver can tell the answer to the
	 * user's own toggle from a plain value fetch.
	 */
	private String mSetCredId = null;
	/**
	 * Request ids of pending picture downloads, compared in imageReceived to route each bitmap to
	 * its ImageView.
	 */
	private String mBlertTopPhotoId = null;
	private String mUserTopPhotoId = null;
	private String mUserBottomPhotoId = null;
	/**
	 * Request ids of pending web calls, compared in dataReceived; cleared in onStop so a late
	 * answer no longer matches.
	 */
	private String mCommentId = null;
	private String mAddToHighlightReelId = null;
	private String mRemoveFromHighlightReelId = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A fresh start takes the blert from the arguments; a recreation restores the blert, the
		// cred flag and the comments, so the comment list can be drawn in onStart before the new
		// search returns.
		if(savedInstanceState == null) {
			mHasUserGivenCred = false;

			Bundle bundle = this.getArguments();
			if(bundle != null) {
				mBlert = (FSObject_Blert) bundle.getParcelable("blert");
			}
		} else {
			mBlert = (FSObject_Blert) savedInstanceState.getParcelable("blert");
			mHasUserGivenCred = savedInstanceState.getBoolean("hasUserGivenCredit");
			mComments = savedInstanceState.getParcelableArrayList("comments");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// These keys must match the ones read back in onCreate.
		savedInstanceState.putParcelable("blert",mBlert);
		savedInstanceState.putBoolean("hasUserGivenCredit",mHasUserGivenCred);
		savedInstanceState.putParcelableArrayList("comments", mComments);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The map is a child fragment; after a recreation the framework restores it, so it is
		// looked up by tag first and only created and added when absent, which avoids a second map
		// in R.id.bottom_map.
		FragmentManager fm = this.getChildFragmentManager();
		mMapFragment = (SupportMapFragment) fm.findFragmentByTag("map_fragment");
		if(mMapFragment == null){
			mMapFragment = SupportMapFragment.newInstance();

			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(R.id.bottom_map, mMapFragment, "map_fragment");
			ft.commit();
		}

	}

	@Override
	public void onResume() {
		super.onResume();

		// getMap can return null while the map is not ready, in which case the map is left
		// unconfigured.
		GoogleMap map = mMapFragment.getMap();
		if(map != null){

			UiSettings uiSettings = map.getUiSettings();
			uiSettings.setZoomControlsEnabled(false);


			// Same rule updateUI uses to show the map container: the owner sees the map when the
			// blert allows it, and anyone sees it when the location is public and the sport is not
			// hunting.
			if((mBlert.isMyBlert() && mBlert.shouldBlertShowMap()) || (mBlert.getLocationPublic() && !mIsHunting)){

				com.google.android.gms.maps.model.LatLng latLng;
				// Picks the blert's own coordinates, else its waterbody's; with neither, the
				// blert's latitude and longitude are still used.
				if(mBlert.doesBlertHaveLocationValue()){
					latLng = new com.google.android.gms.maps.model.LatLng(mBlert.getLatitude(), mBlert.getLongitude());
				} else if(mBlert.getWaterbody() != null){
					latLng = new com.google.android.gms.maps.model.LatLng(mBlert.getWaterbody().getLatitude(), mBlert.getWaterbody().getLongitude());
				} else {
					latLng = new com.google.android.gms.maps.model.LatLng(mBlert.getLatitude(), mBlert.getLongitude());
				}
				// Only Gold users and the owner get a pin: blue for the owner's blert, purple for
				// someone else's.
				if(FSAuthController.getInstance().isGold() || mBlert.isMyBlert()) {
					int drawableId = (mBlert.isMyBlert()) ? R.drawable.icon_pin_blue : R.drawable.icon_pin_purple;
					map.addMarker(new MarkerOptions()
							.position(new com.google.android.gms.maps.model.LatLng(latLng.latitude, latLng.longitude))
							.icon(BitmapDescriptorFactory.fromResource(drawableId))
							.draggable(false));

				}

				map.moveCamera(CameraUpdateFactory.newLatLng(latLng));
				// Zooms to level 14 over a 1 ms animation, so the camera lands almost at once on
				// the point set just above.
				map.animateCamera(CameraUpdateFactory.zoomTo(14), 1, null);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		mIsHunting = getResources().getString(R.string.sport).equals("hunting") ;
		if(mBlert != null) {
			// Takes the manager's copy so counts changed elsewhere (for example on the comment
			// screen) show here.
			mBlert = FSObjectManager.getInstance().updateBlert(mBlert);

			// The receiver is keyed to this blert's id; the current cred value is only requested
			// for a signed-in user, and the answer arrives through mCredValueReceiver.
			FSCredHelper.getInstance().registerValueReceiver(mBlert.getId(), mCredValueReceiver);
			if(FSAuthController.getInstance().isAuthenticated()) {
				FSCredHelper.getInstance().getValue(mBlert.getId());
			}
		}

		// Requests the latest comments; per the note in dataReceived, a page holds at most three,
		// which is also the most setupComments draws.
		mCommentId = FSWebAPIServiceHelper.getInstance().getCommentSearch(this, this.getBlert().getId(), 1, 3, false, true);

		// Restored comments are drawn at once instead of waiting for the network.
		if(mComments != null) {
			setupComments();
		}

		// updateUI uses the views bound in onCreateView, which has run by the time onStart is
		// called.
		updateUI();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Removing the listeners and clearing the ids means responses arriving after onStop
		// neither touch the views nor match a later request.
		FSCredHelper.getInstance().unregisterValueReceiver(mCredValueReceiver);
		FSWebAPIServiceHelper.getInstance().removeListener(this, mCommentId);
		FSWebAPIServiceHelper.getInstance().removeListener(this, mAddToHighlightReelId);
		FSWebAPIServiceHelper.getInstance().removeListener(this, mRemoveFromHighlightReelId);
		mCommentId = null;
		mAddToHighlightReelId = null;
		mRemoveFromHighlightReelId = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		ViewGroup v = null;

		// Returning a null view means the fragment shows nothing when it was given no blert.
		if(mBlert == null) {
			// no blert to show, so no view
		} else {
			// Each view is looked up once here and kept in a field; updateUI and setupComments
			// only change the content and visibility of these views.
			v = (ViewGroup) inflater.inflate(R.layout.blert_detail_fragment, container, false);
			if(v != null) {
				mViewCreddersLayout = (RelativeLayout) v.findViewById(R.id.view_bottom_credders);
				mTxtGivenCredBy = (TextView) v.findViewById(R.id.txt_bottom_given_cred);
				mTxtTitle = (TextView) v.findViewById(R.id.txt_top_title);
				mTopDetailsContainer = (RelativeLayout) v.findViewById(R.id.top_details_container);
				mBtnCommentSelected = (Button) v.findViewById(R.id.btn_top_comment);
				mBtnTopGiveCredSelected = (Button) v.findViewById(R.id.btn_top_give_cred);
				Button btnUserTopSelected = (Button) v.findViewById(R.id.btn_top_user);
				Button btnUserBottomSelected = (Button) v.findViewById(R.id.btn_bottom_user);
				Button btnSpecieSelected = (Button) v.findViewById(R.id.btn_bottom_specie);
				Button btnWaterbodySelected = (Button) v.findViewById(R.id.btn_bottom_location);
				Button btnMapSelected = (Button) v.findViewById(R.id.btn_bottom_map);
				Button btnGivenCredSelected = (Button) v.findViewById(R.id.btn_bottom_given_cred);
				Button btnMapInAppPurchase = (Button) v.findViewById(R.id.btn_bottom_map_is_gold);
				mViewCommentLayout = (LinearLayout) v.findViewById(R.id.layout_bottom_comments);
				mChkIncludeInHighlightReel = (CheckBox) v.findViewById(R.id.view_top_chk_highlight_reel);
				mHighlightReelContainer = (RelativeLayout) v.findViewById(R.id.view_top_highlight_reel_container);
				mTxtCityState = (TextView) v.findViewById(R.id.txt_top_city_state);
				mTxtFishType = (TextView) v.findViewById(R.id.txt_top_fish_type);
				mTxtUserNameTop = (TextView) v.findViewById(R.id.txt_top_user_name);
				mImgBottomUser = (ImageView) v.findViewById(R.id.img_bottom_user);
				mImgTopUser = (ImageView) v.findViewById(R.id.img_top_user);
				mImgTopMain = (ImageView) v.findViewById(R.id.img_top_main);
				mImgHasIntelImage = (ImageView) v.findViewById(R.id.img_top_intel);
				mImgCompleteImage = (ImageView) v.findViewById(R.id.img_top_complete);
				mImgLocationPublicImage = (ImageView) v.findViewById(R.id.img_top_location_shared);
				mViewDetailsContainer = (RelativeLayout) v.findViewById(R.id.view_details_container);
				mImgTopUser = (ImageView) v.findViewById(R.id.img_top_user);
				mImgTopMain = (ImageView) v.findViewById(R.id.img_top_main);
				mImgBottomUser = (ImageView) v.findViewById(R.id.img_bottom_user);
				mImgUserGold = (ImageView) v.findViewById(R.id.img_bottom_user_gold);
				mImgUserPro = (ImageView) v.findViewById(R.id.img_bottom_user_pro);

				mBtnCommentSelected.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						userSelectedShowComments();

					}
				});

				mBtnTopGiveCredSelected.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						userSelectedGiveCred();

					}
				});

				btnUserTopSelected.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Both the top and the bottom user buttons open the blert author's
						// profile.
						userSelectedUser(mBlert.getUser());

					}
				});

				btnUserBottomSelected.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						userSelectedUser(mBlert.getUser());

					}
				});

				btnSpecieSelected.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						userSelectedSpecie();

					}
				});

				btnWaterbodySelected.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						userSelectedWaterbody();

					}
				});

				btnMapSelected.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						userSelectedMap();

					}
				});

				btnGivenCredSelected.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						userSelectedGivenCred();

					}
				});
				
				btnMapInAppPurchase.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						 userSelectedInAppPurchase();
						
					}
				});

				// A click listener, not a change listener, so only user taps send a highlight-reel
				// request; setChecked calls made by the code send none.
				mChkIncludeInHighlightReel.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						userSelectedHighlightReel();

					}
				});

				mMapButtonContainer = (RelativeLayout) v.findViewById(R.id.bottom_map_is_gold_container);
				mMapContainer = (RelativeLayout) v.findViewById(R.id.bottom_map_container);
				mTxtBottomUserName = (TextView) v.findViewById(R.id.txt_bottom_user);
				mTxtTimeAgo = (TextView) v.findViewById(R.id.txt_bottom_time_ago);
				mTxtBody = (TextView) v.findViewById(R.id.txt_bottom_info);
				mTxtPostedOn = (TextView) v.findViewById(R.id.txt_bottom_date);
				mSpecieLayout = (RelativeLayout) v.findViewById(R.id.view_bottom_specie);
				mTxtBottomFishType = (TextView) v.findViewById(R.id.txt_bottom_specie);
				mWaterbodyLayout = (RelativeLayout) v.findViewById(R.id.view_bottom_location);
				mTxtWaterbody = (TextView) v.findViewById(R.id.txt_bottom_location);
				mTxtWaterbodyState = (TextView) v.findViewById(R.id.txt_bottom_sub_location);



			}

		}

		return v;
	}

	/**
	 * Refills every view from mBlert; called from onStart, so it must be safe to run again over
	 * views that already hold content.
	 */
	private void updateUI(){

		boolean isUserGold = FSAuthController.getInstance().isGold();
		// Detaches this fragment from any earlier download and clears the image first, so an older
		// bitmap cannot land after the new one is chosen.
		FSPictureAPIHelper.getInstance().removeListener(this, mUserTopPhotoId);
		mImgTopUser.setImageBitmap(null);
		FSPictureAPIHelper.getInstance().removeListener(this, mBlertTopPhotoId);
		mImgTopMain.setImageBitmap(null);
		FSPictureAPIHelper.getInstance().removeListener(this, mUserBottomPhotoId);
		mImgBottomUser.setImageBitmap(null);

		// A text blert shows its secondary text as a title instead of the photo details; other
		// types show waterbody, species and author in the top details.
		if(this.getBlert().getBlertType() == FSBlertCreateEdit2_3Activity.BLERT_TYPE_TEXT){
			mTopDetailsContainer.setVisibility(View.GONE);

			mTxtTitle.setVisibility(View.VISIBLE);
			mTxtTitle.setText(this.getBlert().getSecondaryText());

		}else{
			mTopDetailsContainer.setVisibility(View.VISIBLE);

			mTxtTitle.setVisibility(View.GONE);
			String caption = "";
			if(this.getBlert().getWaterbody() != null){
				if(this.getBlert().getWaterbody().getName() != null){
					// Builds "Name, State"; with only a name the result ends in ", ", and with no
					// waterbody the caption is empty.
					caption += this.getBlert().getWaterbody().getName() + ", ";
				}

				if(this.getBlert().getWaterbody().getState() != null){
					caption += this.getBlert().getWaterbody().getState();
				}
			}
			mTxtCityState.setText(caption);

			if(this.getBlert().getSpecie() != null){
				mTxtFishType.setText(this.getBlert().getSpecie().getName());

			}else{
				mTxtFishType.setText("");
			}

			mTxtUserNameTop.setText(this.getBlert().getUser().getName());
		}

		mBtnCommentSelected.setText(String.format(this.getResources().getString(R.string.comments_x), this.getBlert().getCommentCount()));
		// The button offers to give cred when the user has not yet given it, and to remove it
		// otherwise.
		setGiveCred(!mHasUserGivenCred);// sets the give cred text

		mImgUserGold.setVisibility(View.INVISIBLE);
		mImgUserPro.setVisibility(View.INVISIBLE);
		// Pro takes precedence: a user who is both Pro and Gold shows only the Pro badge.
		if(mBlert.getUser().isPro()) {
			mImgUserPro.setVisibility(View.VISIBLE);
		} else if(mBlert.getUser().isGold()) {
			mImgUserGold.setVisibility(View.VISIBLE);
		}



		// Counts the three detail icons (intel, complete, public location) that are hidden; when
		// all three are hidden the container is hidden too.
		int numberHidden = 0;
		if(mBlert.getHasIntel()){
			mImgHasIntelImage.setVisibility(View.VISIBLE);
		}else{
			mImgHasIntelImage.setVisibility(View.INVISIBLE);
			numberHidden++;
		}

		if(mBlert.getIsComplete()){
			mImgCompleteImage.setVisibility(View.VISIBLE);
		}else{
			mImgCompleteImage.setVisibility(View.INVISIBLE);
			numberHidden++;
		}

		if(mBlert.getLocationPublic()){
			mImgLocationPublicImage.setVisibility(View.VISIBLE);
		}else{
			mImgLocationPublicImage.setVisibility(View.INVISIBLE);
			numberHidden++;
		}

		if(numberHidden == 3){
			mViewDetailsContainer.setVisibility(View.INVISIBLE);
		}else{
			mViewDetailsContainer.setVisibility(View.VISIBLE);
		}

		// The Gold upsell button covers the map only for non-Gold users looking at someone else's
		// blert.
		if(isUserGold || mBlert.isMyBlert()){
			mMapButtonContainer.setVisibility(View.INVISIBLE);
		}else{
			mMapButtonContainer.setVisibility(View.VISIBLE);
		}

		if((mBlert.isMyBlert() && mBlert.shouldBlertShowMap())  || 
				(mBlert.getLocationPublic() && !mIsHunting)){
			mMapContainer.setVisibility(View.VISIBLE);
		}else{
			mMapContainer.setVisibility(View.GONE);
		}

		// The highlight-reel checkbox is offered only to a Gold user on their own blert and starts
		// from the blert's featured flag.
		if(isUserGold && mBlert.isMyBlert()){
			mHighlightReelContainer.setVisibility(View.VISIBLE);
			mChkIncludeInHighlightReel.setChecked(mBlert.getFeatured());
		}else{
			mHighlightReelContainer.setVisibility(View.GONE);
		}

		mTxtBottomUserName.setText(this.getBlert().getUser().getName());
		mTxtTimeAgo.setText(FSUtil.relativeDateString(this.getBlert().getCreatedAt()));
		String text = "";
		// Body first, then, for non-text blerts, the labelled secondary text after a blank line; a
		// text blert's secondary text is already in the title.
		if(this.getBlert().getBody() != null && this.getBlert().getBody().length() > 0){
			text += this.getBlert().getBody();
		}

		if(this.getBlert().getSecondaryText() != null && this.getBlert().getSecondaryText().length() > 0 && this.getBlert().getBlertType() != FSBlertCreateEdit2_3Activity.BLERT_TYPE_TEXT){
			if(text.length() > 0){
				text += "\n\n";
			}

			text += this.getResources().getString(R.string.secondary_text) + ": " + this.getBlert().getSecondaryText();
		}

		// make links and @usernames in the text clickable
		SpannableStringBuilder spannableString = null;
		int linkStartLocation = text.indexOf("http://", 0);
		int userStartLocation = text.indexOf("@", 0);
		if(linkStartLocation >= 0 || userStartLocation >= 0) {
			spannableString = new SpannableStringBuilder(text);

			for(;;) {
				int startLocation = linkStartLocation;
				// Uses the @ position when no link is left or when the @ comes before the link.
				if(startLocation < 0 || (userStartLocation >= 0 && userStartLocation < startLocation)) {
					startLocation = userStartLocation;
				}

				// A token ends at the first newline, carriage return, space, ". " or ".\n" after
				// its start, else at the end of the text.
				int[] nextOccurences = new int[5];
				nextOccurences[0] = text.indexOf("\n", startLocation + 1);
				nextOccurences[1] = text.indexOf("\r", startLocation + 1);
				nextOccurences[2] = text.indexOf(" ", startLocation + 1);
				nextOccurences[3] = text.indexOf(". ", startLocation + 1);
				nextOccurences[4] = text.indexOf(".\n", startLocation + 1);

				int endLocation = text.length();
				for(int location : nextOccurences) {
					if(location > 0 && location < endLocation) {
						endLocation = location;
					}
				}
				if(endLocation == text.length() && text.endsWith(".")) {
					--endLocation;
				}

				String tempString = text.substring(startLocation, endLocation);
				// Links keep the whole token as the URL; user spans drop the leading "@", so "@bob
				// hi" links "@bob" to the name "bob".
				spannableString.setSpan((startLocation == linkStartLocation ? new HTTPClickableSpan(tempString) : new UserClickableSpan(tempString.substring(1))), startLocation, endLocation, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

				// The search resumes at the end of the last token, so each character is linked at
				// most once and the loop ends when neither marker remains.
				linkStartLocation = text.indexOf("http://", endLocation);
				userStartLocation = text.indexOf("@", endLocation);
				if(linkStartLocation < 0 && userStartLocation < 0) {
					break;
				}
			}

			// Without LinkMovementMethod the TextView would not pass taps to the ClickableSpans.
			mTxtBody.setMovementMethod(LinkMovementMethod.getInstance());
		}
		
		if(text.length() == 0) {
			mTxtBody.setVisibility(View.GONE);
		} else {
			mTxtBody.setVisibility(View.VISIBLE);
			if(spannableString != null) {
				mTxtBody.setText(spannableString);
			} else {
				mTxtBody.setText(text);
			}
		}

		// Formats the creation date as month/day/year with US digits, e.g. "Posted on 03/07/2014".
		SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy",Locale.US);
		mTxtPostedOn.setText("Posted on " + format.format(this.getBlert().getCreatedAt()));

		// Species and waterbody rows appear only when the object has a positive id; otherwise the
		// whole row is hidden.
		if(this.getBlert().getSpecie() != null  && this.getBlert().getSpecie().getId() > 0){
			mSpecieLayout.setVisibility(View.VISIBLE);
			mTxtBottomFishType.setText(this.getBlert().getSpecie().getName());
		}else{
			mSpecieLayout.setVisibility(View.GONE);
		}

		if(this.getBlert().getWaterbody() != null && this.getBlert().getWaterbody().getId() > 0){
			mWaterbodyLayout.setVisibility(View.VISIBLE);
			mTxtWaterbody.setText(this.getBlert().getWaterbody().getName());
			mTxtWaterbodyState.setText(this.getBlert().getWaterbody().getState());
		}else{
			mWaterbodyLayout.setVisibility(View.GONE);
		}

		// Each image is taken from the picture cache when present; otherwise a download starts and
		// its id is stored for imageReceived.
		Bitmap userPhoto = FSPictureAPIHelper.getInstance().getImageFromCache(this.getBlert().getUser().getAvatar().getStamp());
		if(userPhoto != null){
			mImgTopUser.setImageBitmap(userPhoto);
		}else{
			mUserTopPhotoId = FSPictureAPIHelper.getInstance().getImage(getActivity(), this, this.getBlert().getUser().getAvatar().getStamp(), true, true);
		}

		// The header photo is the first photo of the blert; with no photos the main image stays
		// cleared.
		if(this.getBlert().getPhotos().size() > 0){
			userPhoto = FSPictureAPIHelper.getInstance().getImageFromCache(this.getBlert().getPhotos().get(0).getImage().getUrl());
			if(userPhoto != null){
				mImgTopMain.setImageBitmap(userPhoto);
			}else{
				mBlertTopPhotoId = FSPictureAPIHelper.getInstance().getImage(getActivity(), this, this.getBlert().getPhotos().get(0).getImage().getUrl(), true, true);
			}
		}

		// The bottom avatar uses the same stamp as the top one but keeps its own request id, so
		// each ImageView is filled by its own response.
		userPhoto = FSPictureAPIHelper.getInstance().getImageFromCache(this.getBlert().getUser().getAvatar().getStamp());
		if(userPhoto != null){
			mImgBottomUser.setImageBitmap(userPhoto);
		}else{
			mUserBottomPhotoId = FSPictureAPIHelper.getInstance().getImage(getActivity(), this, this.getBlert().getUser().getAvatar().getStamp(), true, true);
		}
	}

	@Override
	public void imageReceived(String id, int resultCode, Bitmap bmp) {
		// A null bitmap leaves the ImageView cleared; one id may match several fields, filling
		// each of them.
		if(bmp != null){
			if(mBlertTopPhotoId != null && mBlertTopPhotoId.equals(id)){
				mImgTopMain.setImageBitmap(bmp);
			}

			if(mUserTopPhotoId != null && mUserTopPhotoId.equals(id)){
				mImgTopUser.setImageBitmap(bmp);
			}

			if(mUserBottomPhotoId != null && mUserBottomPhotoId.equals(id)){
				mImgBottomUser.setImageBitmap(bmp);
			}		
		}
	}

	@Override
	public void dataReceived(String id, int resultCode, int responseType, FSResponse response) {
		// Failed requests are ignored, so the views keep their current state.
		if(resultCode == FPSWebAPIIntentService.HTTP_SUCCESS){
			if(id.equals(mCommentId)) {
				FSResponse_CommentArray responseArray = (FSResponse_CommentArray) response;
				mComments = responseArray.getComments();
				// The page holds at most three comments; the metadata gives the blert's total.
				if(mComments != null && response.getMetadata().getTotalResults() != mBlert.getCommentCount()) {
					mBlert.setCommentCount(response.getMetadata().getTotalResults());
					mBlert.setUpdatedAt(new Date());
					FSObjectManager.getInstance().updateBlert(mBlert);
				}
				if(mComments != null) {
					this.setupComments();
				}
			} else if(id.equals(mAddToHighlightReelId)) {
				// The checkbox was already toggled by the tap; on success the blert's featured
				// flag is saved and the checkbox set to match it.
				mBlert.setFeatured(true);
				mBlert.setUpdatedAt(new Date());
				FSObjectManager.getInstance().updateBlert(mBlert);
				mChkIncludeInHighlightReel.setChecked(mBlert.getFeatured());
			} else if(id.equals(mRemoveFromHighlightReelId)) {
				mBlert.setFeatured(false);
				mBlert.setUpdatedAt(new Date());
				FSObjectManager.getInstance().updateBlert(mBlert);
				mChkIncludeInHighlightReel.setChecked(mBlert.getFeatured());
			}
		}
	}

	// * * * * DATA HELPER METHODS * * * * 
	public FSObject_Blert getBlert() {
		return mBlert;
	}

	// * * * * DATA HELPER CODE * * * * 
	public void setGiveCred(boolean give){
		if(give){
			mBtnTopGiveCredSelected.setText(String.format(this.getResources().getString(R.string.give_cred_x), this.getBlert().getCredCount()));
		}else{
			mBtnTopGiveCredSelected.setText(String.format(this.getResources().getString(R.string.remove_cred_x), this.getBlert().getCredCount()));
		}

		if(this.getBlert().getCredCount() <= 0){
			mViewCreddersLayout.setVisibility(View.GONE);
		}else{
			mViewCreddersLayout.setVisibility(View.VISIBLE);
			mTxtGivenCredBy.setText(String.format(this.getResources().getString(R.string.given_cred_by), this.getBlert().getCredCount()));
		}
	}

	// * * * * EVENT CODE * * * * 

	private void userSelectedGiveCred(){
		// Proceeds only when promptIfNotAuthenticated returns true, and sends the opposite of the
		// current cred state.
		if(FSAuthController.getInstance().promptIfNotAuthenticated(getActivity())) {
			mSetCredId = FSCredHelper.getInstance().setValue(mBlert.getId(), !mHasUserGivenCred);
			// When giving cred, success is shown at once and the button switches to its remove
			// label while mHasUserGivenCred is still false; removing cred waits for the broadcast.
			if(!mHasUserGivenCred) {
				FSCredHelper.getInstance().alertUserOfSuccess();
				setGiveCred(mHasUserGivenCred);
			}
		}
	}

	/**
	 * Handles every cred value broadcast for this blert, both answers to setValue and plain
	 * fetches from onStart.
	 */
	private BroadcastReceiver mCredValueReceiver = new BroadcastReceiver() { 
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean hasUserGivenCred = FSCredHelper.getInstance().getValue(intent);
			String fetchId = FSCredHelper.getInstance().getFetchId(intent);
			// Only the answer to the user's own toggle changes the count, and only when the state
			// really changed, e.g. 5 with cred not given becomes 6 after giving; other broadcasts
			// just adopt the value.
			if(fetchId.equals(mSetCredId)) {
				if(mHasUserGivenCred != hasUserGivenCred) {
					int credCount = ((hasUserGivenCred) ? (mBlert.getCredCount() + 1) : (mBlert.getCredCount() - 1));
					mBlert.setCredCount(credCount);
					mBlert.setUpdatedAt(new Date());
					FSObjectManager.getInstance().updateBlert(mBlert);
				}
				mHasUserGivenCred = hasUserGivenCred;
			} else {
				mHasUserGivenCred = hasUserGivenCred;
			}

			// A user who has given cred implies at least one cred, so a count of 0 is raised to 1
			// and saved.
			if(mHasUserGivenCred && mBlert.getCredCount() == 0) {
				mBlert.setCredCount(1);
				mBlert.setUpdatedAt(new Date());
				FSObjectManager.getInstance().updateBlert(mBlert);
			}

			// Redraws the button and credders row from the settled state and count.
			setGiveCred(!mHasUserGivenCred);
		}
	};

	private void userSelectedUser(FSObject_User user){
		Intent i = FSUserProfile2_1Activity.createUserIntent(new Intent(getActivity(), FSUserProfile2_1Activity.class), user);
		startActivity(i);
		getActivity().overridePendingTransition(R.anim.anim_enter_from_right, R.anim.anim_leave_to_left);
	}

	private void userSelectedSpecie(){
		Intent i = FSBlertGenericActivity.createSpecieIntent(new Intent(getActivity(), FSBlertGenericActivity.class), mBlert.getSpecie());
		startActivity(i);
		getActivity().overridePendingTransition(R.anim.anim_enter_from_right, R.anim.anim_leave_to_left);	
	}

	private void userSelectedWaterbody(){
		Intent i = FSLocaleProfile3_3Activity.createLocaleIntent(new Intent(getActivity(), FSLocaleProfile3_3Activity.class), mBlert.getWaterbody());
		startActivity(i);
		getActivity().overridePendingTransition(R.anim.anim_enter_from_right, R.anim.anim_leave_to_left);	

	}

	private void userSelectedGivenCred(){
		Intent i = FSUserGenericActivity.createCredderListIntent(new Intent(getActivity(), FSUserGenericActivity.class), mBlert);		
		startActivity(i);
		getActivity().overridePendingTransition(R.anim.anim_enter_from_right, R.anim.anim_leave_to_left);
	}
	
	private void userSelectedInAppPurchase() {
		FSAuthController.getInstance().promptIfNotGoldMember(getActivity());
	}

	private void userSelectedMap(){
		double latitude = mBlert.getLatitude();
		// Starts from the blert's own coordinates; the flag passed to the map screen says whether
		// the viewer owns the blert.
		double longitude = mBlert.getLongitude();
		// Without a location value of its own, the blert's waterbody coordinates are used, as in
		// onResume.
		if(!mBlert.doesBlertHaveLocationValue() && mBlert.getWaterbody() != null){
			latitude = mBlert.getWaterbody().getLatitude();
			longitude = mBlert.getWaterbody().getLongitude();
		}

		Intent i = FSMapActivity.createMapIntent(new Intent(getActivity(), FSMapActivity.class), latitude, longitude, mBlert.isMyBlert(), false);		
		startActivity(i);
	}

	private void userSelectedShowComments(){
		// Comments require a signed-in user; the loaded page is handed to the comment screen in
		// reverse order.
		if(FSAuthController.getInstance().promptIfNotAuthenticated(getActivity())) {
			ArrayList<FSObject_Comment> comments = null;
			if(mComments != null) {
				comments = new ArrayList<FSObject_Comment>(mComments.size());
				for(int i = mComments.size() - 1; i >= 0; --i) {
					comments.add(mComments.get(i));
				}
			}
			Intent i = FSCommentActivity.createCommentIntent(new Intent(getActivity(), FSCommentActivity.class), mBlert, comments);
			startActivity(i);
			getActivity().overridePendingTransition(R.anim.anim_enter_from_right, R.anim.anim_leave_to_left);
		}
	}

	private void userSelectedHighlightReel(){
		// The checkbox already shows the new state when this runs, so a checked box means add and
		// an unchecked one means remove.
		if(mChkIncludeInHighlightReel.isChecked()){
			mAddToHighlightReelId = FSWebAPIServiceHelper.getInstance().addBlertToHighlightReel(this, mBlert.getId(), false, false);
		}else{
			mRemoveFromHighlightReelId = FSWebAPIServiceHelper.getInstance().removeBlertToHighlightReel(this, mBlert.getId(), false, false);
		}
	}

	// * * * * COMMENT CODE * * * * 
	protected void setupComments(){
		if(mComments != null) {
			// The counts are the blert's total (set from the metadata in dataReceived); the list
			// holds only the latest comments.
			mBtnCommentSelected.setText(String.format(getResources().getString(R.string.comments_x), mBlert.getCommentCount()));
			// Filtering happens before the size check, so a page of only deleted comments draws
			// nothing.
			mComments = FSObjectManager.getInstance().filterDeletedComments(mComments);
			
			// Every view is inserted at index 0, so the last added sits on top: the final order is
			// header, comment 2, comment 1, comment 0, then the "see all" button.
			mViewCommentLayout.removeAllViews();
			if(mComments.size() != 0) {
				float scale =  getResources().getDisplayMetrics().density;
				// Converts 40 dp to pixels with rounding, e.g. density 2.0 gives 80 px.
				int pixels =  (int) (40 * scale + 0.5f);

				Button seeAllCommentsButton = new Button(getActivity());
				seeAllCommentsButton.setText(String.format(getResources().getString(R.string.see_all_x_comments), mBlert.getCommentCount()));
				seeAllCommentsButton.setTextColor(getResources().getColor(R.color.blue));
				seeAllCommentsButton.setBackgroundResource(R.drawable.background_blert_details);
				seeAllCommentsButton.setTextSize(16f);
				seeAllCommentsButton.setTypeface(Typeface.DEFAULT_BOLD);
				seeAllCommentsButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, pixels));

				mViewCommentLayout.addView(seeAllCommentsButton, 0);
				seeAllCommentsButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						userSelectedShowComments();
					}
				});

				int commentCount = mComments.size();
				// Draws at most three comments even if the page holds more.
				if(commentCount > 3) {
					commentCount = 3;
				}
				for(int i = 0; i < commentCount; ++i) {
					FSObject_Comment comment = mComments.get(i);

					LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					FSCommentViewCell commentCell = (FSCommentViewCell) inflater.inflate(R.layout.comment_cell, null);
					if(commentCell != null) {
						commentCell.setComment(comment, getActivity(), this);
						mViewCommentLayout.addView(commentCell, 0);
					}
				}

				// The header height is 30 dp, e.g. 60 px at density 2.0.
				pixels =  (int) (30 * scale + 0.5f);
				TextView commentsHeader = new TextView(getActivity());
				commentsHeader.setText(String.format(getResources().getString(R.string.comments_x), mBlert.getCommentCount()));
				commentsHeader.setTextSize(18f);
				commentsHeader.setGravity(Gravity.CENTER_VERTICAL);
				commentsHeader.setBackgroundColor(Color.WHITE);
				commentsHeader.setTextColor(Color.BLACK);
				commentsHeader.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, pixels));
				mViewCommentLayout.addView(commentsHeader, 0);
			}
		}
	}

	@Override
	public void FSCommentViewCell_userDidSelectComment(FSObject_Comment comment) {
		userSelectedUser(comment.getUser());
	}

	@Override
	public void FSCommentViewCell_userDidSelectDeleteComment(FSObject_Comment comment) {
		// Do nothing, not relevant here
	}

	@Override
	public void FSCommentViewCell_userDidSelectUsername(String username) {
		if(username != null) {
			FSObject_User selectedUser = null;
			// Looks for the name among the comment authors first, then the blert author; a found
			// user opens the profile from the full user object.
			for(int i = 0; selectedUser == null && i < mComments.size(); ++i) {
				FSObject_Comment comment = mComments.get(i);
				if(username.equals(comment.getUser().getName())) {
					selectedUser = comment.getUser();
				}
			}
			if(selectedUser == null && username.equals(mBlert.getUser().getName())) {
				selectedUser = mBlert.getUser();
			}
			if(selectedUser != null) {
				Intent intent = FSUserProfile2_1Activity.createUserIntent(new Intent(getActivity(), FSUserProfile2_1Activity.class), selectedUser);
				getActivity().startActivity(intent);
				getActivity().overridePendingTransition(R.anim.anim_enter_from_right, R.anim.anim_leave_to_left);
			} else {
				// An unknown name opens the profile by username alone.
				Intent intent = FSUserProfile2_1Activity.createUserNameIntent(new Intent(getActivity(), FSUserProfile2_1Activity.class), username);
				getActivity().startActivity(intent);
				getActivity().overridePendingTransition(R.anim.anim_enter_from_right, R.anim.anim_leave_to_left);
			}
		}
	}
	
	private class UserClickableSpan extends ClickableSpan {
		String mUsername = null;

		public UserClickableSpan(String username) {
			mUsername = username;
		}

		@Override
		public void onClick(View widget) {
			Intent intent = FSUserProfile2_1Activity.createUserNameIntent(new Intent(getActivity(), FSUserProfile2_1Activity.class), mUsername);
			getActivity().startActivity(intent);
			getActivity().overridePendingTransition(R.anim.anim_enter_from_right, R.anim.anim_leave_to_left);
		}
	}

	private class HTTPClickableSpan extends ClickableSpan {
		String mUrl = null;

		public HTTPClickableSpan(String url) {
			mUrl = url;
		}

		@Override
		public void onClick(View widget) {
			try{
				Intent i = new Intent("android.intent.action.VIEW");
				i.setData(Uri.parse(mUrl));
				getActivity().startActivity(i);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(getActivity(), "An error occurred while trying to open " + mUrl, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
