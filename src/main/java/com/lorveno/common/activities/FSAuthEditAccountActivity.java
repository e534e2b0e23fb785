package com.lorveno.common.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorveno.common.R;
import com.lorveno.common.utilities.FSUtil;
import com.lorveno.common.controllers.FSAuthController;
import com.lorveno.common.fragments.FSRegionListFragment;
import com.lorveno.common.objects.FSObject_Region;
import com.lorveno.common.objects.FSObject_User;
import com.lorveno.common.web.FSPictureAPIHelper;

import java.io.File;

/**
 * Edits the signed-in user's profile (name, full name, bio, link, photo, region), or, when started
 * with createPasswordOnly, changes the password (new and confirmation). Both ask for the current
 * password and go through FSAuthController.updateAccount, which shows the result toast.
 */
public class FSAuthEditAccountActivity extends FSBaseSubmitFragmentActivity implements FSRegionListFragment.FSRegionListFragmentInterface,
	FSAuthController.FSAuthControllerInterface, FSPictureAPIHelper.PictureServiceHelperCallback {

	private static final String PASSWORD_ONLY_PARAM = "password_only";
	private static final String SELECT_REGION_VIEW_TAG = "select_region_view";
	private static final int REQUEST_PICK_PHOTO = 1003;

	private boolean mPasswordOnly = false;
	private String mImagePath = null;
	private FSObject_Region mSelectedRegion = null;
	private String mAvatarFetchId = null;

	private View mForm = null;
	private View mFragContainer = null;
	private EditText mTxtUsername = null;
	private EditText mTxtFullname = null;
	private EditText mTxtBio = null;
	private EditText mTxtLink = null;
	private TextView mTxtRegion = null;
	private ImageView mImgImage = null;
	private Button mBtnSelectImage = null;
	private Button mBtnSelectRegion = null;
	private EditText mTxtCurrentPassword = null;
	private EditText mTxtNewPassword = null;
	private EditText mTxtConfirmPassword = null;

	public static Intent createPasswordOnly(Intent intent) {
		intent.putExtra(PASSWORD_ONLY_PARAM, true);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_auth_edit_account);

		mPasswordOnly = getIntent().getBooleanExtra(PASSWORD_ONLY_PARAM, false);

		mForm = findViewById(R.id.auth_edit_form);
		mFragContainer = findViewById(R.id.auth_edit_frag_container);
		mTxtUsername = (EditText)findViewById(R.id.auth_edit_username);
		mTxtFullname = (EditText)findViewById(R.id.auth_edit_fullname);
		mTxtBio = (EditText)findViewById(R.id.auth_edit_bio);
		mTxtLink = (EditText)findViewById(R.id.auth_edit_link);
		mTxtRegion = (TextView)findViewById(R.id.auth_edit_selected_region);
		mImgImage = (ImageView)findViewById(R.id.auth_edit_image);
		mBtnSelectImage = (Button)findViewById(R.id.auth_edit_select_image);
		mBtnSelectRegion = (Button)findViewById(R.id.auth_edit_region);
		mTxtCurrentPassword = (EditText)findViewById(R.id.auth_edit_current_password);
		mTxtNewPassword = (EditText)findViewById(R.id.auth_edit_new_password);
		mTxtConfirmPassword = (EditText)findViewById(R.id.auth_edit_confirm_password);

		findViewById(R.id.auth_edit_profile_container).setVisibility(mPasswordOnly ? View.GONE : View.VISIBLE);
		findViewById(R.id.auth_edit_password_container).setVisibility(mPasswordOnly ? View.VISIBLE : View.GONE);

		mBtnSelectImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				startActivityForResult(intent, REQUEST_PICK_PHOTO);
			}
		});
		mBtnSelectRegion.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showRegionListView();
			}
		});

		if (savedInstanceState != null) {
			mImagePath = savedInstanceState.getString("imagePath");
			mSelectedRegion = savedInstanceState.getParcelable("region");
			if (getSupportFragmentManager().findFragmentByTag(SELECT_REGION_VIEW_TAG) != null) {
				mForm.setVisibility(View.GONE);
				mFragContainer.setVisibility(View.VISIBLE);
			}
		} else if (!mPasswordOnly) {
			// Start from the signed-in user's current profile.
			FSObject_User user = FSAuthController.getInstance().getUser();
			if (user != null) {
				mTxtUsername.setText(user.getName());
				mTxtFullname.setText(user.getFullname());
				mTxtBio.setText(user.getBio());
				mTxtLink.setText(user.getBioLink());
				mSelectedRegion = user.getRegion();
			}
		}

		updateRegion();
		if (mImagePath != null) {
			setImage(BitmapFactory.decodeFile(mImagePath));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putString("imagePath", mImagePath);
		savedInstanceState.putParcelable("region", mSelectedRegion);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Without a newly picked photo, show the user's current avatar.
		FSObject_User user = FSAuthController.getInstance().getUser();
		if (!mPasswordOnly && mImagePath == null && user != null && user.getAvatar() != null && user.getAvatar().getUrl() != null) {
			String url = user.getAvatar().getUrl();
			Bitmap bmp = FSPictureAPIHelper.getInstance().getImageFromCache(url);
			if (bmp != null) {
				setImage(bmp);
			} else {
				mAvatarFetchId = FSPictureAPIHelper.getInstance().getImage(this, this, url, true, true);
			}
		}
	}

	@Override
	protected void onStop() {
		FSPictureAPIHelper.getInstance().removeListener(this, mAvatarFetchId);
		mAvatarFetchId = null;
		super.onStop();
	}

	private boolean isRegionListVisible() {
		return mFragContainer.getVisibility() == View.VISIBLE;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Submit belongs to the form only.
		menu.findItem(R.id.ab_menu_submit).setVisible(!isRegionListVisible());
		if (getActionBar() != null) {
			int title = mPasswordOnly ? R.string.change_password : R.string.edit_angler_profile;
			getActionBar().setTitle(getResources().getString(isRegionListVisible() ? R.string.select_region : title));
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		if (isRegionListVisible()) {
			hideRegionListView();
		} else {
			super.onBackPressed();
		}
	}

	private void showRegionListView() {
		FSRegionListFragment fragment = new FSRegionListFragment();
		Bundle args = new Bundle();
		args.putParcelable(FSRegionListFragment.SELECTED_REGION_PARAM, mSelectedRegion);
		args.putBoolean(FSRegionListFragment.SHOULD_SHOW_SILVER_PARAM, true);
		fragment.setArguments(args);
		getSupportFragmentManager().beginTransaction()
			.setCustomAnimations(R.anim.anim_enter_from_right, R.anim.anim_leave_to_left)
			.replace(R.id.auth_edit_frag_container, fragment, SELECT_REGION_VIEW_TAG)
			.commit();
		mForm.setVisibility(View.GONE);
		mFragContainer.setVisibility(View.VISIBLE);
		invalidateOptionsMenu();
	}

	private void hideRegionListView() {
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(SELECT_REGION_VIEW_TAG);
		if (fragment != null) {
			getSupportFragmentManager().beginTransaction().remove(fragment).commit();
		}
		mFragContainer.setVisibility(View.GONE);
		mForm.setVisibility(View.VISIBLE);
		invalidateOptionsMenu();
	}

	private void updateRegion() {
		if (mSelectedRegion != null) {
			mTxtRegion.setText(mSelectedRegion.getName());
		} else {
			mTxtRegion.setText(getResources().getString(R.string.select_region));
		}
	}

	private void setImage(Bitmap bmp) {
		mImgImage.setImageBitmap(bmp);
		if (bmp != null) {
			// The label would cover the picture.
			mBtnSelectImage.setText("");
		}
	}

	private void setInputEnabled(boolean isEnabled) {
		mTxtUsername.setEnabled(isEnabled);
		mTxtFullname.setEnabled(isEnabled);
		mTxtBio.setEnabled(isEnabled);
		mTxtLink.setEnabled(isEnabled);
		mBtnSelectImage.setEnabled(isEnabled);
		mBtnSelectRegion.setEnabled(isEnabled);
		mTxtCurrentPassword.setEnabled(isEnabled);
		mTxtNewPassword.setEnabled(isEnabled);
		mTxtConfirmPassword.setEnabled(isEnabled);
	}

	@Override
	public void submitButtonPressed() {
		setInputEnabled(false);
		setLoading(true);

		if (mPasswordOnly) {
			FSAuthController.getInstance().updateAccount(null, null,
					mTxtCurrentPassword.getText().toString(), mTxtNewPassword.getText().toString(), mTxtConfirmPassword.getText().toString(),
					null, null, null, null, -1, this);
		} else {
			byte[] photoData = null;
			if (mImagePath != null) {
				photoData = FSUtil.readFile(mImagePath);
			}
			// The current password goes with every change. -1: no region (the helper sends
			// home_region_id only when it is above 0).
			FSAuthController.getInstance().updateAccount(null, mTxtUsername.getText().toString(),
					mTxtCurrentPassword.getText().toString(), null, null,
					mTxtFullname.getText().toString(), mTxtBio.getText().toString(), mTxtLink.getText().toString(),
					photoData, (mSelectedRegion != null ? mSelectedRegion.getId() : -1), this);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUEST_PICK_PHOTO && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
			String imagePath = FSUtil.copyToFile(this, data.getData(), new File(getCacheDir(), "account_photo"));
			if (imagePath != null) {
				mImagePath = imagePath;
				// A late avatar answer must not replace the new photo.
				FSPictureAPIHelper.getInstance().removeListener(this, mAvatarFetchId);
				mAvatarFetchId = null;
				setImage(BitmapFactory.decodeFile(mImagePath));
			} else {
				Toast.makeText(this, getResources().getString(R.string.photo_read_error), Toast.LENGTH_SHORT).show();
			}
		}
	}
	// FSRegionListFragmentInterface

	@Override
	public void FSRegionListFragment_userDidSelectRegion(FSObject_Region selectedRegion) {
		mSelectedRegion = selectedRegion;
		updateRegion();
		hideRegionListView();
	}

	// PictureServiceHelperCallback

	@Override
	public void imageReceived(String requestId, int resultCode, Bitmap bmp) {
		if (requestId != null && requestId.equals(mAvatarFetchId)) {
			mAvatarFetchId = null;
			if (bmp != null) {
				setImage(bmp);
			}
		}
	}

	// FSAuthControllerInterface

	@Override
	public void FSAuthController_authenticationSuccessful(boolean wasSuccessful) {
		setLoading(false);
		if (wasSuccessful) {
			finish();
		} else {
			setInputEnabled(true);
		}
	}
}
