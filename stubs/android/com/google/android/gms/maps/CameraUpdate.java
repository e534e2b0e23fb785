// Stand-in for the CameraUpdate of Google Play services Maps, which no registry here serves: only
// what the app calls, written from its callers.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * A camera change made by CameraUpdateFactory: a new centre, a new zoom, or both. A null target or
 * a NaN zoom leaves that part as it is.
 */
public final class CameraUpdate {

	final LatLng mTarget;
	final float mZoom;

	CameraUpdate(LatLng target, float zoom) {
		mTarget = target;
		mZoom = zoom;
	}
}
