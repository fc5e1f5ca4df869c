// Stand-in for the old platform map library (com.google.android.maps): no map renderer or service.
package com.google.android.maps;

/**
 * The device position on the map; only the type is used.
 */
public class MyLocationOverlay extends Overlay {
}
