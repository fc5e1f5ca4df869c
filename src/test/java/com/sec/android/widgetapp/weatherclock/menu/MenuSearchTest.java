/*
 * Drives the city search screen under Robolectric against the weather service, mostly through the
 * helpers type, search and pick. Each test then checks the list rows, the no-results label,
 * toasts, dialogs or the activity the screen starts. setUp opens the screen for widget 5, and the
 * started intents are checked for that same id. Network failures are made by clearing the active
 * network or by pointing the HTTP proxy at a closed or silent port, and tearDown undoes the proxy
 * change so later tests reach the service again.
 */
package com.sec.android.widgetapp.weatherclock.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sec.android.widgetapp.weatherclock.Host;
import com.sec.android.widgetapp.weatherclock.R;
import com.sec.android.widgetapp.weatherclock.WeatherClockDetail;
import com.sec.android.widgetapp.weatherclock.WeatherClockGallery;
import com.sec.android.widgetapp.weatherclock.WeatherClockSearchDetail;
import com.sec.android.widgetapp.weatherclock.common.Util;
import com.sec.android.widgetapp.weatherclock.db.DBHelper;
import com.sec.android.widgetapp.weatherclock.model.CityInfo;
import com.sec.android.widgetapp.weatherclock.model.GeneralWeatherInfo;
import com.sec.android.widgetapp.weatherclock.model.SearchWeatherInfo;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenuSearchTest {
	/**
	 * The activity built in setUp; every helper reads its views and its shadow.
	 */
	private MenuSearch screen;

	@Before
	public void setUp() throws Exception {
		Host.useStandIn();
		// One saved city, so the screen does not start the current-location flow on opening.
		Host.saveCity("Seoul");
		// setup() runs create, start and resume, so the views exist when a test begins;
		// appWidgetId 5 is the value the started intents must carry back.
		screen = Robolectric.buildActivity(MenuSearch.class, new Intent().putExtra("appWidgetId", 5))
				.setup().get();
	}

	@After
	public void tearDown() throws Exception {
		// System properties live for the whole JVM, so a proxy port moved by stopStandIn or by the
		// stalled-server test would otherwise leak into the next test.
		Host.useStandIn();
	}

	@Test
	public void typingListsCataloguedCities() {
		// Typing alone lists catalogue matches, and matching is not only by prefix, as Valparaiso
		// shows; each row gives the name and then its region and country.
		type("Par");
		assertEquals("Paris\nIle-de-France, France\nValparaiso\nValparaiso, Chile\n",
				Host.shown(screen.getListView()));

		type("Xyzzy");
		TextView none = screen.findViewById(R.id.search_nosearch);
		assertEquals(View.VISIBLE, none.getVisibility());
		assertEquals("No results found", none.getText().toString());

		// Clearing the text after a match empties the list instead of keeping the old rows.
		type("Par");
		type("");
		assertEquals(0, screen.getListView().getCount());
	}

	@Test
	public void searchButtonListsTheServiceResultsAndRefusesEmptyText() throws Exception {
		search("");
		assertEquals("Enter a city name", ShadowToast.getTextOfLatestToast());

		// The catalogue has no name with a trailing space; the service trims it.
		type("Paris ");
		assertEquals(View.VISIBLE, screen.findViewById(R.id.search_nosearch).getVisibility());
		// Only the search button asks the service, so the same text that found nothing in the
		// catalogue now gives one row and hides the label.
		search("Paris ");
		assertEquals(View.GONE, screen.findViewById(R.id.search_nosearch).getVisibility());
		assertEquals("Paris\nIle-de-France, France\n", Host.shown(screen.getListView()));
	}

	@Test
	public void pickingANewCityOpensItsPreview() throws Exception {
		// A catalogue row has no coordinates: the screen looks them up before it fetches.
		type("Tokyo");
		pick(0);
		// The preview starts only after the coordinate lookup and the forecast request have both
		// returned, so the start is polled instead of read at once.
		IntentForResult opened = waitForStart();
		assertEquals(WeatherClockSearchDetail.class.getName(), opened.intent.getComponent().getClassName());
		// The same value 61999 serves as both the request code and the flags extra.
		assertEquals(61999, opened.requestCode);
		assertEquals(61999, opened.intent.getIntExtra("flags", 0));
		assertEquals(5, opened.intent.getIntExtra("appWidgetId", 0));
		CityInfo city = opened.intent.getParcelableExtra("cityInfo");
		assertEquals("Tokyo", city.getLocation());
		assertEquals("35.6895", city.getLatitude());
		SearchWeatherInfo today = opened.intent.getParcelableExtra("todayInfo");
		// The weather text must be the one Util derives from the icon number.
		assertEquals(Util.getWeatherText(screen, today.getIconNum()), today.getWeatherText());
		ArrayList<GeneralWeatherInfo> days = opened.intent.getParcelableArrayListExtra("forcastList");
		// The forecast list holds six days, while the service's forecast answer has seven.
		assertEquals(6, days.size());
	}

	@Test
	public void pickingASavedCityOpensItsDetail() throws Exception {
		// London becomes a saved city alongside Seoul, so picking it takes the detail path instead
		// of the preview.
		Host.saveCity("London");
		search("London");
		pick(0);
		// A saved city's detail is started without a request code, and the search screen then
		// finishes with RESULT_OK.
		Intent opened = shadowOf(screen).getNextStartedActivity();
		assertEquals(WeatherClockDetail.class.getName(), opened.getComponent().getClassName());
		assertEquals(5, opened.getIntExtra("appWidgetId", 0));
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		// Building the detail from the very same intent shows that its extras are enough to bring
		// up London's page.
		WeatherClockDetail detail = Robolectric.buildActivity(WeatherClockDetail.class, opened).setup().get();
		Host.idle();
		View page = ((WeatherClockGallery) detail.findViewById(R.id.gallery)).getSelectedView();
		assertEquals("London", ((TextView) page.findViewById(R.id.detailtext)).getText().toString());
	}

	@Test
	public void failuresShowTheirMessages() throws Exception {
		search("Paris");
		ConnectivityManager cm = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo on = cm.getActiveNetworkInfo();
		// With no active network the pick is refused at once with a toast; the saved network info
		// is restored afterwards so the following steps run online.
		shadowOf(cm).setActiveNetworkInfo(null);
		pick(0);
		assertEquals("Network unavailable", ShadowToast.getTextOfLatestToast());
		shadowOf(cm).setActiveNetworkInfo(on);

		// The network now looks up but the proxy port refuses connections, so the failure toast
		// arrives asynchronously and has to be waited for.
		stopStandIn();
		pick(0);
		assertTrue(Host.waitFor(() -> "Network connection failed".equals(ShadowToast.getTextOfLatestToast())));
		// Resetting the toasts keeps the next check from passing on the earlier toast.
		ShadowToast.reset();
		search("Tokyo");
		assertEquals("Network connection failed", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void mapLoadingThatStallsEndsWithItsMessageAfter90Seconds() throws Exception {
		// The service takes the requests and never answers.
		try (ServerSocket stalled = new ServerSocket(0)) {
			// The socket accepts connections but never reads or answers, so the map request hangs
			// until the screen's own timer ends it.
			System.setProperty("http.proxyPort", String.valueOf(stalled.getLocalPort()));
			screen.findViewById(R.id.search_map_btn).performClick();
			Host.idle();
			assertTrue(ShadowDialog.getLatestDialog().isShowing());
			// Only the main looper's clock moves, so the 90-second timeout fires without real
			// waiting while the request itself still hangs.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
			assertEquals(screen.getString(R.string.error_network_access_check), ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void retryAfterNoPositionCameListsTheNextOneAndOpensItsPreview() throws Exception {
		LocationManager device = (LocationManager) screen.getSystemService(Context.LOCATION_SERVICE);
		// GPS has to be enabled and the current-location setting stored as 1 for the GPS button to
		// start a lookup.
		shadowOf(device).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		DBHelper db = new DBHelper(screen);
		db.updateCurrentLocationSettings(1);
		db.close();
		screen.findViewById(R.id.search_gps_btn).performClick();
		// No position within the wait: the lookup's timer reports 202 and the retry dialog shows.
		screen.getLocDataHandler.sendEmptyMessage(202);
		Host.idle();
		// The retry dialog's positive button starts a second lookup, and this fix answers that
		// lookup.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(13.7);
		here.setLongitude(100.55);
		shadowOf(device).simulateLocation(here);
		// The position shows as a row like "13.7, 100.55", and the loading dialog has to be closed
		// by then.
		assertTrue(Host.waitFor(() -> Host.shown(screen.getListView()).contains("13.7, 100.55")));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		pick(0);
		assertEquals(WeatherClockSearchDetail.class.getName(), waitForStart().intent.getComponent().getClassName());
	}

	/**
	 * Idling the main looper lets the work that the text change posts finish before the asserts
	 * read the list.
	 */
	private void type(String text) {
		((EditText) screen.findViewById(R.id.search_menu_add_search_edittext)).setText(text);
		Host.idle();
	}

	/** Types the text, taps the search button and waits until the loading dialog has gone. */
	private void search(String text) throws Exception {
		type(text);
		screen.findViewById(R.id.search_menu_add_search_button).performClick();
		assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() == null
				|| !ShadowDialog.getLatestDialog().isShowing()));
	}

	/**
	 * performItemClick needs the row's child view, so the row must already be laid out; idling
	 * then runs whatever the click posts.
	 */
	private void pick(int row) {
		ListView list = screen.getListView();
		list.performItemClick(list.getChildAt(row), row, row);
		Host.idle();
	}

	private IntentForResult waitForStart() throws Exception {
		// The one-element array lets the lambda hand back the intent it found, since a captured
		// local must be effectively final.
		IntentForResult[] started = new IntentForResult[1];
		assertTrue(Host.waitFor(() -> (started[0] = shadowOf(screen).getNextStartedActivityForResult()) != null));
		return started[0];
	}

	/** Points the proxy at a closed port, as if the service had stopped; tearDown points it back. */
	private static void stopStandIn() throws Exception {
		// Port 0 picks a free port, and closing the socket at once leaves nothing listening there,
		// so connections through the proxy are refused.
		try (ServerSocket s = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(s.getLocalPort()));
		}
	}
}
