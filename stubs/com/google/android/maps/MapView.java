// Stand-in for the old platform map library (com.google.android.maps): no map renderer or service.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A blank map: no tiles, only its overlays. It keeps a centre and a zoom level, projects points
 * with the Web Mercator of 256-pixel tiles, draws every overlay on redraw and hands taps to them.
 */
public class MapView extends ViewGroup {

	GeoPoint mCenter = new GeoPoint(0, 0);
	int mZoomLevel = 1;
	private boolean mSatellite;
	private final MapController mController = new MapController(this);
	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private float mDownX, mDownY;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MapView(Context context, String apiKey) {
		super(context);
	}

	public MapController getController() {
		return mController;
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public int getZoomLevel() {
		return mZoomLevel;
	}

	public void setSatellite(boolean on) {
		mSatellite = on;
	}

	public boolean isSatellite() {
		return mSatellite;
	}

	/** There are no zoom controls to show. */
	public void setBuiltInZoomControls(boolean on) {
	}

	/** There are no zoom controls to show. */
	public void displayZoomControls(boolean takeFocus) {
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}

	/**
	 * Draws all overlays in list order, first the shadow pass and then the normal pass.
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		long when = getDrawingTime();
		for (Overlay o : mOverlays) {
			o.draw(canvas, this, true, when);
		}
		for (Overlay o : mOverlays) {
			o.draw(canvas, this, false, when);
		}
	}

	/**
	 * A down followed by an up within the touch slop is a tap. It goes to the overlays from the
	 * topmost (last added) down, until one takes it.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mDownX = event.getX();
			mDownY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			if (Math.abs(event.getX() - mDownX) <= slop && Math.abs(event.getY() - mDownY) <= slop) {
				for (int i = mOverlays.size() - 1; i >= 0; i--) {
					if (mOverlays.get(i).onTapAt((int) event.getX(), (int) event.getY(), this)) {
						break;
					}
				}
			}
			break;
		}
		return true;
	}

	/**
	 * Screen pixel of a point, with the centre in the middle of the view.
	 */
	void toPixels(GeoPoint p, Point out) {
		double scale = 256.0 * (1 << mZoomLevel);
		out.x = getWidth() / 2 + (int) Math.round((worldX(p) - worldX(mCenter)) * scale);
		out.y = getHeight() / 2 + (int) Math.round((worldY(p) - worldY(mCenter)) * scale);
	}

	private static double worldX(GeoPoint p) {
		return (p.getLongitudeE6() / 1E6 + 180.0) / 360.0;
	}

	private static double worldY(GeoPoint p) {
		double s = Math.sin(Math.toRadians(p.getLatitudeE6() / 1E6));
		return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
	}
}
