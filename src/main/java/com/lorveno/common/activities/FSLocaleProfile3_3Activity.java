/*
 * Shows one waterbody's profile in FSLocaleProfile2_3MainFragment, taking the waterbody from the
 * intent on a fresh start and from the saved state after recreation. On a fresh start it builds
 * the fragment with createArguments(mLocale, -1, null) and adds it under a tag. After recreation
 * the fragment manager has already restored that fragment, so it is only looked up by the tag. The
 * fragment asks for its container through the delegate method.
 */
package com.lorveno.common.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;

import com.lorveno.common.R;
import com.lorveno.common.fragments.FSLocaleProfile2_3MainFragment;
import com.lorveno.common.objects.FSObject_Waterbody;

/**
 * Hosts the locale (waterbody) profile, FSLocaleProfile2_3MainFragment.
 */
public class FSLocaleProfile3_3Activity extends FSBaseHomeFragmentActivity implements FSLocaleProfile2_3MainFragment.FSLocaleProfile2_3MainFragmentDelegate {
	private static final String LOCALE_PARAM = "locale";
	private static final String FRAGMENT = "fragmentTag";

	protected FSObject_Waterbody mLocale;
	protected FSLocaleProfile2_3MainFragment mCurrentFragment;

	public static Intent createLocaleIntent(Intent i, FSObject_Waterbody locale) {
		i.putExtra(LOCALE_PARAM, locale);
		return i;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_locale_profile_3_3);

		if (savedInstanceState != null) {
			mLocale = savedInstanceState.getParcelable(LOCALE_PARAM);
			// No new fragment is made here, since one would stack over the restored one.
			mCurrentFragment = (FSLocaleProfile2_3MainFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT);
		} else {
			mLocale = getIntent().getParcelableExtra(LOCALE_PARAM);
			mCurrentFragment = new FSLocaleProfile2_3MainFragment();
			mCurrentFragment.setArguments(FSLocaleProfile2_3MainFragment.createArguments(mLocale, -1, null));
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(R.id.locale_profile_3_3_frag_container, mCurrentFragment, FRAGMENT);
			ft.commit();
		}

		// Without a waterbody the action bar keeps its default title.
		if (getActionBar() != null && mLocale != null) {
			getActionBar().setTitle(mLocale.getName());
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putParcelable(LOCALE_PARAM, mLocale);
	}

	@Override
	public ViewGroup FSLocaleProfile2_3MainFragment_getActivityView() {
		return (ViewGroup) findViewById(R.id.locale_profile_3_3_frag_container);
	}
}
