// Stand-in for the MarkerOptions of Google Play services Maps, which no registry here serves:
// only what the app calls, written from its callers.
package com.google.android.gms.maps.model;

/**
 * Builder for a marker, handed to GoogleMap.addMarker.
 */
public final class MarkerOptions {

	private LatLng mPosition;
	private BitmapDescriptor mIcon;
	private String mTitle;
	private String mSnippet;

	public MarkerOptions() {
	}

	public MarkerOptions position(LatLng position) {
		mPosition = position;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		mIcon = icon;
		return this;
	}

	public MarkerOptions title(String title) {
		mTitle = title;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		mSnippet = snippet;
		return this;
	}

	/**
	 * The stand-in takes no gestures, so markers are never dragged.
	 */
	public MarkerOptions draggable(boolean draggable) {
		return this;
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public BitmapDescriptor getIcon() {
		return mIcon;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSnippet() {
		return mSnippet;
	}
}
