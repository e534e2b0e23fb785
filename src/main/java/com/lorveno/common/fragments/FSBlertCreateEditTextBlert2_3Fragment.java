/*
 * Form step for composing or editing a text blert that only displays its values and routes taps
 * back to the host. Each row button calls one method of FSCreateEditTextBlert2_3FragmentInterface,
 * so the host can open the matching editor; the values themselves arrive through createArguments.
 * The three moderator check boxes write straight into their flags, which the host reads back
 * through the getters. Every field round-trips through saved state under the same keys the
 * arguments use.
 */
package com.lorveno.common.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorveno.common.R;
import com.lorveno.common.controllers.FSAuthController;
import com.lorveno.common.objects.FSObject_Specie;
import com.lorveno.common.objects.FSObject_Waterbody;

/**
 * Form step for a text blert (question forum): title, description, species, locale and moderator
 * flags. Title and description are entered in the host's text entry views; this form shows them.
 * The hosting activity must implement FSCreateEditTextBlert2_3FragmentInterface.
 */
public class FSBlertCreateEditTextBlert2_3Fragment extends Fragment {

	/**
	 * Shown values; in this class they are set only in onCreate, from saved state or arguments.
	 */
	protected String mDescription;
	protected String mTitle;
	protected FSObject_Specie mSpecie;
	protected FSObject_Waterbody mLocale;
	/**
	 * Moderator flags, changed by the check boxes and read back by the host through the getters.
	 */
	private boolean mHasIntel = false;
	private boolean mIsMuted = false;
	private boolean mForcePopular = false;
	/**
	 * True when an existing blert is being edited; after onCreate it only gates the moderator
	 * panel.
	 */
	private boolean mIsEdit = false;

	protected Button btnTitle;
	protected Button btnDescription;
	protected Button btnSpecie;
	protected Button btnLocale;

	private FSCreateEditTextBlert2_3FragmentInterface mDelegate;
	protected CheckBox mChkSelectHasIntel = null;
	protected CheckBox mChkSelectMuted = null;
	protected CheckBox mChkSelectForcePopular = null;
	protected LinearLayout mModeratorSettingsContainer = null;

	public interface FSCreateEditTextBlert2_3FragmentInterface {
		void FSCreateEditTextBlert2_3FragmentInterface_userSelectedSpecieButton();
		void FSCreateEditTextBlert2_3FragmentInterface_userSelectedLocaleButton();
		void FSCreateEditTextBlert2_3FragmentInterface_userSelectedTitleButton();
		void FSCreateEditTextBlert2_3FragmentInterface_userSelectedDescriptionButton();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the activity does not implement the interface.
		mDelegate = (FSCreateEditTextBlert2_3FragmentInterface)getActivity();
	}

	/**
	 * secondaryText is the title. isEdit decides whether moderators see their panel.
	 */
	public static Bundle createArguments(final String description, final String secondaryText, final FSObject_Waterbody locale, final FSObject_Specie specie, boolean hasIntel, boolean isMuted, boolean forcePopular, boolean isEdit) {

		// These keys must match the ones read in onCreate and written in onSaveInstanceState,
		// because all three paths share one bundle layout.
		Bundle args = new Bundle();
		args.putString("description", description);
		args.putString("title", secondaryText);
		args.putParcelable("locale", locale);
		args.putParcelable("specie", specie);
		args.putBoolean("hasIntel", hasIntel);
		args.putBoolean("isMuted", isMuted);
		args.putBoolean("forcePopular", forcePopular);
		args.putBoolean("isEdit", isEdit);

		return args;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Saved state takes priority over arguments; both use the same keys.
		Bundle bdl = savedInstanceState;
		if (bdl == null) {
			bdl = getArguments();
		}

		// With neither bundle present, every value keeps its default: null texts and objects and
		// false flags, so each row shows its default label and the moderator panel stays hidden.
		if (bdl != null) {
			mDescription = bdl.getString("description");
			mTitle = bdl.getString("title");
			mSpecie = bdl.getParcelable("specie");
			mLocale = bdl.getParcelable("locale");
			mHasIntel = bdl.getBoolean("hasIntel");
			mIsMuted = bdl.getBoolean("isMuted");
			mForcePopular = bdl.getBoolean("forcePopular");
			mIsEdit = bdl.getBoolean("isEdit");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putString("description", mDescription);
		outState.putString("title", mTitle);
		outState.putParcelable("specie", mSpecie);
		outState.putParcelable("locale", mLocale);
		outState.putBoolean("hasIntel", mHasIntel);
		outState.putBoolean("isMuted", mIsMuted);
		outState.putBoolean("forcePopular", mForcePopular);
		outState.putBoolean("isEdit", mIsEdit);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.blert_create_text_fragment_2_3, container, false);

		btnTitle = (Button)view.findViewById(R.id.blert_create_btn_selected_title);
		btnTitle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The delegate is set in onAttach, so it is null only before attachment; a tap
				// then does nothing. The other three buttons follow the same rule.
				if (mDelegate != null) {
					mDelegate.FSCreateEditTextBlert2_3FragmentInterface_userSelectedTitleButton();
				}
			}
		});

		btnDescription = (Button)view.findViewById(R.id.blert_create_btn_selected_description);
		btnDescription.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mDelegate != null) {
					mDelegate.FSCreateEditTextBlert2_3FragmentInterface_userSelectedDescriptionButton();
				}
			}
		});

		btnSpecie = (Button)view.findViewById(R.id.blert_create_btn_selected_specie);
		btnSpecie.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mDelegate != null) {
					mDelegate.FSCreateEditTextBlert2_3FragmentInterface_userSelectedSpecieButton();
				}
			}
		});

		btnLocale = (Button)view.findViewById(R.id.blert_create_btn_selected_body_of_water);
		btnLocale.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mDelegate != null) {
					mDelegate.FSCreateEditTextBlert2_3FragmentInterface_userSelectedLocaleButton();
				}
			}
		});

		// Each row shows either its default label or its value, as in the photo form.
		showValue(view, R.id.blert_create_title_default, R.id.blert_create_title, mTitle);
		showValue(view, R.id.blert_create_description_default, R.id.blert_create_description, mDescription);
		// The species row shows the species name, or its default label when no species is set.
		showValue(view, R.id.blert_create_photo_specie_default, R.id.blert_create_photo_specie,
				(mSpecie != null) ? mSpecie.getName() : null);
		// The locale value is its name on the first line and its state on a second line indented
		// by three spaces.
		showValue(view, R.id.blert_create_photo_body_of_water_default, R.id.blert_create_photo_body_of_water,
				(mLocale != null) ? String.format("%s\n   %s", mLocale.getName(), mLocale.getState()) : null);

		mModeratorSettingsContainer = (LinearLayout) view.findViewById(R.id.blert_create_moderator_container);
		mChkSelectMuted = (CheckBox) view.findViewById(R.id.blert_create_muted);
		// Click listeners, not change listeners, copy the box state into the field, so the
		// setChecked calls below leave the flags untouched.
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

		// The boxes are set from the restored or argument values each time the view is built, so a
		// recreated view shows the flags chosen earlier.
		mChkSelectMuted.setChecked(mIsMuted);
		mChkSelectForcePopular.setChecked(mForcePopular);
		mChkSelectHasIntel.setChecked(mHasIntel);

		// The moderator panel appears only when editing and the current user is a moderator.
		if (FSAuthController.getInstance().isModerator() && mIsEdit) {
			mModeratorSettingsContainer.setVisibility(View.VISIBLE);
		} else {
			mModeratorSettingsContainer.setVisibility(View.GONE);
		}

		return view;
	}

	/**
	 * Hides views but never shows them again, so it works only on a freshly inflated layout in
	 * which both views start out as the layout defines them.
	 */
	private void showValue(View view, int defaultId, int valueId, String value) {
		TextView txtDefault = (TextView) view.findViewById(defaultId);
		TextView txtValue = (TextView) view.findViewById(valueId);
		// A null or empty value keeps the default label and hides the value view; any other value
		// hides the label and fills the value view.
		if (value != null && value.length() > 0) {
			txtDefault.setVisibility(View.GONE);
			txtValue.setText(value);
		} else {
			txtValue.setVisibility(View.GONE);
		}
	}

	/**
	 * Each getter returns the last clicked state, or the value from the bundle if the box was
	 * never touched.
	 */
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
	 * Valid only after onCreateView has assigned the buttons.
	 */
	public void setEnabled(boolean enabled) {
		btnTitle.setEnabled(enabled);
		btnDescription.setEnabled(enabled);
		btnSpecie.setEnabled(enabled);
		btnLocale.setEnabled(enabled);
	}
}
