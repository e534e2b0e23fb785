/*
 * Collects the details of a photo item (description, bait, species, waterbody, coordinates, a
 * location-sharing mode and three moderator flags) and shows them as buttons, labels, checkboxes
 * and a map. onCreate loads the state from saved state, or from arguments built by createArguments
 * if there is none. onViewStateRestored reads the same keys again, and onSaveInstanceState writes
 * them back. Taps on the detail buttons go to the host activity through the nested interface,
 * while the three sharing buttons change mSharedState here. updateSharedState then recolours those
 * buttons and calls setMap to move the camera, and the host reads the results through the getters.
 */
package com.lorveno.common.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.lorveno.common.R;
import com.lorveno.common.controllers.FSAuthController;
import com.lorveno.common.controllers.FSMessageController;
import com.lorveno.common.objects.FSObject_Specie;
import com.lorveno.common.objects.FSObject_Waterbody;

public class FSBlertCreateEditPhotoBlert2_3Fragment extends Fragment {

	/**
	 * The three sharing modes held in mSharedState; while loading, -1 is used briefly to mean
	 * "derive the mode from sharedLocation and the coordinates".
	 */
	public static final int kSharedStateNone = 0;
	public static final int kSharedStatePrivate = 1;
	public static final int kSharedStatePublic = 2;

	protected String mDescription;
	protected String mBait;
	protected FSObject_Specie mSpecie;
	protected FSObject_Waterbody mLocale;
	protected double mLatitude;
	protected double mLongitude;
	/**
	 * Once loading ends it holds one of the kSharedState constants; choosing None also sets both
	 * coordinates to zero in updateSharedState.
	 */
	protected int mSharedState;
	/**
	 * mHasIntel and mForcePopular have no access modifier, so the listener classes in this package
	 * can write them directly.
	 */
	boolean mHasIntel = false;
	private boolean mIsMuted = false;
	boolean mForcePopular = false;
	private boolean mIsEdit = false;
	private boolean mIsHunting = false;

	protected Button btnLocale;
	protected Button btnSpecie;
	protected Button btnBait;
	protected Button btnDescription;
	protected Button btnMap;
	protected Button btnSharedNone;
	protected Button btnSharedPrivate;
	protected Button btnSharedPublic;

	/**
	 * Found or created in onActivityCreated; mMap is taken from it in onResume and may stay null,
	 * in which case setMap does nothing.
	 */
	private SupportMapFragment mMapFragment = null;
	private GoogleMap mMap = null;

	/**
	 * Set in onAttach by casting the activity; each click handler checks for null before calling
	 * it.
	 */
	private FSCreateEditPhotoBlert2_3FragmentInterface mDelegate;
	protected CheckBox mChkSelectHasIntel = null;
	protected CheckBox mChkSelectMuted = null;
	protected CheckBox mChkSelectForcePopular = null;
	protected LinearLayout mModeratorSettingsContainer = null;

	public interface FSCreateEditPhotoBlert2_3FragmentInterface {
		void FSCreateEditPhotoBlert2_3FragmentInterface_userSelectedLocaleButton();
		void FSCreateEditPhotoBlert2_3FragmentInterface_userSelectedMapButton();
		void FSCreateEditPhotoBlert2_3FragmentInterface_userSelectedBaitButton();
		void FSCreateEditPhotoBlert2_3FragmentInterface_userSelectedDescriptionButton();
		void FSCreateEditPhotoBlert2_3FragmentInterface_userSelectedSpecieButton();
	}

	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		// The host activity must implement the interface, or this cast throws ClassCastException
		// when the fragment is attached.
		mDelegate = (FSCreateEditPhotoBlert2_3FragmentInterface)getActivity();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		FragmentManager fm = getChildFragmentManager();
        // Looking the fragment up by tag reuses a map fragment that the child manager restored
        // after recreation, so a second copy is not stacked in the container.
        mMapFragment = (SupportMapFragment)fm.findFragmentByTag("map_fragment");

		// If we did not restore it, make it manually.
        if (mMapFragment == null) {

        	mMapFragment = SupportMapFragment.newInstance();
        	FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.blert_create_map, mMapFragment, "map_fragment");
            ft.commit();
        }
	}

	/**
	 * The arguments hold the sharedLocation boolean but no sharedState, so loading from them
	 * always takes the -1 branch in onCreate.
	 */
	public static Bundle createArguments(final String description, final String bait, final FSObject_Waterbody locale, final FSObject_Specie specie, double latitude, double longitude, boolean sharedLocation, boolean hasIntel, boolean isMuted, boolean forcePopular, boolean isEdit) {

		Bundle args = new Bundle();
		args.putString("description", description);
		args.putString("bait", bait);
		args.putParcelable("locale", locale);
		args.putParcelable("specie", specie);
		args.putDouble("latitude", latitude);
		args.putDouble("longitude", longitude);
		args.putBoolean("sharedLocation", sharedLocation);
		args.putBoolean("hasIntel", hasIntel);
		args.putBoolean("isMuted", isMuted);
		args.putBoolean("forcePopular", forcePopular);
		args.putBoolean("isEdit", isEdit);

		return args;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Saved state wins over the arguments, and both use the same keys, so one block of reads
		// serves either source.
		Bundle bdl = savedInstanceState;
		if (bdl == null) {
			bdl = getArguments();
		}

		if (bdl != null) {
			mDescription = bdl.getString("description");
			mBait = bdl.getString("bait");
			mSpecie = bdl.getParcelable("specie");
			mLocale = bdl.getParcelable("locale");
			mLatitude = bdl.getDouble("latitude");
			mLongitude = bdl.getDouble("longitude");
			// onSaveInstanceState always writes sharedState and createArguments never does, so -1
			// here means the values came from the arguments.
			mSharedState = bdl.getInt("sharedState", -1); // -1 means we are to default the sharedState based on whether mLatitude and mLongitude are 0 or not.
			mHasIntel = bdl.getBoolean("hasIntel");
			mIsMuted = bdl.getBoolean("isMuted");
			mForcePopular = bdl.getBoolean("forcePopular");

			if (mSharedState == -1) {
				// There was no instance state put onto saved instance state bundle, so we default.
				boolean sharedLocation = bdl.getBoolean("sharedLocation");
				// setSharedState reads mLatitude and mLongitude, so it must run after they are
				// loaded above; e.g. sharedLocation false with 45.1 and -93.2 gives Private, and
				// with a latitude of 0.0 gives None.
				setSharedState(sharedLocation);
			}

			mIsEdit = bdl.getBoolean("isEdit");
		} else {
			// With neither bundle the form starts empty; mHasIntel, mIsMuted and mForcePopular
			// keep their false initial values.
			mDescription = null;
			mBait = null;
			mSpecie = null;
			mLocale = null;
			mLatitude = 0.0;
			mLongitude = 0.0;
			mSharedState = kSharedStateNone;
			mIsEdit = false;
		}
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);

		// This runs after onCreateView, so the labels and checkboxes built from the earlier values
		// are not redrawn by these reads.
		if (savedInstanceState != null) {
			mDescription = savedInstanceState.getString("description");
			mBait = savedInstanceState.getString("bait");
			mSpecie = savedInstanceState.getParcelable("specie");
			mLocale = savedInstanceState.getParcelable("locale");
			mLatitude = savedInstanceState.getDouble("latitude");
			mLongitude = savedInstanceState.getDouble("longitude");
			mSharedState = savedInstanceState.getInt("sharedState", -1); // -1 means we are to default the sharedState based on whether mLatitude and mLongitude are 0 or not.
			mHasIntel = savedInstanceState.getBoolean("hasIntel");
			mIsMuted = savedInstanceState.getBoolean("isMuted");
			mForcePopular = savedInstanceState.getBoolean("forcePopular");

			if (mSharedState == -1) {
				// There was no instance state put onto saved instance state bundle, so we default.
				boolean sharedLocation = savedInstanceState.getBoolean("sharedLocation");
				setSharedState(sharedLocation);
			}

			mIsEdit = savedInstanceState.getBoolean("isEdit");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		outState.putString("description", mDescription);
		outState.putString("bait", mBait);
		outState.putParcelable("specie", mSpecie);
		outState.putParcelable("locale", mLocale);
		outState.putDouble("latitude", mLatitude);
		outState.putDouble("longitude", mLongitude);
		// Saving the mode itself, not sharedLocation, keeps Private and None apart across a
		// restore instead of deriving them again.
		outState.putInt("sharedState", mSharedState);
		outState.putBoolean("hasIntel", mHasIntel);
		outState.putBoolean("isMuted", mIsMuted);
		outState.putBoolean("forcePopular", mForcePopular);
		outState.putBoolean("isEdit", mIsEdit);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);

		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.blert_create_photo_fragment_2_3, container, false);
		if (view != null) {

			// When the sport string is "hunting", the species icon changes and the public sharing
			// button is hidden.
			mIsHunting = getResources().getString(R.string.sport).equals("hunting");
			
			ImageView imgSpecieIcon = (ImageView) view.findViewById(R.id.blert_create_photo_specie_icon);
			if (mIsHunting) {
				imgSpecieIcon.setImageResource(R.drawable.icon_deer_black);
			}
			
			// Gather all selectable buttons for enabling/disabling.
			btnLocale = (Button)view.findViewById(R.id.blert_create_btn_selected_body_of_water);
			btnLocale.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mDelegate != null) {
						mDelegate.FSCreateEditPhotoBlert2_3FragmentInterface_userSelectedLocaleButton();
					}
				}
			});

			btnSpecie = (Button)view.findViewById(R.id.blert_create_btn_selected_specie);
			btnSpecie.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mDelegate != null) {
						mDelegate.FSCreateEditPhotoBlert2_3FragmentInterface_userSelectedSpecieButton();
					}
				}
			});

			btnBait = (Button)view.findViewById(R.id.blert_create_btn_selected_bait);
			btnBait.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mDelegate != null) {
						mDelegate.FSCreateEditPhotoBlert2_3FragmentInterface_userSelectedBaitButton();
					}
				}
			});

			btnDescription = (Button)view.findViewById(R.id.blert_create_btn_selected_description);
			btnDescription.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mDelegate != null) {
						mDelegate.FSCreateEditPhotoBlert2_3FragmentInterface_userSelectedDescriptionButton();
					}
				}
			});

			btnMap = (Button)view.findViewById(R.id.blert_create_btn_selected_map);
			btnMap.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// While the mode is None, taps on the map button are ignored.
					if (mDelegate != null && mSharedState != kSharedStateNone) {
						mDelegate.FSCreateEditPhotoBlert2_3FragmentInterface_userSelectedMapButton();
					}
				}
			});

			btnSharedNone = (Button)view.findViewById(R.id.blert_create_btn_selected_map_none);
			btnSharedNone.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mSharedState = kSharedStateNone;
					updateSharedState();
				}
			});

			btnSharedPrivate = (Button)view.findViewById(R.id.blert_create_btn_selected_map_private);
			btnSharedPrivate.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mSharedState = kSharedStatePrivate;
					updateSharedState();
				}
			});

			btnSharedPublic = (Button)view.findViewById(R.id.blert_create_btn_selected_map_shared);
			if (mIsHunting) {
				// INVISIBLE keeps the button's layout space, and the button still exists, so
				// setEnabled and updateSharedState still act on it.
				btnSharedPublic.setVisibility(View.INVISIBLE);
			}
			btnSharedPublic.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mSharedState = kSharedStatePublic;
					// Display the message for sharing to the public.
					FSMessageController.getInstance().displayShareLocationMessage(getActivity());
					updateSharedState();
				}
			});

			// Update labels and values for buttons as necessary.

			TextView txtLocaleDefault = (TextView) view.findViewById(R.id.blert_create_photo_body_of_water_default);
			TextView txtLocale = (TextView) view.findViewById(R.id.blert_create_photo_body_of_water);
			// Each detail shows either its placeholder or its value text and hides the other; bait
			// and description treat an empty string as unset.
			if  (mLocale != null) {
				txtLocaleDefault.setVisibility(View.GONE);
				// The name goes on the first line and the state on a second line indented by three
				// spaces.
				txtLocale.setText(String.format("%s\n   %s", mLocale.getName(), mLocale.getState()));
			} else {
				txtLocale.setVisibility(View.GONE);
			}

			TextView txtSpecieDefault = (TextView) view.findViewById(R.id.blert_create_photo_specie_default);
			TextView txtSpecie = (TextView) view.findViewById(R.id.blert_create_photo_specie);
			if  (mSpecie != null) {
				txtSpecieDefault.setVisibility(View.GONE);
				txtSpecie.setText(mSpecie.getName());
			} else {
				txtSpecie.setVisibility(View.GONE);
			}

			TextView txtBaitDefault = (TextView) view.findViewById(R.id.blert_create_photo_bait_default);
			TextView txtBait = (TextView) view.findViewById(R.id.blert_create_photo_bait);
			if  (mBait != null && mBait.length() > 0) {
				txtBaitDefault.setVisibility(View.GONE);
				txtBait.setText(mBait);
			} else {
				txtBait.setVisibility(View.GONE);
			}

			TextView txtDescriptionDefault = (TextView) view.findViewById(R.id.blert_create_description_default);
			TextView txtDescription = (TextView) view.findViewById(R.id.blert_create_description);
			if  (mDescription != null && mDescription.length() > 0) {
				txtDescriptionDefault.setVisibility(View.GONE);
				txtDescription.setText(mDescription);
			} else {
				txtDescription.setVisibility(View.GONE);
			}

			mModeratorSettingsContainer = (LinearLayout) view.findViewById(R.id.blert_create_moderator_container);
			mChkSelectMuted = (CheckBox) view.findViewById(R.id.blert_create_muted);
			mChkSelectMuted.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mIsMuted = mChkSelectMuted.isChecked();
				}
			});
			mChkSelectHasIntel = (CheckBox) view.findViewById(R.id.blert_create_has_intel);
			mChkSelectHasIntel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mHasIntel = mChkSelectHasIntel.isChecked();
				}
			});
			mChkSelectForcePopular = (CheckBox) view.findViewById(R.id.blert_create_force_popular);
			mChkSelectForcePopular.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mForcePopular = mChkSelectForcePopular.isChecked();
				}
			});

			// The fields are copied into the boxes after the listeners are attached; setChecked
			// does not fire an OnClickListener, so the fields are not written back here.
			mChkSelectMuted.setChecked(mIsMuted);
			mChkSelectForcePopular.setChecked(mForcePopular);
			mChkSelectHasIntel.setChecked(mHasIntel);

			// The moderator flags can be changed only when editing as a moderator; otherwise they
			// keep the values that were loaded.
			if (FSAuthController.getInstance().isModerator() && mIsEdit) {
				mModeratorSettingsContainer.setVisibility(View.VISIBLE);
			} else {
				mModeratorSettingsContainer.setVisibility(View.GONE);
			}
		}

		return view;
	}

	public String getDescription() {
		return mDescription;
	}

	public String getBait() {
		return mBait;
	}

	public FSObject_Specie getSpecie() {
		return mSpecie;
	}

	public FSObject_Waterbody getLocale() {
		return mLocale;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	/**
	 * Only Public counts as shared; Private and None both return false, and passing that back
	 * through createArguments lets setSharedState pick Private or None from the coordinates.
	 */
	public boolean getSharedLocation() {
		return (mSharedState == kSharedStatePublic);
	}

	public boolean getHasIntel() {
		return mHasIntel;
	}

	public boolean getIsMuted() {
		return mIsMuted;
	}

	public boolean getForcePopular() {
		return mForcePopular;
	}

	/**
	 * The buttons are set in onCreateView, so this must not be called before then; the checkboxes
	 * are not affected.
	 */
	public void setEnabled(boolean enabled) {
		btnLocale.setEnabled(enabled);
		btnSpecie.setEnabled(enabled);
		btnBait.setEnabled(enabled);
		btnDescription.setEnabled(enabled);
		btnMap.setEnabled(enabled);
		btnSharedNone.setEnabled(enabled);
		btnSharedPrivate.setEnabled(enabled);
		btnSharedPublic.setEnabled(enabled);
	}

	/**
	 * Public wins whatever the coordinates; Private needs both coordinates non-zero, so a point
	 * with a latitude of exactly 0.0 becomes None.
	 */
	private void setSharedState(boolean sharedLocation) {
		// Inspects the lat/lon coordinates and the sharedLocation boolean value and sets the sharedState accordingly.

		if (sharedLocation) {
			mSharedState = kSharedStatePublic;
		} else if (mLatitude != 0.0 && mLongitude != 0.0) {
			mSharedState = kSharedStatePrivate;
		} else {
			mSharedState = kSharedStateNone;
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Applies the mode to the buttons once the view exists; mMap is first fetched in onResume,
		// so the setMap call inside does nothing on the first start.
		updateSharedState();
	}

	@Override
	public void onResume() {

		super.onResume();

		// getMap can return null while the map is not ready; clear removes anything drawn on the
		// map before the camera is set again.
		mMap = mMapFragment.getMap();
		if (mMap != null) {
			mMap.getUiSettings().setZoomControlsEnabled(false);

			mMap.clear();
		}

		setMap();
	}

	private void updateSharedState() {

		// Skips the work before onCreateView has found the buttons, for example if it is called
		// while loading state.
		if (btnSharedNone != null && btnSharedPrivate != null && btnSharedPublic != null) {

			// First turn them all the same color (not selected)
			btnSharedNone.setBackgroundResource(R.color.very_light_gray_color);
			btnSharedPrivate.setBackgroundResource(R.color.very_light_gray_color);
			btnSharedPublic.setBackgroundResource(R.color.very_light_gray_color);

			// Then set the proper one to the 'selected' color
			if (mSharedState == kSharedStateNone) {
				btnSharedNone.setBackgroundResource(R.drawable.tab_user_selected);
				// None discards the coordinates, so the getters return 0.0 and switching back to
				// Private afterwards shows the waterbody or the default centre instead of the old
				// point.
				mLatitude = 0.0;
				mLongitude = 0.0;
			} else if (mSharedState == kSharedStatePrivate) {
				btnSharedPrivate.setBackgroundResource(R.drawable.tab_user_selected);
			} else if (mSharedState == kSharedStatePublic) {
				btnSharedPublic.setBackgroundResource(R.drawable.tab_user_selected);
			}

			setMap();
		}
	}

	private void setMap() {
		if (mMap != null) {
			// Camera order: None goes to a fixed centre at zoom 2, two non-zero coordinates go to
			// that point at zoom 14, then the waterbody's position at zoom 14, and otherwise the
			// fixed centre at zoom 2.
			if (mSharedState == kSharedStateNone) {

				// Roughly the middle of the contiguous United States.
				LatLng latlng = new LatLng(39.8282, -98.5795);

				mMap.moveCamera(CameraUpdateFactory.newLatLng(latlng));
				// The 1 ms duration makes the zoom that follows the move happen almost at once.
				mMap.animateCamera(CameraUpdateFactory.zoomTo(2.0f), 1, null);

			} else if (mLatitude != 0.0 && mLongitude != 0.0) {

				// Use the passed-in lat/lon
				LatLng latlng = new LatLng(mLatitude, mLongitude);

				mMap.moveCamera(CameraUpdateFactory.newLatLng(latlng));
				mMap.animateCamera(CameraUpdateFactory.zoomTo(14.0f), 1, null);
			} else {

				if (mLocale != null) {
					// No custom coordinates, use the Body of Water.
					LatLng latlng = new LatLng(mLocale.getLatitude(), mLocale.getLongitude());

					mMap.moveCamera(CameraUpdateFactory.newLatLng(latlng));
					mMap.animateCamera(CameraUpdateFactory.zoomTo(14.0f), 1, null);
				} else {
					// Roughly the middle of the contiguous United States.
					LatLng latlng = new LatLng(39.8282, -98.5795);

					mMap.moveCamera(CameraUpdateFactory.newLatLng(latlng));
					mMap.animateCamera(CameraUpdateFactory.zoomTo(2.0f), 1, null);
				}
			}
		}
	}
}
