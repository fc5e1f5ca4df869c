/*
 * Shows a horizontally scrolling strip of weather cells whose adapter is treated as three equal
 * runs of the same items, so swiping can wrap around. Selection positions are folded into one run.
 * setPosition and onScroll shift an edge selection into the middle run once the chosen cell sits
 * at the left edge. Input is narrowed: short touches become taps reported through
 * WeatherClockDetail, flings move one cell, and only the center or enter key acts.
 */
package com.sec.android.widgetapp.weatherclock;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

public class WeatherClockGallery extends Gallery {

	float downX;
	float downY;
	View child = null;
	int position = 0;
	boolean needPositioning = false;

	public WeatherClockGallery(Context context) {
		super(context);
		this.setSoundEffectsEnabled(false);
	}

	public WeatherClockGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setSoundEffectsEnabled(false);
	}

	public WeatherClockGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		this.setSoundEffectsEnabled(false);
		TypedArray styledAttributes = context.obtainStyledAttributes(attrs, com.android.internal.R.styleable.Gallery, defStyle, 0);
		float alpha = styledAttributes.getFloat(0, 0.0f);
		setUnselectedAlpha(alpha);
		styledAttributes.recycle();
	}

	/**
	 * Records a wanted position and its view; onScroll acts on it later, once that view has
	 * settled.
	 */
	public void setPosition(int pos, View child) {
		position = pos;
		this.child = child;
		needPositioning = true;
	}

	/**
	 * Folds the raw position into one run: with 15 items a run has 5, so raw position 7 reports 2.
	 */
	public int getSelectedItemPosition() {

		return getAdapter() != null && getAdapter().getCount() > 1 ? super.getSelectedItemPosition()
				% (getAdapter().getCount() / 3) : super.getSelectedItemPosition();
	}

	public void setSelection(int position, boolean animate) {

		// A position in the first run is moved to the same item in the middle run; with a count of
		// 15, position 2 becomes 7. Only positions already past the first run are recorded, and
		// they end the pending positioning.
		if (position < getAdapter().getCount() / 3) {
			position = position + getAdapter().getCount() / 3;
		} else {
			this.position = position;
			needPositioning = false;
		}

		super.setSelection(position, animate);

	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// Waits until the cell's left edge is within 20 pixels of zero, then jumps by one run;
		// with a count of 15, position 12 goes to 7. The jump gives setSelection a middle-run
		// index, which clears needPositioning, so it happens only once.
		if (needPositioning && child != null && getAdapter() != null && child.getLeft() > -20 && child.getLeft() < 20) {
			if (position < getAdapter().getCount() / 3) {
				setSelection(position + getAdapter().getCount() / 3, true);
			} else if (position >= (getAdapter().getCount() / 3) * 2) {
				setSelection(position - getAdapter().getCount() / 3, true);
			}
		}
		return super.onScroll(e1, e2, distanceX, distanceY);

	}

	public boolean onSingleTapUp(MotionEvent e) {
		return false;

	}

	public boolean onTouchEvent(MotionEvent event) {

		boolean isResult = super.onTouchEvent(event);
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			WeatherClockDetail.EVENT_FLAG = false;
			for (int i = getChildCount() - 1; i >= 0; i--) {
				getChildAt(i).setPressed(false);
			}
			setPressed(false);
			WeatherClockDetail.checkEventRegion(event, false);
			break;
		case MotionEvent.ACTION_UP:
			// Movement under 10 pixels on both axes counts as a tap: EVENT_FLAG is raised and
			// false is returned, skipping the metadata fix below.
			if (Math.abs(downX - event.getX()) >= 10 || Math.abs(downY - event.getY()) >= 10) {

			} else {
				WeatherClockDetail.EVENT_FLAG = true;
				return false;
			}
		}
		fixSelectedItemMetadata();
		return isResult;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

		// Any fling becomes a single step, and a rightward swipe acts as a left key press.
		// super.onKeyDown is called directly because this class's onKeyDown always returns false.
		return e2.getX() > e1.getX() ? super.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null) : super.onKeyDown(
				KeyEvent.KEYCODE_DPAD_RIGHT, null);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {

		return false;
	}

	protected int computeHorizontalScrollOffset() {

		return super.computeHorizontalScrollOffset();
	}

	/**
	 * Every child gets a cleared transformation at full alpha, so unselected cells are not drawn
	 * with the unselected alpha read in the constructor.
	 */
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		t.clear();
		t.setAlpha(1.0f);
		return true;
	}

	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		fixSelectedItemMetadata();
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean keyUp;
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
            // Clicks the focused view inside the selected cell, and consumes the key even when
            // nothing is focused.
            View currCell = getSelectedView();
            if (currCell != null) {
                View focused = currCell.findFocus();
				if(focused != null){
                	if(!WeatherClockDetail.checkEventRegion(focused, true)){
                	}
				focused.performClick();            
				}
            }
            keyUp = true;
			break;

		default:
			keyUp = super.onKeyUp(keyCode, event);
			break;
		}

		return keyUp;
	}

	/**
	 * Runs after each layout and after each touch event that is not a tap, so the selected cell is
	 * left neither selected nor focusable.
	 */
	public void fixSelectedItemMetadata() {
		View v = getSelectedView();
		if (v != null) {
			v.setSelected(false);
			v.setFocusable(false);
		}
	}
}
