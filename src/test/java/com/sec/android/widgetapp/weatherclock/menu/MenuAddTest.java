/*
 * Robolectric tests of the add screen from typing to saving. A picked city must be written with
 * its coordinates, weather and detail rows, and the widget update must be broadcast. Blank text,
 * no match, no network and a duplicate city each show their message. At the ten-city limit the
 * tenth save gives a notice before the screen closes, and an eleventh city is refused. Each test
 * opens the screen afresh, and the helpers read the database and toasts the same way in every
 * case.
 */
package com.sec.android.widgetapp.weatherclock.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sec.android.widgetapp.weatherclock.Host;
import com.sec.android.widgetapp.weatherclock.R;
import com.sec.android.widgetapp.weatherclock.db.DBHelper;
import com.sec.android.widgetapp.weatherclock.model.CityListItem;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenuAddTest {
	@Before
	public void setUp() throws Exception {
		Host.useStandIn();
	}

	/** The add screen as the city list opens it. */
	private static MenuAdd open() {
		// Widget id 3 must come back both in the result intent and in the update broadcast. The
		// flags value is passed as given.
		return Robolectric.buildActivity(MenuAdd.class,
				new Intent().putExtra("appWidgetId", 3).putExtra("flags", 11999)).setup().get();
	}

	/**
	 * Sets the search text and idles, so the list or the no-result view reflects the text before
	 * any assertion.
	 */
	private static void type(MenuAdd add, String text) {
		((TextView) add.findViewById(R.id.menu_add_search_edittext)).setText(text);
		Host.idle();
	}

	/** Types the name and taps the first type-ahead row. */
	private static MenuAdd pick(String name) {
		// Opens, types and taps row 0 in that order. Tapping before idling would find no rows.
		MenuAdd add = open();
		type(add, name);
		shadowOf(add.getListView()).performItemClick(0);
		return add;
	}

	/**
	 * Opens its own helper and closes it after counting, so no connection stays open into the next
	 * check.
	 */
	private static int saved() {
		DBHelper db = new DBHelper(Host.app());
		int n = db.getRegisteredCityCount();
		db.close();
		return n;
	}

	/**
	 * Only the most recent toast is returned, so each message check must come after the action
	 * that shows it.
	 */
	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void typedCatalogueCityIsSavedWithItsForecast() throws Exception {
		MenuAdd add = open();
		type(add, "Pari");
		ListView rows = add.getListView();
		assertEquals(View.VISIBLE, rows.getVisibility());
		// Each row is shown as the city name, a newline, then its region and country.
		assertEquals("Paris\nIle-de-France, France\n", Host.shown(rows));

		shadowOf(rows).performItemClick(0);
		// The save ends with the screen finishing. The test waits for that before reading the
		// database.
		assertTrue(Host.waitFor(add::isFinishing));
		DBHelper db = new DBHelper(Host.app());
		// Index 0 is Paris because the list was empty before this save.
		CityListItem paris = db.getAllCityList().get(0);
		// The catalogue has no coordinates: they come from the stand-in's place through the resolver.
		assertEquals("Paris|Ile-de-France, France|48.8566|2.3522", paris.getCityName() + "|" + paris.getState()
				+ "|" + paris.getLatitude() + "|" + paris.getLongitude());
		assertNotNull(db.getMainWeatherInfo("Paris"));
		assertTrue(db.isRegisteredToDetailInfo("Paris"));
		// The first saved city becomes the main default location.
		assertEquals("Paris", db.getMainDefaultLocation());
		db.close();
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
		Intent update = shadowOf(Host.app()).getBroadcastIntents().get(0);
		assertEquals("com.sec.android.widgetapp.weatherclock.action.APPWIDGET_UPDATE", update.getAction());
		assertEquals(3, update.getIntExtra("appWidgetId", 0));
		assertEquals(3, shadowOf(add).getResultIntent().getIntExtra("appWidgetId", 0));
	}

	@Test
	public void emptyTextNoMatchAndNoNetworkGiveTheirMessages() throws Exception {
		MenuAdd add = open();
		// Text of spaces only counts as empty, so pressing search gives the empty-name message
		// rather than a search.
		type(add, "   ");
		add.findViewById(R.id.menu_add_search_button).performClick();
		assertEquals("Enter a city name", toast());

		type(add, "Qzx");
		TextView none = add.findViewById(R.id.nosearch);
		// With no match, the no-result text is shown and the list is made INVISIBLE, not GONE.
		assertEquals(View.VISIBLE, none.getVisibility());
		assertEquals("No results found", none.getText().toString());
		assertEquals(View.INVISIBLE, add.getListView().getVisibility());

		ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the add path report no connection. The screen stays open and
		// nothing is saved.
		shadowOf(cm).setActiveNetworkInfo(null);
		MenuAdd offline = pick("Paris");
		assertTrue(Host.waitFor(() -> "Network unavailable".equals(toast())));
		assertFalse(offline.isFinishing());
		assertEquals(0, saved());
	}

	@Test
	public void alreadySavedCityGivesItsMessage() throws Exception {
		Host.saveCity("Paris");
		MenuAdd add = pick("Paris");
		assertTrue(Host.waitFor(() -> "This city is already in your list".equals(toast())));
		assertFalse(add.isFinishing());
		// The duplicate is refused, so the count stays at the single city saved before.
		assertEquals(1, saved());
	}

	@Test
	public void tenthCityShowsTheLimitAndAFullListSavesNothing() throws Exception {
		// Nine cities are saved first, so Cairo is the tenth and Athens would be the eleventh.
		for (String name : new String[] { "London", "Berlin", "Tokyo", "Seoul", "Madrid", "Rome", "Vienna",
				"Oslo", "Paris" })
			Host.saveCity(name);
		MenuAdd tenth = pick("Cairo");
		assertTrue(Host.waitFor(() -> "You can save up to 10 cities".equals(toast())));
		assertEquals(Activity.RESULT_OK, shadowOf(tenth).getResultCode());
		// The tenth save returns RESULT_OK at once, but the screen finishes only after main-looper
		// time moves on, here by five seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(tenth.isFinishing());

		MenuAdd eleventh = pick("Athens");
		assertTrue(Host.waitFor(eleventh::isFinishing));
		DBHelper db = new DBHelper(Host.app());
		assertEquals(10, db.getRegisteredCityCount());
		assertFalse(db.isRegisteredToCityList("Athens"));
		db.close();
		// At the limit the screen closes with RESULT_CANCELED, and the count stays at 10.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(eleventh).getResultCode());
	}
}
