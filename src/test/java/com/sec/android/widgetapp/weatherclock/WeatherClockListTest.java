/*
 * Robolectric tests drive the city-list activity. They save cities through Host, launch the list
 * with widget id 5 and a flags extra, then read back the header count, the rows, the options menu,
 * started intents, result codes and the broadcasts the app sent. The helpers open, header and
 * lastUpdate keep the launch and the lookups the same in every test. The last test walks six
 * activities through a volume-key sequence and a code dialog. It checks that the static
 * SLog.log_on switch and its stored preference flip together.
 */
package com.sec.android.widgetapp.weatherclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sec.android.widgetapp.weatherclock.common.Util;
import com.sec.android.widgetapp.weatherclock.db.DBHelper;
import com.sec.android.widgetapp.weatherclock.menu.MenuAdd;
import com.sec.android.widgetapp.weatherclock.menu.MenuChangeOrders;
import com.sec.android.widgetapp.weatherclock.menu.MenuDelete;
import com.sec.android.widgetapp.weatherclock.menu.MenuSearch;
import com.sec.android.widgetapp.weatherclock.menu.MenuSettings;
import com.sec.android.widgetapp.weatherclock.slog.SLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WeatherClockListTest {
	/**
	 * Action string for the widget update broadcast; lastUpdate keeps only broadcasts whose action
	 * equals it.
	 */
	private static final String UPDATE = "com.sec.android.widgetapp.weatherclock.action.APPWIDGET_UPDATE";

	@Before
	public void setUp() throws Exception {
		Host.useStandIn();
	}

	/**
	 * setup() runs create, start and resume before returning. The flags passed here (20999 or
	 * 25999 in the tests) are later compared against the request code the list uses to start the
	 * detail screen.
	 */
	private static WeatherClockList open(int flags) {
		return Robolectric.buildActivity(WeatherClockList.class,
				new Intent().putExtra("appWidgetId", 5).putExtra("flags", flags)).setup().get();
	}

	/**
	 * The expected text carries two trailing spaces, for example "2/10  " for two saved cities,
	 * and is compared with equals, so any change to the label's padding fails every header check.
	 */
	private static String header(WeatherClockList list) {
		return ((TextView) list.findViewById(R.id.citylistcount)).getText().toString();
	}

	/** The last update broadcast the app sent, or null. */
	private static Intent lastUpdate() {
		// The loop keeps overwriting found, so the last matching broadcast wins. With no match the
		// method returns null, and callers that chain getIntExtra on the result would then throw a
		// NullPointerException.
		Intent found = null;
		for (Intent i : shadowOf(Host.app()).getBroadcastIntents())
			if (UPDATE.equals(i.getAction()))
				found = i;
		return found;
	}

	@Test
	public void savedCitiesShowInOrderAndAPickOpensTheDetailScreen() throws Exception {
		// Cities are saved before the activity is built, so the list reads them when it is
		// created. Paris saved first and London second fixes the row order the assertion expects.
		Host.saveCity("Paris");
		Host.saveCity("London");
		WeatherClockList list = open(20999);
		// Lets queued main-looper work run before the header and rows are read.
		Host.idle();
		assertEquals("2/10  ", header(list));
		ListView rows = list.findViewById(R.id.citylist);
		// Uses endsWith rather than equals, so whatever the shown text holds before the cities is
		// not pinned. The message argument prints the whole shown text when the check fails.
		assertTrue(Host.shown(rows), Host.shown(rows).endsWith(
				"Paris\nIle-de-France, France\nLondon\nEngland, United Kingdom\n"));

		// Position 2 selects London even though it is the second city, because position 0 is a row
		// ahead of the cities. The ten-city test's count of 11 rows shows the same extra row.
		shadowOf(rows).performItemClick(2);
		Host.idle();
		Intent update = lastUpdate();
		assertEquals(5, update.getIntExtra("appWidgetId", 0));
		assertEquals("London", update.getStringExtra("select_city"));
		assertEquals("London", Util.getLastSelectedLocation(Host.app()));
		// The list reports result code 1 to its caller after a pick.
		assertEquals(1, shadowOf(list).getResultCode());
		IntentForResult detail = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(WeatherClockDetail.class.getName(), detail.intent.getComponent().getClassName());
		// getFlags is compared for equality, so both flags must be set and no others.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, detail.intent.getFlags());
		// The detail screen is started with the same request code the list itself was opened with.
		assertEquals(20999, detail.requestCode);
		assertTrue(list.isFinishing());

		// A later pick (here from the add screen's 25999 launch) updates the widget again.
		shadowOf(Host.app()).clearBroadcastIntents();
		WeatherClockList again = open(25999);
		// Position 1 is the first city, Paris, because of the extra row at position 0.
		shadowOf((ListView) again.findViewById(R.id.citylist)).performItemClick(1);
		Host.idle();
		assertEquals("Paris", lastUpdate().getStringExtra("select_city"));
		assertEquals("Paris", Util.getLastSelectedLocation(Host.app()));
		assertEquals(WeatherClockDetail.class.getName(),
				shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void menuFollowsTheCountOpensEachScreenAndResultsReloadTheList() throws Exception {
		// With one saved city, Add, Delete and Settings are enabled, ChangeOrders is disabled and
		// Search is hidden. Later checks show ChangeOrders enabled at two cities, and at ten
		// cities Search visible and Add removed.
		Host.saveCity("Paris");
		WeatherClockList list = open(20999);
		Menu menu = shadowOf(list).getOptionsMenu();
		assertTrue(menu.findItem(R.id.menu_Add).isEnabled());
		assertTrue(menu.findItem(R.id.menu_Delete).isEnabled());
		assertFalse(menu.findItem(R.id.menu_ChangeOrders).isEnabled());
		assertTrue(menu.findItem(R.id.menu_Settings).isEnabled());
		assertFalse(menu.findItem(R.id.menu_Search).isVisible());

		// These three arrays are parallel: item i must open screens.get(i) with request code
		// requests[i]. Reordering one array without the others breaks the loop's checks.
		int[] items = { R.id.menu_Add, R.id.menu_Delete, R.id.menu_ChangeOrders, R.id.menu_Settings };
		List<Class<?>> screens = Arrays.asList(MenuAdd.class, MenuDelete.class, MenuChangeOrders.class,
				MenuSettings.class);
		int[] requests = { 11999, 12999, 13999, 21999 };
		List<IntentForResult> started = new ArrayList<>();
		for (int i = 0; i < items.length; i++) {
			// clickMenuItem must return true, so the activity has to report each item as handled.
			assertTrue(shadowOf(list).clickMenuItem(items[i]));
			IntentForResult next = shadowOf(list).getNextStartedActivityForResult();
			assertEquals(screens.get(i).getName(), next.intent.getComponent().getClassName());
			assertEquals(requests[i], next.requestCode);
			assertEquals(5, next.intent.getIntExtra("appWidgetId", 0));
			// The started intents are kept so later receiveResult calls can answer a specific
			// launch. Index 0 is the add screen and index 2 is the change-orders screen.
			started.add(next);
		}
		// The add screen also receives a flags extra equal to its own request code, 11999.
		assertEquals(11999, started.get(0).intent.getIntExtra("flags", 0));
		((View) list.findViewById(R.id.citylistcount).getParent()).performClick();
		// Below the limit, clicking the count label's parent opens MenuAdd, here started without a
		// result check.
		assertEquals(MenuAdd.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

		// The add screen saved a city and returned: the list, the count and the menu follow.
		Host.saveCity("London");
		// Saving London first stands for the add screen's database write. RESULT_OK then makes the
		// list reload, so the header becomes 2/10, London appears and ChangeOrders turns enabled,
		// while the list stays open.
		shadowOf(list).receiveResult(started.get(0).intent, Activity.RESULT_OK, null);
		Host.idle();
		assertEquals("2/10  ", header(list));
		assertTrue(Host.shown(list.findViewById(R.id.citylist)).contains("London"));
		assertTrue(shadowOf(list).getOptionsMenu().findItem(R.id.menu_ChangeOrders).isEnabled());
		assertFalse(list.isFinishing());

		// 999 from a sub-screen closes the list with 999.
		shadowOf(list).receiveResult(started.get(2).intent, 999, null);
		// A 999 result is passed on unchanged as the list's own result code, and the list
		// finishes.
		assertTrue(list.isFinishing());
		assertEquals(999, shadowOf(list).getResultCode());
	}

	@Test
	public void tenCitiesDimTheAddHeaderAndAnEmptiedListCloses() throws Exception {
		// Keeps the values saveCity returns, so the delete step can remove exactly these rows
		// later.
		List<String> saved = new ArrayList<>();
		for (String name : new String[] { "Paris", "London", "Berlin", "Tokyo", "Seoul", "Madrid", "Rome",
				"Vienna", "Oslo", "Cairo" })
			saved.add(Host.saveCity(name));
		// Ten cities reaches the limit shown as "/10" in the header.
		WeatherClockList list = open(20999);
		Host.idle();
		assertEquals("10/10  ", header(list));
		ListView rows = list.findViewById(R.id.citylist);
		TextView count = list.findViewById(R.id.citylistcount);
		// At the limit the add header is both disabled and not clickable. The add icon switches to
		// the dimmed drawable, checked through the resource it was created from.
		assertFalse(((View) count.getParent()).isEnabled());
		assertFalse(((View) count.getParent()).isClickable());
		assertEquals(R.drawable.ic_btn_add_disabled_dim,
				shadowOf(((ImageView) list.findViewById(R.id.add_btn2)).getDrawable())
						.getCreatedFromResId());
		Menu menu = shadowOf(list).getOptionsMenu();
		// At the limit Add is removed from the menu, not just disabled, so findItem returns null.
		assertNull(menu.findItem(R.id.menu_Add));
		assertTrue(menu.findItem(R.id.menu_ChangeOrders).isEnabled());
		assertTrue(menu.findItem(R.id.menu_Search).isVisible());
		// The list holds 11 rows for 10 cities because of the extra row before the cities.
		assertEquals(11, rows.getCount());
		shadowOf(list).clickMenuItem(R.id.menu_Search);
		IntentForResult search = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(MenuSearch.class.getName(), search.intent.getComponent().getClassName());
		// Search is started for a result with request code 30999.
		assertEquals(30999, search.requestCode);

		// Every city deleted on the delete screen: the list closes with RESULT_OK.
		shadowOf(list).clickMenuItem(R.id.menu_Delete);
		// Only the intent is kept; receiveResult needs it to match the pending request.
		Intent delete = shadowOf(list).getNextStartedActivityForResult().intent;
		DBHelper db = new DBHelper(Host.app());
		// Deletes all ten rows directly in the database while the delete screen is open, then
		// closes the helper before the list reads the emptied table.
		db.deleteCitys(new ArrayList<>(saved));
		db.close();
		// Even a RESULT_CANCELED from the delete screen makes the list reload. Finding no cities,
		// it finishes and reports RESULT_OK.
		shadowOf(list).receiveResult(delete, Activity.RESULT_CANCELED, null);
		assertTrue(list.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
	}

	/** The volume keys up, up, down, down, up, down, then the code in the dialog. */
	private static String logSwitch(Activity screen, String code) {
		// Only ACTION_DOWN events are dispatched; no key-up events follow.
		for (int key : new int[] { 24, 24, 25, 25, 24, 25 })
			screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
		Host.idle();
		// getLatestAlertDialog returns the most recently shown dialog, so the key sequence must
		// have opened one titled "SLog".
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("SLog", shadowOf(dialog).getTitle().toString());
		((TextView) dialog.findViewById(R.id.username_edit)).setText(code);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		// The caller learns whether the code was accepted only from this latest toast text.
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void volumeKeySequenceTogglesTheLogOnEveryScreen() throws Exception {
		Host.saveCity("Paris");
		// Every screen is started from this same intent: widget id 5 and no flags.
		Intent start = new Intent().putExtra("appWidgetId", 5);
		List<Class<? extends Activity>> screens = Arrays.asList(WeatherClockList.class, MenuAdd.class,
				MenuSearch.class, MenuDelete.class, MenuSettings.class, WeatherClockDetail.class);
		for (Class<? extends Activity> type : screens) {
			Activity screen = Robolectric.buildActivity(type, start).setup().get();
			Host.idle();
			// SLog.log_on is static, so each screen starts from whatever state the previous screen
			// left. The expected toast is therefore chosen from the current state.
			boolean was = SLog.log_on;
			// The accepted code flips the switch and toasts "Log Off" or "Log On". The simple
			// class name labels which screen failed.
			assertEquals(type.getSimpleName(), was ? "Log Off" : "Log On", logSwitch(screen, "1234567890"));
			assertEquals(!was, SLog.log_on);
			// The new state must also be stored as slog_on in prefs_slog. The default passed is
			// the old value, so a missing key fails the check.
			assertEquals(!was, Host.app().getSharedPreferences("prefs_slog", 0).getBoolean("slog_on", was));
			// A wrong code toasts "Error" and leaves the switch where the accepted code put it.
			assertEquals(type.getSimpleName(), "Error", logSwitch(screen, "12345"));
			assertEquals(!was, SLog.log_on);
		}
	}
}
