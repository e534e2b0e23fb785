/*
 * Binds one region picker row: the region's name, with the check mark shown only when the row is
 * the selected region.
 */
package com.lorveno.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorveno.common.R;
import com.lorveno.common.objects.FSObject_Region;

/**
 * Row of the region picker (layout region_cell): the region name, and a check mark on the selected
 * region.
 */
public class FSRegionViewCell extends RelativeLayout {

	public FSRegionViewCell(Context context) {
		super(context);
	}

	public FSRegionViewCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FSRegionViewCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setRegion(FSObject_Region region, boolean isSelected) {
		// Both views come from the inflated layout, so setRegion must be called after inflation,
		// and region must not be null.
		TextView name = (TextView)findViewById(R.id.region_cell_name);
		TextView check = (TextView)findViewById(R.id.region_cell_check);

		name.setText(region.getName());
		// INVISIBLE rather than GONE keeps the check's space, so the row does not shift when the
		// selection changes.
		check.setVisibility(isSelected ? View.VISIBLE : View.INVISIBLE);
	}
}
