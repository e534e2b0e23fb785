/*
 * A list row that shows one blert: its waterbody name and state, species, cred and comment counts,
 * user name, relative age, three status icons, the user's avatar and the first photo. setBlert
 * fills the row only when a different blert arrives, re-registers one cred receiver under the new
 * blert id, and builds a gesture detector. A single tap or the details button reports a selection
 * to the delegate, and an authenticated double tap starts a cred fetch. Two pending fetch ids
 * chain a cred-state read into a cred write, after which the count is changed, saved and shown.
 * Images come from the cache at once, or arrive later in imageReceived matched by request id.
 */
package com.lorveno.common.views;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorveno.common.R;
import com.lorveno.common.controllers.FSAuthController;
import com.lorveno.common.fragments.FSBlertMainInterfaces;
import com.lorveno.common.objects.FSObject_Blert;
import com.lorveno.common.utilities.FSUtil;
import com.lorveno.common.web.FSCredHelper;
import com.lorveno.common.web.FSObjectManager;
import com.lorveno.common.web.FSPictureAPIHelper;

import java.util.Date;

public class FSBlertListViewCell extends RelativeLayout implements FSPictureAPIHelper.PictureServiceHelperCallback {

    /**
     * Receives selection callbacks; while null, taps and the details button do nothing.
     */
    private FSBlertMainInterfaces.BlertMainFragmentCallback mDelegate = null;
    private FSObject_Blert mBlert = null;
    /**
     * Request ids returned by getImage: imageReceived uses them to route a bitmap to the right
     * view, and setBlert uses them to drop the listener for the previous blert's request.
     */
    private String mBlertPhotoId = null;
    private String mUserPhotoId = null;
    private GestureDetector mDetector;
    /**
     * Fetch id of the pending cred-state read started by a double tap; the receiver acts only on a
     * reply with this id, then clears it.
     */
    private String mCredGetId = null;
    /**
     * Fetch id of the pending cred write, set only after a read reports no cred yet.
     */
    private String mCredSetId = null;
    
	public FSBlertListViewCell(Context context) {
		super(context);
	}

	public FSBlertListViewCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FSBlertListViewCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

    /**
     * Every event goes to the detector and true is always returned, so the cell keeps getting the
     * rest of the gesture; mDetector is created in setBlert, which must run before the first
     * touch.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) { 
    	mDetector.onTouchEvent(event);
        return true;
    }


    @Override
    protected void onDetachedFromWindow() {
    	
    	// Stops cred broadcasts reaching a detached cell; setBlert registers the receiver again on
    	// the next bind.
    	FSCredHelper.getInstance().unregisterValueReceiver(mCredValueReceiver);
    	
    	super.onDetachedFromWindow();
    }
    
    public class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
        	// The detector confirms a single tap only after the double-tap timeout passes, so a
        	// double tap never also selects; the sender passed here is this listener, not the
        	// cell.
        	if(mDelegate != null) {
        		mDelegate.BlertMainFragmentCallback_blertSelected(this, getBlert());
        	}
            return true;
        }

		/**
		 * Runs for each event of the second tap (down, moves, up); only its up asks for the cred,
		 * so one double tap starts one fetch. The cast needs the cell to live in an Activity
		 * context.
		 */
		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			
			// Ensure the user is logged in
			if (e.getActionMasked() == MotionEvent.ACTION_UP && FSAuthController.getInstance().promptIfNotAuthenticated((Activity) getContext()))
			{
				// Add a credd
				mCredGetId = FSCredHelper.getInstance().getValue(mBlert.getId());
			}
	    	
			return true;
		}

		/**
		 * Claims the down event so the detector tracks the gesture on to its tap callbacks.
		 */
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}
    }

    /**
     * Does nothing when the shown blert has the same id, so repeated binds keep image loads and
     * pending cred requests alive. On a change it drops the old registration and both pending ids
     * before registering for the new id, so replies for the old blert are not applied to this one.
     */
    public void setBlert(FSObject_Blert blert, FSBlertMainInterfaces.BlertMainFragmentCallback delegate, Context context) {
    	
    	if(mBlert==null||blert.getId()!=mBlert.getId()) {

    		mDelegate = delegate;
    		mBlert = blert;
    		
    		FSCredHelper.getInstance().unregisterValueReceiver(mCredValueReceiver);
    		mCredGetId = null;
    		mCredSetId = null;
    		FSCredHelper.getInstance().registerValueReceiver(mBlert.getId(), mCredValueReceiver);
    	
    		// Set up the double tap gesture listener for this cell
    		DoubleTapListener doubleTapListener = new DoubleTapListener();
            // One new detector per bind, with the same listener serving both single-tap and
            // double-tap callbacks.
            mDetector = new GestureDetector(this.getContext(), doubleTapListener);
            mDetector.setOnDoubleTapListener(doubleTapListener);
            
        	// Detaching from the old request and blanking the view keeps a reused cell from
        	// showing the previous blert's picture, or receiving it late, while the new one loads.
        	FSPictureAPIHelper.getInstance().removeListener(this, mUserPhotoId);
	    	ImageView image = (ImageView) findViewById(R.id.image_user);
	    	image.setImageBitmap(null);

        	FSPictureAPIHelper.getInstance().removeListener(this, mBlertPhotoId);
	    	ImageView imageMain = (ImageView) findViewById(R.id.image_main);
	    	imageMain.setImageBitmap(null);
	    	
        	TextView textCityState = (TextView) findViewById(R.id.text_city_state);
        	// Builds "name, state": name only gives "name, " and state only gives "state". With no
        	// waterbody the text becomes empty, which clears any earlier location.
        	String stringCityState = "";
        	if (getBlert().getWaterbody()!=null)
        	{
	        	if (getBlert().getWaterbody().getName()!=null)
	        		stringCityState += getBlert().getWaterbody().getName() + ", ";
	        	if (getBlert().getWaterbody().getState()!=null)
	        		stringCityState += getBlert().getWaterbody().getState();
        	}
        	textCityState.setText(stringCityState);
	    	
        	TextView textFishType = (TextView) findViewById(R.id.text_fish_type);
        	if (getBlert().getSpecie()!= null)
        		textFishType.setText(getBlert().getSpecie().getName());
        	else
        		textFishType.setText(""); // Delete in case a previous fish type was put here

        	TextView textCredCount = (TextView) findViewById(R.id.text_cred_count);
        	textCredCount.setText(String.format("%d", getBlert().getCredCount()));
        	
        	TextView textCommentCount = (TextView) findViewById(R.id.text_comment_count);
        	textCommentCount.setText(String.format("%d", getBlert().getCommentCount()));
        	
        	TextView textUserName = (TextView) findViewById(R.id.text_user_name);
        	textUserName.setText(getBlert().getUser().getName());

        	TextView textTimeAgo = (TextView) findViewById(R.id.text_time_ago);
        	textTimeAgo.setText(FSUtil.relativeDateString(getBlert().getCreatedAt()));
        	
        	// Counts how many of the three status icons are hidden; INVISIBLE keeps each icon's
        	// space in the layout.
        	int extraCount = 0;
        	
        	ImageView imgIntel = (ImageView) findViewById(R.id.img_top_intel);
        	if (mBlert.getHasIntel())
        	{
        		imgIntel.setVisibility(View.VISIBLE);
        	}
        	else
        	{
        		imgIntel.setVisibility(View.INVISIBLE);
        		extraCount++;
        	}
        	
        	ImageView imgComplete = (ImageView) findViewById(R.id.img_top_complete);
        	if (mBlert.getIsComplete())
        	{
        		imgComplete.setVisibility(View.VISIBLE);
        	}
        	else
        	{
        		imgComplete.setVisibility(View.INVISIBLE);
        		extraCount++;
        	}

        	ImageView imgLocationShared = (ImageView) findViewById(R.id.img_top_location_shared);
        	if (mBlert.getLocationPublic())
        	{
        		imgLocationShared.setVisibility(View.VISIBLE);
        	}
        	else
        	{
        		imgLocationShared.setVisibility(View.INVISIBLE);
        		extraCount++;
        	}
        	
        	RelativeLayout container = (RelativeLayout) findViewById(R.id.view_details_container);
        	// All three hidden hides the whole details container; for example, intel only leaves a
        	// count of 2, and the container stays visible.
        	if (extraCount==3)
        	{
        		container.setVisibility(View.INVISIBLE);
        	}
        	else
        	{
        		container.setVisibility(View.VISIBLE);
        	}

        	// When the user clicks on See Details, simulate a cell tap
        	Button buttonDetails = (Button) findViewById(R.id.button_see_details);
        	// The button fires the same delegate callback as a single tap, with the anonymous
        	// listener as sender.
        	buttonDetails.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v)
				{
					if(mDelegate !=null) {
		        		mDelegate.BlertMainFragmentCallback_blertSelected(this, getBlert());
					}
				}
        		
        	});

        	// A cache hit shows the avatar at once; a miss starts an async load and keeps its
        	// request id. The avatar is keyed by its stamp, the main photo by its URL.
        	Bitmap bmpUser = FSPictureAPIHelper.getInstance().getImageFromCache(getBlert().getUser().getAvatar().getStamp());
        	if(bmpUser!=null)
        	{
        		image = (ImageView) findViewById(R.id.image_user);
        		image.setImageBitmap(bmpUser);
        	}
        	else
        	{
        		mUserPhotoId = FSPictureAPIHelper.getInstance().getImage(context, this, getBlert().getUser().getAvatar().getStamp(), true, true);
        	}

        	// Only the first photo is used; with none, the main image stays blank from the earlier
        	// clear.
        	if (getBlert().getPhotos().size()>0)
        	{
        		Bitmap bmpBlert = FSPictureAPIHelper.getInstance().getImageFromCache(getBlert().getPhotos().get(0).getImage().getUrl());
	        	if(bmpBlert!=null)
	        	{
	        		imageMain = (ImageView) findViewById(R.id.image_main);
	        		imageMain.setImageBitmap(bmpBlert);
	        	}
	        	else
	        	{
	        		mBlertPhotoId = FSPictureAPIHelper.getInstance().getImage(context, this, getBlert().getPhotos().get(0).getImage().getUrl(), true, true);
	        	}
        	}
    	}
    }

    public FSObject_Blert getBlert() {
        return mBlert;
    }

	/**
	 * The blert photo id is checked first; a reply whose id matches neither current id, such as
	 * one for a blert shown before, is dropped. statusCode is not read.
	 */
	@Override
	public void imageReceived(String requestId, int statusCode, Bitmap bmp) {
		
		if (mBlertPhotoId!=null && mBlertPhotoId.equals(requestId))
		{
        	ImageView image = (ImageView) findViewById(R.id.image_main);
        	if(image!=null)
        	{
        		image.setImageBitmap(bmp);
        	}
		}
		else if (mUserPhotoId!=null && mUserPhotoId.equals(requestId))
		{
        	ImageView image = (ImageView) findViewById(R.id.image_user);
        	if(image!=null)
        	{
        		image.setImageBitmap(bmp);
        	}
		}
	}

	/**
	 * Reads the cred flag, cred id and fetch id from each broadcast and acts only when the fetch
	 * id matches one of the two pending ids.
	 */
	private BroadcastReceiver mCredValueReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) 
		{
			// Just extract our value from the intent
			boolean credGiven = FSCredHelper.getInstance().getValue(intent);
			
			int credId = FSCredHelper.getInstance().getId(intent);
			String fetchId = FSCredHelper.getInstance().getFetchId(intent);

			// The pending fetch of the cred state has returned
			if (mCredGetId!=null && mCredGetId.equals(fetchId))
			{
				// Set the credd state
				if (!credGiven)
				{
					// Post that he credded us
					mCredSetId = FSCredHelper.getInstance().setValue(credId, true);
					// Runs right after the write is sent, before its reply arrives.
					FSCredHelper.getInstance().alertUserOfSuccess();
				} else {
					// Show a Toast that they already like this Blert
					Toast.makeText(FSBlertListViewCell.this.getContext(), "You have already credded this Blert.", Toast.LENGTH_SHORT).show();						
				}
				// Clearing the read id makes any later broadcast with the same fetch id fall
				// through.
				mCredGetId = null;
			}
			else if (mCredSetId!=null && mCredSetId.equals(fetchId))			{
			
				// If they cred'd, increment cred. Otherwise subtract.
				int newCred = 0;
				// The write reply's flag sets the direction: a count of 5 becomes 6 on true, or 4
				// on false.
				if (credGiven)
				{
					newCred = mBlert.getCredCount() + 1;
				}
				else
				{
					newCred = mBlert.getCredCount() - 1;
				}
				
				// The model is updated and handed to the object manager before the label, which
				// reads the count back from mBlert.
				mBlert.setCredCount(newCred);
				mBlert.setUpdatedAt(new Date());
				FSObjectManager.getInstance().updateBlert(mBlert);

				// Update the UI
				mCredSetId = null;
				TextView textCredCount = (TextView) FSBlertListViewCell.this.findViewById(R.id.text_cred_count);
				textCredCount.setText(String.format("%d", FSBlertListViewCell.this.getBlert().getCredCount()));
			}
		}
	};
}
