// Stand-in for the old platform map library (com.google.android.maps): no map renderer or service.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

/**
 * One marker of an ItemizedOverlay: a point and an optional own marker. Title and snippet are not
 * shown, so they are not kept.
 */
public class OverlayItem {

	private final GeoPoint mPoint;
	private Drawable mMarker;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		mPoint = point;
	}

	public void setMarker(Drawable marker) {
		mMarker = marker;
	}

	/**
	 * The item's own marker, or null when it has none and the overlay's default applies. The
	 * state is ignored.
	 */
	public Drawable getMarker(int stateBitset) {
		return mMarker;
	}

	public GeoPoint getPoint() {
		return mPoint;
	}
}
