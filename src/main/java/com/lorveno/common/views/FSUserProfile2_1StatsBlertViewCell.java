/*
 * Shows one blert in a stats list: the waterbody name as title, the species name as subtitle, the
 * cred count, and a thumbnail of the first photo. The thumbnail comes from the shared picture
 * helper's cache when it is there; otherwise an asynchronous request is made and its result
 * arrives in imageReceived. When the cell gets a new blert it unregisters as the helper's listener
 * for the previous request, so a reused cell stops receiving images meant for its old blert.
 */
package com.lorveno.common.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorveno.common.R;
import com.lorveno.common.objects.FSObject_Blert;
import com.lorveno.common.web.FSPictureAPIHelper;

public class FSUserProfile2_1StatsBlertViewCell  extends RelativeLayout implements FSPictureAPIHelper.PictureServiceHelperCallback {

	private FSObject_Blert mBlert = null;
	/**
	 * The id returned by the last image request; imageReceived uses it to ignore results for other
	 * requests.
	 */
	private String mPhotoId = null;
	
	public FSUserProfile2_1StatsBlertViewCell(Context context) {
		super(context);
	}
	
	public FSUserProfile2_1StatsBlertViewCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public FSUserProfile2_1StatsBlertViewCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setBlert(FSObject_Blert blert) {
		if (blert != null) {
			mBlert = blert;
			
			/* Stop listening to last blert being observed */
			FSPictureAPIHelper.getInstance().removeListener(this, mPhotoId);
			
			ImageView statBlertImage = (ImageView)findViewById(R.id.stat_blert_image);
			// Clearing first keeps the previous blert's image from showing while the new one
			// loads. It also leaves the image empty when the blert has no photos.
			statBlertImage.setImageBitmap(null);
			
			TextView title = (TextView)findViewById(R.id.stat_blert_title);
			if (mBlert.getWaterbody() != null) {
				title.setText(mBlert.getWaterbody().getName());
			} else {
				title.setText("");
			}
			
			TextView subTitle = (TextView)findViewById(R.id.stat_blert_subtitle);
			if (mBlert.getSpecie() != null) {
				subTitle.setText(mBlert.getSpecie().getName());
			} else {
				subTitle.setText("");
			}
			
			TextView credText = (TextView)findViewById(R.id.stat_blert_cred_text);
			credText.setText(String.valueOf(mBlert.getCredCount()));
			
			FSPictureAPIHelper.getInstance().removeListener(this, mPhotoId);
			
			if (mBlert.getPhotos() != null && mBlert.getPhotos().size() > 0) {
				
				Bitmap bmp = FSPictureAPIHelper.getInstance().getImageFromCache(mBlert.getPhotos().get(0).getImage().getThumb());
				if (bmp != null) {
					statBlertImage.setImageBitmap(bmp);
				} else {
					// Only the first photo's thumb is requested, and the id this returns is what
					// imageReceived matches against.
					mPhotoId = FSPictureAPIHelper.getInstance().getImage(getContext(),
							                                             this,
							                                             mBlert.getPhotos().get(0).getImage().getThumb(),
							                                             true,
							                                             true);
				}
			}
		}
	}
	
	public FSObject_Blert getBlert() {
		return mBlert;
	}
	
	public Button getButton() {
		return (Button)this.findViewById(R.id.stat_blert_button);
	}
	
	@Override
	public void imageReceived(String id, int resultCode, Bitmap bmp) {
		// A result is applied only when its id matches this cell's latest request.
		if (mPhotoId.equals(id)) {
			ImageView statBlertImage = (ImageView)findViewById(R.id.stat_blert_image);
			if (statBlertImage != null) {
				statBlertImage.setImageBitmap(bmp);
			}
		}
	}
}
