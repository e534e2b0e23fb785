/*
 * Shows the create-account form and passes the user's actions to the host activity through
 * FSAuthCreateAccountFragmentInterface. onAttach takes the activity as delegate. onCreateView
 * finds the fields, connects the image, region and send actions to delegate callbacks, and then
 * asks the delegate for data. The delegate answers through setData, setRegion or setImage. The
 * region text and chosen image reach the views only in onStart, so values stored earlier are kept
 * until then. The getters read the current field text and return an empty string when the view or
 * its text is missing.
 */
package com.lorveno.common.fragments;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorveno.common.R;

public class FSAuthCreateAccountFragment extends Fragment {
        private TextView mTxtEmail = null;
        private TextView mTxtUsername = null;
        private TextView mTxtPassword = null;
		private TextView mTxtConfirmPassword = null;	
        private TextView mTxtRegion = null;
        private TextView mTxtTermsOfServiceLink = null;
        private TextView mTxtPrivacyPoliciesLink = null;
        /**
         * Shows the picked image, decoded from mImagePath in onStart.
         */
        private ImageView mImgImage = null;
    
        private Button mBtnSelectImage = null;
        private Button mBtnSelectRegion = null;
    
        /**
         * Region name stored by setData or setRegion; onStart copies it into mTxtRegion.
         */
        private String mRegionString = null;
        private String mImagePath = null;


        @Override
        public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
        }
        @Override
        public void onViewStateRestored(Bundle savedInstanceState) {
                super.onViewStateRestored(savedInstanceState);
        }
        @Override
        public void onSaveInstanceState(Bundle savedInstanceState){
                super.onSaveInstanceState(savedInstanceState);
        }
        
        @Override
        public void onAttach(Activity activity) {
                super.onAttach(activity);
                // The cast throws ClassCastException unless the host activity implements
                // FSAuthCreateAccountFragmentInterface.
                mDelegate = (FSAuthCreateAccountFragmentInterface)getActivity();
        }
        
        /**
         * Null before onAttach, which is why the click handlers check it before calling.
         */
        FSAuthCreateAccountFragmentInterface mDelegate = null;
    
        /**
         * Must run after onCreateView has assigned the text fields, or the setText calls fail on
         * null views. The image path and region are only stored here and reach the views in the
         * next onStart.
         */
        public void setData(String password,String confirmPassword,String username,String email,String imagePath,String regionName) {
                mTxtEmail.setText(email);
                mTxtUsername.setText(username);
                mTxtPassword.setText(password);
                mTxtConfirmPassword.setText(confirmPassword);
                mImagePath = imagePath;
                mRegionString = regionName;
        }
    
        @Override
        public void onStart() {
                super.onStart();
            
                // With no region chosen, the label shows the select_region prompt instead.
                if (mRegionString != null) {
                        mTxtRegion.setText(mRegionString);
                } else {
                        mTxtRegion.setText(getResources().getString(R.string.select_region));
                }
                // A chosen image is decoded straight from its file path, and the select-image
                // button's label is emptied.
                if (mImagePath != null) {
                        mImgImage.setImageBitmap(BitmapFactory.decodeFile(mImagePath));
                        mBtnSelectImage.setText("");
                }
        }
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
                ViewGroup rootView;
                super.onCreateView(inflater, container, savedInstanceState);
                // Not attached to the container here; the fragment framework adds the returned
                // view.
                rootView = (ViewGroup) inflater.inflate(R.layout.auth_create_account, container, false);
                if (rootView == null) {
                        return null;
                }

                mTxtTermsOfServiceLink = (TextView)rootView.findViewById(R.id.auth_create_terms_of_service);
                // LinkMovementMethod makes links inside the text respond to taps.
                mTxtTermsOfServiceLink.setMovementMethod(LinkMovementMethod.getInstance());
            
                mTxtPrivacyPoliciesLink = (TextView)rootView.findViewById(R.id.auth_create_privacy_policies);
                mTxtPrivacyPoliciesLink.setMovementMethod(LinkMovementMethod.getInstance());

                mTxtEmail = (TextView)rootView.findViewById(R.id.auth_create_email);
                mTxtUsername = (TextView)rootView.findViewById(R.id.auth_create_username);
                mTxtConfirmPassword = (TextView)rootView.findViewById(R.id.auth_create_confirm_password);
                mTxtPassword = (TextView)rootView.findViewById(R.id.auth_create_password); 
                // Only the send action on the confirm-password field submits the form. Other
                // actions return false, so the default editor behaviour runs.
                mTxtConfirmPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                boolean handled = false;
                                if (actionId == EditorInfo.IME_ACTION_SEND) {
                                        userDidPressSend();
                                        handled = true;
                                }
                                return handled;
                        }
                });
            
                mTxtRegion = (TextView)rootView.findViewById(R.id.auth_create_selected_region);
                mBtnSelectImage = (Button)rootView.findViewById(R.id.auth_create_select_image);
                mBtnSelectRegion = (Button)rootView.findViewById(R.id.auth_create_region);
                mImgImage = (ImageView)rootView.findViewById(R.id.auth_create_image);
                mBtnSelectImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                if (mDelegate != null)
                                        mDelegate.FSAuthCreateAccountFragment_userDidSelectImage();
                        }
                });
                mBtnSelectRegion.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                if (mDelegate != null)
                                        mDelegate.FSAuthCreateAccountFragment_userDidSelectRegion();
                        }
                });
            
                // Runs after every field is assigned, so the delegate may call setData from inside
                // this callback.
                if (mDelegate != null) {
                        mDelegate.FSAuthCreateAccountFragment_needsData();
                }
            
                return rootView;
        }
    
        private void userDidPressSend()
        {
                if (mDelegate != null) {
                        mDelegate.FSAuthCreateAccountFragment_userDidPressDone();
                }
        }
        
        public String getEmail() {
                // Example: a field that is not yet inflated gives "" rather than throwing, so
                // callers can validate before the view exists.
                return mTxtEmail != null && mTxtEmail.getText() != null ? mTxtEmail.getText().toString() : "";
        }
        public String getPassword() {
                return mTxtPassword != null && mTxtPassword.getText() != null ? mTxtPassword.getText().toString() : "";
        }
        public String getConfirmPassword() {
                return mTxtConfirmPassword != null && mTxtConfirmPassword.getText() != null ? mTxtConfirmPassword.getText().toString() : "";
        }
        public String getUsername() {
                return mTxtUsername != null && mTxtUsername.getText() != null ? mTxtUsername.getText().toString() : "";
        }
        public String getRegion() {
                // After onStart with no region set, this returns the select_region prompt text,
                // not an empty string.
                return mTxtRegion != null && mTxtRegion.getText() != null ?mTxtRegion.getText().toString() : ""; 
        }
    
        /**
         * Only stores the value; the label is updated on the next onStart.
         */
        public void setRegion(String region) {
                mRegionString = region;
        }
        /**
         * Only stores the path; the image is decoded and shown on the next onStart.
         */
        public void setImage(String imagePath) {
                mImagePath = imagePath;
        }
        
        /**
         * Every view used here must already exist, so call this only after onCreateView.
         */
        public void setInputEnabled(boolean isEnabled) {
                // Visibly disable each input control, including clickable links
                mTxtEmail.setEnabled(isEnabled);
                mTxtPassword.setEnabled(isEnabled);
                mTxtConfirmPassword.setEnabled(isEnabled);
                mTxtUsername.setEnabled(isEnabled);
                mTxtRegion.setEnabled(isEnabled);
                mBtnSelectImage.setEnabled(isEnabled);
                mBtnSelectRegion.setEnabled(isEnabled);
                mTxtTermsOfServiceLink.setEnabled(isEnabled);
                mTxtPrivacyPoliciesLink.setEnabled(isEnabled);
                if (!isEnabled) {
                    // Drop focus from the text fields
                    mTxtEmail.clearFocus();
                    mTxtPassword.clearFocus();
                    mTxtConfirmPassword.clearFocus();
                    mTxtUsername.clearFocus();
                }
        }
    
        /**
         * Implemented by the host activity. needsData is called from onCreateView,
         * userDidPressDone on the send action, and the other two on their button clicks.
         */
        public interface FSAuthCreateAccountFragmentInterface {
                public void FSAuthCreateAccountFragment_needsData();
                public void FSAuthCreateAccountFragment_userDidPressDone();
                public void FSAuthCreateAccountFragment_userDidSelectImage();
                public void FSAuthCreateAccountFragment_userDidSelectRegion();      
        }
}
