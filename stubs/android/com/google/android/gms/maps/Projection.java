// Stand-in for the Projection of Google Play services Maps, which no registry here serves: only
// what the app calls, written from its callers.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Screen-to-map conversion for one camera and view size (a snapshot, taken by
 * GoogleMap.getProjection). Web Mercator: at zoom z the world is 256 * 2^z dp wide.
 */
public final class Projection {

	private final VisibleRegion mVisibleRegion;

	Projection(LatLng target, float zoom, float widthDp, float heightDp) {
		double worldSize = 256.0 * Math.pow(2.0, zoom);

		double centerX = (target.longitude + 180.0) / 360.0 * worldSize;
		double sinLat = Math.sin(Math.toRadians(target.latitude));
		sinLat = Math.max(-0.9999, Math.min(0.9999, sinLat));
		double centerY = (0.5 - Math.log((1 + sinLat) / (1 - sinLat)) / (4 * Math.PI)) * worldSize;

		double left = centerX - widthDp / 2.0;
		double right = centerX + widthDp / 2.0;
		double top = Math.max(0.0, centerY - heightDp / 2.0);
		double bottom = Math.min(worldSize, centerY + heightDp / 2.0);

		double west, east;
		if (widthDp >= worldSize) {
			// the whole world fits across the view
			west = -180.0;
			east = 180.0;
		} else {
			// LatLng wraps these, so a view across the 180th meridian has east < west
			west = left / worldSize * 360.0 - 180.0;
			east = right / worldSize * 360.0 - 180.0;
		}
		double north = latitudeAt(top, worldSize);
		double south = latitudeAt(bottom, worldSize);

		mVisibleRegion = new VisibleRegion(new LatLng(south, west), new LatLng(south, east),
				new LatLng(north, west), new LatLng(north, east));
	}

	private static double latitudeAt(double y, double worldSize) {
		double n = Math.PI * (1.0 - 2.0 * y / worldSize);
		return Math.toDegrees(Math.atan(Math.sinh(n)));
	}

	public VisibleRegion getVisibleRegion() {
		return mVisibleRegion;
	}
}
