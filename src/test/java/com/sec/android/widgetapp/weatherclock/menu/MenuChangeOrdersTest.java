/*
 * Robolectric tests of the reorder screen started from the city list's menu. Setup saves three
 * cities, opens the list and takes the intent and request code the menu starts. Each test then
 * builds the reorder screen from that intent and moves rows with the up and down buttons. The
 * order is written only on Done, and the list then reloads it when given the result. Moves past
 * the ends change nothing, and Cancel writes nothing. A save that fails on a locked database
 * returns 999, which also closes the list.
 */
package com.sec.android.widgetapp.weatherclock.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.sec.android.widgetapp.weatherclock.Host;
import com.sec.android.widgetapp.weatherclock.R;
import com.sec.android.widgetapp.weatherclock.WeatherClockList;
import com.sec.android.widgetapp.weatherclock.db.DBHelper;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class MenuChangeOrdersTest {
	/**
	 * Kept so the reorder screen's result can be fed back into the same list activity.
	 */
	private WeatherClockList list;
	/**
	 * Reused by every open() call, so each reorder screen starts as the menu would start it.
	 */
	private Intent reorder;

	/** Three saved cities; the reorder screen's intent as the city list's menu starts it. */
	@Before
	public void setUp() throws Exception {
		Host.useStandIn();
		Host.saveCity("Paris");
		Host.saveCity("London");
		Host.saveCity("Tokyo");
		list = Robolectric.buildActivity(WeatherClockList.class,
				new Intent().putExtra("appWidgetId", 4).putExtra("flags", 20999)).setup().get();
		shadowOf(list).clickMenuItem(R.id.menu_ChangeOrders);
		IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
		// The menu starts the reorder screen for a result with request code 13999.
		assertEquals(13999, started.requestCode);
		reorder = started.intent;
	}

	private MenuChangeOrders open() {
		// Builds a new screen from the same captured intent on each call.
		return Robolectric.buildActivity(MenuChangeOrders.class, reorder).setup().get();
	}

	private static void tap(Activity screen, int viewId) {
		screen.findViewById(viewId).performClick();
		Host.idle();
	}

	@Test
	public void movedCityKeepsItsPlaceInTheListAndTheWidget() throws Exception {
		MenuChangeOrders screen = open();
		assertEquals("Paris\nIle-de-France, France\nLondon\nEngland, United Kingdom\nTokyo\nTokyo, Japan\n",
				Host.shown(screen.getListView()));
		// Row 2 is Tokyo. Up then moves it to index 1, above London.
		shadowOf(screen.getListView()).performItemClick(2);
		tap(screen, R.id.changeorders_up);
		assertEquals("Paris\nIle-de-France, France\nTokyo\nTokyo, Japan\nLondon\nEngland, United Kingdom\n",
				Host.shown(screen.getListView()));
		// The saved order is still the old one, since moves stay on screen until Done.
		assertEquals(List.of("Paris", "London", "Tokyo"), Host.savedLocations());

		tap(screen, R.id.changeorders_done);
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals(List.of("Paris", "Tokyo", "London"), Host.savedLocations());
		DBHelper db = new DBHelper(Host.app());
		assertEquals("Paris", db.getMainDefaultLocation());
		// Paris keeps its own latitude at index 0, so rewriting the order carries each city's row
		// data with it.
		assertEquals("48.8566", db.getAllCityList().get(0).getLatitude());
		db.close();
		Intent update = shadowOf(Host.app()).getBroadcastIntents().get(0);
		assertEquals("com.sec.android.widgetapp.weatherclock.action.APPWIDGET_UPDATE", update.getAction());
		assertEquals(4, update.getIntExtra("appWidgetId", 0));

		// Handing the result back makes the list reload. endsWith is used because the list may
		// show rows before the cities.
		shadowOf(list).receiveResult(reorder, shadowOf(screen).getResultCode(), null);
		Host.idle();
		String rows = Host.shown(list.findViewById(R.id.citylist));
		assertTrue(rows, rows.endsWith(
				"Paris\nIle-de-France, France\nTokyo\nTokyo, Japan\nLondon\nEngland, United Kingdom\n"));
	}

	@Test
	public void movesPastTheEndsAndCancelKeepTheOrderAndAFailedSaveCloses() throws Exception {
		MenuChangeOrders screen = open();
		String shown = Host.shown(screen.getListView());
		// Down with no row selected, Up on row 0 and Down on row 2 each leave the order unchanged.
		tap(screen, R.id.changeorders_down);
		shadowOf(screen.getListView()).performItemClick(0);
		tap(screen, R.id.changeorders_up);
		shadowOf(screen.getListView()).performItemClick(2);
		tap(screen, R.id.changeorders_down);
		assertEquals(shown, Host.shown(screen.getListView()));
		// This move does change the screen, but Cancel then discards it, so the saved order stays
		// as set up.
		tap(screen, R.id.changeorders_up);
		tap(screen, R.id.changeorders_cancel);
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
		assertEquals(List.of("Paris", "London", "Tokyo"), Host.savedLocations());

		// Another connection holds the write lock, so the save fails: 999 closes the list too.
		MenuChangeOrders failing = open();
		shadowOf(failing.getListView()).performItemClick(1);
		tap(failing, R.id.changeorders_up);
		SQLiteDatabase other = SQLiteDatabase.openDatabase(Host.app().getDatabasePath("WeatherClock").getPath(),
				null, SQLiteDatabase.OPEN_READWRITE);
		other.beginTransaction();
		// The finally block ends the transaction without marking it successful, then closes the
		// connection, so later reads are not blocked.
		try {
			tap(failing, R.id.changeorders_done);
		} finally {
			other.endTransaction();
			other.close();
		}
		assertEquals(999, shadowOf(failing).getResultCode());
		assertEquals(List.of("Paris", "London", "Tokyo"), Host.savedLocations());
		// 999 passes on to the list, which finishes with that same code.
		shadowOf(list).receiveResult(reorder, 999, null);
		assertTrue(list.isFinishing());
		assertEquals(999, shadowOf(list).getResultCode());
	}
}
