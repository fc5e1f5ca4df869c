// Stand-in for the old platform map library (com.google.android.maps): no map renderer or service.
package com.google.android.maps;

/**
 * Moves and zooms its MapView. Every change redraws the view, which runs the overlays' draw.
 */
public class MapController {

	private final MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mMapView.mCenter = point;
		mMapView.invalidate();
	}

	/**
	 * There is no animation: the map centres on the point at once.
	 */
	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	/**
	 * Levels are kept between 1 and 21; returns the level the map now has.
	 */
	public int setZoom(int zoomLevel) {
		mMapView.mZoomLevel = Math.max(1, Math.min(21, zoomLevel));
		mMapView.invalidate();
		return mMapView.mZoomLevel;
	}
}
