// Stand-in for the old platform map library (com.google.android.maps): no map renderer or service.
package com.google.android.maps;

import android.graphics.Canvas;

/**
 * Something drawn over the map. MapView calls the four-argument draw on every redraw.
 */
public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/**
	 * Calls the three-argument draw; false means no further redraw is asked for.
	 */
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		draw(canvas, mapView, shadow);
		return false;
	}

	/**
	 * A tap at view pixel (x, y); true when this overlay took it.
	 */
	boolean onTapAt(int x, int y, MapView mapView) {
		return false;
	}
}
