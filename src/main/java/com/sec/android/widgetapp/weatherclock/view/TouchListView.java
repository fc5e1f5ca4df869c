/*
 * A list where a three-finger tap with little prior movement jumps to the first or last item. The
 * touch handler sets the shared holding flag on such a jump, and the click wrapper installed by
 * setOnItemClickListener consumes that flag on the next item click. That click toggles the item's
 * checked state instead of reaching the caller's listener.
 */
package com.sec.android.widgetapp.weatherclock.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public class TouchListView extends ListView {

	public TouchListView(Context context) {
		super(context);

	}

	public TouchListView(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public TouchListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

	}

	/**
	 * -1 means not yet measured; it is set once, at the first layout, and later size changes do
	 * not update it. A height of 801 gives 400, since the halving is integer division.
	 */
	float center_vertical = -1;

	@Override
	protected void layoutChildren() {
		if (center_vertical == -1) {
			center_vertical = getHeight() / 2;
		}
		super.layoutChildren();
	}

	int action = 0;
	/**
	 * Counts the fingers down in the current gesture, starting from 1 at its first touch.
	 */
	int points = 1;
	/**
	 * Move events since the last first-finger down; ten or more blocks the jump.
	 */
	int movecounts = 0;
	boolean holding = false;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		action = event.getAction() & MotionEvent.ACTION_MASK;
		switch (action) {

		case MotionEvent.ACTION_DOWN:
			movecounts = 0;
			points = 1;
			break;
		case MotionEvent.ACTION_MOVE:
			movecounts++;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			points++;
			// A three-finger tap without much movement jumps to the first or
			// last item depending on which half of the list was touched.
			if (movecounts < 10 && points == 3) {
				// Restarting the count makes a fourth finger count as the second of a new set
				// rather than continuing from three.
				points = 1;
				// Only the first pointer's height decides which half of the list was touched.
				if (event.getY(0) < center_vertical) {
					setSelection(0);
				} else {
					setSelection(getCount() - 1);
				}
				holding = true;
				// Returning true keeps the list's own handling from seeing this pointer-down.
				return true;
			}
			break;
		}
		return super.onTouchEvent(event);
	}

	class ItemClickWrapper implements OnItemClickListener {

		OnItemClickListener listener;

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (holding) {
				// Relayout runs before the check toggle, and holding is cleared so only one click
				// is diverted per jump.
				TouchListView.this.layoutChildren();
				holding = false;
				setItemChecked(position, !isItemChecked(position));
			} else {
				listener.onItemClick(parent, view, position, id);
			}
		}

		public ItemClickWrapper(OnItemClickListener l) {
			listener = l;
		}
	}

	@Override
	public void setOnItemClickListener(OnItemClickListener listener) {
		super.setOnItemClickListener(new ItemClickWrapper(listener));
	}
}
