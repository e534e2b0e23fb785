// Stand-in for the UiSettings of Google Play services Maps, which no registry here serves: only
// what the app calls, written from its callers.
package com.google.android.gms.maps;

/**
 * The map's gesture and control switches. The stand-in draws no controls and takes no gestures,
 * so they change nothing.
 */
public final class UiSettings {

	UiSettings() {
	}

	public void setRotateGesturesEnabled(boolean enabled) {
	}

	public void setZoomControlsEnabled(boolean enabled) {
	}
}
