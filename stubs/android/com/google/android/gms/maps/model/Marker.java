// Stand-in for the Marker of Google Play services Maps, which no registry here serves: only what
// the app calls, written from its callers.
package com.google.android.gms.maps.model;

/**
 * A pin on the map, made by GoogleMap.addMarker from its MarkerOptions.
 */
public final class Marker {

	private final LatLng mPosition;
	private final BitmapDescriptor mIcon;
	private final String mTitle;
	private final String mSnippet;
	private boolean mInfoWindowShown;

	public Marker(MarkerOptions options) {
		mPosition = options.getPosition();
		mIcon = options.getIcon();
		mTitle = options.getTitle();
		mSnippet = options.getSnippet();
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSnippet() {
		return mSnippet;
	}

	/**
	 * Stand-in only: the icon given in the options.
	 */
	public BitmapDescriptor getIcon() {
		return mIcon;
	}

	public void showInfoWindow() {
		mInfoWindowShown = true;
	}

	public void hideInfoWindow() {
		mInfoWindowShown = false;
	}

	public boolean isInfoWindowShown() {
		return mInfoWindowShown;
	}
}
