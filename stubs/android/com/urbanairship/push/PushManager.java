// Stand-in for the PushManager of the Urban Airship SDK (push service), which no registry here
// serves: only what the app calls, written from its callers. The APID is made locally.
package com.urbanairship.push;

import java.util.UUID;

public class PushManager {

	private static PushManager sShared;

	private final String mApid;

	private PushManager() {
		mApid = UUID.randomUUID().toString();
	}

	public static synchronized PushManager shared() {
		if (sShared == null) {
			sShared = new PushManager();
		}
		return sShared;
	}

	/**
	 * This install's push id (the same for the life of the process).
	 */
	public String getAPID() {
		return mApid;
	}
}
