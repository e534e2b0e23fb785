/*
 * Shows one private message as a chat row with its body, relative time, sender name and avatar.
 * These go on the left side when the sender's id equals the non-authed user's id, and on the right
 * side otherwise. setPrivateMessage binds a message and builds the gesture detector that
 * onTouchEvent feeds: a single tap reports selection to the delegate, and a double tap toggles the
 * delete or flag button. The avatar comes from the picture helper's cache or from a request whose
 * id is kept in mUserPhotoId and matched in imageReceived. setIsDeleteable and setIsFlaggable only
 * permit the toggles, while setDeleteable and setFlaggable actually show or hide the buttons.
 */
package com.lorveno.common.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorveno.common.R;
import com.lorveno.common.objects.FSObject_PrivateMessage;
import com.lorveno.common.utilities.FSUtil;
import com.lorveno.common.web.FSPictureAPIHelper;

public class FSPrivateMessageViewCell extends RelativeLayout implements FSPictureAPIHelper.PictureServiceHelperCallback
{
	
	public interface FSPrivateMessageViewCellInterface 
	{
		void FSPrivateMessageViewCell_useDidSelectPrivateMessage(FSObject_PrivateMessage privateMessage);
		void FSPrivateMessageViewCell_useDidSelectDeletePrivateMessage(FSObject_PrivateMessage privateMessage);
		void FSPrivateMessageViewCell_useDidSelectFlagPrivateMessage(FSObject_PrivateMessage privateMessage);
	}
	
	private FSObject_PrivateMessage mPrivateMessage;
	/**
	 * Created in setPrivateMessage, so touch handling needs a message to have been bound first.
	 */
	private GestureDetector mDetector;
	/**
	 * Id returned by the picture helper for the pending avatar load. imageReceived only applies an
	 * image whose URL equals this id, and the listener for it is removed before a new message is
	 * drawn.
	 */
	private String mUserPhotoId = null;
	/**
	 * mIsDeleteable and mIsFlaggable permit the double-tap toggles; mIsDeleteShown and
	 * mIsFlagShown mirror whether each button is currently visible.
	 */
	private boolean mIsDeleteable = false;
	private boolean mIsDeleteShown = false;
	private boolean mIsFlaggable = false;
	private boolean mIsFlagShown = false;
	private FSPrivateMessageViewCellInterface mDelegate = null;
	
	
	public FSPrivateMessageViewCell(Context context)
	{
		super(context);
	}

	public FSPrivateMessageViewCell(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public FSPrivateMessageViewCell(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	

	
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	
    	// Returning true claims the gesture from its first event, so the detector receives the
    	// whole sequence it needs to tell single taps from double taps.
    	mDetector.onTouchEvent(event);
        return true;
    }
    
    public class SwipeListener extends GestureDetector.SimpleOnGestureListener {
    	
    	@Override
    	public boolean onSingleTapConfirmed(MotionEvent e) {
				
    		// This callback fires only after a second tap has been ruled out, so a double tap does
    		// not also select the message.
    		if (mDelegate != null) mDelegate.FSPrivateMessageViewCell_useDidSelectPrivateMessage(getPrivateMessage());
				
    		return true;
    	}
    	
    	@Override
    	public boolean onDoubleTap(MotionEvent e) {
    		
    		// Delete and flag toggle on the same double tap but exclude each other: delete can
    		// show only when the authed user may delete, and flag only when not. Example: both
    		// allowed and canAuthedUserDelete true; the first double tap shows delete and keeps
    		// flag hidden, and the second hides delete.
    		if (mIsDeleteable) {
				
				mIsDeleteShown = !mIsDeleteShown
						&& mPrivateMessage.canAuthedUserDelete();
				
				setDeleteable(mIsDeleteShown);
			} else {
				
				// A cell not marked deleteable always has its delete button hidden on a double
				// tap.
				setDeleteable(false);
			}
			
			if (mIsFlaggable) {
				
				mIsFlagShown = !mIsFlagShown
						&& !mPrivateMessage.canAuthedUserDelete();
				
				setFlaggable(mIsFlagShown);
			} else {
				
				setFlaggable(false);
			}
    		
    		return true;
    	}
    }
	
	public void setPrivateMessage(FSObject_PrivateMessage privateMessage, Context context, FSPrivateMessageViewCellInterface delegate)
	{
		if (privateMessage != null) {
			
			// Binding the same message id again is skipped, delegate included, so the current
			// button state and any pending image are kept.
			if (mPrivateMessage == null || mPrivateMessage.getId() != privateMessage.getId()) {
		
				mPrivateMessage = privateMessage;
				mDelegate = delegate;
				
				SwipeListener listener = new SwipeListener();
				mDetector = new GestureDetector(getContext(), listener);
				mDetector.setOnDoubleTapListener(listener);
					
				RelativeLayout leftContainer = (RelativeLayout)findViewById(R.id.left_user_layout);
				RelativeLayout rightContainer = (RelativeLayout)findViewById(R.id.right_user_layout);
				
				//set container visibility & unhide message time, body, and username
				if (privateMessage.getFromUser().getId() == privateMessage.getNonAuthedUser().getId()) {
					
					// The side not used is made INVISIBLE rather than GONE, so it keeps its space
					// in the row.
					leftContainer.setVisibility(View.VISIBLE);
					rightContainer.setVisibility(View.INVISIBLE);
					
					//clear out image
					FSPictureAPIHelper.getInstance().removeListener(this, mUserPhotoId);
					// The listener removal above and this blanking stop a reused cell from showing
					// the previous message's avatar while the new one loads.
					ImageView image = (ImageView)findViewById(R.id.left_private_message_image_user);
					image.setImageBitmap(null);
					
					//message body
					TextView body = (TextView)findViewById(R.id.left_private_message_txt_body);
					body.setText(getPrivateMessage().getBody());
					
					//set the post date
					TextView postDate = (TextView)findViewById(R.id.left_private_message_txt_time_ago);
					postDate.setText(FSUtil.relativeDateString(getPrivateMessage().getCreatedAt()));
					
					//set the user name
					TextView userName = (TextView)findViewById(R.id.left_private_message_txt_username);
					userName.setText(getPrivateMessage().getFromUser().getName());
					
					// A cache hit sets the avatar at once. A miss starts a load whose returned id
					// is saved, so imageReceived can match the reply.
					Bitmap userPhoto = FSPictureAPIHelper.getInstance().getImageFromCache(getPrivateMessage().getFromUser().getAvatar().getUrl()) ;
					if (userPhoto != null) {
						ImageView leftUserImage = (ImageView)findViewById(R.id.left_private_message_image_user);
						leftUserImage.setImageBitmap(userPhoto);
					} else {
						mUserPhotoId = FSPictureAPIHelper.getInstance().getImage(context, this, getPrivateMessage().getFromUser().getAvatar().getUrl(), true, true);
					}
				}
				else {
					
					leftContainer.setVisibility(View.INVISIBLE);
					rightContainer.setVisibility(View.VISIBLE);
					
					//clear out image
					FSPictureAPIHelper.getInstance().removeListener(this, mUserPhotoId);
					// The right side mirrors the left branch, using the right layout's views.
					ImageView image = (ImageView)findViewById(R.id.right_private_message_image_user);
					image.setImageBitmap(null);
					
					//message body
					TextView body = (TextView)findViewById(R.id.right_private_message_txt_body);
					body.setText(getPrivateMessage().getBody());
					
					//set the post date
					TextView postDate = (TextView)findViewById(R.id.right_private_message_txt_time_ago);
					postDate.setText(FSUtil.relativeDateString(getPrivateMessage().getCreatedAt()));
					
					//set the user name
					TextView userName = (TextView)findViewById(R.id.right_private_message_txt_username);
					userName.setText(getPrivateMessage().getFromUser().getName());

					Bitmap userPhoto = FSPictureAPIHelper.getInstance().getImageFromCache(getPrivateMessage().getFromUser().getAvatar().getUrl()) ;
					if (userPhoto != null) {
						ImageView rightUserImage = (ImageView)findViewById(R.id.right_private_message_image_user);
						rightUserImage.setImageBitmap(userPhoto);
					} else {
						mUserPhotoId = FSPictureAPIHelper.getInstance().getImage(context, this, getPrivateMessage().getFromUser().getAvatar().getUrl(), true, true);
					}
				}
				
				// A newly bound message starts with both buttons hidden. This also resets the
				// shown flags that the double-tap toggles read.
				setDeleteable(false);
				setFlaggable(false);
				
			}
		}
	}
	
	public FSObject_PrivateMessage getPrivateMessage()
	{
		return mPrivateMessage;
	}
	
	
	//
	// FSPictureAPIHelper Interface Methods
	//
	@Override
	public void imageReceived(String URL, int errorCode, Bitmap image)
	{
		// Only the reply whose URL equals the saved request id is applied. The side is chosen by
		// the same sender test as in setPrivateMessage.
		if (mUserPhotoId != null && mUserPhotoId.equals(URL)) {
			ImageView imageUser;
			if (getPrivateMessage().getFromUser().getId() == getPrivateMessage().getNonAuthedUser().getId()) {
				imageUser = (ImageView)findViewById(R.id.left_private_message_image_user);
			} else {
				imageUser = (ImageView)findViewById(R.id.right_private_message_image_user);
			}

			if (imageUser != null) {
				imageUser.setImageBitmap(image);
			}
		}
	}
	
	private void setDeleteable(boolean isDeleteable) {
		
		// INVISIBLE hides the button but keeps its space, so the row does not shift as the button
		// toggles.
		Button deleteButton = (Button)findViewById(R.id.close_button);
		
		if(isDeleteable) {
		
			deleteButton.setVisibility(View.VISIBLE);
			// The listener is set again each time the button is shown, and it reports the
			// currently bound message to the delegate.
			deleteButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					if (mDelegate != null) mDelegate.FSPrivateMessageViewCell_useDidSelectDeletePrivateMessage(getPrivateMessage());
				}
			});
			
		} else {
			
			deleteButton.setVisibility(View.INVISIBLE);
		}
		
		// Recording the state here keeps the double-tap toggle in step with calls made from
		// setPrivateMessage.
		mIsDeleteShown = isDeleteable;
	}
	
	private void setFlaggable(boolean isFlaggable) {
		
		// Same pattern as setDeleteable, for the flag button and the flag delegate call.
		Button flagButton = (Button)findViewById(R.id.flag_button);
		
		if(isFlaggable) {
		
			flagButton.setVisibility(View.VISIBLE);
			flagButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					if (mDelegate != null) mDelegate.FSPrivateMessageViewCell_useDidSelectFlagPrivateMessage(getPrivateMessage());
				}
			});
			
		} else {
			
			flagButton.setVisibility(View.INVISIBLE);
		}
		
		mIsFlagShown = isFlaggable;
	}
	
	/**
	 * Only permits the double-tap toggle; visibility changes on the next double tap, not here.
	 */
	public void setIsDeleteable(boolean isDeleteable) {
		
		mIsDeleteable = isDeleteable;
	}
	
	public void setIsFlaggable(boolean isFlaggable) {
		
		mIsFlaggable = isFlaggable;
	}
}
