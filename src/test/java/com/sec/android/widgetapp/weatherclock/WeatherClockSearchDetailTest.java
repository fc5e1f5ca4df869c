/*
 * Robolectric tests for the search-result preview screen. previewIntent drives the search activity
 * to pick a city and captures the intent it starts, and each test opens the preview from that
 * intent. assertWeek compares the shown city, today and the following six days against the JSON
 * that Host.get returns for the app's detail-data URL. Other tests cover refresh redraws and
 * failure toasts, adding the city, the ten-city limit, and which screens the menu opens with which
 * request codes. setUp and tearDown both call Host.useStandIn(), so a proxy port changed by
 * stopStandIn is set back after each test.
 */
package com.sec.android.widgetapp.weatherclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.sec.android.widgetapp.weatherclock.common.Util;
import com.sec.android.widgetapp.weatherclock.db.DBHelper;
import com.sec.android.widgetapp.weatherclock.menu.MenuDelete;
import com.sec.android.widgetapp.weatherclock.menu.MenuSearch;
import com.sec.android.widgetapp.weatherclock.menu.MenuSettings;
import com.sec.android.widgetapp.weatherclock.model.SearchWeatherInfo;
import com.sec.android.widgetapp.weatherclock.provider.accuweather.AccuWeatherUrlManager;

import java.net.ServerSocket;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WeatherClockSearchDetailTest {
	/**
	 * Four parallel tables of view ids, one entry per forecast day after today in screen order.
	 * assertWeek indexes all four with the same i from 0 to 5, so each must keep six entries in
	 * the same order.
	 */
	static final int[] DAY = { R.id.onedaytext, R.id.twodaytext, R.id.threedaytext, R.id.fourdaytext,
			R.id.fivedaytext, R.id.sixdaytext };
	static final int[] DATE = { R.id.onedaydatetext, R.id.twodaydatetext, R.id.threedaydatetext,
			R.id.fourdaydatetext, R.id.fivedaydatetext, R.id.sixdaydatetext };
	static final int[] HIGH = { R.id.onedayhightemptext, R.id.twodayhightemptext, R.id.threedayhightemptext,
			R.id.fourdayhightemptext, R.id.fivedayhightemptext, R.id.sixdayhightemptext };
	static final int[] LOW = { R.id.onedaylowtemptext, R.id.twodaylowtemptext, R.id.threedaylowtemptext,
			R.id.fourdaylowtemptext, R.id.fivedaylowtemptext, R.id.sixdaylowtemptext };

	@Before
	public void setUp() throws Exception {
		Host.useStandIn();
	}

	@After
	public void tearDown() throws Exception {
		// Runs after each test because stopStandIn changes the http.proxyPort system property,
		// which would otherwise carry over into later tests.
		Host.useStandIn();
	}

	@Test
	public void previewShowsTheCityAndItsWeek() throws Exception {
		Intent intent = previewIntent("Tokyo");
		WeatherClockSearchDetail screen = open(intent);
		View root = screen.getWindow().getDecorView();
		assertEquals("Tokyo", text(root, R.id.detailtext));
		assertEquals("Tokyo, Japan", text(root, R.id.detailstatetext));
		// The preview takes today's weather from the todayInfo extra. The test reads the same
		// extra to derive the expected weather text from its icon number.
		SearchWeatherInfo today = intent.getParcelableExtra("todayInfo");
		assertEquals(Util.getWeatherText(screen, today.getIconNum()), text(root, R.id.weatherinfotext));
		// Exactly one child is expected in the today layout, so the screen must add a single
		// weather view there.
		assertEquals(1, ((ViewGroup) root.findViewById(R.id.weathertodaylayout)).getChildCount());
		// Unit 1 asks assertWeek to expect Celsius values.
		assertWeek(root, "Tokyo", 1);
	}

	@Test
	public void refreshFetchesAgainAndRedraws() throws Exception {
		// A preview opened a day ago: the refresh must replace its update time.
		Intent intent = previewIntent("Tokyo");
		// The extra is read, aged and put back under the same key, so the preview opened below
		// shows the older update time.
		SearchWeatherInfo today = intent.getParcelableExtra("todayInfo");
		// 86400000 ms is 24 × 60 × 60 × 1000, one day.
		long dayAgo = System.currentTimeMillis() - 86400000L;
		today.setUpdateDate(String.valueOf(dayAgo));
		intent.putExtra("todayInfo", today);
		WeatherClockSearchDetail screen = open(intent);
		View root = screen.getWindow().getDecorView();
		assertEquals("Updated " + Util.getDateTimeString(screen, String.valueOf(dayAgo)),
				text(root, R.id.detailupdatetext));

		// Taken before the refresh starts. Either this time or Util.getTimestamp() read afterwards
		// is accepted, since the formatted time can change while the refresh runs.
		long before = System.currentTimeMillis();
		refresh(screen);
		String updated = text(root, R.id.detailupdatetext);
		assertTrue(updated, updated.equals("Updated " + Util.getDateTimeString(screen, String.valueOf(before)))
				|| updated.equals("Updated " + Util.getDateTimeString(screen, Util.getTimestamp())));
		assertWeek(root, "Tokyo", 1);
	}

	@Test
	public void refreshFailuresShowTheirMessageEachTime() throws Exception {
		WeatherClockSearchDetail screen = open(previewIntent("Tokyo"));
		// The current NetworkInfo is saved so it can be restored after the no-network case.
		ConnectivityManager cm = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo on = cm.getActiveNetworkInfo();
		// With no active network the refresh shows "Network unavailable".
		shadowOf(cm).setActiveNetworkInfo(null);
		refresh(screen);
		assertEquals("Network unavailable", ShadowToast.getTextOfLatestToast());
		shadowOf(cm).setActiveNetworkInfo(on);

		// The network is back but the proxy port now refuses connections, so the fetch fails with
		// "Network connection failed".
		stopStandIn();
		refresh(screen);
		assertEquals("Network connection failed", ShadowToast.getTextOfLatestToast());
		// Resetting the toasts before the second try proves that try shows its own message instead
		// of leaving the earlier toast as the latest.
		ShadowToast.reset();
		refresh(screen);
		assertEquals("Network connection failed", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void addSavesTheCityAndOpensItsDetail() throws Exception {
		// One saved city keeps the add below the ten-city limit.
		Host.saveCity("Seoul");
		WeatherClockSearchDetail screen = open(previewIntent("Tokyo"));
		// citylistimgbtn adds the previewed city, shows a toast and opens its detail screen.
		screen.findViewById(R.id.citylistimgbtn).performClick();
		Host.idle();
		assertEquals("Added to your cities", ShadowToast.getTextOfLatestToast());
		DBHelper db = new DBHelper(screen);
		// The city must be in all three tables, city list, main info and detail info, before the
		// detail screen can show it.
		assertTrue(db.isRegisteredToCityList("Tokyo"));
		assertTrue(db.isRegisterdToMainInfo("Tokyo"));
		assertTrue(db.isRegisteredToDetailInfo("Tokyo"));
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

		IntentForResult opened = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(WeatherClockDetail.class.getName(), opened.intent.getComponent().getClassName());
		// The preview starts the detail screen with request code 66600.
		assertEquals(66600, opened.requestCode);
		// The captured intent is run through a real detail activity to check that the gallery's
		// selected page shows Tokyo.
		WeatherClockDetail detail = Robolectric.buildActivity(WeatherClockDetail.class, opened.intent).setup().get();
		Host.idle();
		assertEquals("Tokyo", text(((WeatherClockGallery) detail.findViewById(R.id.gallery)).getSelectedView(),
				R.id.detailtext));
	}

	@Test
	public void atTenCitiesAddingShowsTheLimit() throws Exception {
		// Ten saved cities, the limit.
		for (String name : new String[] { "Seoul", "London", "Paris", "New York", "Berlin", "Madrid", "Rome",
				"Cairo", "Toronto", "Sydney" })
			Host.saveCity(name);
		WeatherClockSearchDetail screen = open(previewIntent("Tokyo"));
		// onPrepareOptionsMenu receives a fresh, empty RoboMenu, so menu_Add exists only if that
		// method adds it. At ten cities it must be hidden.
		RoboMenu menu = new RoboMenu(screen);
		screen.onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.menu_Add).isVisible());

		// The button stays clickable at the limit but only toasts. Nothing is saved and no
		// activity is started.
		screen.findViewById(R.id.citylistimgbtn).performClick();
		assertEquals("You can save up to 10 cities", ShadowToast.getTextOfLatestToast());
		assertFalse(new DBHelper(screen).isRegisteredToCityList("Tokyo"));
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void menuOpensDeleteCityListSearchAndSettings() throws Exception {
		WeatherClockSearchDetail screen = open(previewIntent("Tokyo"));
		// The preview's request codes differ from the list's for the same screens (delete 23999
		// here against 12999 there, search 32999 against 30999), while settings uses 21999 in
		// both.
		assertMenuOpens(screen, R.id.menu_Delete, MenuDelete.class, 23999);
		assertMenuOpens(screen, R.id.menu_CityList, WeatherClockList.class, 20999);
		assertMenuOpens(screen, R.id.menu_Search, MenuSearch.class, 32999);
		IntentForResult settings = assertMenuOpens(screen, R.id.menu_Settings, MenuSettings.class, 21999);
		// Settings also receives the previewed city as selCityName, and opening it records Tokyo
		// as the last selected location.
		assertEquals("Tokyo", settings.intent.getStringExtra("selCityName"));
		assertEquals("Tokyo", Util.getLastSelectedLocation(screen));
	}

	/**
	 * Clicks one item and checks the next activity started for a result: its class, its request
	 * code and widget id 5. The intent is returned so callers can check further extras.
	 */
	private static IntentForResult assertMenuOpens(Activity screen, int item, Class<?> target, int request) {
		shadowOf(screen).clickMenuItem(item);
		IntentForResult opened = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(target.getName(), opened.intent.getComponent().getClassName());
		assertEquals(request, opened.requestCode);
		assertEquals(5, opened.intent.getIntExtra("appWidgetId", 0));
		return opened;
	}

	/** Picks the city in the search screen and returns the preview it starts. */
	static Intent previewIntent(String name) throws Exception {
		// The search screen is built with widget id 5 only, and the menu checks later expect that
		// id on every screen the preview opens.
		MenuSearch search = Robolectric.buildActivity(MenuSearch.class, new Intent().putExtra("appWidgetId", 5))
				.setup().get();
		((EditText) search.findViewById(R.id.search_menu_add_search_edittext)).setText(name);
		// Lets the typed text's search finish before the first result is clicked.
		Host.idle();
		// Clicks result position 0, passing a null view and id 0.
		search.getListView().performItemClick(null, 0, 0);
		// A one-element array lets the lambda store the found launch. Host.waitFor polls the
		// lambda, and its result must be true.
		IntentForResult[] opened = new IntentForResult[1];
		assertTrue(Host.waitFor(() -> (opened[0] = shadowOf(search).getNextStartedActivityForResult()) != null));
		// Clears the app's queue of started activities so the search's launches cannot be mistaken
		// for the preview's. The limit test depends on this, because it expects null.
		shadowOf(Host.app()).clearNextStartedActivities();
		return opened[0].intent;
	}

	private static WeatherClockSearchDetail open(Intent intent) {
		return Robolectric.buildActivity(WeatherClockSearchDetail.class, intent).setup().get();
	}

	/** Taps the refresh button and waits until the button is enabled again. */
	static void refresh(Activity screen) throws Exception {
		// The button is captured once so the lambda checks that same view.
		View button = screen.findViewById(R.id.detailupdatebtn);
		button.performClick();
		// The button being enabled again is the only signal that the refresh finished, whether it
		// succeeded or failed. The failure test relies on this too.
		assertTrue(Host.waitFor(() -> button.isEnabled()));
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * Asserts that the screen shows the stand-in's forecast for the location: today's temperature
	 * (within a degree, as it follows the clock), high and low, date, and the six days after it with
	 * weekday, date and high/low, all in the given unit (1 = Celsius, 0 = Fahrenheit).
	 */
	static void assertWeek(View root, String location, int unit) throws Exception {
		// Expected values come from the same detail-data URL the app fetches, requested with unit
		// 1. The test therefore checks against what the server returns rather than fixed numbers.
		JSONObject body = new JSONObject(
				Host.get(new AccuWeatherUrlManager(Host.app()).makeUrlForGetDetailData(location, 1)));
		JSONObject daily = body.getJSONObject("daily");
		JSONArray high = daily.getJSONArray("temperature_2m_max");
		JSONArray low = daily.getJSONArray("temperature_2m_min");
		// The current temperature is compared as floats within 1 degree. High and low must match
		// exactly as rounded strings.
		assertEquals(Float.parseFloat(temp(body.getJSONObject("current").getDouble("temperature_2m"), unit)),
				Float.parseFloat(text(root, R.id.detailnowtemp)), 1f);
		assertEquals(temp(high.getDouble(0), unit), text(root, R.id.detailnowhightemp));
		assertEquals(temp(low.getDouble(0), unit), text(root, R.id.detatilnowlowtemp));
		// Index 0 of the daily arrays is today, and its date also drives the weekday and date of
		// every later row.
		LocalDate today = LocalDate.parse(daily.getJSONArray("time").getString(0));
		// After trimming, the header must read the upper-case short weekday, the short English
		// month name and the unpadded day of month, separated by single spaces.
		assertEquals(weekday(today) + " " + today.getMonth().getDisplayName(TextStyle.SHORT, Locale.US) + " "
				+ today.getDayOfMonth(), text(root, R.id.detaildate).trim());
		for (int i = 0; i < 6; i++) {
			// Row i shows the day i+1 after today and reads index i+1 of the daily arrays.
			LocalDate day = today.plusDays(i + 1);
			assertEquals(weekday(day), text(root, DAY[i]));
			// MM/dd zero-pads month and day to two digits each.
			assertEquals(day.format(DateTimeFormatter.ofPattern("MM/dd")), text(root, DATE[i]));
			assertEquals(temp(high.getDouble(i + 1), unit), text(root, HIGH[i]));
			assertEquals(temp(low.getDouble(i + 1), unit), text(root, LOW[i]));
		}
	}

	private static String weekday(LocalDate day) {
		// Short English weekday in upper case, for example "MON".
		return day.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.US).toUpperCase(Locale.US);
	}

	/**
	 * Converts in float and rounds only at the end. For example, 21.6 with unit 0 gives
	 * 21.6*9/5+32 = 70.88, which rounds to "71"; with unit 1 it rounds to "22". Math.round on a
	 * float returns an int, so the string never has a decimal point.
	 */
	private static String temp(double celsius, int unit) {
		float c = (float) celsius;
		return String.valueOf(Math.round(unit == 1 ? c : c * 9f / 5f + 32f));
	}

	/** Points the proxy at a closed port, as if the service had stopped; tearDown points it back. */
	static void stopStandIn() throws Exception {
		// Port 0 lets the system choose a free port. The socket closes on leaving the try block,
		// so the proxy then points at a port where nothing listens.
		try (ServerSocket s = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(s.getLocalPort()));
		}
	}
}
