/*
 * Shows blerts as text rows. The adapter inflates or reuses a blert_text_cell, fills in the title,
 * body and an info line, sends taps to the inherited selection callback and passes each drawn
 * position to checkNeedsMoreData.
 */
package com.lorveno.common.fragments;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorveno.common.R;
import com.lorveno.common.objects.FSObject_Blert;
import com.lorveno.common.utilities.FSUtil;

/**
 * Text-only list for the question forum: each row shows the title, the text and who asked when.
 * Otherwise it behaves as FSBlertListViewFragment.
 */
public class FSBlertTextViewFragment extends FSBlertListViewFragment {

	@Override
	protected BaseAdapter createAdapter() {
		return new BlertTextAdapter();
	}

	private class BlertTextAdapter extends BlertAdapter {
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View cell = convertView;
			if (cell == null) {
				cell = getActivity().getLayoutInflater().inflate(R.layout.blert_text_cell, parent, false);
			}

			// The info format takes the author's name, a relative age, the comment count and the
			// cred count, in that order.
			final FSObject_Blert blert = (FSObject_Blert) getItem(position);
			((TextView) cell.findViewById(R.id.text_title)).setText(blert.getSecondaryText());
			((TextView) cell.findViewById(R.id.text_body)).setText(blert.getBody());
			((TextView) cell.findViewById(R.id.text_info)).setText(String.format(getResources().getString(R.string.text_blert_info),
					blert.getUser().getName(), FSUtil.relativeDateString(blert.getCreatedAt()), blert.getCommentCount(), blert.getCredCount()));

			// Set on every draw, because a recycled cell would otherwise keep the listener for the
			// blert it showed before.
			cell.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					BlertMainFragmentCallback_blertSelected(v, blert);
				}
			});

			checkNeedsMoreData(position);

			return cell;
		}
	}
}
