package com.lorveno.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * One row of the profile blert grids: three equal-width blert cells side by side.
 */
public class FSUserProfile2_1BlertRowGrid extends LinearLayout {

	public FSUserProfile2_1BlertRowGrid(Context context) {
		super(context);
	}

	public FSUserProfile2_1BlertRowGrid(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FSUserProfile2_1BlertRowGrid(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * index is the column, 0 to 2.
	 */
	public FSBlertGridViewCell getGridViewCell(int index) {
		return (FSBlertGridViewCell)getChildAt(index);
	}
}
