// Stand-in for the GoogleMap of Google Play services Maps (the renderer), which no registry here
// serves: only what the app calls, written from its callers. It draws nothing; it keeps the
// markers, the camera (target and zoom) and the map type, answers the visible region from the
// camera and the view size, and calls the app's listeners.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Camera moves (moveCamera, animateCamera, and the centring after a marker tap) report the new
 * position to the OnCameraChangeListener on the main thread after the call returns, as a drawn
 * frame would. A test taps a pin with clickMarker and its info window with clickInfoWindow.
 */
public final class GoogleMap {

	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;

	private static final float kMinZoom = 2.0f;
	private static final float kMaxZoom = 21.0f;

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnMarkerClickListener {
		/**
		 * True when the click was handled; false lets the map centre on the marker and show its
		 * info window.
		 */
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	private final Context mContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final UiSettings mUiSettings = new UiSettings();
	private final List<Marker> mMarkers = new ArrayList<Marker>();
	private View mView;

	private LatLng mTarget = new LatLng(0.0, 0.0);
	private float mZoom = kMinZoom;
	private int mMapType = MAP_TYPE_NORMAL;

	private OnCameraChangeListener mOnCameraChangeListener;
	private OnMarkerClickListener mOnMarkerClickListener;
	private OnInfoWindowClickListener mOnInfoWindowClickListener;
	private OnMapClickListener mOnMapClickListener;

	GoogleMap(Context context) {
		mContext = context;
	}

	/**
	 * The view whose size the visible region follows (set by SupportMapFragment).
	 */
	void setView(View view) {
		mView = view;
	}


	//
	// Listeners and settings
	//

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		mOnCameraChangeListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		mOnMarkerClickListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mOnMapClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		mOnInfoWindowClickListener = listener;
	}

	public UiSettings getUiSettings() {
		return mUiSettings;
	}

	public void setMapType(int type) {
		mMapType = type;
	}

	public int getMapType() {
		return mMapType;
	}


	//
	// Camera
	//

	public CameraPosition getCameraPosition() {
		return new CameraPosition(mTarget, mZoom);
	}

	public void moveCamera(CameraUpdate update) {
		applyCameraUpdate(update);
	}

	/**
	 * Goes to the end position at once (the stand-in does not animate), then reports it and
	 * finishes the callback.
	 */
	public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
		applyCameraUpdate(update);
		if (callback != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					callback.onFinish();
				}
			});
		}
	}

	private void applyCameraUpdate(CameraUpdate update) {
		if (update.mTarget != null) {
			mTarget = update.mTarget;
		}
		if (!Float.isNaN(update.mZoom)) {
			mZoom = Math.max(kMinZoom, Math.min(kMaxZoom, update.mZoom));
		}
		final CameraPosition position = getCameraPosition();
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mOnCameraChangeListener != null) {
					mOnCameraChangeListener.onCameraChange(position);
				}
			}
		});
	}

	/**
	 * The region seen from the current camera through the map view, in its current size (the
	 * screen size while the view is not laid out yet).
	 */
	public Projection getProjection() {
		DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
		int width = mView != null ? mView.getWidth() : 0;
		int height = mView != null ? mView.getHeight() : 0;
		if (width <= 0 || height <= 0) {
			width = metrics.widthPixels;
			height = metrics.heightPixels;
		}
		return new Projection(mTarget, mZoom, width / metrics.density, height / metrics.density);
	}


	//
	// Markers
	//

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		mMarkers.add(marker);
		return marker;
	}

	/**
	 * Removes every marker (and so every info window).
	 */
	public void clear() {
		for (Marker marker : mMarkers) {
			marker.hideInfoWindow();
		}
		mMarkers.clear();
	}

	/**
	 * Stand-in only: the markers on the map, oldest first.
	 */
	public List<Marker> getMarkers() {
		return Collections.unmodifiableList(new ArrayList<Marker>(mMarkers));
	}

	/**
	 * Stand-in only: a tap on a marker. The listener sees it first; unless it returns true, the
	 * camera centres on the marker and its info window opens (closing any other). Returns whether
	 * the tap was taken; a marker no longer on the map takes none.
	 */
	public boolean clickMarker(Marker marker) {
		if (!mMarkers.contains(marker)) return false;
		if (mOnMarkerClickListener != null && mOnMarkerClickListener.onMarkerClick(marker)) {
			return true;
		}
		applyCameraUpdate(CameraUpdateFactory.newLatLng(marker.getPosition()));
		for (Marker other : mMarkers) {
			other.hideInfoWindow();
		}
		marker.showInfoWindow();
		return true;
	}

	/**
	 * Stand-in only: a tap on a marker's info window, which must be open (see clickMarker).
	 * Returns whether the tap was taken.
	 */
	public boolean clickInfoWindow(Marker marker) {
		if (!mMarkers.contains(marker) || !marker.isInfoWindowShown()) return false;
		if (mOnInfoWindowClickListener != null) {
			mOnInfoWindowClickListener.onInfoWindowClick(marker);
		}
		return true;
	}

	/**
	 * Stand-in only: a tap on the map at a point, which goes to the map-click listener.
	 */
	public void clickMap(LatLng point) {
		if (mOnMapClickListener != null) {
			mOnMapClickListener.onMapClick(point);
		}
	}
}
