/*
 * Single-field text editor step. onCreate takes the label, starting text and length limit from
 * saved state or arguments. onCreateView shows them with a length filter and a live counter, and a
 * text watcher keeps mText equal to the field. The action bar's Done item hides the keyboard and
 * passes this fragment to the host, which can then call getText or have takeScreenShot render the
 * text as a JPEG in the cache.
 */
package com.lorveno.common.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.lorveno.common.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * One text field with a label, a length limit and a character counter. The action bar's Done item
 * hands the text back through FSBlertTextEntryFragmentInterface.
 */
public class FSBlertCreateEditTextEntryFragment extends Fragment {

	// Size of the picture takeScreenShot makes, in pixels. It is at least square.
	private static final int SCREENSHOT_WIDTH = 640;
	/**
	 * Margin on every side of the drawn text, so the text wraps at 640 - 2 * 32 = 576 pixels.
	 */
	private static final int SCREENSHOT_PADDING = 32;
	private static final float SCREENSHOT_TEXT_SIZE = 32f;

	public interface FSBlertTextEntryFragmentInterface {
		public void FSBlertTextEntryFragment_userPressedDone(FSBlertCreateEditTextEntryFragment caller);
	}

	private String mLabel;
	private String mText;
	/**
	 * Limit applied by the field's filter and shown in the counter; it is 0 when no bundle
	 * supplies it, and then nothing can be typed.
	 */
	private int mMaxLength;

	private TextView mTxtCount = null;
	private FSBlertTextEntryFragmentInterface mDelegate = null;

	public static Bundle createArguments(String label, String text, int maxLength) {
		Bundle args = new Bundle();
		args.putString("label", label);
		args.putString("text", text);
		args.putInt("maxLength", maxLength);
		return args;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the host activity does not implement
		// FSBlertTextEntryFragmentInterface.
		mDelegate = (FSBlertTextEntryFragmentInterface)getActivity();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The Done item comes from this fragment; the host shows no menu of its own here.
		setHasOptionsMenu(true);

		Bundle bdl = savedInstanceState;
		if (bdl == null) {
			bdl = getArguments();
		}
		if (bdl != null) {
			mLabel = bdl.getString("label");
			mText = bdl.getString("text");
			mMaxLength = bdl.getInt("maxLength");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("label", mLabel);
		outState.putString("text", mText);
		outState.putInt("maxLength", mMaxLength);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.blert_create_text_entry_fragment, container, false);

		((TextView) view.findViewById(R.id.text_entry_label)).setText(mLabel);
		mTxtCount = (TextView) view.findViewById(R.id.text_entry_count);

		EditText editText = (EditText) view.findViewById(R.id.text_entry_text);
		editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(mMaxLength) });
		editText.setText(mText);
		// The watcher keeps mText in step with every edit, so getText, the counter and saved state
		// all see the current text.
		editText.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				mText = s.toString();
				updateCount();
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		// Sets the counter once for the starting text, since the watcher fires only on later
		// edits.
		updateCount();

		return view;
	}

	private void updateCount() {
		int length = (mText != null) ? mText.length() : 0;
		// Shows the used count over the allowed count: 12 characters with a limit of 140 gives "12
		// / 140". A null text counts as 0.
		mTxtCount.setText(String.format("%d / %d", length, mMaxLength));
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.action_bar_menu_done, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.ab_menu_done) {
			// The keyboard would otherwise stay up over the next view.
			View view = getView();
			if (view != null) {
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
			if (mDelegate != null) {
				// The host receives this instance, so it can tell which entry fragment finished
				// and read its text.
				mDelegate.FSBlertTextEntryFragment_userPressedDone(this);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public String getText() {
		return mText;
	}

	/**
	 * Draws the entered text, black on white, into a JPEG file in the cache and returns its path,
	 * or null if the file could not be written.
	 */
	public String takeScreenShot() {
		TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		paint.setTextSize(SCREENSHOT_TEXT_SIZE);
		// A null text is drawn as an empty layout, which yields a plain white 640 by 640 image.
		StaticLayout layout = new StaticLayout((mText != null) ? mText : "", paint, SCREENSHOT_WIDTH - 2 * SCREENSHOT_PADDING,
				Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

		// The picture is never shorter than it is wide. A layout 1000 pixels tall gives 1000 + 64
		// = 1064, while a 200 pixel layout still gives 640.
		int height = Math.max(SCREENSHOT_WIDTH, layout.getHeight() + 2 * SCREENSHOT_PADDING);
		Bitmap bitmap = Bitmap.createBitmap(SCREENSHOT_WIDTH, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		canvas.translate(SCREENSHOT_PADDING, SCREENSHOT_PADDING);
		layout.draw(canvas);

		// The fragment must be attached, because the cache directory comes from the activity. If
		// the folder cannot be made, opening the stream throws an IOException and the method
		// returns null.
		File dir = new File(getActivity().getCacheDir(), "images");
		dir.mkdirs();
		File file = new File(dir, "text_" + System.currentTimeMillis() + ".jpg");
		try {
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			// The bitmap is released on both the success and the failure path, once compressing is
			// finished with it.
			bitmap.recycle();
		}
		return file.getAbsolutePath();
	}
}
