package com.lorveno.common.activities;

import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.lorveno.common.R;

/**
 * Base of the screens that end with a Submit action item in the action bar. A press on it calls
 * submitButtonPressed(); setLoading(true) shows a progress view in place of the item until
 * setLoading(false).
 */
public abstract class FSBaseSubmitFragmentActivity extends FragmentActivity {

	private MenuItem mSubmitMenu = null;
	private boolean mIsLoading = false;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		getMenuInflater().inflate(R.menu.action_bar_menu_submit, menu);
		mSubmitMenu = menu.findItem(R.id.ab_menu_submit);

		// A menu rebuilt while loading keeps the progress view.
		setLoading(mIsLoading);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.ab_menu_submit) {
			submitButtonPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public abstract void submitButtonPressed();

	protected void setLoading(boolean isLoading) {
		mIsLoading = isLoading;
		if (mSubmitMenu != null) {
			if (isLoading) {
				mSubmitMenu.setActionView(R.layout.action_bar_view_progress);
			} else {
				mSubmitMenu.setActionView(null);
			}
		}
	}
}
