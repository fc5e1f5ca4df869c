/*
 * Robolectric tests of the delete screen. Row 0 is a select-all row and the three saved cities
 * follow at rows 1 to 3. Checking rows keeps the select-all row and the delete button in step with
 * the city rows. Deleting removes each checked city with its weather and detail rows, shows a
 * toast, closes the screen and broadcasts a widget update for widget id 4. Cancel removes nothing.
 * Multi-finger gestures on the list must not stop a later single tap from checking a row.
 */
package com.sec.android.widgetapp.weatherclock.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.ListView;

import com.sec.android.widgetapp.weatherclock.Host;
import com.sec.android.widgetapp.weatherclock.R;
import com.sec.android.widgetapp.weatherclock.db.DBHelper;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenuDeleteTest {
	@Before
	public void setUp() throws Exception {
		Host.useStandIn();
		Host.saveCity("Paris");
		Host.saveCity("London");
		Host.saveCity("Tokyo");
	}

	/** The delete screen as the city list opens it. */
	private static ActivityController<MenuDelete> open() {
		// Returns the controller rather than the activity, so a test can drive lifecycle steps
		// such as pause.
		return Robolectric.buildActivity(MenuDelete.class,
				new Intent().putExtra("appWidgetId", 4).putExtra("flags", 12999)).setup();
	}

	/**
	 * Clicks the row at the given position, then idles, so the check state and the delete button
	 * are updated before assertions.
	 */
	private static void tap(MenuDelete delete, int position) {
		shadowOf(delete.getListView()).performItemClick(position);
		Host.idle();
	}

	@Test
	public void checkedCityIsDeletedWithItsWeatherAndTheWidgetUpdates() throws Exception {
		ActivityController<MenuDelete> screen = open();
		MenuDelete delete = screen.get();
		// contains is used because the select-all row is shown before the city rows.
		assertTrue(Host.shown(delete.getListView()).contains(
				"Paris\nIle-de-France, France\nLondon\nEngland, United Kingdom\nTokyo\nTokyo, Japan\n"));
		// Delete is disabled while no row is checked.
		assertFalse(delete.findViewById(R.id.deletebutton).isEnabled());

		// Position 2 is London, the second city after the select-all row.
		tap(delete, 2);
		ListView list = delete.getListView();
		assertTrue(((CheckBox) list.getChildAt(2).findViewById(R.id.checkbox_check)).isChecked());
		// performClick returns true only when a click listener handled the press.
		assertTrue(delete.findViewById(R.id.deletebutton).performClick());
		assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("Paris", "Tokyo"), Host.savedLocations());
		DBHelper db = new DBHelper(Host.app());
		assertNull(db.getMainWeatherInfo("London"));
		assertFalse(db.isRegisteredToDetailInfo("London"));
		assertTrue(db.isRegisteredToDetailInfo("Paris"));
		db.close();

		assertTrue(Host.waitFor(delete::isFinishing));
		// The broadcast is read only after the finishing screen is paused, so anything sent during
		// pause is included.
		screen.pause();
		Intent update = shadowOf(Host.app()).getBroadcastIntents().get(0);
		assertEquals("com.sec.android.widgetapp.weatherclock.action.APPWIDGET_UPDATE", update.getAction());
		assertEquals(4, update.getIntExtra("appWidgetId", 0));
	}

	@Test
	public void selectAllFollowsTheRowsCancelKeepsAndAllCanGo() throws Exception {
		MenuDelete delete = open().get();
		ListView list = delete.getListView();
		tap(delete, 0);
		// Tapping select-all checks rows 0 to 3: itself plus the three cities.
		for (int i = 0; i < 4; i++)
			assertTrue(list.isItemChecked(i));
		// Unchecking one city clears the select-all row, while the two cities still checked keep
		// delete enabled.
		tap(delete, 3);
		assertFalse(list.isItemChecked(0));
		assertTrue(delete.findViewById(R.id.deletebutton).isEnabled());
		tap(delete, 3);
		assertTrue(list.isItemChecked(0));
		// Tapping select-all again clears every row, leaving zero checked and delete disabled.
		tap(delete, 0);
		assertEquals(0, list.getCheckedItemCount());
		assertFalse(delete.findViewById(R.id.deletebutton).isEnabled());

		tap(delete, 1);
		// With one city checked, Cancel still finishes with RESULT_CANCELED and removes nothing.
		delete.findViewById(R.id.deletecancelbutton).performClick();
		assertTrue(delete.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(delete).getResultCode());
		assertEquals(3, Host.savedLocations().size());

		MenuDelete all = open().get();
		tap(all, 0);
		all.findViewById(R.id.deletebutton).performClick();
		assertEquals(0, Host.savedLocations().size());
	}

	@Test
	public void twoFingerTapsLeaveTheNextRowTapToTheScreen() {
		MenuDelete delete = open().get();
		ListView list = delete.getListView();
		// Two separate two-finger gestures come first, so the single tap that follows must still
		// check row 2.
		fingers(list, 2);
		fingers(list, 2);
		tap(delete, 2);
		assertTrue(list.isItemChecked(2));
		assertTrue(delete.findViewById(R.id.deletebutton).isEnabled());
	}

	/** Puts the given number of fingers on the list one by one, then lifts them, as one gesture. */
	private static void fingers(ListView list, int count) {
		// Every event shares this down time, and the lifts come 50 ms later.
		long t = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			// Pointers sit 60 pixels apart on one line near the top of the list: x is 40, 100 and
			// so on, with y at 20.
			coords[i].x = 40 + 60 * i;
			coords[i].y = 20;
		}
		// Pointer n is added with its index in the high bits of the action. For n = 2 that is
		// ACTION_POINTER_DOWN (5) | 1 << 8, which gives 261, and the pointer count grows from 1 to
		// count.
		for (int n = 1; n <= count; n++)
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, n == 1 ? MotionEvent.ACTION_DOWN
					: MotionEvent.ACTION_POINTER_DOWN | (n - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT, n, props,
					coords, 0, 0, 1, 1, 0, 0, 0, 0));
		// Lifts in reverse: the highest index goes first with a pointer-up action, and the last
		// finger sends ACTION_UP with a count of 1.
		for (int n = count; n >= 1; n--)
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, n == 1 ? MotionEvent.ACTION_UP
					: MotionEvent.ACTION_POINTER_UP | (n - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT, n, props,
					coords, 0, 0, 1, 1, 0, 0, 0, 0));
		// Runs pending main-thread work, so the gesture is fully handled before the next tap.
		Host.idle();
	}
}
