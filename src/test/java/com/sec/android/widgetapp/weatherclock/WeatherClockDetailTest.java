/*
 * Tests WeatherClockDetail, the screen that pages through saved cities' weather, opened from a
 * plain intent, from a tapped widget or for a named city through the "searchlocation" extra. setUp
 * saves Seoul and London, so a plain open starts on Seoul, and open keeps the screen's controller
 * in a field so tests can later pause, resume or destroy it. page reads the gallery's selected
 * view, and swipe and tap send touch events, then run the looper so the screen settles before the
 * next assertion. refresh, assertWeek, text and stopStandIn come from
 * WeatherClockSearchDetailTest. Menu tests feed each opened screen's result back with
 * receiveResult and check how the detail screen reacts.
 */
package com.sec.android.widgetapp.weatherclock;

import static com.sec.android.widgetapp.weatherclock.WeatherClockSearchDetailTest.assertWeek;
import static com.sec.android.widgetapp.weatherclock.WeatherClockSearchDetailTest.refresh;
import static com.sec.android.widgetapp.weatherclock.WeatherClockSearchDetailTest.stopStandIn;
import static com.sec.android.widgetapp.weatherclock.WeatherClockSearchDetailTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.sec.android.widgetapp.weatherclock.common.Util;
import com.sec.android.widgetapp.weatherclock.common.WidgetIdManager;
import com.sec.android.widgetapp.weatherclock.db.DBHelper;
import com.sec.android.widgetapp.weatherclock.menu.MenuAdd;
import com.sec.android.widgetapp.weatherclock.menu.MenuSearch;
import com.sec.android.widgetapp.weatherclock.menu.MenuSettings;
import com.sec.android.widgetapp.weatherclock.provider.accuweather.AccuWeatherUrlManager;
import com.sec.android.widgetapp.weatherclock.provider.accuweather.AccuweatherUiUtil;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WeatherClockDetailTest {
	/**
	 * Reads back what the screen stored; opened in setUp after the cities are saved.
	 */
	private DBHelper db;
	/**
	 * Controller of the screen most recently built by open; each open replaces it, and tests use
	 * it to drive the rest of that screen's lifecycle.
	 */
	private ActivityController<WeatherClockDetail> controller;
	/**
	 * Id from Host.placeWidget, left 0 when a test places no widget; tearDown checks it.
	 */
	private int widget;

	@Before
	public void setUp() throws Exception {
		Host.useStandIn();
		Host.saveCity("Seoul");
		Host.saveCity("London");
		db = new DBHelper(Host.app());
	}

	@After
	public void tearDown() throws Exception {
		Host.useStandIn();
		// The provider keeps static state: a placed widget is removed the way the home screen does.
		if (widget != 0) {
			// Only tests that placed a widget send the disable broadcast.
			Host.app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED)
					.setComponent(new ComponentName(Host.app(), WeatherWidgetProvider.class)));
			Host.idle();
		}
	}

	@Test
	public void pagesShowEachCityAndSwipingMovesBetweenThem() throws Exception {
		// Saved after Seoul and London, Paris becomes the third page.
		Host.saveCity("Paris");
		// With scale 0 the current-temperature icon is the Fahrenheit one, as asserted below.
		db.updateTempScale(0);
		WeatherClockDetail screen = open(new Intent());
		View page = page(screen);
		assertEquals("Seoul", text(page, R.id.detailtext));
		assertEquals("Seoul, South Korea", text(page, R.id.detailstatetext));
		assertWeek(page, "Seoul", 0);
		assertEquals(R.drawable.fahrenheit_big, shadowOf(((ImageView) page.findViewById(R.id.detail_today_nowtemp_img))
				.getDrawable()).getCreatedFromResId());
		assertEquals(1, ((ViewGroup) page.findViewById(R.id.weathertodaylayout)).getChildCount());
		// On the first of three pages the right arrow is shown.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.right_arrow).getVisibility());

		swipe(screen, true);
		page = page(screen);
		assertEquals("London", text(page, R.id.detailtext));
		assertWeek(page, "London", 0);
		// The update line is built from London's stored detail timestamp.
		assertEquals("Updated " + Util.getDateTimeString(screen, String.valueOf(db.getDetailUpdateTimestamp("London"))),
				text(screen.getWindow().getDecorView(), R.id.detailupdatetext));
		// One city a swipe, round the list and back.
		for (String city : new String[] { "Paris", "Seoul", "London" }) {
			// Starting on London, swiping left goes to Paris, wraps to Seoul, then returns to
			// London; swiping right then goes to Seoul, Paris and London.
			swipe(screen, true);
			assertEquals(city, text(page(screen), R.id.detailtext));
		}
		for (String city : new String[] { "Seoul", "Paris", "London" }) {
			swipe(screen, false);
			assertEquals(city, text(page(screen), R.id.detailtext));
		}
	}

	@Test
	public void refreshFetchesTheShownCityAndStoresIt() throws Exception {
		long seoul = db.getDetailUpdateTimestamp("Seoul");
		long london = db.getDetailUpdateTimestamp("London");
		// As the search screen opens a saved city.
		WeatherClockDetail screen = open(new Intent().putExtra("searchlocation", "London").putExtra("appWidgetId", 5));
		assertEquals("London", text(page(screen), R.id.detailtext));

		refresh(screen);
		// Only the shown city is fetched, so Seoul's stored timestamp does not move.
		assertEquals(seoul, db.getDetailUpdateTimestamp("Seoul"));
		long updated = db.getDetailUpdateTimestamp("London");
		assertTrue(updated > london);
		// A refresh stores the main and detail records with the same timestamp.
		assertEquals(updated, db.getMainUpdateTimestamp("London"));
		View page = page(screen);
		assertEquals("London", text(page, R.id.detailtext));
		assertWeek(page, "London", 1);
		assertEquals("Updated " + Util.getDateTimeString(screen, String.valueOf(updated)),
				text(screen.getWindow().getDecorView(), R.id.detailupdatetext));
	}

	@Test
	public void refreshFailuresShowTheirMessageEachTime() throws Exception {
		WeatherClockDetail screen = open(new Intent());
		ConnectivityManager cm = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo on = cm.getActiveNetworkInfo();
		// With no active network the refresh fails before any request; the original network is
		// restored right after.
		shadowOf(cm).setActiveNetworkInfo(null);
		refresh(screen);
		assertEquals("Network unavailable", ShadowToast.getTextOfLatestToast());
		shadowOf(cm).setActiveNetworkInfo(on);

		stopStandIn();
		long seoul = db.getDetailUpdateTimestamp("Seoul");
		refresh(screen);
		assertEquals("Network connection failed", ShadowToast.getTextOfLatestToast());
		// Resetting the toasts makes the second assertion prove that a second failure shows its
		// message again; the unchanged Seoul timestamp shows that a failed refresh stores nothing.
		ShadowToast.reset();
		refresh(screen);
		assertEquals("Network connection failed", ShadowToast.getTextOfLatestToast());
		assertEquals(seoul, db.getDetailUpdateTimestamp("Seoul"));
	}

	@Test
	public void logoMoreAndDayRowsOpenTheServicePagesOfTheShownCity() throws Exception {
		// A first visit, left again, then the search screen opens London.
		open(new Intent()).onBackPressed();
		// The first screen is taken through the rest of its lifecycle before the second is opened.
		controller.pause().stop().destroy();
		WeatherClockDetail screen = open(new Intent().putExtra("searchlocation", "London"));
		AccuWeatherUrlManager urls = new AccuWeatherUrlManager(screen);
		String lang = new AccuweatherUiUtil().getLanguageString(screen);
		screen.findViewById(R.id.detailacculogo).performClick();
		assertBrowser(urls.makeQuickViewUri(lang, "London").toString());
		View page = page(screen);
		page.findViewById(R.id.detailmorebt).performClick();
		assertBrowser(urls.makeMoreViewUri(lang, "London").toString());
		// Row i opens the service page for day i + 2: the first row asks for day 2 and the sixth
		// row for day 7.
		int[] rows = { R.id.oneday_select, R.id.twoday_select, R.id.threeday_select, R.id.fourday_select,
				R.id.fiveday_select, R.id.sixday_select };
		for (int i = 0; i < rows.length; i++) {
			tap(screen, page.findViewById(rows[i]));
			assertBrowser(urls.makeDetailViewUri(lang, "London", i + 2).toString());
		}
	}

	@Test
	@Config(qualifiers = "ko-rKR")
	public void onAKoreanDeviceTheServicePagesAreAskedForInKorean() throws Exception {
		WeatherClockDetail screen = open(new Intent().putExtra("searchlocation", "London"));
		screen.findViewById(R.id.detailacculogo).performClick();
		// Under the Korean locale the language code passed is "ko".
		assertBrowser(new AccuWeatherUrlManager(screen).makeQuickViewUri("ko", "London").toString());
	}

	@Test
	public void menuOpensAddSettingsCityListAndSearchAndActsOnTheirResults() throws Exception {
		// From the widget, whose id the screen reports when it is left for the add screen.
		WeatherClockDetail screen = open(Host.tapWidget(widget = Host.placeWidget(5), R.id.backcell));
		// menu also checks the request code and that widget id 5 travels with the intent.
		IntentForResult add = menu(screen, R.id.menu_Add, MenuAdd.class, 22999);
		assertEquals(22999, add.intent.getIntExtra("flags", 0));
		// The detail screen is paused, as it is when the add screen comes to the front.
		controller.pause();
		MenuAdd adder = Robolectric.buildActivity(MenuAdd.class, add.intent).setup().get();
		((EditText) adder.findViewById(R.id.menu_add_search_edittext)).setText("Paris");
		Host.idle();
		// Picks the first entry that the search for "Paris" lists.
		adder.getListView().performItemClick(null, 0, 0);
		assertTrue(Host.waitFor(adder::isFinishing));
		shadowOf(Host.app()).clearNextStartedActivities();
		// The add screen's own result code and intent are handed back to the detail screen.
		shadowOf(screen).receiveResult(add.intent, shadowOf(adder).getResultCode(), shadowOf(adder).getResultIntent());
		controller.resume();
		Host.idle();
		assertEquals(9, gallery(screen).getCount());
		assertEquals("Paris", text(page(screen), R.id.detailtext));

		IntentForResult settings = menu(screen, R.id.menu_Settings, MenuSettings.class, 21999);
		// Opening settings records the shown city, Paris, as the last selected location.
		assertEquals("Paris", Util.getLastSelectedLocation(screen));
		// The scale is changed while settings is open; the OK result makes the screen show the
		// week with the new scale.
		db.updateTempScale(0);
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
		Host.idle();
		assertWeek(page(screen), "Paris", 0);

		IntentForResult list = menu(screen, R.id.menu_CityList, WeatherClockList.class, 20999);
		assertEquals(20999, list.intent.getIntExtra("flags", 0));
		// Every city is deleted while the city list is open, so the OK result closes the detail
		// screen with RESULT_OK.
		db.deleteCitys(new ArrayList<String>(Arrays.asList("Seoul", "London", "Paris")));
		shadowOf(screen).receiveResult(list.intent, Activity.RESULT_OK, null);
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
	}

	@Test
	public void searchResultClosesTheScreen() throws Exception {
		WeatherClockDetail screen = open(new Intent().putExtra("appWidgetId", 5));
		IntentForResult search = menu(screen, R.id.menu_Search, MenuSearch.class, 30999);
		// An OK result from the search screen finishes the detail screen.
		shadowOf(screen).receiveResult(search.intent, Activity.RESULT_OK, null);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void deleteAsksThenRemovesTheCityAndTheLastOneClosesTheScreen() throws Exception {
		WeatherClockDetail screen = open(new Intent().putExtra("appWidgetId", 5));
		shadowOf(screen).clickMenuItem(R.id.menu_Delete);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Delete this city?", shadowOf(dialog).getMessage().toString());
		// Confirming deletes the shown city, Seoul, leaves London and sends the widget update
		// broadcast.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertEquals(1, db.getRegisteredCityCount());
		assertEquals("London", db.getAllCityList().get(0).getLocation());
		assertTrue(shadowOf(Host.app()).getBroadcastIntents().stream().anyMatch(
				i -> "com.sec.android.widgetapp.weatherclock.action.APPWIDGET_UPDATE".equals(i.getAction())));
		assertEquals("London", text(page(screen), R.id.detailtext));

		shadowOf(screen).clickMenuItem(R.id.menu_Delete);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertTrue(screen.isFinishing());
		// The lifecycle is completed before checking what the screen left stored.
		controller.pause().stop().destroy();
		assertEquals(0, db.getRegisteredCityCount());
		// The deleted city is neither remembered nor handed to the widget.
		assertNull(Util.getLastSelectedLocation(screen));
		assertNull(WidgetIdManager.getWidgetLocation(screen, 5));
	}

	@Test
	public void leavingTellsTheWidgetWhichCityItShows() throws Exception {
		widget = Host.placeWidget(8);
		Intent opened = Host.tapWidget(widget, R.id.backcell);
		assertEquals(WeatherClockDetail.class.getName(), opened.getComponent().getClassName());
		WeatherClockDetail screen = open(opened);
		String first = text(page(screen), R.id.detailtext);
		// Swiping changes the shown city, so the broadcast must carry the new one and not the
		// first.
		swipe(screen, true);
		String shown = text(page(screen), R.id.detailtext);
		assertNotEquals(first, shown);

		screen.onBackPressed();
		controller.pause().stop().destroy();
		Host.idle();
		// Keeps the last DETAIL_RESULT broadcast; if none was sent, told stays null and the next
		// line fails the test.
		Intent told = null;
		for (Intent i : shadowOf(Host.app()).getBroadcastIntents())
			if ("com.sec.android.widgetapp.weathercolco.action.DETAIL_RESULT".equals(i.getAction()))
				told = i;
		assertEquals(widget, told.getIntExtra("appWidgetId", 0));
		assertEquals(shown, told.getStringExtra("WEATHER_CLOCK_NEW_LOCATION"));
		assertEquals(shown, WidgetIdManager.getWidgetLocation(screen, widget));
		assertTrue(Host.shown(Host.widget(widget)).contains(shown));
	}

	private WeatherClockDetail open(Intent intent) {
		// setup takes the screen through create, start and resume; idling then runs the work it
		// posted.
		controller = Robolectric.buildActivity(WeatherClockDetail.class, intent).setup();
		Host.idle();
		return controller.get();
	}

	private static WeatherClockGallery gallery(Activity screen) {
		return screen.findViewById(R.id.gallery);
	}

	private static View page(Activity screen) {
		// The selected gallery view is the page currently shown.
		return gallery(screen).getSelectedView();
	}

	private static IntentForResult menu(Activity screen, int item, Class<?> target, int request) {
		shadowOf(screen).clickMenuItem(item);
		IntentForResult opened = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(target.getName(), opened.intent.getComponent().getClassName());
		assertEquals(request, opened.requestCode);
		// Every caller opens its screen with widget id 5, so each menu launch must carry 5.
		assertEquals(5, opened.intent.getIntExtra("appWidgetId", 0));
		return opened;
	}

	private static void assertBrowser(String uri) {
		Intent started = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		// The browser is opened with ACTION_VIEW and the service page's URI as data.
		assertEquals(uri, started.getDataString());
	}

	/** A finger drawn across the gallery, right to left or back, then the frames the gallery animates. */
	private static void swipe(Activity screen, boolean left) {
		WeatherClockGallery g = gallery(screen);
		long t = SystemClock.uptimeMillis();
		// A left swipe moves the finger from 0.9 to 0.4 of the width in steps of 0.1, 10 ms apart:
		// on a 480-pixel gallery the points are 432, 384, 336, 288, 240 and 192.
		float y = g.getHeight() / 2f, from = left ? 0.9f : 0.1f, step = left ? -0.1f : 0.1f;
		for (int i = 0; i <= 5; i++)
			g.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, i == 0 ? MotionEvent.ACTION_DOWN
					: i == 5 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, g.getWidth() * (from + step * i), y, 0));
		// Frame by frame: the gallery's scroll reposts itself until its time is up.
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// At most 200 frames of 16 ms, that is 3.2 s of scrolling, stopping as soon as the looper
		// has no work left.
		for (int i = 0; i < 200 && !looper.isIdle(); i++) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(16));
			looper.runOneTask();
		}
		Host.idle();
	}

	/** A finger put down on the middle of the view and lifted, as the screen receives it. */
	private static void tap(Activity screen, View v) {
		Rect r = new Rect();
		// The view's visible rectangle in window coordinates gives a centre point that the screen
		// routes back to this view.
		v.getGlobalVisibleRect(r);
		long t = SystemClock.uptimeMillis();
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.exactCenterX(),
				r.exactCenterY(), 0));
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, r.exactCenterX(),
				r.exactCenterY(), 0));
		Host.idle();
	}
}
