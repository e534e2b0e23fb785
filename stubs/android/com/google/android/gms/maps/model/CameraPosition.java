// Stand-in for the CameraPosition of Google Play services Maps, which no registry here serves:
// only what the app calls, written from its callers.
package com.google.android.gms.maps.model;

/**
 * Where the camera looks: the centre of the map and the zoom level.
 */
public final class CameraPosition {

	public final LatLng target;
	public final float zoom;

	public CameraPosition(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
