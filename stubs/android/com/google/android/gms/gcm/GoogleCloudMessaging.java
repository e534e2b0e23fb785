// Stand-in for GoogleCloudMessaging of Google Play services (push registration), which no registry
// here serves and which could not reach Google here: only what the app calls, written from its
// callers. The registration id is made locally.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	private static GoogleCloudMessaging sInstance;

	private String mRegistrationId;

	private GoogleCloudMessaging() {
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new GoogleCloudMessaging();
		}
		return sInstance;
	}

	/**
	 * Registers this device for the sender (project) id and returns its registration id; the same
	 * id on every call in this process.
	 */
	public synchronized String register(String senderId) throws IOException {
		if (mRegistrationId == null) {
			mRegistrationId = "local-" + senderId + "-" + UUID.randomUUID().toString();
		}
		return mRegistrationId;
	}
}
