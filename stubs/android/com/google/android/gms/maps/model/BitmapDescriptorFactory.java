// Stand-in for the BitmapDescriptorFactory of Google Play services Maps, which no registry here
// serves: only what the app calls, written from its callers.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

	private BitmapDescriptorFactory() {
	}

	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId);
	}
}
