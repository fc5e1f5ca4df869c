/*
 * Reports touch gestures on a map to a registered callback: each press calls run, and each release
 * calls up with the number of move events seen since the previous release. The event is then
 * passed to the map's own handling, and any exception it throws is printed and the touch reported
 * as unhandled.
 */
package com.sec.android.widgetapp.weatherclock.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.maps.MapView;

public class MyMapView extends MapView {

	public MyMapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

	}

	public MyMapView(Context context, String apiKey) {
		super(context, apiKey);
	}

	public MyMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public interface Call {
		public void run();

		public void up(int moveCount);
	};

	int movecount = 0;
	Call call;

	/**
	 * This must be called before the first touch, since onTouchEvent calls the callback without a
	 * null check.
	 */
	public void setInterface(Call c) {
		call = c;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			call.run();
			break;
		case MotionEvent.ACTION_UP:
			call.up(movecount);
			movecount=0;
			break;
		case MotionEvent.ACTION_MOVE:
			movecount++;
			break;
		}
		boolean handled = false;
		// If the map's handling throws, handled stays false.
		try {
			handled = super.onTouchEvent(event);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return handled;
	}
}
