/*
 * Binds a stats row from an FSObject_StatList: the title, the value as text, and an optional title
 * image. The image comes from the picture cache, or FSPictureAPIHelper downloads it and
 * imageReceived applies it only when the request ID matches mImageId. getButton gives callers the
 * covering button so they can attach a click handler.
 */
package com.lorveno.common.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorveno.common.R;
import com.lorveno.common.objects.FSObject_StatList;
import com.lorveno.common.web.FSPictureAPIHelper;

/**
 * Stats row of the list kind: an optional title image, the title and the value. The button covers
 * the row so the stats view can make a row clickable.
 */
public class FSUserProfile2_1StatsListViewCell extends RelativeLayout implements FSPictureAPIHelper.PictureServiceHelperCallback {

	private FSObject_StatList mListStat = null;
	/**
	 * Request ID of the pending title-image download, compared against each imageReceived call.
	 */
	private String mImageId = null;

	public FSUserProfile2_1StatsListViewCell(Context context) {
		super(context);
	}

	public FSUserProfile2_1StatsListViewCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FSUserProfile2_1StatsListViewCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setListStat(FSObject_StatList listStat) {
		// A null stat leaves the row as it was.
		if (listStat != null) {
			mListStat = listStat;

			TextView title = (TextView)findViewById(R.id.stat_list_title);
			title.setText(mListStat.getTitle());

			TextView value = (TextView)findViewById(R.id.stat_list_value);
			value.setText(String.valueOf(mListStat.getValue()));

			// Removes the listener of the earlier request and blanks the image before the new
			// stat's image is looked up.
			FSPictureAPIHelper.getInstance().removeListener(this, mImageId);
			ImageView image = (ImageView)findViewById(R.id.stat_list_image);
			image.setImageBitmap(null);

			// The title image is a picture URL; rows without one show no image.
			String url = mListStat.getTitleImage();
			// A null or empty URL counts as no image; GONE then frees the image's space for the
			// title.
			if (url != null && url.length() > 0) {
				image.setVisibility(View.VISIBLE);
				Bitmap bmp = FSPictureAPIHelper.getInstance().getImageFromCache(url);
				if (bmp != null) {
					image.setImageBitmap(bmp);
				} else {
					// Uses the view's own context; the bitmap arrives later through imageReceived.
					mImageId = FSPictureAPIHelper.getInstance().getImage(getContext(), this, url, true, true);
				}
			} else {
				image.setVisibility(View.GONE);
			}
		}
	}

	public Button getButton() {
		return (Button)findViewById(R.id.stat_list_button);
	}

	@Override
	public void imageReceived(String id, int resultCode, Bitmap bmp) {
		if (mImageId != null && mImageId.equals(id)) {
			ImageView image = (ImageView)findViewById(R.id.stat_list_image);
			// The lookup can give null, and then the bitmap is not applied.
			if (image != null) {
				image.setImageBitmap(bmp);
			}
		}
	}
}
