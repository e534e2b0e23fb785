/*
 * A list row that shows a conversation through its last private message: body, relative age, and
 * the other user's name and avatar. setConversation binds only when the conversation id changes,
 * builds a gesture detector, and loads the avatar from the cache or asynchronously. A single tap
 * reports the conversation to the delegate. A double tap toggles the close button, but only after
 * setIsDeleteable(true) has been called and the last message allows deletion by the logged-in
 * user. setDeleteable shows or hides the button and records that state for the next toggle.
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
import com.lorveno.common.objects.FSObject_Conversation;
import com.lorveno.common.objects.FSObject_PrivateMessage;
import com.lorveno.common.utilities.FSUtil;
import com.lorveno.common.web.FSPictureAPIHelper;

public class FSConversationViewCell extends RelativeLayout implements FSPictureAPIHelper.PictureServiceHelperCallback {

    /**
     * The cell delegate is called by the view cell when the user selects a conversation
     */
    public interface FSConversationViewCellInterface {
        public void FSConversationViewCell_userDidSelectConversation(FSObject_Conversation conversation);
    }

    private FSObject_Conversation mConversation;
    private GestureDetector mDetector;
    /**
     * Request id of the pending avatar load, matched in imageReceived and released on the next
     * bind.
     */
    private String mUserPhotoId = null;
    /**
     * Set only through setIsDeleteable; binding another conversation leaves it unchanged.
     */
    private boolean mIsDeleteable = false; // Can this conversation cell be deleted by the logged in user?
    private boolean mIsDeleteShown = false; // Should the delete button be shown?

    private FSConversationViewCellInterface mDelegate = null;

    public FSConversationViewCell(Context context) {
        super(context);
    }

    public FSConversationViewCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FSConversationViewCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The detector is created in setConversation, so a bind must happen before the first touch;
     * true is always returned so the whole gesture keeps arriving.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mDetector.onTouchEvent(event);
        return true;
    }

    public void setConversation(FSObject_Conversation conversation, Context context, FSConversationViewCellInterface delegate) {

        // A null conversation is ignored and the previous contents stay; the same id skips
        // rebinding.
        if(conversation != null && (mConversation==null || conversation.getId()!=mConversation.getId())) {

            mConversation = conversation;
            mDelegate = delegate;
            // Every displayed value comes from the last message, which must be non-null here.
            FSObject_PrivateMessage message = mConversation.getLastMessage();

            SwipeListener swipeListener = new SwipeListener();
            mDetector = new GestureDetector(this.getContext(), swipeListener);
            mDetector.setOnDoubleTapListener(swipeListener);

            // Releasing the old avatar request and blanking the image keeps a reused cell from
            // showing the previous user's picture.
            FSPictureAPIHelper.getInstance().removeListener(this, mUserPhotoId);
            ImageView userImg = (ImageView) findViewById(R.id.conversation_image_user);
            userImg.setImageBitmap(null);

            TextView textBody = (TextView) findViewById(R.id.conversation_txt_body);
            String body = message.getBody();
            textBody.setText(body);

            TextView textTimeAgo = (TextView) findViewById(R.id.conversation_txt_time_ago);
            textTimeAgo.setText(FSUtil.relativeDateString(message.getCreatedAt()));

            TextView textUserName = (TextView) findViewById(R.id.conversation_txt_username);
            textUserName.setText(message.getNonAuthedUser().getName());

            Bitmap userBmp = FSPictureAPIHelper.getInstance().getImageFromCache(message.getNonAuthedUser().getAvatar().getUrl());
            if(userBmp!=null) {
                userImg = (ImageView) findViewById(R.id.conversation_image_user);
                userImg.setImageBitmap(userBmp);
            } else {
                // The request id lets imageReceived ignore replies meant for an earlier binding.
                mUserPhotoId = FSPictureAPIHelper.getInstance().getImage(context, this, message.getNonAuthedUser().getAvatar().getUrl(), true, true);
            }

            // Make our delete button not visible
            setDeleteable(false);
        }
    }

    public FSObject_Conversation getConversation() {
        return mConversation;
    }

    @Override
    public void imageReceived(String requestId, int statusCode, Bitmap bmp) {

        // Only a reply for the current avatar request is applied; statusCode is not read.
        if (mUserPhotoId!=null && mUserPhotoId.equals(requestId))
        {
            ImageView image = (ImageView) findViewById(R.id.conversation_image_user);
            if(image!=null)
            {
                image.setImageBitmap(bmp);
            }
        }
    }

    /**
     * The swipe listener handles when a user taps on the conversation.
     * This passes a callback to the delegate.
     */
    public class SwipeListener extends GestureDetector.SimpleOnGestureListener {

        // Called when a user just taps on the conversation
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Runs only after the double-tap timeout passes, so a double tap does not also select.
            if (mDelegate!=null)
                mDelegate.FSConversationViewCell_userDidSelectConversation(getConversation());
            return true;
        }

        // Track the delete state when the user double taps
        @Override
        public boolean onDoubleTap(MotionEvent e) {

            // Shown flips from false to true only when the last message allows deletion, and from
            // true it always goes false. For example, false with permission gives true, and the
            // next double tap gives false.
            if (mIsDeleteable)
            {
                // If the last message isn't deletable, the delete state stays off
                mIsDeleteShown = !mIsDeleteShown && getConversation().getLastMessage().canAuthedUserDelete();
                // setDeleteable assigns the same value to mIsDeleteShown again.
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
     * INVISIBLE keeps the button's layout space; a fresh click listener is attached each time the
     * button is shown.
     */
    private void setDeleteable(boolean deleteable) {

        Button deleteButton = (Button) findViewById(R.id.close_button);
        if (deleteable) {
            deleteButton.setVisibility(View.VISIBLE);
            deleteButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mDelegate!=null) {
                    }
                }
            });
        } else {
            deleteButton.setVisibility(View.INVISIBLE);
        }

        // Keeps the flag matched to the button, so the next double tap toggles from what is
        // actually on screen.
        mIsDeleteShown = deleteable;
    }

    /**
     * Changes only the permission; a shown button stays until the next double tap or bind hides
     * it.
     */
    public void setIsDeleteable(boolean canDelete) {
        this.mIsDeleteable = canDelete;
    }
}
