// Stand-in for the VisibleRegion of Google Play services Maps, which no registry here serves:
// only what the app calls, written from its callers.
package com.google.android.gms.maps.model;

/**
 * The corners of the map's view: near = bottom edge, far = top edge. farRight is the north-east
 * corner and nearLeft the south-west one.
 */
public final class VisibleRegion {

	public final LatLng nearLeft;
	public final LatLng nearRight;
	public final LatLng farLeft;
	public final LatLng farRight;

	public VisibleRegion(LatLng nearLeft, LatLng nearRight, LatLng farLeft, LatLng farRight) {
		this.nearLeft = nearLeft;
		this.nearRight = nearRight;
		this.farLeft = farLeft;
		this.farRight = farRight;
	}
}
