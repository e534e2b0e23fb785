/*
 * Runs a multi-step screen for creating or editing a photo or text post ("blert"), swapping one
 * child fragment at a time in a single container: camera, details form, region, waterbody and
 * specie lists, a map, and text-entry views. The activity keeps the draft in its own fields and
 * rebuilds each fragment from them, so details are copied back from the form before any other view
 * is opened. A picked or screenshotted image is uploaded as soon as its path is known, and the
 * returned photo id is attached when the post is submitted. Both requests go through
 * FSWebAPIServiceHelper, and dataReceived tells the replies apart by the request ids kept in the
 * activity.
 */
package com.lorveno.common.activities;

import android.app.ActionBar;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.lorveno.common.R;
import com.lorveno.common.fragments.FSBlertCreateEditPhotoBlert2_3Fragment;
import com.lorveno.common.fragments.FSBlertCreateEditTextBlert2_3Fragment;
import com.lorveno.common.fragments.FSBlertCreateEditTextEntryFragment;
import com.lorveno.common.fragments.FSCameraFragment;
import com.lorveno.common.fragments.FSMapFragment;
import com.lorveno.common.fragments.FSRegionListFragment;
import com.lorveno.common.fragments.FSSpecieListFragment;
import com.lorveno.common.fragments.FSWaterbodyListFragment;
import com.lorveno.common.objects.FSObject_Blert;
import com.lorveno.common.objects.FSObject_Photo;
import com.lorveno.common.objects.FSObject_Region;
import com.lorveno.common.objects.FSObject_Specie;
import com.lorveno.common.objects.FSObject_Waterbody;
import com.lorveno.common.objects.FSResponse;
import com.lorveno.common.objects.FSResponse_Blert;
import com.lorveno.common.objects.FSResponse_Error;
import com.lorveno.common.objects.FSResponse_Photo;
import com.lorveno.common.web.FPSWebAPIIntentService;
import com.lorveno.common.web.FSObjectManager;
import com.lorveno.common.web.FSWebAPIServiceHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;

/**
 * Acts as the listener for every child fragment and for the web helper, so all navigation and all
 * request results come back to this one object.
 */
public class FSBlertCreateEdit2_3Activity extends FSBaseHomeFragmentActivity implements FSRegionListFragment.FSRegionListFragmentInterface, FSCameraFragment.FSCameraFragmentInterface, FSWaterbodyListFragment.FSWaterbodyListFragmentInterface, 
    FSSpecieListFragment.FSSpecieListFragmentInterface, FSWebAPIServiceHelper.WebServiceHelperCallback, FSBlertCreateEditPhotoBlert2_3Fragment.FSCreateEditPhotoBlert2_3FragmentInterface, FSBlertCreateEditTextBlert2_3Fragment.FSCreateEditTextBlert2_3FragmentInterface, FSMapFragment.FSMapFragmentInterface, 
    FSBlertCreateEditTextEntryFragment.FSBlertTextEntryFragmentInterface {
    
    /**
     * Read from the "blertType" intent extra and the saved bundle; photo is the default in both
     * places.
     */
    public final static int BLERT_TYPE_PHOTO = 0;
    public final static int BLERT_TYPE_TEXT = 1;
    
    /**
     * Each tag is used both when a fragment is added in viewTransition and when onCreate looks it
     * up after recreation, so the two uses must stay in step.
     */
    private static final String CAMERA_VIEW_TAG = "camera_view";
    private static final String SELECT_REGION_VIEW_TAG = "select_region_view";
    private static final String SELECT_WATERBODY_VIEW_TAG = "select_waterbody_view";
    private static final String SELECT_SPECIE_VIEW_TAG = "select_specie_view";
    private static final String BLERT_PHOTO_DETAILS_VIEW_TAG = "blert_photo_details_view";
    private static final String BLERT_TEXT_DETAILS_VIEW_TAG = "blert_text_details_view";
    private static final String MAP_VIEW_TAG = "map_view";
    private static final String BAIT_ENTRY_VIEW_TAG = "bait_entry_view";
    private static final String DESCRIPTION_ENTRY_VIEW_TAG = "description_entry_view";
    private static final String TITLE_ENTRY_VIEW_TAG = "title_entry_view";
    
    /**
     * Each show method replaces these with new instances, and onCreate fetches them by tag after
     * recreation; a null means that step has not been shown in this instance.
     */
    private FSRegionListFragment mRegionListFragment = null;
    private FSSpecieListFragment mSpecieListFragment = null;
    private FSWaterbodyListFragment mWaterbodyListFragment = null;
    private FSCameraFragment mCameraFragment = null;
    private FSBlertCreateEditPhotoBlert2_3Fragment mBlertPhotoDetailsFragment = null;
    private FSBlertCreateEditTextBlert2_3Fragment mBlertTextDetailsFragment = null;
    private FSMapFragment mMapFragment = null;
    private FSBlertCreateEditTextEntryFragment mBaitEntryFragment = null;
    private FSBlertCreateEditTextEntryFragment mDescriptionEntryFragment = null;
    private FSBlertCreateEditTextEntryFragment mTitleEntryFragment = null;
    
    /**
     * Compared by identity in the is...Visible helpers, which drive the action bar menu, back
     * navigation and the choice of restored view.
     */
    private Fragment mActiveFragment = null;
    
    /**
     * Set only while the details form is showing, so setLoading finds no submit item on the other
     * views.
     */
    private MenuItem mSubmitMenu = null;
    
    /**
     * The draft lives here rather than in the fragments, because each show method builds a new
     * fragment from these values.
     */
    private FSObject_Region mSelectedRegion = null;
    private FSObject_Waterbody mSelectedWaterbody = null;
    private FSObject_Specie mSelectedSpecie = null;
    /**
     * Local path of the image to upload; onStart uploads it again if no photo came back for it.
     */
    private String mImagePath = null;
    private boolean mShareLocation = false;
    private double mSelectedLatitude = 0.0;
    private double mSelectedLongitude = 0.0;
    private String mSelectedDescription = null;
    /**
     * Holds bait text for photo posts and title text for text posts; both entry views read and
     * write this one field.
     */
    private String mSelectedSecondaryText = null;
    private FSObject_Photo mSelectedPhoto = null;
    /**
     * Chooses between the text and photo details fragments, and whether the flow starts on the
     * camera.
     */
    private int mBlertType = BLERT_TYPE_PHOTO;
    /**
     * Non-null only when editing; isCreate and isEdit depend on this field alone.
     */
    private FSObject_Blert mBlert = null;
    private boolean mHasIntel = false;
    private boolean mIsMuted = false;
    private boolean mForcePopular = false;
    
    /**
     * Non-null while the matching request is pending; dataReceived compares incoming ids with
     * these, and a pending photo upload blocks submit.
     */
    private String mPhotoUploadId = null;
    private String mSubmitBlertId = null;
    
    /**
     * Fills the intent for a new post; onCreate reads "blertType" only when no "blert" extra is
     * present and the intent is not an image share.
     */
    public static Intent createArgumentsCreate(Intent intent, int blertType) {
        intent.putExtra("blertType", blertType);
        return intent;
    }
    
    /**
     * Fills the intent for editing; onCreate copies the post's fields into the draft and goes
     * straight to the details form.
     */
    public static Intent createArgumentsEdit(Intent intent, FSObject_Blert blert) {
        intent.putExtra("blert", blert);
        return intent;
    }
    
    private boolean isCreate() {
        return mBlert == null;
    }
    
    private boolean isEdit() {
        return mBlert != null;
    }
   
    /**
     * Chooses the first view in one of two ways: from the saved state after recreation, or from
     * the launching intent on a fresh start.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_account);
        
        // After recreation the FragmentManager has put back the fragments itself, so the
        // references are fetched by tag instead of creating new ones.
        if (savedInstanceState != null) {
            mImagePath = savedInstanceState.getString("imagePath");
            mSelectedWaterbody = savedInstanceState.getParcelable("waterbody");
            mSelectedSpecie = savedInstanceState.getParcelable("specie");
            mSelectedRegion = savedInstanceState.getParcelable("region");
            mBlert = savedInstanceState.getParcelable("blert");
            mShareLocation = savedInstanceState.getBoolean("shareLocation");
            mSelectedLatitude = savedInstanceState.getDouble("latitude");
            mSelectedLongitude = savedInstanceState.getDouble("longitude");
            mSelectedPhoto = savedInstanceState.getParcelable("photo");
            mSelectedDescription = savedInstanceState.getString("description");
            mSelectedSecondaryText = savedInstanceState.getString("bait");
            mBlertType = savedInstanceState.getInt("blertType");
            mHasIntel = savedInstanceState.getBoolean("hasIntel");
            mIsMuted = savedInstanceState.getBoolean("isMuted");
            mForcePopular = savedInstanceState.getBoolean("forcePopular");
            
            //restore fragment info
            mCameraFragment = (FSCameraFragment) getSupportFragmentManager().findFragmentByTag(CAMERA_VIEW_TAG);
            mBlertPhotoDetailsFragment = (FSBlertCreateEditPhotoBlert2_3Fragment) getSupportFragmentManager().findFragmentByTag(BLERT_PHOTO_DETAILS_VIEW_TAG);
            mBlertTextDetailsFragment = (FSBlertCreateEditTextBlert2_3Fragment) getSupportFragmentManager().findFragmentByTag(BLERT_TEXT_DETAILS_VIEW_TAG);
            mRegionListFragment = (FSRegionListFragment) getSupportFragmentManager().findFragmentByTag(SELECT_REGION_VIEW_TAG);
            mWaterbodyListFragment = (FSWaterbodyListFragment) getSupportFragmentManager().findFragmentByTag(SELECT_WATERBODY_VIEW_TAG);
            mSpecieListFragment = (FSSpecieListFragment) getSupportFragmentManager().findFragmentByTag(SELECT_SPECIE_VIEW_TAG);
            mMapFragment = (FSMapFragment) getSupportFragmentManager().findFragmentByTag(MAP_VIEW_TAG);
            mDescriptionEntryFragment = (FSBlertCreateEditTextEntryFragment) getSupportFragmentManager().findFragmentByTag(DESCRIPTION_ENTRY_VIEW_TAG);
            mBaitEntryFragment = (FSBlertCreateEditTextEntryFragment) getSupportFragmentManager().findFragmentByTag(BAIT_ENTRY_VIEW_TAG);
            mTitleEntryFragment = (FSBlertCreateEditTextEntryFragment) getSupportFragmentManager().findFragmentByTag(TITLE_ENTRY_VIEW_TAG);
            
            // The first fragment found, in this order, becomes the active one, so the menu and
            // back handling match the view on screen.
            if (mCameraFragment != null) {
                mActiveFragment = mCameraFragment;
            } else if (mBlertPhotoDetailsFragment != null) {
                mActiveFragment = mBlertPhotoDetailsFragment;
            } else if (mBlertTextDetailsFragment != null) {
                mActiveFragment = mBlertTextDetailsFragment;
            } else if (mRegionListFragment != null) {
                mActiveFragment = mRegionListFragment;
            } else if (mSpecieListFragment != null) {
                mActiveFragment = mSpecieListFragment;
            } else if (mWaterbodyListFragment != null) {
                mActiveFragment = mWaterbodyListFragment;
            } else if (mMapFragment != null) {
                mActiveFragment = mMapFragment;
            } else if (mBaitEntryFragment != null) {
                mActiveFragment = mBaitEntryFragment;
            } else if (mDescriptionEntryFragment != null) {
                mActiveFragment = mDescriptionEntryFragment;
            } else if (mTitleEntryFragment != null) {
                mActiveFragment = mTitleEntryFragment;
            } else {
                // No tagged fragment was found, so the starting view for this post type is shown.
                if (mBlertType == BLERT_TYPE_TEXT) {
                    showBlertDetailsView(false, false);
                } else {
                    showCameraView(false, false, null);
                }
            }
        } else {
            // Fresh start: an edit intent loads the draft from the post, an image share keeps the
            // default photo type and passes the shared image on, and anything else reads the type
            // extra.
            mBlert = getIntent().getParcelableExtra("blert");
            Uri shared = null;
            String action = getIntent().getAction();
            String type = getIntent().getType();
            
            if (mBlert != null) {
                mBlertType = mBlert.getBlertType();
                mSelectedDescription = mBlert.getBody();
                mSelectedSecondaryText = mBlert.getSecondaryText();
                mSelectedWaterbody = mBlert.getWaterbody();
                mSelectedSpecie = mBlert.getSpecie();
                mSelectedLatitude = mBlert.getLatitude();
                mSelectedLongitude = mBlert.getLongitude();
                mShareLocation = mBlert.getLocationPublic();
                mHasIntel = mBlert.getHasIntel();
                mIsMuted = mBlert.getIsMuted();
                mForcePopular = mBlert.getForcePopular();
            } else if (Intent.ACTION_SEND.equals(action) && type != null && type.startsWith("image/")) {
                shared = (Uri) getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
            } else {
                mBlertType = getIntent().getIntExtra("blertType", BLERT_TYPE_PHOTO);
            }
            
            // Edits never start on the camera, even for photo posts, so an edit does not offer a
            // new picture.
            if (mBlertType == BLERT_TYPE_TEXT || isEdit()) {
                showBlertDetailsView(false, false);
            } else {
                showCameraView(false, false, shared);
            }
        }
    }
    
    /**
     * Saves every draft field under the keys that onCreate reads back; "bait" holds the secondary
     * text for both post types. The pending request ids are not saved.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putString("imagePath", mImagePath);
        savedInstanceState.putParcelable("waterbody", mSelectedWaterbody);
        savedInstanceState.putParcelable("specie", mSelectedSpecie);
        savedInstanceState.putParcelable("region", mSelectedRegion);
        savedInstanceState.putParcelable("blert", mBlert);
        savedInstanceState.putBoolean("shareLocation", mShareLocation);
        savedInstanceState.putDouble("latitude", mSelectedLatitude);
        savedInstanceState.putDouble("longitude", mSelectedLongitude);
        savedInstanceState.putParcelable("photo", mSelectedPhoto);
        savedInstanceState.putString("description", mSelectedDescription);
        savedInstanceState.putString("bait", mSelectedSecondaryText);
        savedInstanceState.putInt("blertType", mBlertType);
        savedInstanceState.putBoolean("hasIntel", mHasIntel);
        savedInstanceState.putBoolean("isMuted", mIsMuted);
        savedInstanceState.putBoolean("forcePopular", mForcePopular);
        
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
    }
    
    /**
     * If an image path is known but no photo has come back for it, the upload starts again; this
     * covers recreation and a return after onStop dropped the pending upload.
     */
    @Override
    public void onStart() {
        super.onStart();
        
        if (mImagePath != null && mSelectedPhoto == null) {
            uploadImage();
        }
    }
    
    /**
     * Unregisters from the pending photo upload and forgets its id, so a result that arrives while
     * stopped is not handled, and submit is not blocked by it.
     */
    @Override
    public void onStop() {
        super.onStop();
        
        FSWebAPIServiceHelper.getInstance().removeListener(this, mPhotoUploadId);
        mPhotoUploadId = null;
    }
    
    /**
     * Each check compares by identity with mActiveFragment, so only the most recently shown
     * fragment counts as visible.
     */
    private boolean isCameraVisible() {
        return mCameraFragment == mActiveFragment;
    }
    
    private boolean isBlertDetailsVisible() {
        return mBlertPhotoDetailsFragment == mActiveFragment || mBlertTextDetailsFragment == mActiveFragment;
    }
    
    private boolean isRegionListVisible() {
        return mRegionListFragment == mActiveFragment;
    }
    
    private boolean isSpecieListVisible() {
        return mSpecieListFragment == mActiveFragment;
    }
    
    private boolean isWaterbodyListVisible() {
        return mWaterbodyListFragment == mActiveFragment;
    }
    
    private boolean isMapVisible() {
        return mMapFragment == mActiveFragment;
    }
    
    /**
     * Sets the title, and any menu items, from the active view; each show method calls
     * invalidateOptionsMenu after changing mActiveFragment so that this runs again.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean handled = true;
        
        super.onCreateOptionsMenu(menu);
        
        // Cleared first so a submit item from an earlier menu is never kept once the details form
        // is gone.
        mSubmitMenu = null;
        
        final ActionBar ab = getActionBar();
        if (ab != null) {
            if (isCameraVisible()) {
                ab.setTitle(getResources().getString(R.string.take_picture));
            } else if (isBlertDetailsVisible()) {
                // Only the details form gets the submit item, and setLoading uses it for the
                // progress spinner.
                getMenuInflater().inflate(R.menu.action_bar_menu_submit, menu);
                mSubmitMenu = menu.findItem(R.id.ab_menu_submit);
                ab.setTitle(getResources().getString(R.string.blert_details));
            } else if (isRegionListVisible()) {
                ab.setTitle(getResources().getString(R.string.select_region));
            } else if (isSpecieListVisible()) {
                ab.setTitle(getResources().getString(R.string.select_specie));
            } else if (isWaterbodyListVisible()) {
                ab.setTitle(getResources().getString(R.string.select_water_location));
            } else if (isMapVisible()) {
                ab.setTitle(getResources().getString(R.string.select_location));
                // The map gets a done item instead, handled through onBackPressed.
                getMenuInflater().inflate(R.menu.action_bar_menu_done, menu);
            } else {
                // Views with no branch here, such as the text-entry views, get an empty title, and
                // the method returns false.
                ab.setTitle("");
                handled = false;
            }
        }
        
        return handled;
    }
    
    /**
     * Submit starts the request; done acts only on the map, where going back returns to the
     * details form with the coordinates already stored by the map callback.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        
        int itemId = item.getItemId();
        if (itemId == R.id.ab_menu_submit) {
            submitBlert();
        } else if (itemId == R.id.ab_menu_done) {
            if (isMapVisible()) {
                onBackPressed();
            } else {
                handled = false;
            }
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        
        return handled;
    }
    
    /**
     * Shows a spinner on the submit item and disables whichever details fragments exist while a
     * submit is pending; dataReceived turns it off when the reply comes.
     */
    private void setLoading(boolean value) {
        if (mSubmitMenu != null) {
            if (value) {
                mSubmitMenu.setActionView(R.layout.action_bar_view_progress);
            } else {
                mSubmitMenu.setActionView(null);
            }
        }
        
        if (mBlertPhotoDetailsFragment != null) {
            mBlertPhotoDetailsFragment.setEnabled(!value);
        }
        
        if (mBlertTextDetailsFragment != null) {
            mBlertTextDetailsFragment.setEnabled(!value);
        }
    }
    
    /**
     * Builds a new details fragment from the draft fields every time, so anything typed in a
     * previous form is kept only if storeBlertDetails copied it first.
     */
    private void showBlertDetailsView(boolean animate, boolean isGoingBack) {
        if (mBlertType == BLERT_TYPE_TEXT) {
            mBlertTextDetailsFragment = new FSBlertCreateEditTextBlert2_3Fragment();
            Bundle args = FSBlertCreateEditTextBlert2_3Fragment.createArguments(mSelectedDescription, mSelectedSecondaryText, mSelectedWaterbody, mSelectedSpecie, 
                    mHasIntel, mIsMuted, mForcePopular, isEdit());
            mBlertTextDetailsFragment.setArguments(args);
            // The active fragment is set before invalidateOptionsMenu so that the rebuilt menu
            // sees the details view.
            mActiveFragment = mBlertTextDetailsFragment;
            invalidateOptionsMenu();
            viewTransition(animate, isGoingBack, mBlertTextDetailsFragment, BLERT_TEXT_DETAILS_VIEW_TAG);
        } else {
            mBlertPhotoDetailsFragment = new FSBlertCreateEditPhotoBlert2_3Fragment();
            Bundle args = FSBlertCreateEditPhotoBlert2_3Fragment.createArguments(mSelectedDescription, mSelectedSecondaryText, mSelectedWaterbody, mSelectedSpecie, 
                    mSelectedLatitude, mSelectedLongitude, mShareLocation, mHasIntel, mIsMuted, mForcePopular, isEdit());
            mBlertPhotoDetailsFragment.setArguments(args);
            mActiveFragment = mBlertPhotoDetailsFragment;
            invalidateOptionsMenu();
            viewTransition(animate, isGoingBack, mBlertPhotoDetailsFragment, BLERT_PHOTO_DETAILS_VIEW_TAG);
        }
    }
    
    /**
     * Copies the form into the draft before the form is replaced. The photo fragment is checked
     * first; for the text fragment only the three flags are read, because its description and
     * title reach the draft through the entry views' done callback.
     */
    private void storeBlertDetails() {
        if (mBlertPhotoDetailsFragment != null) {
            mSelectedDescription = mBlertPhotoDetailsFragment.getDescription();
            mSelectedSecondaryText = mBlertPhotoDetailsFragment.getBait();
            mSelectedWaterbody = mBlertPhotoDetailsFragment.getLocale();
            mSelectedSpecie = mBlertPhotoDetailsFragment.getSpecie();
            mSelectedLatitude = mBlertPhotoDetailsFragment.getLatitude();
            mSelectedLongitude = mBlertPhotoDetailsFragment.getLongitude();
            mShareLocation = mBlertPhotoDetailsFragment.getSharedLocation();
            mHasIntel = mBlertPhotoDetailsFragment.getHasIntel();
            mIsMuted = mBlertPhotoDetailsFragment.getIsMuted();
            mForcePopular = mBlertPhotoDetailsFragment.getForcePopular();
        } else if (mBlertTextDetailsFragment != null) {
            mHasIntel = mBlertTextDetailsFragment.getHasIntel();
            mIsMuted = mBlertTextDetailsFragment.getIsMuted();
            mForcePopular = mBlertTextDetailsFragment.getForcePopular();
        }
    }
    
    /**
     * Lists waterbodies for the region chosen in the step before, passed in the arguments.
     */
    private void showWaterbodyListView(boolean animate, boolean isGoingBack) {
        mWaterbodyListFragment = new FSWaterbodyListFragment();
        Bundle args = new Bundle();
        args.putParcelable("region", mSelectedRegion);
        args.putBoolean("should_show_silver", true);
        mWaterbodyListFragment.setArguments(args);
        mActiveFragment = mWaterbodyListFragment;
        invalidateOptionsMenu();
        viewTransition(animate, isGoingBack, mWaterbodyListFragment, SELECT_WATERBODY_VIEW_TAG);
    }
    
    /**
     * A shared image Uri, when given, is handed to the camera fragment as its "image_url"
     * argument; otherwise the fragment gets no arguments.
     */
    private void showCameraView(boolean animate, boolean isGoingBack, Uri newImage) {
        mCameraFragment = new FSCameraFragment();
        if (newImage != null) {
            Bundle args = new Bundle();
            args.putParcelable("image_url", newImage);
            mCameraFragment.setArguments(args);
        }
        mActiveFragment = mCameraFragment;
        invalidateOptionsMenu();
        viewTransition(animate, isGoingBack, mCameraFragment, CAMERA_VIEW_TAG);
    }
    
    /**
     * Unlike the other views, an existing map fragment is reused rather than replaced.
     */
    private void showMapView(boolean animate, boolean isGoingBack) {
        if (mMapFragment == null) {
            mMapFragment = new FSMapFragment();
        }
        
        // Stored coordinates are used only when both are non-zero; for example latitude 45.0 with
        // longitude 0.0 falls through to the waterbody's position, and with no waterbody the map
        // gets no initial point.
        if (mSelectedLatitude != 0.0 && mSelectedLongitude != 0.0) {
            mMapFragment.setInitialLatLng(mSelectedLatitude, mSelectedLongitude);
        } else if (mSelectedWaterbody != null) {
            mMapFragment.setInitialLatLng(mSelectedWaterbody.getLatitude(), mSelectedWaterbody.getLongitude());
        }
        // The pin can be moved, and each move is reported through
        // FSMapFragment_userSelectedLatLong.
        mMapFragment.setCanMovePin(true);
        mMapFragment.setIsPinBlue(true);
        mActiveFragment = mMapFragment;
        invalidateOptionsMenu();
        viewTransition(animate, isGoingBack, mMapFragment, MAP_VIEW_TAG);
    }
    
    /**
     * The current region is passed so the list can mark it as selected.
     */
    private void showRegionListView(boolean animate, boolean isGoingBack) {
        mRegionListFragment = new FSRegionListFragment();
        Bundle args = new Bundle();
        args.putParcelable("selected_region", mSelectedRegion);
        args.putBoolean("should_show_silver", true);
        mRegionListFragment.setArguments(args);
        mActiveFragment = mRegionListFragment;
        invalidateOptionsMenu();
        viewTransition(animate, isGoingBack, mRegionListFragment, SELECT_REGION_VIEW_TAG);
    }
    
    /**
     * The current specie is passed so the list can mark it as selected.
     */
    private void showSpecieListView(boolean animate, boolean isGoingBack) {
        mSpecieListFragment = new FSSpecieListFragment();
        Bundle args = new Bundle();
        args.putParcelable("selected_specie", mSelectedSpecie);
        args.putBoolean("should_show_silver", true);
        mSpecieListFragment.setArguments(args);
        mActiveFragment = mSpecieListFragment;
        invalidateOptionsMenu();
        viewTransition(animate, isGoingBack, mSpecieListFragment, SELECT_SPECIE_VIEW_TAG);
    }
    
    /**
     * Seeds the entry view with the current description; the value is copied back only when the
     * user presses done.
     */
    private void showDescriptionEntryView(boolean animate, boolean isGoingBack) {
        mDescriptionEntryFragment = new FSBlertCreateEditTextEntryFragment();
        Bundle args = FSBlertCreateEditTextEntryFragment.createArguments(getResources().getString(R.string.blert_hunting_comment), mSelectedDescription, 400);
        mDescriptionEntryFragment.setArguments(args);
        mActiveFragment = mDescriptionEntryFragment;
        invalidateOptionsMenu();
        viewTransition(animate, isGoingBack, mDescriptionEntryFragment, DESCRIPTION_ENTRY_VIEW_TAG);
    }
    
    /**
     * Seeds the entry view with the current bait, which is saved back on done.
     */
    private void showBaitEntryView(boolean animate, boolean isGoingBack) {
        mBaitEntryFragment = new FSBlertCreateEditTextEntryFragment();
        Bundle args = FSBlertCreateEditTextEntryFragment.createArguments(getResources().getString(R.string.enter_bait_weapon), mSelectedSecondaryText, 200);
        mBaitEntryFragment.setArguments(args);
        mActiveFragment = mBaitEntryFragment;
        invalidateOptionsMenu();
        viewTransition(animate, isGoingBack, mBaitEntryFragment, BAIT_ENTRY_VIEW_TAG);
    }
    
    /**
     * The title is stored in mSelectedSecondaryText, the same field as bait, so the title entry
     * starts from that value.
     */
    private void showTitleEntryView(boolean animate, boolean isGoingBack) {
        mTitleEntryFragment = new FSBlertCreateEditTextEntryFragment();
        Bundle args = FSBlertCreateEditTextEntryFragment.createArguments(getResources().getString(R.string.title), mSelectedSecondaryText, 200);
        mTitleEntryFragment.setArguments(args);
        mActiveFragment = mTitleEntryFragment;
        invalidateOptionsMenu();
        viewTransition(animate, isGoingBack, mTitleEntryFragment, TITLE_ENTRY_VIEW_TAG);
    }
    
    /**
     * Replaces whatever is in the container with the given fragment under its tag; forward moves
     * slide in from the right and backward moves slide in from the left. commit schedules the
     * change rather than applying it at once.
     */
    public void viewTransition(boolean animated, boolean isGoingBack, Fragment fragment, String tag) {
        FragmentManager fm = getSupportFragmentManager();
        
        FragmentTransaction ft = fm.beginTransaction();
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
     * Back steps through the flow by hand instead of using the fragment back stack, because
     * viewTransition never adds to that stack.
     */
    @Override
    public void onBackPressed() {
        if (isBlertDetailsVisible()) {
            // Text posts and edits have no camera step, so backing out of the form closes the
            // screen.
            if (mBlertType == BLERT_TYPE_TEXT || isEdit()) {
                finish();
            } else {
                showCameraView(true, true, null);
            }
        } else if (isWaterbodyListVisible()) {
            showRegionListView(true, true);
        } else if (isCameraVisible()) {
            finish();
        } else {
            showBlertDetailsView(true, true);
        }
    }
    
    /**
     * Reads the whole image file into memory and starts a photo upload; the returned id lets
     * dataReceived match the reply and lets submitBlert wait for it.
     */
    public void uploadImage() {
        if (mImagePath != null) {
            //read image file
            File imageFile = new File(mImagePath);
            // The buffer is sized from the file length; a missing file gives a length of 0, so the
            // array is empty.
            byte[] imageData = new byte[(int)imageFile.length()];
            // Stays 0 when the read fails, so the upload is skipped; an empty file also reads 0
            // bytes and is skipped.
            int result = 0;
            try {
                BufferedInputStream buf = new BufferedInputStream(new FileInputStream(imageFile));
                result = buf.read(imageData, 0, imageData.length);
                buf.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                imageData = null;
            } catch (IOException e) {
                e.printStackTrace();
                imageData = null;
            }
            
            //begin uploading
            if (result > 0) {
                // The whole buffer is sent, with the current time passed as the date.
                mPhotoUploadId = FSWebAPIServiceHelper.getInstance().createBlertPhoto(this, imageData, new Date(), true);
            }
        }
    }
    
    /**
     * Sends the draft as a create or an edit, after copying the details form into the draft.
     */
    public void submitBlert() {
        // Waits for a pending photo upload so that a create call carries the uploaded photo's id
        // rather than -1.
        if (mPhotoUploadId != null) {
            Toast toast = Toast.makeText(this, "A photo upload operation is still in progress. Please try again in a few seconds...", Toast.LENGTH_SHORT);
            toast.show();
        } else {
            setLoading(true);
            storeBlertDetails();
            
            // Missing waterbody, specie or photo are sent as -1.
            if (isCreate()) {
                mSubmitBlertId = FSWebAPIServiceHelper.getInstance().createBlert(this, mSelectedDescription, 
                        (mSelectedWaterbody != null ? mSelectedWaterbody.getId() : -1), 
                        (mSelectedSpecie != null ? mSelectedSpecie.getId() : -1), 
                        mSelectedLatitude, mSelectedLongitude, mShareLocation, mHasIntel, mIsMuted, mForcePopular, 
                        mSelectedSecondaryText, 
                        mBlertType, 
                        (mSelectedPhoto != null ? mSelectedPhoto.getId() : -1), 
                        true);
                Toast toast = Toast.makeText(this, getResources().getString(R.string.creating_blert), Toast.LENGTH_SHORT);
                toast.show();
            } else {
                // An edit sends the existing post's id and leaves out the post type and photo id,
                // so neither can change through this path.
                mSubmitBlertId = FSWebAPIServiceHelper.getInstance().editBlert(this, mBlert.getId(), mSelectedDescription, 
                        (mSelectedWaterbody != null ? mSelectedWaterbody.getId() : -1), 
                        (mSelectedSpecie != null ? mSelectedSpecie.getId() : -1), 
                        mSelectedLatitude, mSelectedLongitude, mShareLocation, mHasIntel, mIsMuted, mForcePopular, 
                        mSelectedSecondaryText, true);
                Toast toast = Toast.makeText(this, getResources().getString(R.string.updating_blert), Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }
    
    // FSCameraFragment
    
    @Override
    public void FSCameraFragment_userDidSelectPhoto(String imagePath) {      
        // Uploads the picked photo while the user fills in the form, so the photo id is often
        // ready by the time submit is pressed.
        mImagePath = imagePath;
        uploadImage();
        showBlertDetailsView(true, false);
    }
    
    // FSWaterbodyListFragment
    
    @Override
    public void FSWaterbodyListFragment_userDidSelectWaterbody(FSObject_Waterbody waterbody) {       
        // Ends the region and waterbody path, so it returns to the form with the backward
        // animation.
        mSelectedWaterbody = waterbody;
        showBlertDetailsView(true, true);
    }
    
    // FSRegionListFragment

    @Override
    public void FSRegionListFragment_userDidSelectRegion(FSObject_Region region) {        
        // Moves forward to the waterbody list for this region; the region is kept so that the list
        // can be rebuilt when backing up from the waterbody list.
        mSelectedRegion = region;
        showWaterbodyListView(true, false);
    }
    
    // FSSpecieListFragment
    
    @Override
    public void FSSpecieListFragment_userDidSelectSpecie(FSObject_Specie specie) {       
        // Returns to the form, which is rebuilt with the new specie.
        mSelectedSpecie = specie;
        showBlertDetailsView(true, true);
    }
    
    // FSMapFragment
    
    @Override
    public void FSMapFragment_userSelectedLatLong(double latitude, double longitude) {
        // Only records the point; the view stays on the map until done or back returns to the
        // form.
        mSelectedLatitude = latitude;
        mSelectedLongitude = longitude;
    }
    
    // FSCreateEditPhotoBlert2_3FragmentInterface
    
    @Override
    public void FSCreateEditPhotoBlert2_3FragmentInterface_userSelectedSpecieButton() {
        // Each form button first saves the form into the draft, because the form is rebuilt from
        // the draft when the user comes back.
        storeBlertDetails();
        showSpecieListView(true, false);
    }

    @Override
    public void FSCreateEditPhotoBlert2_3FragmentInterface_userSelectedLocaleButton() {
        storeBlertDetails();
        showRegionListView(true, false);
    }

    @Override
    public void FSCreateEditPhotoBlert2_3FragmentInterface_userSelectedMapButton() {
        storeBlertDetails();
        showMapView(true, false);
    }

    @Override
    public void FSCreateEditPhotoBlert2_3FragmentInterface_userSelectedBaitButton() {
        storeBlertDetails();
        showBaitEntryView(true, false);
    }

    @Override
    public void FSCreateEditPhotoBlert2_3FragmentInterface_userSelectedDescriptionButton() {
        storeBlertDetails();
        showDescriptionEntryView(true, false);
    }
    
    // FSCreateEditTextBlert2_3FragmentInterface
    
    @Override
    public void FSCreateEditTextBlert2_3FragmentInterface_userSelectedSpecieButton() {
        storeBlertDetails();
        showSpecieListView(true, false);
    }

    @Override
    public void FSCreateEditTextBlert2_3FragmentInterface_userSelectedLocaleButton() {
        storeBlertDetails();
        showRegionListView(true, false);
    }

    @Override
    public void FSCreateEditTextBlert2_3FragmentInterface_userSelectedTitleButton() {
        storeBlertDetails();
        showTitleEntryView(true, false);
    }

    @Override
    public void FSCreateEditTextBlert2_3FragmentInterface_userSelectedDescriptionButton() {
        storeBlertDetails();
        showDescriptionEntryView(true, false);
    }

    // FSBlertTextEntryFragmentInterface
    
    @Override
    public void FSBlertTextEntryFragment_userPressedDone(FSBlertCreateEditTextEntryFragment caller) {
        // The caller is matched by identity against the current entry fragments to pick the draft
        // field to update.
        if (caller == mBaitEntryFragment) {
            mSelectedSecondaryText = mBaitEntryFragment.getText();
        } else if (caller == mTitleEntryFragment) {
            mSelectedSecondaryText = mTitleEntryFragment.getText();
        } else if (caller == mDescriptionEntryFragment) {
            mSelectedDescription = mDescriptionEntryFragment.getText();
            // For text posts, the description view is captured as an image, and that image is
            // uploaded as the post's photo.
            if (mBlertType == BLERT_TYPE_TEXT) {
                mImagePath = mDescriptionEntryFragment.takeScreenShot();
                uploadImage();
            }
        }
        // Done always returns to the form with the backward animation, rebuilding it from the
        // updated draft.
        showBlertDetailsView(true, true);
    }
    
    // WebServiceHelperCallback

    @Override
    public void dataReceived(String id, int resultCode, int responseType, FSResponse response) {
        // The id must be non-null; a reply matching neither pending id is ignored.
        if (id.equals(mPhotoUploadId)) {
            FSResponse_Photo responsePhoto = (FSResponse_Photo) response;
            // A non-zero result code shows the upload error too. The id is still cleared below, so
            // submit is no longer blocked.
            if (resultCode == FPSWebAPIIntentService.HTTP_SUCCESS) {
                // A success reply without a photo is still treated as a failed upload.
                FSObject_Photo photo = responsePhoto.getPhoto();
                if (photo != null) {
                    //Success!
                    mSelectedPhoto = photo;
                } else {
                    //Error!
                    CharSequence text = getResources().getString(R.string.photo_upload_error);
                    FSResponse_Error error = response.getError();
                    // The server's message replaces the default text only when its title and
                    // description are both present, shown as "title: description".
                    if (error != null && error.getTitle() != null && error.getDescription() != null) {
                        text = error.getTitle() + ": " + error.getDescription();
                    }
                    int duration = Toast.LENGTH_LONG;
                    
                    Toast toast = Toast.makeText(this, text, duration);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(this, getResources().getString(R.string.photo_upload_error), Toast.LENGTH_LONG);
                toast.show();
            }
            mPhotoUploadId = null;
        } else if (id.equals(mSubmitBlertId)) {
            FSResponse_Blert responseInfo = (FSResponse_Blert) response;
            setLoading(false);
            if (resultCode == FPSWebAPIIntentService.HTTP_SUCCESS) {
                // Success with a post caches it through FSObjectManager, shows created or updated
                // text based on isCreate, and closes the screen; a success without a post keeps
                // the screen open and shows the error.
                FSObject_Blert blert = responseInfo.getBlert();
                if (blert != null) {
                    //Success! Cache the Blert, show toast, then finish Activity
                    FSObjectManager.getInstance().updateBlert(blert);
                    
                    CharSequence text;
                    if (isCreate()) {
                        text = getResources().getString(R.string.blert_created);
                    } else {
                        text = getResources().getString(R.string.blert_updated);
                    }
                    
                    int duration = Toast.LENGTH_SHORT;
                    
                    Toast toast = Toast.makeText(this, text, duration);
                    toast.show();
                    finish();
                } else {
                    //Error!
                    CharSequence text = getResources().getString(R.string.blert_creation_error);
                    FSResponse_Error error = response.getError();
                    if (error != null && error.getTitle() != null && error.getDescription() != null) {
                        text = error.getTitle() + ": " + error.getDescription();
                    }
                    int duration = Toast.LENGTH_LONG;
                    
                    Toast toast = Toast.makeText(this, text, duration);
                    toast.show();
                }
            }
            // Cleared in every case, so a later submit is matched against its own new id.
            mSubmitBlertId = null;
        }
    }
    
}
