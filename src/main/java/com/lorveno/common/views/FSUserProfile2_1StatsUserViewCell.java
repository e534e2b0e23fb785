package com.lorveno.common.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorveno.common.R;
import com.lorveno.common.objects.FSObject_User;
import com.lorveno.common.web.FSPictureAPIHelper;

/**
 * Row for one user: avatar and name. The button is a direct child covering the row (the stats
 * view casts the button's parent back to this cell). The user lists use this row too.
 */
public class FSUserProfile2_1StatsUserViewCell extends RelativeLayout implements FSPictureAPIHelper.PictureServiceHelperCallback {

	private FSObject_User mUser = null;
	private String mPhotoId = null;

	public FSUserProfile2_1StatsUserViewCell(Context context) {
		super(context);
	}

	public FSUserProfile2_1StatsUserViewCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FSUserProfile2_1StatsUserViewCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setUser(FSObject_User user) {
		if (user != null) {
			mUser = user;

			// a late avatar of the previous user must not land in this cell
			FSPictureAPIHelper.getInstance().removeListener(this, mPhotoId);
			ImageView image = (ImageView)findViewById(R.id.stat_user_image);
			image.setImageBitmap(null);

			TextView name = (TextView)findViewById(R.id.stat_user_name);
			name.setText(mUser.getName());

			Bitmap bmp = FSPictureAPIHelper.getInstance().getImageFromCache(mUser.getAvatar().getUrl());
			if (bmp != null) {
				image.setImageBitmap(bmp);
			} else {
				mPhotoId = FSPictureAPIHelper.getInstance().getImage(getContext(), this, mUser.getAvatar().getUrl(), true, true);
			}
		}
	}

	public FSObject_User getUser() {
		return mUser;
	}

	public Button getButton() {
		return (Button)findViewById(R.id.stat_user_button);
	}

	@Override
	public void imageReceived(String id, int resultCode, Bitmap bmp) {
		if (mPhotoId != null && mPhotoId.equals(id)) {
			ImageView image = (ImageView)findViewById(R.id.stat_user_image);
			if (image != null) {
				image.setImageBitmap(bmp);
			}
		}
	}
}
