package com.lorveno.common.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;

import com.lorveno.common.R;
import com.lorveno.common.controllers.FSAuthController;

/**
 * Asks the user to sign in or create an account (opened by FSAuthController.promptIfNotAuthenticated).
 * It closes itself once the auth controller holds a token after an auth event.
 */
public class FSAuthActivity extends FragmentActivity {

	/**
	 * The sign-in and create-account screens report through FSAuthController, which broadcasts
	 * every auth change; a change that leaves a token means the user is signed in.
	 */
	private BroadcastReceiver mAuthReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finishIfSignedIn();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_auth);

		if (getActionBar() != null) {
			getActionBar().setTitle(getResources().getString(R.string.sign_in));
		}

		Button signIn = (Button)findViewById(R.id.auth_sign_in);
		signIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(FSAuthActivity.this, FSAuthLoginActivity.class));
				overridePendingTransition(R.anim.anim_enter_from_right, R.anim.anim_leave_to_left);
			}
		});

		Button createAccount = (Button)findViewById(R.id.auth_create_account);
		createAccount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(FSAuthActivity.this, FSAuthCreateAccountActivity.class));
				overridePendingTransition(R.anim.anim_enter_from_right, R.anim.anim_leave_to_left);
			}
		});

		// Registered for the whole life of the screen, so a sign-in finished on the screen above
		// closes this one too.
		FSAuthController.getInstance().addListener(mAuthReceiver);
	}

	@Override
	protected void onDestroy() {
		FSAuthController.getInstance().removeListener(mAuthReceiver);
		super.onDestroy();
	}

	private void finishIfSignedIn() {
		if (FSAuthController.getInstance().getToken() != null) {
			finish();
		}
	}
}
