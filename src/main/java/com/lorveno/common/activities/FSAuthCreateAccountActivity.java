package com.lorveno.common.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.widget.Toast;

import com.lorveno.common.R;
import com.lorveno.common.utilities.FSUtil;
import com.lorveno.common.controllers.FSAuthController;
import com.lorveno.common.fragments.FSAuthCreateAccountFragment;
import com.lorveno.common.fragments.FSRegionListFragment;
import com.lorveno.common.objects.FSObject_Region;

import java.io.File;

/**
 * Create an account: the form (FSAuthCreateAccountFragment), the region picker
 * (FSRegionListFragment) in its place, and a photo from the gallery. Submit sends everything
 * through FSAuthController.createAccount, which signs the new user in.
 */
public class FSAuthCreateAccountActivity extends FSBaseSubmitFragmentActivity implements FSAuthCreateAccountFragment.FSAuthCreateAccountFragmentInterface,
	FSRegionListFragment.FSRegionListFragmentInterface, FSAuthController.FSAuthControllerInterface {

	private static final String CREATE_ACCOUNT_VIEW_TAG = "create_account_view";
	private static final String SELECT_REGION_VIEW_TAG = "select_region_view";
	private static final int REQUEST_PICK_PHOTO = 1002;

	private FSAuthCreateAccountFragment mCreateAccountFragment = null;
	private FSRegionListFragment mRegionListFragment = null;
	private Fragment mActiveFragment = null;

	// The form values, kept here because the form fragment is rebuilt each time it is shown.
	private String mEmail = null;
	private String mUsername = null;
	private String mPassword = null;
	private String mConfirmPassword = null;
	private String mImagePath = null;
	private FSObject_Region mSelectedRegion = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_account);

		if (savedInstanceState != null) {
			mEmail = savedInstanceState.getString("email");
			mUsername = savedInstanceState.getString("username");
			mPassword = savedInstanceState.getString("password");
			mConfirmPassword = savedInstanceState.getString("confirmPassword");
			mImagePath = savedInstanceState.getString("imagePath");
			mSelectedRegion = savedInstanceState.getParcelable("region");

			mCreateAccountFragment = (FSAuthCreateAccountFragment) getSupportFragmentManager().findFragmentByTag(CREATE_ACCOUNT_VIEW_TAG);
			mRegionListFragment = (FSRegionListFragment) getSupportFragmentManager().findFragmentByTag(SELECT_REGION_VIEW_TAG);
			if (mRegionListFragment != null) {
				mActiveFragment = mRegionListFragment;
			} else if (mCreateAccountFragment != null) {
				mActiveFragment = mCreateAccountFragment;
			} else {
				showCreateAccountView(false, false);
			}
		} else {
			showCreateAccountView(false, false);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		storeFormValues();
		savedInstanceState.putString("email", mEmail);
		savedInstanceState.putString("username", mUsername);
		savedInstanceState.putString("password", mPassword);
		savedInstanceState.putString("confirmPassword", mConfirmPassword);
		savedInstanceState.putString("imagePath", mImagePath);
		savedInstanceState.putParcelable("region", mSelectedRegion);
		super.onSaveInstanceState(savedInstanceState);
	}

	private boolean isRegionListVisible() {
		return mActiveFragment != null && mActiveFragment == mRegionListFragment;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Submit belongs to the form only.
		menu.findItem(R.id.ab_menu_submit).setVisible(!isRegionListVisible());
		if (getActionBar() != null) {
			getActionBar().setTitle(getResources().getString(isRegionListVisible() ? R.string.select_region : R.string.create_account));
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		if (isRegionListVisible()) {
			showCreateAccountView(true, true);
		} else {
			super.onBackPressed();
		}
	}

	private void showCreateAccountView(boolean animate, boolean isGoingBack) {
		// The new form asks for its values through FSAuthCreateAccountFragment_needsData.
		mCreateAccountFragment = new FSAuthCreateAccountFragment();
		mActiveFragment = mCreateAccountFragment;
		invalidateOptionsMenu();
		viewTransition(animate, isGoingBack, mCreateAccountFragment, CREATE_ACCOUNT_VIEW_TAG);
	}

	private void showRegionListView(boolean animate, boolean isGoingBack) {
		mRegionListFragment = new FSRegionListFragment();
		Bundle args = new Bundle();
		args.putParcelable(FSRegionListFragment.SELECTED_REGION_PARAM, mSelectedRegion);
		args.putBoolean(FSRegionListFragment.SHOULD_SHOW_SILVER_PARAM, true);
		mRegionListFragment.setArguments(args);
		mActiveFragment = mRegionListFragment;
		invalidateOptionsMenu();
		viewTransition(animate, isGoingBack, mRegionListFragment, SELECT_REGION_VIEW_TAG);
	}

	private void viewTransition(boolean animated, boolean isGoingBack, Fragment fragment, String tag) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if (animated) {
			if (!isGoingBack) {
				ft.setCustomAnimations(R.anim.anim_enter_from_right, R.anim.anim_leave_to_left);
			} else {
				ft.setCustomAnimations(R.anim.anim_enter_from_left, R.anim.anim_leave_to_right);
			}
		}
		ft.replace(R.id.create_account_main_frag_container, fragment, tag);
		ft.commit();
	}

	/**
	 * Copies the form's fields before the form is replaced or submitted. Only the visible form is
	 * read, so values stored earlier are not overwritten by an empty one.
	 */
	private void storeFormValues() {
		if (mCreateAccountFragment != null && mActiveFragment == mCreateAccountFragment && mCreateAccountFragment.getView() != null) {
			mEmail = mCreateAccountFragment.getEmail();
			mUsername = mCreateAccountFragment.getUsername();
			mPassword = mCreateAccountFragment.getPassword();
			mConfirmPassword = mCreateAccountFragment.getConfirmPassword();
		}
	}

	@Override
	public void submitButtonPressed() {
		storeFormValues();

		byte[] photoData = null;
		if (mImagePath != null) {
			photoData = FSUtil.readFile(mImagePath);
		}

		setLoading(true);
		mCreateAccountFragment.setInputEnabled(false);
		// -1: no region chosen (the helper sends home_region_id only when it is above 0).
		FSAuthController.getInstance().createAccount(mEmail, mUsername, mPassword, mConfirmPassword, photoData,
				(mSelectedRegion != null ? mSelectedRegion.getId() : -1), this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUEST_PICK_PHOTO && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
			String imagePath = FSUtil.copyToFile(this, data.getData(), new File(getCacheDir(), "account_photo"));
			if (imagePath != null) {
				storeFormValues();
				mImagePath = imagePath;
				// The form decodes its image on start, which has already passed here, so a fresh
				// form is shown; it gets the path through setData.
				showCreateAccountView(false, false);
			} else {
				Toast.makeText(this, getResources().getString(R.string.photo_read_error), Toast.LENGTH_SHORT).show();
			}
		}
	}
	// FSAuthCreateAccountFragmentInterface

	@Override
	public void FSAuthCreateAccountFragment_needsData() {
		mCreateAccountFragment.setData(mPassword, mConfirmPassword, mUsername, mEmail, mImagePath,
				(mSelectedRegion != null ? mSelectedRegion.getName() : null));
	}

	@Override
	public void FSAuthCreateAccountFragment_userDidPressDone() {
		submitButtonPressed();
	}

	@Override
	public void FSAuthCreateAccountFragment_userDidSelectImage() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(intent, REQUEST_PICK_PHOTO);
	}

	@Override
	public void FSAuthCreateAccountFragment_userDidSelectRegion() {
		storeFormValues();
		showRegionListView(true, false);
	}

	// FSRegionListFragmentInterface

	@Override
	public void FSRegionListFragment_userDidSelectRegion(FSObject_Region selectedRegion) {
		mSelectedRegion = selectedRegion;
		showCreateAccountView(true, true);
	}

	// FSAuthControllerInterface

	@Override
	public void FSAuthController_authenticationSuccessful(boolean wasSuccessful) {
		setLoading(false);
		if (wasSuccessful) {
			finish();
		} else if (mActiveFragment == mCreateAccountFragment && mCreateAccountFragment.getView() != null) {
			mCreateAccountFragment.setInputEnabled(true);
		}
	}
}
