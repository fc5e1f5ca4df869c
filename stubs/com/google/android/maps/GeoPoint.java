// Stand-in for the old platform map library (com.google.android.maps): no map renderer or service.
package com.google.android.maps;

/**
 * A point on the map in integer microdegrees, e.g. 37.5665 degrees is 37566500.
 */
public class GeoPoint {

	private final int mLatitudeE6;
	private final int mLongitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		mLatitudeE6 = latitudeE6;
		mLongitudeE6 = longitudeE6;
	}

	public int getLatitudeE6() {
		return mLatitudeE6;
	}

	public int getLongitudeE6() {
		return mLongitudeE6;
	}
}
