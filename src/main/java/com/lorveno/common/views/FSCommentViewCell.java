package com.lorveno.common.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorveno.common.R;
import com.lorveno.common.objects.FSObject_Comment;
import com.lorveno.common.utilities.FSUtil;
import com.lorveno.common.web.FSPictureAPIHelper;

/**
 * Comment list cell, reused across rows. setComment rebinds only when handed a different comment.
 */
public class FSCommentViewCell extends RelativeLayout implements FSPictureAPIHelper.PictureServiceHelperCallback {

	/**
	 * Delegate should be implemented by the fragment/activity when they create a comment cell.
	 * It will inform the fragment when the user selects a comment or username within a comment.
	 */
	public interface FSCommentViewCellInterface {
		public void FSCommentViewCell_userDidSelectComment(FSObject_Comment comment);
		public void FSCommentViewCell_userDidSelectUsername(String username);
		public void FSCommentViewCell_userDidSelectDeleteComment(FSObject_Comment comment);
	}

	private FSObject_Comment mComment;
	private GestureDetector mDetector;
	private String mUserPhotoId = null;
	private boolean mIsDeleteable = false; // Can this comment cell be deleted by the logged in user?
	private boolean mIsDeleteShown = false; // Should the delete button be shown?
	
	FSCommentViewCellInterface mDelegate = null;
	
    /**
     * Clickable span created programatically for each @username in a comment body.
     * This will allow us to detect clicking on the username.
     */
    private class UsernameClickableSpan extends ClickableSpan {
        String mUsername=null;
        public UsernameClickableSpan(String username) {
            mUsername=username;
        }
        @Override
        public void onClick(View widget) {
        	if (mDelegate!=null)
        		mDelegate.FSCommentViewCell_userDidSelectUsername(mUsername);
        }
    }

	public FSCommentViewCell(Context context) {
		super(context);
	}

	public FSCommentViewCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FSCommentViewCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

    /**
     * setComment must have run before the first touch, since it creates mDetector.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) { 
    	mDetector.onTouchEvent(event);
        return true;
    }
	
    public void setComment(FSObject_Comment comment, Context context, FSCommentViewCellInterface delegate) {
    	
    	// A null comment or the same comment id leaves the cell as it is.
    	if(comment != null && (mComment==null || comment.getId()!=mComment.getId())) {

    		mComment = comment;
    		mDelegate = delegate;
    		
    		// Set up the swipe gesture listener for this cell
    		SwipeListener swipeListener = new SwipeListener();
            mDetector = new GestureDetector(this.getContext(), swipeListener);
            mDetector.setOnDoubleTapListener(swipeListener);
            
        	// Detach from the previous avatar request first so its late bitmap cannot show over
        	// this comment.
        	FSPictureAPIHelper.getInstance().removeListener(this, mUserPhotoId);
	    	ImageView userImg = (ImageView) findViewById(R.id.comment_image_user);
	    	userImg.setImageBitmap(null);

        	// Set the comment
        	TextView textBody = (TextView) findViewById(R.id.comment_txt_body);
        	String body = getComment().getBody();
        	if (body==null)
        		textBody.setText("");
        	else {
        		// Each "@" starts a clickable span that ends at the next space or the end of the
        		// body, so trailing punctuation is part of the username. Example: "hi @bob and
        		// @amy" spans 3–7 for "bob" and 12–16 for "amy". A bare "@" yields an empty
        		// username.
        		int idx = body.indexOf("@",0);
        		if (idx<0) {
        			textBody.setText(body);
        		} else {
		            SpannableStringBuilder spannable = new SpannableStringBuilder(body);
		            while (idx>=0) {
		                idx = body.indexOf("@",idx);
		                if (idx>=0) {
		                    int endIdx = body.indexOf(" ",idx+1);
		                    if (endIdx==-1) {
		                        endIdx = body.length();
		                    }
		                    spannable.setSpan(new UsernameClickableSpan(body.substring(idx+1,endIdx)), idx, endIdx, 
		                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		                    idx = endIdx;
		                }
		            }
		            textBody.setText(spannable);
		            // ClickableSpan only receives clicks when the TextView uses
		            // LinkMovementMethod.
		            textBody.setMovementMethod(LinkMovementMethod.getInstance());
        		}
        	}

        	TextView textTimeAgo = (TextView) findViewById(R.id.comment_txt_time_ago);
        	textTimeAgo.setText(FSUtil.relativeDateString(getComment().getCreatedAt()));

        	TextView textUserName = (TextView) findViewById(R.id.comment_txt_username);
        	textUserName.setText(getComment().getUser().getName());
        	
        	// Show the pro or gold badge
        	ImageView imgGold = (ImageView) findViewById(R.id.comment_image_gold);
        	ImageView imgPro = (ImageView) findViewById(R.id.comment_image_pro);
        	// Both badges are reset first because the cell is reused. Pro wins over gold when both
        	// are set.
        	imgGold.setVisibility(INVISIBLE);
        	imgPro.setVisibility(INVISIBLE);
        	
        	if (mComment.getUser().isPro()) {
        		imgPro.setVisibility(VISIBLE);
        	} else if (mComment.getUser().isGold()) {
        		imgGold.setVisibility(VISIBLE);
        	}

        	// A cached avatar is shown at once. Otherwise the request id is kept so imageReceived
        	// can match the reply.
        	Bitmap userBmp = FSPictureAPIHelper.getInstance().getImageFromCache(getComment().getUser().getAvatar().getUrl());
        	if(userBmp!=null)
        	{
        		userImg = (ImageView) findViewById(R.id.comment_image_user);
        		userImg.setImageBitmap(userBmp);
        	}
        	else
        	{
        		mUserPhotoId = FSPictureAPIHelper.getInstance().getImage(context, this, getComment().getUser().getAvatar().getUrl(), true, true);
        	}
        	
        	// Make our delete button not visible
        	setDeleteable(false);
    	}
    }

    public FSObject_Comment getComment() {
        return mComment;
    }
    
	@Override
	public void imageReceived(String requestId, int statusCode, Bitmap bmp) {
		
		if (mUserPhotoId!=null && mUserPhotoId.equals(requestId))
		{
        	ImageView image = (ImageView) findViewById(R.id.comment_image_user);
        	if(image!=null)
        	{
        		image.setImageBitmap(bmp);
        	}
		}
	}    
	
	/**
	 * The swipe listener handles when a user taps on the comment.
	 * This passes a callback to the delegate. 
	 */
    public class SwipeListener extends GestureDetector.SimpleOnGestureListener {
    	
    	// Called when a user just taps on the comment
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
        	if (mDelegate!=null)
        		mDelegate.FSCommentViewCell_userDidSelectComment(getComment());
            return true;
        }

        // Toggle the delete button when the user double taps
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			
			// mIsDeleteable, set through setIsDeleteable, gates the toggle. A second double tap
			// hides the button again because mIsDeleteShown is then true.
			if (mIsDeleteable)
			{
				// If the comment isn't deletable, don't show the button
				mIsDeleteShown = !mIsDeleteShown && mComment.canAuthedUserDelete();
				setDeleteable(mIsDeleteShown);
			}
			else
			{
				// Turn off the button
				setDeleteable(false);
			}
			
			return true;
		}
    }	
    
    /**
     * Keeps mIsDeleteShown equal to the button's visibility. A new click listener is attached each
     * time the button is shown, and hiding uses INVISIBLE so the layout space stays.
     */
    private void setDeleteable(boolean deleteable) {

    	Button deleteButton = (Button) findViewById(R.id.close_button);
    	if (deleteable) {
    		deleteButton.setVisibility(View.VISIBLE);
    		deleteButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// User clicked delete
					if (mDelegate!=null)
						mDelegate.FSCommentViewCell_userDidSelectDeleteComment(getComment());
				}
    		});
    	} else {
    		deleteButton.setVisibility(View.INVISIBLE);
    	}
    	
    	mIsDeleteShown = deleteable;
    }
    
    /**
     * Only gates the double-tap toggle and does not show or hide the button by itself. setComment
     * does not reset it.
     */
    public void setIsDeleteable(boolean canDelete) {
    	this.mIsDeleteable = canDelete;
    }
}
