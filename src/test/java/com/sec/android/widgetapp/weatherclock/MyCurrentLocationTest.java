/*
 * Tests that MyCurrentLocation and the add, search and map screens turn a device position into a
 * city with its weather, using Robolectric's shadow LocationManager as the device. setUp enables
 * the GPS and network providers, and each test first makes a request (a direct call or a button
 * press), then calls fix to report a position from both providers, then polls until the reply
 * message, list row or map centre shows it. The current-location setting is stored through
 * DBHelper: agree accepts the consent dialog and setting reads the stored value back. recorder
 * stands in for the caller's handler and copies each reply it receives.
 */
package com.sec.android.widgetapp.weatherclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ListView;

import com.sec.android.widgetapp.weatherclock.db.DBHelper;
import com.sec.android.widgetapp.weatherclock.menu.MenuAdd;
import com.sec.android.widgetapp.weatherclock.menu.MenuSearch;
import com.sec.android.widgetapp.weatherclock.model.CityInfo;
import com.sec.android.widgetapp.weatherclock.model.TodayWeatherInfo;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyCurrentLocationTest {
	/**
	 * Shadow of the system LocationManager, set in setUp; the provider toggles and fix all go
	 * through it, so every test and helper acts on the same device.
	 */
	private ShadowLocationManager device;

	@Before
	public void setUp() throws Exception {
		Host.useStandIn();
		device = shadowOf((LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE));
		// Both providers start enabled; the location-off test disables both again.
		device.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		device.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
	}

	@Test
	public void positionBecomesACityWithItsWeatherOnTheAddAndSearchScreens() throws Exception {
		ArrayList<Message> replies = new ArrayList<Message>();
		Handler caller = recorder(replies);
		// The fix is reported after this call because a simulated location is delivered to the
		// listeners registered at that moment.
		new MyCurrentLocation(Host.app()).performGetCurrentLocation(caller, 0, true);
		fix(37.5665, 126.978);
		// The reply is posted asynchronously, so the test polls rather than checking at once.
		assertTrue(Host.waitFor(() -> !replies.isEmpty()));
		assertEquals(200, replies.get(0).what);
		Bundle data = replies.get(0).getData();
		CityInfo city = data.getParcelable("cityinfo");
		// The city is named by its coordinates joined with ", ": latitude 37.5665 and longitude
		// 126.978 give "37.5665, 126.978".
		assertEquals("37.5665, 126.978", city.getLocation());
		assertEquals("37.5665", city.getLatitude());
		TodayWeatherInfo today = data.getParcelable("today");
		assertNotNull(today);
		// Six forecast days under "0".."5"; the screens read up to "6".
		for (int day = 0; day < 6; day++) {
			assertNotNull("forecast " + day, data.getParcelable(String.valueOf(day)));
		}

		// Add screen: current location is off in settings, so it asks first; agreeing turns it on.
		MenuAdd add = start(MenuAdd.class);
		add.findViewById(R.id.gps_btn).performClick();
		agree(add);
		// Agreeing to the consent dialog stores 1 as the current-location setting.
		assertEquals(1, setting());
		fix(51.5074, -0.1278);
		// The located city appears in the add screen's list under its coordinate name.
		assertTrue(Host.waitFor(() -> listed(add).contains("51.5074, -0.1278")));

		// Search screen: the setting is on now, so it locates at once.
		MenuSearch search = start(MenuSearch.class);
		search.findViewById(R.id.search_gps_btn).performClick();
		fix(35.6762, 139.6503);
		assertTrue(Host.waitFor(() -> listed(search).contains("35.6762, 139.6503")));
	}

	/** The caller's handler on the main thread, keeping a copy of each reply. */
	private static Handler recorder(ArrayList<Message> replies) {
		return new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// A copy is kept because the Looper recycles the original message once
				// handleMessage returns.
				replies.add(Message.obtain(msg));
			}
		};
	}

	/** A later search that gets no position in its 30 s falls back to the last one when flag 1 asks so. */
	@Test
	public void laterSearchWithoutAFixFallsBackToTheLastPosition() throws Exception {
		ArrayList<Message> replies = new ArrayList<Message>();
		Handler caller = recorder(replies);
		MyCurrentLocation mcl = new MyCurrentLocation(Host.app());
		mcl.performGetCurrentLocation(caller, 0, false);
		fix(37.5665, 126.978);
		assertTrue(Host.waitFor(() -> !replies.isEmpty()));
		// Waiting for the first search's thread to end keeps it from overlapping the second search
		// on the same object.
		mcl.th.join();
		replies.clear();

		mcl.performGetCurrentLocation(caller, 0, false);
		mcl.setCancelFlag(1);
		// The search's timer runs on the real clock.
		for (int i = 0; i < 800 && replies.isEmpty(); i++) {
			// Each pass drains the main looper so a posted reply is delivered, then sleeps 50 ms
			// of real time; 800 passes give up to 40 s, more than the 30 s window.
			Host.idle();
			Thread.sleep(50);
		}
		assertFalse(replies.isEmpty());
		assertEquals(200, replies.get(0).what);
		// With no new fix, the reply carries the first search's position and name.
		assertEquals("37.5665, 126.978", ((CityInfo) replies.get(0).getData().getParcelable("cityinfo")).getLocation());
	}

	@Test
	public void mapAsksForConsentThenCentresOnMyLocation() throws Exception {
		MapsActivity map = Robolectric.buildActivity(MapsActivity.class, new Intent(Host.app(), MapsActivity.class))
				.setup().get();
		map.findViewById(R.id.gps_btn).performClick();
		agree(map);
		assertEquals(1, setting());
		Dialog finding = ShadowDialog.getLatestDialog();
		assertTrue(finding.isShowing());
		fix(48.8566, 2.3522);
		// The map centre is kept in microdegrees: 48.8566 × 1E6 = 48856600 and 2.3522 × 1E6 =
		// 2352200.
		assertEquals(48856600, map.initGeoPoint.getLatitudeE6());
		assertEquals(2352200, map.initGeoPoint.getLongitudeE6());
		// The position arriving also closes the progress dialog.
		assertFalse(finding.isShowing());
	}

	@Test
	public void locationOffGivesItsNoticeOnTheMapAddAndSearchScreens() throws Exception {
		DBHelper db = new DBHelper(Host.app());
		// With the setting already on, no consent dialog is shown and the screens go straight to
		// checking the providers.
		db.updateCurrentLocationSettings(1);
		db.close();
		device.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		device.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		String notice = Host.app().getString(R.string.notice_gps_turn_off_message);

		MapsActivity map = Robolectric.buildActivity(MapsActivity.class, new Intent(Host.app(), MapsActivity.class))
				.setup().get();
		map.findViewById(R.id.gps_btn).performClick();
		assertEquals(notice, ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();

		start(MenuAdd.class).findViewById(R.id.gps_btn).performClick();
		// The add and search screens are idled before the check, while the map's toast is checked
		// immediately after the click.
		Host.idle();
		assertEquals(notice, ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();

		start(MenuSearch.class).findViewById(R.id.search_gps_btn).performClick();
		Host.idle();
		assertEquals(notice, ShadowToast.getTextOfLatestToast());
	}

	private static <T extends Activity> T start(Class<T> screen) {
		return Robolectric.buildActivity(screen, new Intent(Host.app(), screen).putExtra("flags", 1999)
				.putExtra("appWidgetId", 7)).setup().get();
	}

	/** Presses the positive button of the consent dialog (1013). */
	private static void agree(Activity screen) {
		AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(screen.getString(R.string.common_use_location_message), shadowOf(consent).getMessage());
		consent.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
	}

	/** The device reports a position from both providers. */
	private void fix(double lat, double lng) {
		// Reporting through both providers means the position arrives whichever provider the code
		// under test listens to.
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			Location at = new Location(provider);
			at.setLatitude(lat);
			at.setLongitude(lng);
			at.setTime(System.currentTimeMillis());
			device.simulateLocation(at);
		}
		Host.idle();
	}

	private static int setting() {
		// Each call opens its own helper and closes it, reading the stored value fresh.
		DBHelper db = new DBHelper(Host.app());
		int on = db.getCurrentLocationSettings();
		db.close();
		return on;
	}

	private static String listed(Activity screen) {
		return Host.shown(((ListView) screen.findViewById(android.R.id.list)));
	}
}
