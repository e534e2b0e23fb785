/*
 * Searches users by name and lists the matches in an FSUserListFragment; tapping a match opens
 * that user's profile. The keyboard's search key and the button both start one request through
 * FSWebAPIServiceHelper and keep its id in mSearchId. dataReceived acts only on the answer
 * carrying that id, then fills the list or shows the empty-result message. The last results and
 * the empty flag go into saved state, so they return after recreation, while a request still
 * pending is dropped in onStop.
 */
package com.lorveno.common.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorveno.common.R;
import com.lorveno.common.fragments.FSUserListFragment;
import com.lorveno.common.objects.FSObject_User;
import com.lorveno.common.objects.FSResponse;
import com.lorveno.common.objects.FSResponse_UserArray;
import com.lorveno.common.web.FPSWebAPIIntentService;
import com.lorveno.common.web.FSWebAPIServiceHelper;

import java.util.ArrayList;

/**
 * Find friends: searches users by name and lists the matches; a match opens that user's profile.
 */
public class FSUserSearchActivity extends FSBaseHomeFragmentActivity implements
		FSWebAPIServiceHelper.WebServiceHelperCallback, FSUserListFragment.FSUserListFragmentInterface {

	/**
	 * Tag under which the list fragment is added, so onCreate can find the existing instance after
	 * recreation instead of adding a second one.
	 */
	private static final String USER_FRAGMENT = "userTag";
	/**
	 * Page size of the single request; only page 1 is ever asked for.
	 */
	private static final int mResultsPerPage = 50;

	private FSUserListFragment mUserListFragment;
	private ArrayList<FSObject_User> mUsers = null;
	private boolean mNoneFound = false;
	/**
	 * Id of the request still awaited, or null when none is; answers carrying any other id are
	 * ignored.
	 */
	private String mSearchId = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_search);

		// On first start mUsers stays null and mUserListFragment is unset, so the block below
		// creates and adds the list fragment.
		if (savedInstanceState != null) {
			mUsers = savedInstanceState.getParcelableArrayList("users");
			mNoneFound = savedInstanceState.getBoolean("noneFound");
			mUserListFragment = (FSUserListFragment) getSupportFragmentManager().findFragmentByTag(USER_FRAGMENT);
		}
		if (mUserListFragment == null) {
			mUserListFragment = new FSUserListFragment();
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(R.id.activity_user_search_frag_container, mUserListFragment, USER_FRAGMENT);
			ft.commit();
		}
		// the list fragment does not keep its rows across recreation
		if (mUsers != null) {
			mUserListFragment.setUsers(mUsers);
		}

		if (getActionBar() != null) {
			getActionBar().setTitle(getResources().getString(R.string.user_search_title));
		}

		EditText searchText = (EditText) findViewById(R.id.activity_user_search_edit_text);
		searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					search();
					return true;
				}
				return false;
			}
		});

		Button searchButton = (Button) findViewById(R.id.activity_user_search_button);
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search();
			}
		});

		// Applies the restored flag to the message view; on first start the flag is false, so the
		// message is hidden.
		showNoneFound(mNoneFound);
	}

	@Override
	public void onStop() {
		// a search answered while stopped is dropped; the user can search again
		if (mSearchId != null) {
			FSWebAPIServiceHelper.getInstance().removeListener(this, mSearchId);
			mSearchId = null;
		}
		setLoading(false);
		super.onStop();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putParcelableArrayList("users", mUsers);
		savedInstanceState.putBoolean("noneFound", mNoneFound);
	}

	private void search() {
		EditText searchText = (EditText) findViewById(R.id.activity_user_search_edit_text);
		// Surrounding spaces are dropped; a query that is empty after trimming sends nothing and
		// leaves the current results in place.
		String query = searchText.getText().toString().trim();
		if (query.length() == 0) {
			return;
		}

		// a newer search replaces one still running
		if (mSearchId != null) {
			FSWebAPIServiceHelper.getInstance().removeListener(this, mSearchId);
		}
		// Asks for page 1 of up to mResultsPerPage matches; the returned id is what dataReceived
		// compares against.
		mSearchId = FSWebAPIServiceHelper.getInstance().getUsersThatMatchSearch(this, query, 1, mResultsPerPage, false, true);
		// The empty-result message stays hidden while the new request runs and is set again only
		// when its answer arrives.
		showNoneFound(false);
		setLoading(true);
	}

	private void setLoading(boolean showLoading) {
		ProgressBar progress = (ProgressBar) findViewById(R.id.activity_user_search_progress_bar);
		progress.setVisibility(showLoading ? View.VISIBLE : View.GONE);
	}

	private void showNoneFound(boolean noneFound) {
		mNoneFound = noneFound;
		TextView message = (TextView) findViewById(R.id.activity_user_search_message);
		message.setVisibility(noneFound ? View.VISIBLE : View.GONE);
	}

	@Override
	public void dataReceived(String id, int resultCode, int responseType, FSResponse response) {
		// An answer for an earlier, replaced search has a different id and is ignored here.
		if (id.equals(mSearchId)) {
			mSearchId = null;
			setLoading(false);

			// On a failed request only the spinner goes away; the previous list and message stay
			// as they were.
			if (resultCode == FPSWebAPIIntentService.HTTP_SUCCESS) {
				mUsers = ((FSResponse_UserArray) response).getUsers();
				mUserListFragment.setUsers(mUsers);
				// An empty array shows the message: 0 users gives true, 3 users gives false. The
				// same flag is what onSaveInstanceState stores.
				showNoneFound(mUsers.size() == 0);
			}
		}
	}

	@Override
	public void FSUserListFragment_userDidSelectUser(FSObject_User user) {
		Intent intent = FSUserProfile2_1Activity.createUserIntent(new Intent(this, FSUserProfile2_1Activity.class), user);
		startActivity(intent);
		overridePendingTransition(R.anim.anim_enter_from_right, R.anim.anim_leave_to_left);
	}
}
