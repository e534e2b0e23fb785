package com.lorveno.common.controllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.widget.Toast;

import com.lorveno.common.R;
import com.lorveno.common.objects.FSResponse_Message;

/**
 * Shows the messages a server answer carries, and the notice about sharing a location publicly.
 */
public class FSMessageController {

	private static FSMessageController mInstance = null;

	private Context mContext;

	public static FSMessageController getInstance() {
		return mInstance;
	}

	public static void setInstance(FSMessageController instance) {
		mInstance = instance;
	}

	public FSMessageController(Context context) {
		mContext = context;
	}

	/** Main thread; the context is the application's, so a toast. */
	public void displayMessage(FSResponse_Message message) {
		String text = (message.getTitle() != null) ? message.getTitle() + ": " + message.getDescription() : message.getDescription();
		Toast.makeText(mContext, text, Toast.LENGTH_LONG).show();
	}

	public void displayShareLocationMessage(Activity activity) {
		new AlertDialog.Builder(activity)
				.setTitle(R.string.share_location_public_title)
				.setMessage(R.string.share_location_public_message)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}
}
