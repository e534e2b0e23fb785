/*
 * Grid cell showing a blert's first photo, and a badge when featured display is on and the blert
 * is featured. setBlert stores the blert and the delegate that the click listener from
 * onFinishInflate reports to. It then takes the photo from the cache or requests it, keeping the
 * request ID that imageReceived checks before showing a bitmap. setEnableFeatured must come before
 * setBlert, because only setBlert applies the badge's visibility.
 */
package com.lorveno.common.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lorveno.common.R;
import com.lorveno.common.fragments.FSBlertMainInterfaces;
import com.lorveno.common.objects.FSObject_Blert;
import com.lorveno.common.web.FSPictureAPIHelper;

/**
 * Grid cell for one blert: its first photo, and a badge for a highlight-reel blert when featured
 * display is on. A tap goes to the delegate.
 */
public class FSBlertGridViewCell extends RelativeLayout implements FSPictureAPIHelper.PictureServiceHelperCallback {

	private FSBlertMainInterfaces.BlertMainFragmentCallback mDelegate = null;
	private FSObject_Blert mBlert = null;
	/**
	 * Request ID of the pending photo download; null after a cache hit, with no photos, or after a
	 * reset.
	 */
	private String mPhotoId = null;
	private boolean mEnableFeatured = false;

	public FSBlertGridViewCell(Context context) {
		super(context);
	}

	public FSBlertGridViewCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FSBlertGridViewCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap before setBlert, or with no delegate set, does nothing.
				if (mDelegate != null && mBlert != null) {
					mDelegate.BlertMainFragmentCallback_blertSelected(FSBlertGridViewCell.this, mBlert);
				}
			}
		});
	}

	public void setEnableFeatured(boolean enableFeatured) {
		mEnableFeatured = enableFeatured;
	}

	public void setBlert(FSObject_Blert blert, FSBlertMainInterfaces.BlertMainFragmentCallback delegate, Context context) {
		mDelegate = delegate;
		mBlert = blert;

		ImageView featured = (ImageView) findViewById(R.id.grid_cell_featured);
		// INVISIBLE rather than GONE keeps the badge's space, so the layout does not shift between
		// featured and plain cells.
		featured.setVisibility((mEnableFeatured && blert.getFeatured()) ? View.VISIBLE : View.INVISIBLE);

		// A late bitmap for the previous blert must not land in this reused cell.
		FSPictureAPIHelper.getInstance().removeListener(this, mPhotoId);
		mPhotoId = null;
		ImageView image = (ImageView) findViewById(R.id.grid_cell_image);
		image.setImageBitmap(null);

		// A blert without photos keeps the blank image set just above.
		if (blert.getPhotos().size() > 0) {
			String url = blert.getPhotos().get(0).getImage().getUrl();
			Bitmap bmp = FSPictureAPIHelper.getInstance().getImageFromCache(url);
			if (bmp != null) {
				image.setImageBitmap(bmp);
			} else {
				// The bitmap comes later through imageReceived, matched against this ID.
				mPhotoId = FSPictureAPIHelper.getInstance().getImage(context, this, url, true, true);
			}
		}
	}

	@Override
	public void imageReceived(String requestId, int resultCode, Bitmap bmp) {
		// Answers to an earlier request are dropped here, so a recycled cell shows only its
		// current blert's photo.
		if (mPhotoId != null && mPhotoId.equals(requestId)) {
			((ImageView) findViewById(R.id.grid_cell_image)).setImageBitmap(bmp);
		}
	}
}
