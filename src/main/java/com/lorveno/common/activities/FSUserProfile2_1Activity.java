package com.lorveno.common.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;

import com.lorveno.common.R;
import com.lorveno.common.fragments.FSUserProfile2_1MainFragment;
import com.lorveno.common.objects.FSObject_User;

public class FSUserProfile2_1Activity extends FSBaseHomeFragmentActivity implements FSUserProfile2_1MainFragment.FSUserProfile2_1MainFragmentDelegate {
    private static final String	USER_PARAM 		= "user";
    private static final String	USER_ID_PARAM	= "userId";
    private static final String	USER_NAME_PARAM	= "userName";
    private static final String	FRAGMENT		= "fragmentTag";

    protected FSObject_User					mUser;
    protected int							mUserId;
    protected String						mUserName;
    protected FSUserProfile2_1MainFragment	mCurrentFragment;
	
	public static Intent	createUserIntent(Intent i, FSObject_User user) {
        i.putExtra(USER_PARAM, user);
        return i;
    }
	
    public static Intent	createUserIdIntent(Intent i, int userId) {
        i.putExtra(USER_ID_PARAM, userId);
        return i;
    }
	
	public static Intent	createUserNameIntent(Intent i, String userName) {
        i.putExtra(USER_NAME_PARAM, userName);
        return i;
    }
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile_2_1);
		
        if (savedInstanceState != null) {
            mUser = savedInstanceState.getParcelable(USER_PARAM);
            mUserId = savedInstanceState.getInt(USER_ID_PARAM);
            mUserName = savedInstanceState.getString(USER_NAME_PARAM);
            mCurrentFragment = (FSUserProfile2_1MainFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT);
        } else {
            Intent intent = getIntent();
            if (intent.getExtras() != null) {
                mUser = intent.getExtras().getParcelable(USER_PARAM);
				mUserId = intent.getExtras().getInt(USER_ID_PARAM,-1);
				mUserName = intent.getExtras().getString(USER_NAME_PARAM);
            } 
			Bundle args = FSUserProfile2_1MainFragment.createArguments(mUser, mUserId, mUserName);
			mCurrentFragment = new FSUserProfile2_1MainFragment();
			mCurrentFragment.setArguments(args);
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(R.id.user_profile_2_1_frag_container, mCurrentFragment, FRAGMENT);
			ft.commit();
        }
		
		if (getActionBar() != null) {
			if (mUser != null) {
				getActionBar().setTitle(mUser.getName());
			} else {
				getActionBar().setTitle(getResources().getString(R.string.user_details));
			}
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        savedInstanceState.putParcelable(USER_PARAM, mUser);
        savedInstanceState.putInt(USER_ID_PARAM, mUserId);
        savedInstanceState.putString(USER_NAME_PARAM, mUserName);
    }
	
	@Override
	public ViewGroup FSUserProfile2_1MainFragment_getActivityView() {
		return (ViewGroup) findViewById(R.id.user_profile_2_1_frag_container);
	}
}
