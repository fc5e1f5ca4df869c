/*
 * Robolectric tests for the home-screen widget. Each test places widgets through Host, drives them
 * with taps, broadcasts and the main looper's clock, and checks the rendered views against what
 * the shared DBHelper field db holds. later advances the paused main looper by a duration, which
 * reaches auto-scroll, the 3 s error overlay and auto refresh without real waiting. Host.waitFor
 * polls for work done on other threads. stopStandIn simulates a failing server and newProcess a
 * lost process, while tearDown sends ACTION_APPWIDGET_DISABLED so the provider's static state does
 * not reach the next test.
 */
package com.sec.android.widgetapp.weatherclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.sec.android.widgetapp.weatherclock.common.Util;
import com.sec.android.widgetapp.weatherclock.db.DBHelper;
import com.sec.android.widgetapp.weatherclock.menu.MenuAdd;
import com.sec.android.widgetapp.weatherclock.model.CityInfo;
import com.sec.android.widgetapp.weatherclock.model.DetailWeatherInfo;
import com.sec.android.widgetapp.weatherclock.model.TodayWeatherInfo;
import com.sec.android.widgetapp.weatherclock.provider.accuweather.AccuWeatherUrlManager;
import com.sec.android.widgetapp.weatherclock.provider.accuweather.LiveWeatherSource;
import com.sun.net.httpserver.HttpServer;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import standin.WeatherStandIn;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	/**
	 * Same action string the list tests match. Sending it makes the provider re-render the placed
	 * widgets from the database.
	 */
	private static final String UPDATE = "com.sec.android.widgetapp.weatherclock.action.APPWIDGET_UPDATE";

	private Application app;
	private DBHelper db;

	@Before
	public void setUp() throws Exception {
		Host.useStandIn();
		app = Host.app();
		// One helper per test, shared by the test methods and updated(), and closed in tearDown.
		db = new DBHelper(app);
	}

	/** The provider keeps its state in static fields: removing the last widget clears it. */
	@After
	public void tearDown() {
		// The broadcast is targeted at the provider component explicitly, and idle lets it finish
		// before the database is closed.
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED)
				.setComponent(new ComponentName(app, WeatherWidgetProvider.class)));
		Host.idle();
		db.close();
	}

	@Test
	public void emptyWidgetShowsAddCityAndTapOpensMenuAdd() throws Exception {
		// No city is saved, so the widget shows the nodata view and hides the city content.
		int id = Host.placeWidget(7);
		View widget = Host.widget(id);
		assertEquals(View.VISIBLE, widget.findViewById(R.id.nodata).getVisibility());
		assertEquals(View.GONE, widget.findViewById(R.id.notempty_city).getVisibility());

		// Tapping the background with no city opens MenuAdd, with flags 1999 and the widget's own
		// id.
		Intent opened = Host.tapWidget(id, R.id.backcell);
		assertEquals(MenuAdd.class.getName(), opened.getComponent().getClassName());
		assertEquals(1999, opened.getIntExtra("flags", 0));
		assertEquals(id, opened.getIntExtra("appWidgetId", -1));
	}

	@Test
	public void placedWidgetShowsTheSavedCitysForecastFromTheStandIn() throws Exception {
		Host.saveCity("Seoul");
		// Seoul is saved before placement, so the first render already has data to show.
		View w = Host.widget(Host.placeWidget(3));
		DetailWeatherInfo stored = db.getMainWeatherInfo("Seoul");
		TodayWeatherInfo today = stored.getTodayWeatherInfo();

		assertEquals(View.VISIBLE, w.findViewById(R.id.notempty_city).getVisibility());
		assertEquals(View.GONE, w.findViewById(R.id.nodata).getVisibility());
		assertEquals("Seoul", text(w, R.id.city_name));
		// The widget shows the Celsius icon for the scale saved with the city.
		assertEquals(R.drawable.widget_centigrade, image(w, R.id.ic_fc));
		// The widget shows whole numbers; round mirrors Math.round on the stored float.
		assertEquals(round(today.getCurrentTemp()), text(w, R.id.temp));
		assertEquals(round(today.getHighTemp()), text(w, R.id.high_temp));
		assertEquals(round(today.getLowTemp()), text(w, R.id.low_temp));
		assertTrue(today.getHighTemp() >= today.getLowTemp());
		assertEquals(Util.getWeatherText(app, today.getIconNum()), text(w, R.id.weather_decription));
		assertFalse(text(w, R.id.weather_decription).isEmpty());
		// weather_img must hold exactly one child, the added weather view.
		assertEquals(1, ((ViewGroup) w.findViewById(R.id.weather_img)).getChildCount());
		assertEquals(Util.getDateStringShort4x(app, today.getUpdateDate()), text(w, R.id.update_text));

		int[][] strip = { { R.id.one_day, R.id.one_day_weather_img, R.id.one_day_hight_temp, R.id.one_day_low_temp },
				{ R.id.two_day, R.id.two_day_weather_img, R.id.two_day_hight_temp, R.id.two_day_low_temp },
				{ R.id.three_day, R.id.three_day_weather_img, R.id.three_day_hight_temp, R.id.three_day_low_temp },
				{ R.id.four_day, R.id.four_day_weather_img, R.id.four_day_hight_temp, R.id.four_day_low_temp },
				{ R.id.five_day, R.id.five_day_weather_img, R.id.five_day_hight_temp, R.id.five_day_low_temp } };
		// The strip starts tomorrow in the city's own time zone, so the calendar is created in
		// today.getTimeZone(). Strip row i matches forecast index i, from 0 to 4.
		Calendar day = Calendar.getInstance(TimeZone.getTimeZone(today.getTimeZone()));
		for (int i = 0; i < 5; i++) {
			day.add(Calendar.DATE, 1);
			// Day names are the medium-length weekday from DateUtils, in upper case.
			assertEquals(DateUtils.getDayOfWeekString(day.get(Calendar.DAY_OF_WEEK), DateUtils.LENGTH_MEDIUM)
					.toUpperCase(), text(w, strip[i][0]));
			assertTrue(image(w, strip[i][1]) != 0);
			assertEquals(round(stored.getForecastInfo(i).getHighTemp()), text(w, strip[i][2]));
			assertEquals(round(stored.getForecastInfo(i).getLowTemp()), text(w, strip[i][3]));
		}
		// Placing a widget must leave the saved city count unchanged.
		assertEquals(1, db.getRegisteredCityCount());
	}

	@Test
	public void tapOnFilledWidgetOpensTheDetailOfItsCity() throws Exception {
		Host.saveCity("Seoul");
		Host.saveCity("London");
		int id = Host.placeWidget(4);
		// 10 s of looper time is the default scroll step: the widget moves from Seoul, the first
		// city, to London. The scroll test shows it still on Seoul at 9 s.
		later(Duration.ofSeconds(10));
		assertEquals("London", city(id));

		Intent opened = Host.tapWidget(id, R.id.backcell);
		assertEquals(WeatherClockDetail.class.getName(), opened.getComponent().getClassName());
		// The detail intent carries the widget id under the standard extra and the shown city
		// under searchlocation.
		assertEquals(id, opened.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		assertEquals("London", opened.getStringExtra("searchlocation"));
	}

	@Test
	public void refreshButtonFetchesEveryCityStoresAndShowsIt() throws Exception {
		Host.saveCity("Seoul");
		Host.saveCity("London");
		int id = Host.placeWidget(6);
		// The unit is changed in the database only, so the widget shows it once the refresh renders.
		db.updateTempScale(0);

		// The refresh runs off the main thread, so the test polls until the unit icon becomes
		// widget_fahrenheit.
		tap(id, R.id.refresh);
		assertTrue(Host.waitFor(() -> image(Host.widget(id), R.id.ic_fc) == R.drawable.widget_fahrenheit));
		for (String city : new String[] { "Seoul", "London" }) {
			// Both the main row and the detail row of every city are rewritten with scale 0.
			assertEquals(0, db.getMainWeatherInfo(city).getTodayWeatherInfo().getTempScale());
			assertEquals(0, db.getDetailWeatherInfo(city).getTodayWeatherInfo().getTempScale());
		}
		View w = Host.widget(id);
		assertEquals(round(db.getMainWeatherInfo("Seoul").getTodayWeatherInfo().getCurrentTemp()), text(w, R.id.temp));
		// When the refresh ends, the refresh button is visible again and the flipper is hidden.
		assertEquals(View.VISIBLE, w.findViewById(R.id.refresh).getVisibility());
		assertEquals(View.GONE, w.findViewById(R.id.refreshflipper).getVisibility());
	}

	@Test
	public void refreshAfterTheProcessEndedLoadsTheCitiesAndFetchesThem() throws Exception {
		Host.saveCity("Seoul");
		int id = Host.placeWidget(18);
		db.updateTempScale(0);
		// Nulls the provider's static fields, so the tap must reload the cities from the database
		// before fetching them.
		newProcess();
		tap(id, R.id.refresh);
		assertTrue(Host.waitFor(() -> image(Host.widget(id), R.id.ic_fc) == R.drawable.widget_fahrenheit));
		assertEquals(0, db.getMainWeatherInfo("Seoul").getTodayWeatherInfo().getTempScale());
	}

	@Test
	public void failedRefreshShowsTheErrorOverlayThatGoesAgain() throws Exception {
		Host.saveCity("Seoul");
		int id = Host.placeWidget(8);
		// From here on, requests reach a port that refuses connections.
		stopStandIn();

		tap(id, R.id.refresh);
		// The error overlay is shown from the refresh thread, so the test polls for it.
		assertTrue(Host.waitFor(() -> Host.widget(id).findViewById(R.id.error).getVisibility() == View.VISIBLE));
		assertEquals(app.getString(R.string.message_network_connnection_failed), text(Host.widget(id), R.id.error_message));
		// The overlay hides after 3 s of looper time, and the city content stays visible with
		// Seoul.
		assertTrue(errorGoesAfter3s(id));
		View w = Host.widget(id);
		assertEquals(View.VISIBLE, w.findViewById(R.id.notempty_city).getVisibility());
		assertEquals("Seoul", text(w, R.id.city_name));

		// With no active network, the overlay shows the network-unavailable text instead of the
		// connection-failed text.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		tap(id, R.id.refresh);
		assertTrue(Host.waitFor(() -> Host.widget(id).findViewById(R.id.error).getVisibility() == View.VISIBLE));
		assertEquals(app.getString(R.string.message_network_unavailable), text(Host.widget(id), R.id.error_message));
		assertTrue(errorGoesAfter3s(id));
		// Failed refreshes must leave the saved city in place.
		assertEquals(1, db.getRegisteredCityCount());
	}

	@Test
	public void widgetsScrollToTheNextCityOnTheSetInterval() throws Exception {
		Host.saveCity("Seoul");
		Host.saveCity("London");
		Host.saveCity("Paris");
		// Two widgets scroll on the same timer: both are still on Seoul at 9 s and both show
		// London at 10 s.
		int a = Host.placeWidget(10);
		int b = Host.placeWidget(11);
		later(Duration.ofSeconds(9));
		assertEquals("Seoul", city(a));
		later(Duration.ofSeconds(1));
		assertEquals("London", city(a));
		assertEquals("London", city(b));

		// The settings screen stores the new interval and sends the update when it closes.
		db.updateAutoScrollSettings(1);
		// With setting 1 the test expects a step every 5 s. Widget a goes from London to Paris
		// after 5 s, and widget b goes from Paris to Seoul after another 5 s, wrapping past the
		// third city.
		broadcast(new Intent(UPDATE));
		later(Duration.ofSeconds(5));
		assertEquals("Paris", city(a));
		later(Duration.ofSeconds(5));
		assertEquals("Seoul", city(b));

		// With setting 0 and a re-render, both widgets show Seoul and are still on it after 30 s.
		db.updateAutoScrollSettings(0);
		broadcast(new Intent(UPDATE));
		later(Duration.ofSeconds(30));
		assertEquals("Seoul", city(a));
		assertEquals("Seoul", city(b));
	}

	/** The app reads the device clock, which the test turns: its classes run instrumented. */
	@Test
	@Config(instrumentedPackages = "com.sec.android.widgetapp.weatherclock")
	public void autoRefreshFetchesWhenDueAfterAClockChangeAndWhenTheNetworkIsBack() throws Exception {
		Host.saveCity("Seoul");
		// As the settings screen sets a one-hour interval.
		Util.setAutorefreshSetting(app, 1);
		Util.getNextTime(app, true, false);
		int id = Host.placeWidget(12);
		// updated() reads Seoul's main update timestamp; first is its value right after placement.
		long first = updated();

		// The home screen paused stops the timer; a clock change re-arms it, and it is due.
		broadcast(new Intent("sec.android.intent.action.HOME_PAUSE"));
		// With the home screen paused, two hours pass and no fetch happens.
		later(Duration.ofHours(2));
		assertEquals(first, updated());
		// The clock change re-arms the timer, and the refresh is already overdue. The fetch runs
		// off the main thread, so the test polls for a newer timestamp.
		broadcast(new Intent(Intent.ACTION_TIME_CHANGED));
		assertTrue(Host.waitFor(() -> updated() > first));
		long second = updated();

		// 59 minutes after the second fetch nothing has happened; the 60th minute triggers the
		// next one, matching the one-hour setting.
		later(Duration.ofMinutes(59));
		assertEquals(second, updated());
		later(Duration.ofMinutes(1));
		assertTrue(Host.waitFor(() -> updated() > second));
		long third = updated();

		// Offline when the next one is due: no error shows, and it waits for the network.
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo connected = cm.getActiveNetworkInfo();
		// Both the active network and the server are taken away before the next due time.
		shadowOf(cm).setActiveNetworkInfo(null);
		stopStandIn();
		later(Duration.ofHours(1));
		// The flipper hiding marks the end of the attempt. No error overlay appears, and the
		// timestamp stays at third.
		assertTrue(Host.waitFor(() -> Host.widget(id).findViewById(R.id.refreshflipper).getVisibility() == View.GONE));
		assertEquals(View.GONE, Host.widget(id).findViewById(R.id.error).getVisibility());
		assertEquals(third, updated());

		// Restores the server and the network, then sends CONNECTIVITY_ACTION and advances 5 s. A
		// newer timestamp must follow.
		Host.useStandIn();
		shadowOf(cm).setActiveNetworkInfo(connected);
		broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		later(Duration.ofSeconds(5));
		assertTrue(Host.waitFor(() -> updated() > third));
	}

	@Test
	public void resizeSwitchesTheLayoutAndKeepsTheCity() throws Exception {
		Host.saveCity("Seoul");
		Host.saveCity("London");
		int id = Host.placeWidget(13);
		// After 10 s the widget shows London, so keeping the city on resize is not just showing
		// the first one.
		later(Duration.ofSeconds(10));
		String[] sizes = { "2x1", "2x2", "4x1", "4x2" };
		for (String size : sizes) {
			// Each size string is split into spans, for example "4x2" into 4 and 2 via charAt(0) -
			// '0' and charAt(2) - '0'.
			broadcast(new Intent("com.sec.android.widgetapp.APPWIDGET_RESIZE").putExtra("widgetId", id)
					.putExtra("widgetspanx", size.charAt(0) - '0').putExtra("widgetspany", size.charAt(2) - '0'));
			View w = Host.widget(id);
			// The cell background's resource entry name must end with "_" plus the size. If the
			// cell or its drawable were missing, image would return 0 and the name lookup would
			// fail.
			assertTrue(size, app.getResources().getResourceEntryName(image(w, R.id.cell)).endsWith("_" + size));
			assertEquals("London", text(w, R.id.city_name));
			// Only the 4x2 layout contains the forecast strip, so one_day is null in the other
			// sizes.
			assertEquals(size.equals("4x2"), w.findViewById(R.id.one_day) != null);
		}
	}

	/**
	 * The qualifiers give a 1280dp by 800dp mdpi screen, where the widget's cell is expected to be
	 * the 5x2 one.
	 */
	@Test
	@Config(qualifiers = "w1280dp-h800dp-mdpi")
	public void on1280x800TheFiveByTwoWidgetKeepsItsCityAfterTheDetailScreenAndTheUpdate() throws Exception {
		Host.saveCity("Seoul");
		int id = Host.placeWidget(17);
		// Leaving the detail screen on position 0 and then sending an update must both keep Seoul
		// on the widget.
		leaveDetailOn(Host.tapWidget(id, R.id.backcell), 0);
		assertEquals("Seoul", city(id));
		broadcast(new Intent(UPDATE));
		assertEquals("Seoul", city(id));
		assertTrue(app.getResources().getResourceEntryName(image(Host.widget(id), R.id.cell)).endsWith("_5x2"));
	}

	@Test
	public void firstPlacementLocatesTheDeviceAndAddsThatCity() throws Exception {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// The network location provider is enabled so that placing the first widget with no saved
		// city starts locating.
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		int id = Host.placeWidget(9);
		View w = Host.widget(id);
		assertEquals(View.VISIBLE, w.findViewById(R.id.empty_city).getVisibility());
		// While locating, empty_city is visible and shows the progressing text.
		assertEquals(app.getString(R.string.dialog_gps_progressing), text(w, R.id.emptyselect));

		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(37.5665);
		here.setLongitude(126.978);
		shadowOf(lm).simulateLocation(here);
		// Polls until one city has been saved and empty_city has hidden.
		assertTrue(Host.waitFor(() -> db.getRegisteredCityCount() == 1
				&& Host.widget(id).findViewById(R.id.empty_city).getVisibility() == View.GONE));
		String location = db.getAllCityList().get(0).getLocation();
		TodayWeatherInfo today = db.getMainWeatherInfo(location).getTodayWeatherInfo();
		w = Host.widget(id);
		assertEquals(location, text(w, R.id.city_name));
		assertEquals(round(today.getCurrentTemp()), text(w, R.id.temp));
		// The stand-in's forecast for that position is Seoul's.
		Host.saveCity("Seoul");
		// Seoul's stored high temperature must equal the located city's high temperature exactly.
		assertEquals(db.getMainWeatherInfo("Seoul").getTodayWeatherInfo().getHighTemp(), today.getHighTemp(), 0);
		// Locating from the widget leaves the current-location setting at 1.
		assertEquals(1, db.getCurrentLocationSettings());
	}

	@Test
	public void locatingAPlaceAlreadySavedKeepsItInTheList() throws Exception {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		int id = Host.placeWidget(19);
		// While the widget locates, the add screen's current-location button saves the same place.
		CityInfo here = LiveWeatherSource.cityFromCoordsStr("37.5665", "126.978");
		// The test writes the place's list, main and detail rows itself before the location fix
		// arrives.
		db.insertCity(here, true);
		DetailWeatherInfo weather = LiveWeatherSource.detailFromBodyStr(
				Host.get(new AccuWeatherUrlManager(app).makeUrlForGetDetailData(here.getLocation(), 1)), 1);
		db.insertWeatherMainInfo(here.getLocation(), weather);
		db.insertDetailInfo(here.getLocation(), weather);

		Location position = new Location(LocationManager.NETWORK_PROVIDER);
		position.setLatitude(37.5665);
		position.setLongitude(126.978);
		shadowOf(lm).simulateLocation(position);
		assertTrue(Host.waitFor(() -> Host.widget(id).findViewById(R.id.empty_city).getVisibility() == View.GONE
				&& Host.widget(id).findViewById(R.id.locating_progress).getVisibility() == View.GONE));
		// After the fix, the saved list must hold that place exactly once.
		assertEquals(Arrays.asList(here.getLocation()), Host.savedLocations());
		assertEquals(here.getLocation(), city(id));
	}

	@Test
	public void cityChosenInTheDetailScreenShowsOnThatWidget() throws Exception {
		Host.saveCity("Seoul");
		Host.saveCity("London");
		int id = Host.placeWidget(5);
		// Position 1 is London; leaving the detail screen on it must switch this widget to London.
		leaveDetailOn(Host.tapWidget(id, R.id.backcell), 1);
		assertEquals("London", city(id));

		// Opened from the city list the detail screen has no widget id: the widgets keep their cities.
		leaveDetailOn(new Intent(), 0);
		assertEquals("London", city(id));
	}

	/** Opens the detail screen, turns it to the city at the position and leaves it. */
	private static void leaveDetailOn(Intent intent, int position) {
		// setup runs create, start and resume. The selection is then set, and pause, stop and
		// destroy run so the screen's leaving steps take effect. Host.idle then runs the work they
		// queued.
		ActivityController<WeatherClockDetail> detail = Robolectric.buildActivity(WeatherClockDetail.class, intent)
				.setup();
		((Gallery) detail.get().findViewById(R.id.gallery)).setSelection(position);
		detail.pause().stop().destroy();
		Host.idle();
	}

	@Test
	public void updateBroadcastRerendersEveryWidgetFromTheDatabase() throws Exception {
		// The widgets are placed before any city exists, so only the update broadcast can bring
		// Seoul onto them.
		int a = Host.placeWidget(14);
		int b = Host.placeWidget(15);
		Host.saveCity("Seoul");
		broadcast(new Intent(UPDATE));
		for (int id : new int[] { a, b }) {
			assertEquals("Seoul", city(id));
			assertEquals(round(db.getMainWeatherInfo("Seoul").getTodayWeatherInfo().getCurrentTemp()),
					text(Host.widget(id), R.id.temp));
		}

		db.updateTempScale(0);
		broadcast(new Intent(UPDATE));
		TodayWeatherInfo today = db.getMainWeatherInfo("Seoul").getTodayWeatherInfo();
		// After switching to scale 0, the expected text is Util.convertTemp from 1 to 0 applied to
		// the rounded stored value. Widget b's temperature and widget a's icon are both checked.
		assertEquals(Util.convertTemp(1, 0, Math.round(today.getCurrentTemp()), false), text(Host.widget(b), R.id.temp));
		assertEquals(R.drawable.widget_fahrenheit, image(Host.widget(a), R.id.ic_fc));
	}

	@Test
	public void serviceRelaysScreenOffOnAndDateFormatChanges() throws Exception {
		Host.saveCity("Seoul");
		Host.saveCity("London");
		int id = Host.placeWidget(16);
		// Placing the widget started WeatherService. The test builds the service from that same
		// intent and delivers start id 1.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(WeatherService.class.getName(), started.getComponent().getClassName());
		ServiceController<WeatherService> service = Robolectric.buildService(WeatherService.class, started).create()
				.startCommand(0, 1);

		// With the screen off, 30 s pass and the widget stays on Seoul; after SCREEN_ON, 10 s move
		// it to London.
		broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		later(Duration.ofSeconds(30));
		assertEquals("Seoul", city(id));
		broadcast(new Intent(Intent.ACTION_SCREEN_ON));
		later(Duration.ofSeconds(10));
		assertEquals("London", city(id));

		// The unit is changed in the database only; the date-format change makes the widget show it.
		db.updateTempScale(0);
		// DATE_FORMAT is written and the change is notified explicitly, so observers on that URI
		// run during the following idle.
		Settings.System.putString(app.getContentResolver(), Settings.System.DATE_FORMAT, "yyyy-MM-dd");
		app.getContentResolver().notifyChange(Settings.System.getUriFor(Settings.System.DATE_FORMAT), null);
		Host.idle();
		assertEquals(R.drawable.widget_fahrenheit, image(Host.widget(id), R.id.ic_fc));
		assertFalse(Util.getDateFormatApplied(app));
		service.destroy();

		// The system starts the service again: a date-format change is relayed once.
		service = Robolectric.buildService(WeatherService.class, started).create().startCommand(0, 2);
		// The new instance gets start id 2. Clearing broadcasts first lets the count below be
		// exactly one clock.date_format_changed.
		shadowOf(app).clearBroadcastIntents();
		app.getContentResolver().notifyChange(Settings.System.getUriFor(Settings.System.DATE_FORMAT), null);
		Host.idle();
		assertEquals(1, shadowOf(app).getBroadcastIntents().stream()
				.filter(i -> "clock.date_format_changed".equals(i.getAction())).count());
		service.destroy();
	}

	@Test
	public void aCityThatCannotBeShownLeavesEveryCitySaved() throws Exception {
		Host.saveCity("Seoul");
		// As the add screen leaves a city whose detail write failed: its list and main rows only.
		db.insertCity(new CityInfo("London", "England, United Kingdom", "London", "51.50853", "-0.12574", 0), false);
		// London gets list and main rows, with Seoul's main info copied in, but no detail row.
		db.insertWeatherMainInfo("London", db.getMainWeatherInfo("Seoul"));
		int id = Host.placeWidget(20);
		// The widget starts on Seoul. After 10 s the scroll reaches London, and both cities must
		// still be saved. After another 10 s the city content is visible and the widget shows
		// Seoul.
		assertEquals("Seoul", city(id));
		later(Duration.ofSeconds(10));
		assertEquals(Arrays.asList("Seoul", "London"), Host.savedLocations());
		later(Duration.ofSeconds(10));
		assertEquals(View.VISIBLE, Host.widget(id).findViewById(R.id.notempty_city).getVisibility());
		assertEquals("Seoul", city(id));
	}

	/** The system ends the app's process: the provider's static state goes, the widgets and the database stay. */
	private static void newProcess() throws Exception {
		// The three names must match static fields of WeatherWidgetProvider; a renamed field makes
		// getDeclaredField throw NoSuchFieldException. The null target in set works because the
		// fields are static.
		for (String name : new String[] { "mWeatherContainer", "dbhelper", "mCtx" }) {
			java.lang.reflect.Field field = WeatherWidgetProvider.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	/** Points the proxy at a stand-in that has stopped; Host.useStandIn() points it back. */
	private static void stopStandIn() throws Exception {
		// Port 0 lets the system choose the port. The server's port is stored in http.proxyPort,
		// and then the server stops, so that port no longer accepts connections.
		HttpServer stopped = WeatherStandIn.start(0);
		System.setProperty("http.proxyPort", String.valueOf(stopped.getAddress().getPort()));
		stopped.stop(0);
	}

	/** The refresh thread arms the overlay's 3 s timer just after showing it. */
	private static boolean errorGoesAfter3s(int id) throws InterruptedException {
		// Each poll advances 3 s and then checks. If an advance runs before the timer is armed, a
		// later poll still reaches it.
		return Host.waitFor(() -> {
			later(Duration.ofSeconds(3));
			return Host.widget(id).findViewById(R.id.error).getVisibility() == View.GONE;
		});
	}

	private long updated() {
		return db.getMainUpdateTimestamp("Seoul");
	}

	private void broadcast(Intent intent) {
		// Idles right after sending so the receivers have run before the caller checks anything.
		app.sendBroadcast(intent);
		Host.idle();
	}

	private static void tap(int id, int viewId) {
		Host.widget(id).findViewById(viewId).performClick();
		Host.idle();
	}

	private static void later(Duration time) {
		// idleFor advances the main looper's clock and runs the messages that fall due, so delayed
		// posts fire without real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(time);
	}

	private static String city(int id) {
		return text(Host.widget(id), R.id.city_name);
	}

	private static String text(View widget, int id) {
		return ((TextView) widget.findViewById(id)).getText().toString();
	}

	/**
	 * The host applies a refresh thread's update on that thread, so while the test waits the view
	 * or its picture can be missing for a moment: that reads as 0.
	 */
	private static int image(View widget, int id) {
		ImageView view = widget.findViewById(id);
		// getCreatedFromResId yields the drawable's resource id, so callers compare it with
		// R.drawable constants or use 0 for nothing shown.
		return view == null || view.getDrawable() == null ? 0 : shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	private static String round(float value) {
		// Math.round on a float rounds half up, for example 21.5 gives "22" and -0.5 gives "0".
		return String.valueOf(Math.round(value));
	}
}
