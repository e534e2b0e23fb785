/*
 * Fills one feed row from an activity: the body text, the age from FSUtil.relativeDateString and
 * the user's avatar. The avatar comes from the picture cache when it is there; otherwise
 * FSPictureAPIHelper downloads it and imageReceived shows it later. setActivity keeps the request
 * ID of that download, and imageReceived shows only a bitmap whose ID matches it.
 */
package com.lorveno.common.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorveno.common.R;
import com.lorveno.common.objects.FSObject_Activity;
import com.lorveno.common.utilities.FSUtil;
import com.lorveno.common.web.FSPictureAPIHelper;

/**
 * Row of the activity feed: the avatar of the activity's user, the text and how long ago it
 * happened. Taps are handled by the list.
 */
public class FSActivityViewCell extends RelativeLayout implements FSPictureAPIHelper.PictureServiceHelperCallback {

	private FSObject_Activity mActivity = null;
	/**
	 * Request ID of the avatar download still pending for this row; null after a cache hit or when
	 * there is no user.
	 */
	private String mUserPhotoId = null;

	public FSActivityViewCell(Context context) {
		super(context);
	}

	public FSActivityViewCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FSActivityViewCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setActivity(FSObject_Activity activity, Context context) {
		// A null activity leaves the row showing whatever it showed before.
		if (activity != null) {
			mActivity = activity;

			// Drops the listener of the earlier request and blanks the image first, so a reused
			// row never keeps the previous avatar.
			FSPictureAPIHelper.getInstance().removeListener(this, mUserPhotoId);
			mUserPhotoId = null;
			ImageView image = (ImageView)findViewById(R.id.activity_image_user);
			image.setImageBitmap(null);

			TextView body = (TextView)findViewById(R.id.activity_txt_body);
			body.setText(mActivity.getBody());

			TextView timeAgo = (TextView)findViewById(R.id.activity_txt_time_ago);
			// An activity without a creation date shows an empty age.
			timeAgo.setText(mActivity.getCreatedAt() != null ? FSUtil.relativeDateString(mActivity.getCreatedAt()) : "");

			// An activity may come without a user; the row then has no avatar.
			if (mActivity.getUser() != null) {
				String url = mActivity.getUser().getAvatar().getUrl();
				Bitmap bmp = FSPictureAPIHelper.getInstance().getImageFromCache(url);
				if (bmp != null) {
					image.setImageBitmap(bmp);
				} else {
					// The returned ID is matched against later imageReceived calls; the bitmap
					// arrives there.
					mUserPhotoId = FSPictureAPIHelper.getInstance().getImage(context, this, url, true, true);
				}
			}
		}
	}

	@Override
	public void imageReceived(String id, int resultCode, Bitmap bmp) {
		// A bitmap for an older request, or one arriving after a cache hit cleared the ID, is
		// ignored.
		if (mUserPhotoId != null && mUserPhotoId.equals(id)) {
			ImageView image = (ImageView)findViewById(R.id.activity_image_user);
			if (image != null) {
				image.setImageBitmap(bmp);
			}
		}
	}
}
