package com.lorveno.common.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorveno.common.R;

/**
 * Row of the settings list (layout settings_cell). A header row is a grey bold section title with
 * no arrow; any other row is a plain title with an arrow.
 */
public class FSSettingsViewCell extends LinearLayout {

	public FSSettingsViewCell(Context context) {
		super(context);
	}

	public FSSettingsViewCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FSSettingsViewCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setProfile(String title, boolean isHeader) {
		TextView titleView = (TextView)findViewById(R.id.settings_cell_title);
		TextView arrowView = (TextView)findViewById(R.id.settings_cell_arrow);

		titleView.setText(title);
		if (isHeader) {
			// Cells are recycled between header and normal rows, so every attribute is set both ways.
			setBackgroundResource(R.color.light_gray_color);
			titleView.setTypeface(null, Typeface.BOLD);
			arrowView.setVisibility(View.GONE);
		} else {
			// No background, so the list's pressed highlight shows through.
			setBackgroundResource(0);
			titleView.setTypeface(null, Typeface.NORMAL);
			arrowView.setVisibility(View.VISIBLE);
		}
	}
}
