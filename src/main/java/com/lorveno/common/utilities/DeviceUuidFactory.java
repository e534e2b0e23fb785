package com.lorveno.common.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * A random UUID made once per install and kept in the preferences; sent as the device_id.
 */
public class DeviceUuidFactory {

	private static final String PREFS_FILE = "device_id.xml";
	private static final String PREFS_DEVICE_ID = "device_id";

	private UUID mUuid;

	public DeviceUuidFactory(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		String id = prefs.getString(PREFS_DEVICE_ID, null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString(PREFS_DEVICE_ID, id).commit();
		}
		mUuid = UUID.fromString(id);
	}

	public UUID getDeviceUuid() {
		return mUuid;
	}
}
