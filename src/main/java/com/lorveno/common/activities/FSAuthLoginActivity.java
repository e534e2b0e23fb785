package com.lorveno.common.activities;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.lorveno.common.R;
import com.lorveno.common.controllers.FSAuthController;

/**
 * Sign in with e-mail and password. FSAuthController shows the result toast; the screen closes on
 * success and is unlocked again on failure.
 */
public class FSAuthLoginActivity extends FSBaseSubmitFragmentActivity implements FSAuthController.FSAuthControllerInterface {

	private EditText mTxtEmail = null;
	private EditText mTxtPassword = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_auth_login);

		if (getActionBar() != null) {
			getActionBar().setTitle(getResources().getString(R.string.sign_in));
		}

		mTxtEmail = (EditText)findViewById(R.id.auth_login_email);
		mTxtPassword = (EditText)findViewById(R.id.auth_login_password);
		mTxtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					submitButtonPressed();
					return true;
				}
				return false;
			}
		});
	}

	@Override
	public void submitButtonPressed() {
		setInputEnabled(false);
		setLoading(true);
		FSAuthController.getInstance().authenticate(mTxtEmail.getText().toString(), mTxtPassword.getText().toString(), this);
	}

	private void setInputEnabled(boolean isEnabled) {
		mTxtEmail.setEnabled(isEnabled);
		mTxtPassword.setEnabled(isEnabled);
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
