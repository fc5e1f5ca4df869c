// Stand-in for the old platform map library (com.google.android.maps): no map renderer or service.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/**
 * A list of markers. populate() collects the items from createItem; draw puts each item's marker
 * (or the default marker) at its point in getIndexToDraw order, and a tap inside a marker's bounds
 * goes to onTap with that item's index.
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	private final Drawable mDefaultMarker;
	private final ArrayList<Item> mItems = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		mDefaultMarker = defaultMarker;
	}

	/**
	 * Sets the bounds so the point sits at the middle of the marker's bottom edge.
	 */
	protected static Drawable boundCenterBottom(Drawable d) {
		int w = d.getIntrinsicWidth();
		int h = d.getIntrinsicHeight();
		d.setBounds(-w / 2, -h, w - w / 2, 0);
		return d;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	protected final void populate() {
		mItems.clear();
		for (int i = 0; i < size(); i++) {
			mItems.add(createItem(i));
		}
	}

	/**
	 * The item drawn in slot i; later slots are drawn on top. The base order is the item order.
	 */
	protected int getIndexToDraw(int i) {
		return i;
	}

	/**
	 * Called with the index of the tapped item; false means the tap was not handled.
	 */
	protected boolean onTap(int index) {
		return false;
	}

	/** Markers have no shadow, so the shadow pass draws nothing. */
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow) {
			return;
		}
		Point p = new Point();
		for (int i = 0; i < mItems.size(); i++) {
			Item item = mItems.get(getIndexToDraw(i));
			Drawable marker = markerOf(item);
			if (marker != null) {
				mapView.toPixels(item.getPoint(), p);
				canvas.save();
				canvas.translate(p.x, p.y);
				marker.draw(canvas);
				canvas.restore();
			}
		}
	}

	/**
	 * Hit-tests from the topmost drawn marker down; the first hit goes to onTap(index).
	 */
	@Override
	boolean onTapAt(int x, int y, MapView mapView) {
		Point p = new Point();
		for (int i = mItems.size() - 1; i >= 0; i--) {
			int index = getIndexToDraw(i);
			Item item = mItems.get(index);
			Drawable marker = markerOf(item);
			if (marker != null) {
				mapView.toPixels(item.getPoint(), p);
				if (marker.getBounds().contains(x - p.x, y - p.y)) {
					return onTap(index);
				}
			}
		}
		return false;
	}

	private Drawable markerOf(Item item) {
		Drawable marker = item.getMarker(0);
		return marker != null ? marker : mDefaultMarker;
	}
}
