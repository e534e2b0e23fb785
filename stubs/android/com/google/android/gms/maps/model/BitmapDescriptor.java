// Stand-in for the BitmapDescriptor of Google Play services Maps, which no registry here serves:
// only what the app calls, written from its callers.
package com.google.android.gms.maps.model;

/**
 * A marker image; here it only names the drawable it was made from.
 */
public final class BitmapDescriptor {

	private final int mResourceId;

	BitmapDescriptor(int resourceId) {
		mResourceId = resourceId;
	}

	/**
	 * Stand-in only: the drawable id, so a test can tell the pins apart.
	 */
	public int getResourceId() {
		return mResourceId;
	}
}
