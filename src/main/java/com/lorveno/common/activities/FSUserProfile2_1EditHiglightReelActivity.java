/*
 * Builds the list fragment only on a fresh start and passes it the user from the intent; the
 * fragment manager re-adds it after recreation. The fragment pages in the user's blerts through
 * FSPagingListFragment and keeps them in mBlerts, which its adapter wraps directly. A tap sends an
 * add or remove request and records it in mPendingChanges. dataReceived splits replies by request
 * id: reel changes flip the blert's featured flag on success, and every other reply goes to the
 * paging superclass.
 */
package com.lorveno.common.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;

import com.lorveno.common.R;
import com.lorveno.common.fragments.FSPagingListFragment;
import com.lorveno.common.objects.FSObject_Blert;
import com.lorveno.common.objects.FSObject_User;
import com.lorveno.common.objects.FSResponse;
import com.lorveno.common.objects.FSResponse_BlertArray;
import com.lorveno.common.views.FSUserProfile2_1StatsBlertViewCell;
import com.lorveno.common.web.FPSWebAPIIntentService;
import com.lorveno.common.web.FSObjectManager;
import com.lorveno.common.web.FSWebAPIServiceHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Edits one's highlight reel: lists the user's blerts with a check mark on the featured ones. A tap
 * on a row adds the blert to the reel or removes it. Opened only for one's own gold profile.
 */
public class FSUserProfile2_1EditHiglightReelActivity extends FSBaseHomeFragmentActivity {

	private static final String USER_PARAM = "user";
	private static final String FRAGMENT = "fragmentTag";

	public static Intent createUserIntent(Intent i, FSObject_User user) {
		i.putExtra(USER_PARAM, user);
		return i;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_highlight_reel);

		// the fragment manager re-adds the list after recreation
		if (savedInstanceState == null) {
			// The user goes through the fragment arguments, which outlive recreation, so onCreate
			// can read it again each time.
			Bundle arguments = new Bundle();
			arguments.putParcelable(USER_PARAM, getIntent().getParcelableExtra(USER_PARAM));
			HighlightReelListFragment fragment = new HighlightReelListFragment();
			fragment.setArguments(arguments);

			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(R.id.activity_edit_highlight_reel_frag_container, fragment, FRAGMENT);
			ft.commit();
		}

		if (getActionBar() != null) {
			getActionBar().setTitle(getResources().getString(R.string.edit_highlight_reel));
		}
	}

	/**
	 * The user's blerts, page by page, each with its featured state.
	 */
	public static class HighlightReelListFragment extends FSPagingListFragment {

		protected static final int mPageSize = 20;

		private FSObject_User mUser;
		private ArrayList<FSObject_Blert> mBlerts = null;
		private BlertArrayAdapter mAdapter = null;
		// add or remove requests in flight, by request id
		private final HashMap<String, FSObject_Blert> mPendingChanges = new HashMap<String, FSObject_Blert>();

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// A user is required here, because fetchPageOfItems reads its id.
			mUser = getArguments().getParcelable(USER_PARAM);
			// On a fresh fragment the list starts empty; after recreation it is left for
			// onViewStateRestored to fill from the saved state.
			if (savedInstanceState == null && mBlerts == null) {
				mBlerts = new ArrayList<FSObject_Blert>();
			}
		}

		@Override
		public void onViewStateRestored(Bundle savedInstanceState) {
			super.onViewStateRestored(savedInstanceState);
			if (savedInstanceState != null) {
				// This runs before onStart, so the adapter built there wraps the restored blerts.
				mBlerts = savedInstanceState.getParcelableArrayList("blerts");
			}
		}

		@Override
		public void onSaveInstanceState(Bundle savedInstanceState) {
			super.onSaveInstanceState(savedInstanceState);
			savedInstanceState.putParcelableArrayList("blerts", mBlerts);
		}

		@Override
		public void onStart() {
			super.onStart();
			// This covers a saved state that held no list.
			if (mBlerts == null) {
				mBlerts = new ArrayList<FSObject_Blert>();
			}
			// Because the adapter wraps mBlerts itself, parseResponse and clearItems only change
			// the list and then notify.
			mAdapter = new BlertArrayAdapter(mBlerts);
			setListAdapter(mAdapter);
		}

		@Override
		public void onListItemClick(ListView l, View v, int position, long id) {
			// The position indexes mBlerts directly, as the adapter shows that same list.
			FSObject_Blert blert = mBlerts.get(position);

			// one change per blert at a time
			if (mPendingChanges.containsValue(blert)) {
				// A second tap on a blert whose change is still pending is ignored, so two
				// opposite requests cannot overlap.
				return;
			}

			String requestId;
			// A featured blert is removed from the reel and any other is added; the request id
			// lets dataReceived find the blert again.
			if (blert.getFeatured()) {
				requestId = FSWebAPIServiceHelper.getInstance().removeBlertToHighlightReel(this, blert.getId(), false, true);
			} else {
				requestId = FSWebAPIServiceHelper.getInstance().addBlertToHighlightReel(this, blert.getId(), false, true);
			}
			mPendingChanges.put(requestId, blert);
		}

		@Override
		protected String fetchPageOfItems() {
			// mPageNumber and mShouldUseCache are kept by FSPagingListFragment.
			return FSWebAPIServiceHelper.getInstance().getBlertSearchUser(this, mUser.getId(), mPageNumber, mPageSize, mShouldUseCache, true);
		}

		@Override
		protected int parseResponse(FSResponse response) {
			ArrayList<FSObject_Blert> blerts = ((FSResponse_BlertArray) response).getBlerts();
			mBlerts.addAll(blerts);
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
			// The page's size is returned to the paging superclass.
			return blerts.size();
		}

		@Override
		protected void clearItems() {
			if (mBlerts != null) {
				mBlerts.clear();
			}
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
		}

		@Override
		public void dataReceived(String requestId, int resultCode, int responseType, FSResponse response) {
			// remove gives null for any id that is not a reel change, such as a page fetch, and
			// those go to the superclass.
			FSObject_Blert blert = mPendingChanges.remove(requestId);
			if (blert != null) {
				// On success the new state is stored, as the blert detail screen does.
				if (resultCode == FPSWebAPIIntentService.HTTP_SUCCESS) {
					// The flag is flipped here rather than read from the reply; on failure the
					// blert keeps its state and can be tapped again.
					blert.setFeatured(!blert.getFeatured());
					blert.setUpdatedAt(new Date());
					FSObjectManager.getInstance().updateBlert(blert);
					if (mAdapter != null) {
						mAdapter.notifyDataSetChanged();
					}
				}
			} else {
				super.dataReceived(requestId, resultCode, responseType, response);
			}
		}

		private class BlertArrayAdapter extends ArrayAdapter<FSObject_Blert> {

			public BlertArrayAdapter(ArrayList<FSObject_Blert> blerts) {
				super(getActivity(), 0, blerts);
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = getActivity().getLayoutInflater().inflate(R.layout.highlight_reel_cell, parent, false);
					// the list handles the taps, not the cell's own button
					((FSUserProfile2_1StatsBlertViewCell) convertView.findViewById(R.id.highlight_reel_cell_blert)).getButton().setVisibility(View.GONE);
				}
				FSObject_Blert blert = getItem(position);
				((FSUserProfile2_1StatsBlertViewCell) convertView.findViewById(R.id.highlight_reel_cell_blert)).setBlert(blert);
				((CheckBox) convertView.findViewById(R.id.highlight_reel_cell_checkbox)).setChecked(blert.getFeatured());

				// Binding one of the last three rows asks for the next page; with 20 loaded,
				// positions 17, 18 and 19 ask.
				if (position > getCount() - 4) {
					getNextPageOfItems();
				}
				return convertView;
			}
		}
	}
}
