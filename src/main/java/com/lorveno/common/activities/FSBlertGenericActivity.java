/*
 * Hosts one list of blerts chosen by an integer type passed in the launching intent, along with
 * the user, species or waterbody the list is about. The static create...Intent methods write the
 * type and its subject into a caller's intent. On a fresh start, onCreate reads them back, builds
 * the matching FSBlertMainFragment subclass with the subject in its arguments, and places it in
 * the container under a fixed tag. On re-creation the type, grid flag, species and waterbody come
 * from the saved state, and the fragment is looked up by that tag instead of being rebuilt. Both
 * paths end by choosing the action bar title from the type.
 */
package com.lorveno.common.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.lorveno.common.R;
import com.lorveno.common.fragments.FSBlertCreddedByUserFragment;
import com.lorveno.common.fragments.FSBlertMainFragment;
import com.lorveno.common.fragments.FSBlertNearMeFragment;
import com.lorveno.common.fragments.FSBlertSharedAtLocaleFragment;
import com.lorveno.common.fragments.FSBlertSharedByUserFragment;
import com.lorveno.common.fragments.FSBlertSpecieFragment;
import com.lorveno.common.fragments.FSBlertUserSearchFragment;
import com.lorveno.common.fragments.FSBlertWaterbodyFragment;
import com.lorveno.common.fragments.FSBlertWithIntelAtLocale;
import com.lorveno.common.fragments.FSBlertWithIntelByUserFragment;
import com.lorveno.common.objects.FSObject_Specie;
import com.lorveno.common.objects.FSObject_User;
import com.lorveno.common.objects.FSObject_Waterbody;

public class FSBlertGenericActivity extends FSBaseHomeFragmentActivity {

	/**
	 * Extra keys shared by the intent factories below and the reads in onCreate; renaming one side
	 * only leaves onCreate reading defaults.
	 */
	private static final String BLERT_TYPE_PARAM = "type";
	private static final String BLERT_WATERBODY_PARAM = "waterbody";
	private static final String BLERT_SPECIE_PARAM = "specie";
	private static final String BLERT_USER_PARAM = "user";
	
	/**
	 * Values stored under the type extra and compared in onCreate. They must stay distinct from
	 * each other and from 0, because 0 is what getInt returns when the extra is absent, and that
	 * value falls through every branch.
	 */
	public static final int BLERT_TYPE_NEAR_ME = 7;
	public static final int BLERT_TYPE_USER = 1;
	public static final int BLERT_TYPE_SPECIE = 5;
	public static final int BLERT_TYPE_WATERBODY = 2;
	public static final int BLERT_TYPE_USER_CREDDED = 6;
	public static final int BLERT_SHARED_BY_USER= 8;
	public static final int BLERT_WITH_INTEL_BY_USER = 9;
	public static final int BLERT_SHARED_AT_LOCALE= 10;
	public static final int BLERT_WITH_INTEL_AT_LOCALE = 11;

	/**
	 * Kept as fields, unlike the user, because the title code reads the species or waterbody name
	 * and both are written to the saved state for re-creation.
	 */
	protected FSObject_Specie mSpecie = null;
	protected FSObject_Waterbody mWaterbody = null;
	
	/**
	 * The fragment placed in the container; it stays null when the intent had no extras or carried
	 * an unknown type.
	 */
	protected FSBlertMainFragment mCurrentFragment;
	protected int mBlertViewType;
	/**
	 * Passed to the fragment through setGridView and saved across re-creation; a fresh start
	 * always sets it to true.
	 */
	protected boolean mIsShowingGridView;

	/**
	 * Tag used when adding the fragment, so that after re-creation findFragmentByTag can hand back
	 * the instance the fragment manager restored.
	 */
	private static final String BLERT_FRAGMENT = "fragmentTag";
	
	/**
	 * Each factory writes into and returns the same intent it is given rather than building a new
	 * one, so the caller supplies the target component and any other extras. This one selects the
	 * waterbody list.
	 */
	public static Intent createWaterbodyIntent(Intent currentIntent, FSObject_Waterbody waterbody) {
		currentIntent.putExtra(BLERT_TYPE_PARAM, BLERT_TYPE_WATERBODY);
		currentIntent.putExtra(BLERT_WATERBODY_PARAM, waterbody);
		
		return currentIntent;
	}

	public static Intent createSpecieIntent(Intent currentIntent, FSObject_Specie specie) {
		currentIntent.putExtra(BLERT_TYPE_PARAM, BLERT_TYPE_SPECIE);
		currentIntent.putExtra(BLERT_SPECIE_PARAM, specie);
		
		return currentIntent;
	}
	
	/**
	 * Two overloads share this name and the argument's class picks the type: a user gives
	 * BLERT_SHARED_BY_USER (8), and a waterbody gives BLERT_SHARED_AT_LOCALE (10), each under its
	 * own extra key.
	 */
	public static Intent createSharedIntent(Intent currentIntent, FSObject_User user) {
		currentIntent.putExtra(BLERT_TYPE_PARAM, BLERT_SHARED_BY_USER);
		currentIntent.putExtra(BLERT_USER_PARAM, user);
		
		return currentIntent;
	}
	
	/**
	 * Same overload pairing as createSharedIntent: a user selects BLERT_WITH_INTEL_BY_USER (9),
	 * and the waterbody overload below selects BLERT_WITH_INTEL_AT_LOCALE (11).
	 */
	public static Intent createWithIntelIntent(Intent currentIntent, FSObject_User user) {
		currentIntent.putExtra(BLERT_TYPE_PARAM, BLERT_WITH_INTEL_BY_USER);
		currentIntent.putExtra(BLERT_USER_PARAM, user);
		
		return currentIntent;
	}
	
	public static Intent createSharedIntent(Intent currentIntent, FSObject_Waterbody locale) {
		currentIntent.putExtra(BLERT_TYPE_PARAM, BLERT_SHARED_AT_LOCALE);
		currentIntent.putExtra(BLERT_WATERBODY_PARAM, locale);
		
		return currentIntent;
	}
	
	public static Intent createWithIntelIntent(Intent currentIntent, FSObject_Waterbody locale) {
		currentIntent.putExtra(BLERT_TYPE_PARAM, BLERT_WITH_INTEL_AT_LOCALE);
		currentIntent.putExtra(BLERT_WATERBODY_PARAM, locale);
		
		return currentIntent;
	}

    /**
     * The layout supplies generic_activity_frag_container, which the fragment transaction below
     * targets.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generic_blert_main);
        
        // A non-null bundle means re-creation. The fragment manager has already restored the
        // fragment, so only the fields are read back and the fragment is found by its tag instead
        // of being built again.
        if (savedInstanceState!=null) {
        	// Set view Layout
        	mIsShowingGridView = savedInstanceState.getBoolean("isShowingGridView");
        	mBlertViewType = savedInstanceState.getInt("blertViewType");
        	mSpecie = savedInstanceState.getParcelable("specie");
        	mWaterbody = savedInstanceState.getParcelable("waterbody");
        	mCurrentFragment = (FSBlertMainFragment) getSupportFragmentManager().findFragmentByTag(BLERT_FRAGMENT);
        }
        else {
        	// Fresh start: read the type, then build the one fragment matching it, copying the
        	// subject extra into the fragment's own arguments under the same key.
        	mIsShowingGridView = true;
            Intent intent = getIntent();
            // Without extras, mBlertViewType keeps its default of 0, which matches no type, so no
            // fragment is added and the title stays empty.
            if (intent.getExtras()!=null)
            	mBlertViewType = intent.getExtras().getInt(BLERT_TYPE_PARAM);

            // Example: an intent from createSpecieIntent carries type 5, so the BLERT_TYPE_SPECIE
            // branch runs, stores the species in mSpecie for the title, and hands it to
            // FSBlertSpecieFragment.
            if (intent.getExtras() == null)
            	mCurrentFragment = null;
            else if (mBlertViewType ==
            		FSBlertGenericActivity.BLERT_TYPE_USER)
            {
            	// User-based types pass the user only to the fragment; it is not kept in a field
            	// or in saved state, and the fragment's own arguments carry it across re-creation.
            	FSObject_User user = intent.getExtras().getParcelable(BLERT_USER_PARAM);

            	Bundle params = new Bundle();
            	params.putParcelable(BLERT_USER_PARAM, user);
            	
            	FSBlertUserSearchFragment userFragment =  new FSBlertUserSearchFragment();
            	userFragment.setArguments(params);
            	
            	mCurrentFragment = userFragment;
            	
            }
            else if (mBlertViewType ==
            		FSBlertGenericActivity.BLERT_TYPE_SPECIE)
            {
            	mSpecie = intent.getExtras().getParcelable(BLERT_SPECIE_PARAM);

            	Bundle params = new Bundle();
            	params.putParcelable(BLERT_SPECIE_PARAM, mSpecie);
            	
            	FSBlertSpecieFragment specieFragment =  new FSBlertSpecieFragment();
            	specieFragment.setArguments(params);
            	
            	mCurrentFragment = specieFragment;
            	
            }
            else if (mBlertViewType ==
            		FSBlertGenericActivity.BLERT_TYPE_WATERBODY)
            {
            	mWaterbody = intent.getExtras().getParcelable(BLERT_WATERBODY_PARAM);

            	Bundle params = new Bundle();
            	params.putParcelable(BLERT_WATERBODY_PARAM, mWaterbody);
            	
            	FSBlertWaterbodyFragment waterbodyFragment =  new FSBlertWaterbodyFragment();
            	waterbodyFragment.setArguments(params);
            	
            	mCurrentFragment = waterbodyFragment;
            }
            else if (mBlertViewType ==
            		FSBlertGenericActivity.BLERT_TYPE_NEAR_ME)
            {
            	// The near-me list needs no subject, so this fragment gets no arguments.
            	FSBlertNearMeFragment nearMeFragment =  new FSBlertNearMeFragment();
            	
            	mCurrentFragment = nearMeFragment;
            }
            else if (mBlertViewType ==
            		FSBlertGenericActivity.BLERT_TYPE_USER_CREDDED)
            {
            	FSObject_User user = intent.getExtras().getParcelable(BLERT_USER_PARAM);

            	Bundle params = new Bundle();
            	params.putParcelable(BLERT_USER_PARAM, user);
            	
            	FSBlertCreddedByUserFragment userCreddedFragment =  new FSBlertCreddedByUserFragment();
            	userCreddedFragment.setArguments(params);
            	
            	mCurrentFragment = userCreddedFragment;
            }
            else if (mBlertViewType ==
            		FSBlertGenericActivity.BLERT_SHARED_BY_USER)
            {
            	FSObject_User user = intent.getExtras().getParcelable(BLERT_USER_PARAM);

            	Bundle params = new Bundle();
            	params.putParcelable(BLERT_USER_PARAM, user);
            	
            	FSBlertSharedByUserFragment sharedFragment =  new FSBlertSharedByUserFragment();
            	sharedFragment.setArguments(params);
            	
            	mCurrentFragment = sharedFragment;
            }
            else if (mBlertViewType ==
            		FSBlertGenericActivity.BLERT_WITH_INTEL_BY_USER)
            {
            	FSObject_User user = intent.getExtras().getParcelable(BLERT_USER_PARAM);

            	Bundle params = new Bundle();
            	params.putParcelable(BLERT_USER_PARAM, user);
            	
            	FSBlertWithIntelByUserFragment withIntelFragment =  new FSBlertWithIntelByUserFragment();
            	withIntelFragment.setArguments(params);
            	
            	mCurrentFragment = withIntelFragment;
            }
            else if (mBlertViewType ==
            		FSBlertGenericActivity.BLERT_SHARED_AT_LOCALE)
            {
            	mWaterbody = intent.getExtras().getParcelable(BLERT_WATERBODY_PARAM);

            	Bundle params = new Bundle();
            	params.putParcelable(BLERT_WATERBODY_PARAM, mWaterbody);
            	
            	FSBlertSharedAtLocaleFragment waterbodyFragment =  new FSBlertSharedAtLocaleFragment();
            	waterbodyFragment.setArguments(params);
            	
            	mCurrentFragment = waterbodyFragment;
            }
            else if (mBlertViewType ==
            		FSBlertGenericActivity.BLERT_WITH_INTEL_AT_LOCALE)
            {
            	mWaterbody = intent.getExtras().getParcelable(BLERT_WATERBODY_PARAM);

            	Bundle params = new Bundle();
            	params.putParcelable(BLERT_WATERBODY_PARAM, mWaterbody);
            	
            	FSBlertWithIntelAtLocale waterbodyFragment =  new FSBlertWithIntelAtLocale();
            	waterbodyFragment.setArguments(params);
            	
            	mCurrentFragment = waterbodyFragment;
            }

            // replace clears anything already in the container. commit only schedules the
            // transaction, so the fragment is not yet attached when this method continues.
            if (mCurrentFragment != null) {
            	FragmentManager fm = getSupportFragmentManager();
            	FragmentTransaction ft = fm.beginTransaction();
            	ft.replace(R.id.generic_activity_frag_container,
            			mCurrentFragment, BLERT_FRAGMENT);
            	ft.commit();
            }
            
            // Sets the grid flag on the new instance; this runs only on a fresh start.
            if (mCurrentFragment != null)
            	mCurrentFragment.setGridView(mIsShowingGridView);
        }
        
        // Show appropriate title
        String title = "";
        // The title is chosen after both paths, so on re-creation the species and waterbody types
        // rely on mSpecie and mWaterbody restored from the bundle. The user type gets an empty
        // title, and the shared and intel types use the same string for their user and locale
        // forms.
        if (mBlertViewType == FSBlertGenericActivity.BLERT_TYPE_USER)
        {
        	title = "";
        }
        else if (mBlertViewType == FSBlertGenericActivity.BLERT_TYPE_SPECIE)
        {
        	title = mSpecie.getName();
        }
        else if (mBlertViewType == FSBlertGenericActivity.BLERT_TYPE_WATERBODY)
        {
        	title = mWaterbody.getName();
        }
        else if (mBlertViewType == FSBlertGenericActivity.BLERT_TYPE_NEAR_ME)
        {
        	title = getResources().getString(R.string.blerts_near_me);
        }
        else if (mBlertViewType == FSBlertGenericActivity.BLERT_TYPE_USER_CREDDED)
        {
        	title = getResources().getString(R.string.cred_given);
        }
        else if (mBlertViewType == FSBlertGenericActivity.BLERT_SHARED_BY_USER)
        {
        	title = getResources().getString(R.string.shared_blerts);
        }
        else if (mBlertViewType == FSBlertGenericActivity.BLERT_WITH_INTEL_BY_USER)
        {
        	title = getResources().getString(R.string.blerts_with_intel);
        }
        else if (mBlertViewType == FSBlertGenericActivity.BLERT_SHARED_AT_LOCALE)
        {
        	title = getResources().getString(R.string.shared_blerts);
        }
        else if (mBlertViewType == FSBlertGenericActivity.BLERT_WITH_INTEL_AT_LOCALE)
        {
        	title = getResources().getString(R.string.blerts_with_intel);
        }
        
        // The title is applied only when the activity has a framework action bar.
        if (getActionBar()!=null)
        	getActionBar().setTitle(title);
    }

    @Override
    public void onStart() {
        super.onStart();
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
      // These keys must match the ones read back in onCreate; a null species or waterbody is
      // stored as null and read back as null.
      super.onSaveInstanceState(savedInstanceState);
      // SaveLayout
      savedInstanceState.putBoolean("isShowingGridView", mIsShowingGridView);
      savedInstanceState.putInt("blertViewType", mBlertViewType);
      savedInstanceState.putParcelable("specie", mSpecie);
      savedInstanceState.putParcelable("waterbody", mWaterbody);
    }
}
