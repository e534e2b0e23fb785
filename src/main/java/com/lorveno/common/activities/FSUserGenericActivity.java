package com.lorveno.common.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.lorveno.common.R;
import com.lorveno.common.fragments.FSCreddersListFragment;
import com.lorveno.common.fragments.FSFollowersListFragment;
import com.lorveno.common.fragments.FSFollowingListFragment;
import com.lorveno.common.fragments.FSLocaleFollowersListFragment;
import com.lorveno.common.fragments.FSUserBaseListFragment;
import com.lorveno.common.objects.FSObject_Blert;
import com.lorveno.common.objects.FSObject_User;
import com.lorveno.common.objects.FSObject_Waterbody;

public class FSUserGenericActivity extends FSBaseHomeFragmentActivity {
    private static final String	TYPE_PARAM			= "type_param";
    private static final String	USER_FRAGMENT		= "fragmentTag";

    private static final int	CREDDERS_FRAGMENT	= 0;
    private static final int	FOLLOWERS_FRAGMENT	= 1;
    private static final int	FOLLOWING_FRAGMENT	= 2;
	private static final int	LOCALE_FOLLOWERS_FRAGMENT	= 3;

    protected FSObject_Blert	mBlert;
    protected FSObject_User		mUser;
	protected FSObject_Waterbody mWaterbody;
    protected int				mType;
    protected FSUserBaseListFragment	mCurrentFragment;
	
    public static Intent createCredderListIntent(Intent i, FSObject_Blert blert) {
        i.putExtra("blert", blert);
        i.putExtra(TYPE_PARAM, CREDDERS_FRAGMENT);
        return i;
    }
	
    public static Intent	createFollowersListIntent(Intent i, FSObject_User user) {
        i.putExtra("user", user);
        i.putExtra(TYPE_PARAM, FOLLOWERS_FRAGMENT);
        return i;
    }
    public static Intent	createFollowingListIntent(Intent i, FSObject_User user) {
        i.putExtra("user", user);
        i.putExtra(TYPE_PARAM, FOLLOWING_FRAGMENT);
        return i;
    }
	
	public static Intent	createFollowersListIntent(Intent i, FSObject_Waterbody waterbody) {
        i.putExtra("locale", waterbody);
        i.putExtra(TYPE_PARAM, LOCALE_FOLLOWERS_FRAGMENT);
        return i;
    }
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);
		
        if (savedInstanceState != null) {
            mBlert = savedInstanceState.getParcelable("blert");
            mUser = savedInstanceState.getParcelable("user");
            mWaterbody = savedInstanceState.getParcelable("waterbody");
            mType = savedInstanceState.getInt("type");
            mCurrentFragment = (FSUserBaseListFragment) getSupportFragmentManager().findFragmentByTag(USER_FRAGMENT);
        } else {
            Intent intent = getIntent();
            if (intent.getExtras() != null) {
                mType = intent.getExtras().getInt(TYPE_PARAM);
                if (mType == CREDDERS_FRAGMENT) {
                    mBlert = intent.getExtras().getParcelable("blert");
                    Bundle arguments = new Bundle();
                    arguments.putParcelable("blert", mBlert);
                    FSCreddersListFragment userFragment = new FSCreddersListFragment();
                    userFragment.setArguments(arguments);
                    mCurrentFragment = userFragment;
                }
                else if (mType == FOLLOWERS_FRAGMENT) {
                    mUser = intent.getExtras().getParcelable("user");
                    Bundle arguments = new Bundle();
                    arguments.putParcelable("user", mUser);
                    FSFollowersListFragment userFragment = new FSFollowersListFragment();
                    userFragment.setArguments(arguments);
                    mCurrentFragment = userFragment;
                }
                else if (mType == FOLLOWING_FRAGMENT) {
                    mUser = intent.getExtras().getParcelable("user");
                    Bundle arguments = new Bundle();
                    arguments.putParcelable("user", mUser);
                    FSFollowingListFragment userFragment = new FSFollowingListFragment();
                    userFragment.setArguments(arguments);
                    mCurrentFragment = userFragment;
				}
				else if (mType == LOCALE_FOLLOWERS_FRAGMENT) {
                    mWaterbody = intent.getExtras().getParcelable("locale");
                    Bundle arguments = new Bundle();
                    arguments.putParcelable("locale", mWaterbody);
                    FSLocaleFollowersListFragment userFragment = new FSLocaleFollowersListFragment();
                    userFragment.setArguments(arguments);
                    mCurrentFragment = userFragment;
				}
				
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.activity_user_frag_container, mCurrentFragment, USER_FRAGMENT);
                ft.commit();
            }
        }
        String title = "";
        if (mType == CREDDERS_FRAGMENT) {
            title = getResources().getString(R.string.credders);
        } else if (mType == FOLLOWERS_FRAGMENT) {
            title = getResources().getString(R.string.followers);
        } else if (mType == FOLLOWING_FRAGMENT) {
            title = getResources().getString(R.string.following);
		} else if (mType == LOCALE_FOLLOWERS_FRAGMENT) {
            title = getResources().getString(R.string.followers);
        }
        if (getActionBar() != null) {
            getActionBar().setTitle(title);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        savedInstanceState.putParcelable("blert", mBlert);
        savedInstanceState.putParcelable("user", mUser);
        savedInstanceState.putParcelable("waterbody", mWaterbody);
        savedInstanceState.putInt("type", mType);
    }
}
