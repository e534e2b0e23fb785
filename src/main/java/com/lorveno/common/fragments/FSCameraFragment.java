package com.lorveno.common.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.lorveno.common.R;
import com.lorveno.common.utilities.FSUtil;

import java.io.File;

/**
 * First step of a photo blert: take a picture with the camera app or choose one from the gallery.
 * A shared image (argument "image_url") is used at once. The host gets a readable file path
 * through FSCameraFragmentInterface. The host activity must implement that interface.
 */
public class FSCameraFragment extends Fragment {

	public static final String IMAGE_URL_PARAM = "image_url";

	private static final int REQUEST_TAKE_PICTURE = 1;
	private static final int REQUEST_CHOOSE_PHOTO = 2;

	public interface FSCameraFragmentInterface {
		public void FSCameraFragment_userDidSelectPhoto(String imagePath);
	}

	private FSCameraFragmentInterface mDelegate = null;
	// The file the camera app writes into; saved so the result still finds it after recreation.
	private String mCameraImagePath = null;
	private boolean mSharedImageUsed = false;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mDelegate = (FSCameraFragmentInterface)getActivity();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			mCameraImagePath = savedInstanceState.getString("camera_image_path");
			mSharedImageUsed = savedInstanceState.getBoolean("shared_image_used");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("camera_image_path", mCameraImagePath);
		outState.putBoolean("shared_image_used", mSharedImageUsed);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.camera_fragment, container, false);

		Button btnTakePicture = (Button) view.findViewById(R.id.camera_btn_take_picture);
		btnTakePicture.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				takePicture();
			}
		});

		Button btnChoosePhoto = (Button) view.findViewById(R.id.camera_btn_choose_photo);
		btnChoosePhoto.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				choosePhoto();
			}
		});

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		// A shared image is copied to a file and handed on once, without waiting for a button.
		// Not in onStart: the host's own onStart would then upload the same image a second time.
		Uri sharedImage = (getArguments() != null) ? (Uri) getArguments().getParcelable(IMAGE_URL_PARAM) : null;
		if (sharedImage != null && !mSharedImageUsed) {
			mSharedImageUsed = true;
			selectPhoto(FSUtil.copyToFile(getActivity(), sharedImage, newImageFile()));
		}
	}

	private void takePicture() {
		// The camera app writes the full picture into our file through a content Uri.
		File file = newImageFile();
		mCameraImagePath = file.getAbsolutePath();
		Uri uri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".fileprovider", file);

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startForResult(intent, REQUEST_TAKE_PICTURE);
	}

	private void choosePhoto() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startForResult(intent, REQUEST_CHOOSE_PHOTO);
	}

	private void startForResult(Intent intent, int requestCode) {
		try {
			startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(getActivity(), getResources().getString(R.string.camera_no_app), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_TAKE_PICTURE) {
				selectPhoto(mCameraImagePath);
			} else if (requestCode == REQUEST_CHOOSE_PHOTO && data != null && data.getData() != null) {
				selectPhoto(FSUtil.copyToFile(getActivity(), data.getData(), newImageFile()));
			}
		}
	}

	private void selectPhoto(String imagePath) {
		// A missing or empty picture keeps this screen and says so.
		if (imagePath != null && new File(imagePath).length() > 0) {
			if (mDelegate != null) {
				mDelegate.FSCameraFragment_userDidSelectPhoto(imagePath);
			}
		} else {
			Toast.makeText(getActivity(), getResources().getString(R.string.camera_photo_read_error), Toast.LENGTH_LONG).show();
		}
	}

	private File newImageFile() {
		// This folder is the one res/xml/camera_file_paths names for the FileProvider.
		File dir = new File(getActivity().getCacheDir(), "images");
		dir.mkdirs();
		return new File(dir, "photo_" + System.currentTimeMillis() + ".jpg");
	}
}
