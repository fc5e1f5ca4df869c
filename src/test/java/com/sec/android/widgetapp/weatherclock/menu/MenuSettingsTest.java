/*
 * Exercises the settings screen for widget 6 by tapping preference rows and picking entries in
 * their list dialogs. After each change it checks the value stored through DBHelper and the row's
 * summary, and for auto refresh the confirmation dialog too. The first test also places a widget
 * and pauses the activity, checking that the update broadcast reaches widget 6 and that the shown
 * temperature switches scale. The helpers tap, choose and press each idle the main looper, so
 * dialogs and stored values are settled before the asserts.
 */
package com.sec.android.widgetapp.weatherclock.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.widget.CheckBox;
import android.widget.TextView;

import com.sec.android.widgetapp.weatherclock.Host;
import com.sec.android.widgetapp.weatherclock.R;
import com.sec.android.widgetapp.weatherclock.common.Util;
import com.sec.android.widgetapp.weatherclock.db.DBHelper;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MenuSettingsTest {
	private ActivityController<MenuSettings> controller;
	private MenuSettings settings;

	@Before
	public void setUp() throws Exception {
		Host.useStandIn();
		// The controller is kept so a test can drive the lifecycle later, as pause does to send
		// the widget update.
		controller = Robolectric.buildActivity(MenuSettings.class, new Intent().putExtra("appWidgetId", 6)).setup();
		settings = controller.get();
	}

	/** Taps the preference row with the key. */
	private AlertDialog tap(String key) {
		Preference p = settings.findPreference(key);
		// Rows are matched by identity against the adapter items, so a preference is found
		// wherever it sits in the list; a key with no row clicks nothing.
		for (int i = 0; i < settings.getListView().getCount(); i++)
			if (settings.getListView().getItemAtPosition(i) == p)
				shadowOf(settings.getListView()).performItemClick(i);
		Host.idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Taps the preference, picks an entry of its list and returns the dialog that follows, or null. */
	private AlertDialog choose(String key, int entry) {
		AlertDialog list = tap(key);
		shadowOf(list).clickOnItem(entry);
		Host.idle();
		AlertDialog next = ShadowAlertDialog.getLatestAlertDialog();
		// Comparing with the list dialog tells whether the pick opened a new dialog; null means
		// the choice was applied with no confirmation.
		return next == list ? null : next;
	}

	private String summary(String key) {
		return settings.findPreference(key).getSummary().toString();
	}

	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		Host.idle();
	}

	@Test
	public void eachChangeIsStoredAndTheWidgetShowsIt() throws Exception {
		String paris = Host.saveCity("Paris");
		int id = Host.placeWidget(6);
		DBHelper db = new DBHelper(Host.app());
		// The widget keeps whole degrees and converts those.
		int celsius = Math.round(db.getMainWeatherInfo(paris).getTodayWeatherInfo().getCurrentTemp());
		TextView temp = Host.widget(id).findViewById(R.id.temp);
		assertEquals(String.valueOf(celsius), temp.getText().toString());
		assertEquals("Celsius (°C)|10 seconds|Off", summary("unit") + "|" + summary("autoscroll") + "|"
				+ summary("autorefresh"));

		// Entry 1 of the unit list is Fahrenheit, which is stored as 0.
		assertNull(choose("unit", 1));
		assertEquals(0, db.getTempScaleSetting());
		assertEquals("Fahrenheit (°F)", summary("unit"));

		// The location row is a checkbox, so one tap toggles it and stores 1 without any dialog.
		tap("location");
		assertEquals(1, db.getCurrentLocationSettings());
		assertTrue(((CheckBoxPreference) settings.findPreference("location")).isChecked());

		assertNull(choose("autoscroll", 1));
		assertEquals(1, db.getAutoscrollSettings());
		assertEquals("5 seconds", summary("autoscroll"));

		// Moving auto refresh from Off to entry 1 asks for confirmation first; only the positive
		// button stores 1.
		AlertDialog confirm = choose("autorefresh", 1);
		assertEquals("Auto refresh uses the network and may incur data charges. Continue?",
				shadowOf(confirm).getMessage().toString());
		press(confirm, DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, db.getAutoRefreshTime());
		// The interval is kept both in the database and in Util's setting, and both must agree.
		assertEquals(1, Util.getAutorefreshSetting(Host.app()));
		assertEquals("Every 1 hour(s)", summary("autorefresh"));

		// Pausing the screen sends the widget update, after which the widget redraws in
		// Fahrenheit.
		controller.pause();
		Host.idle();
		List<Intent> sent = shadowOf(Host.app()).getBroadcastIntents();
		Intent update = sent.get(sent.size() - 1);
		assertEquals("com.sec.android.widgetapp.weatherclock.action.APPWIDGET_UPDATE", update.getAction());
		assertEquals(6, update.getIntExtra("appWidgetId", 0));
		temp = Host.widget(id).findViewById(R.id.temp);
		// The whole degrees shown before are converted, e.g. 22 * 9 / 5 + 32 = 71.6, which rounds
		// to 72.
		assertEquals(String.valueOf(Math.round(celsius * 9f / 5f + 32f)), temp.getText().toString());
		db.close();
	}

	@Test
	public void refreshConfirmationCancelsAndCanBeTurnedOff() throws Exception {
		DBHelper db = new DBHelper(Host.app());
		// Cancelling the confirmation leaves the stored value at 0 and the summary at Off.
		press(choose("autorefresh", 2), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(0, db.getAutoRefreshTime());
		assertEquals("Off", summary("autorefresh"));

		AlertDialog confirm = choose("autorefresh", 2);
		((CheckBox) confirm.findViewById(R.id.dontshow)).setChecked(true);
		press(confirm, DialogInterface.BUTTON_POSITIVE);
		assertEquals(2, db.getAutoRefreshTime());
		assertEquals("Every 3 hour(s)", summary("autorefresh"));

		// Entry 0 is Off, stored as 0 in both places.
		assertNull(choose("autorefresh", 0));
		assertEquals(0, db.getAutoRefreshTime());
		assertEquals(0, Util.getAutorefreshSetting(Host.app()));
		assertNull(choose("autorefresh", 3));
		assertEquals(3, db.getAutoRefreshTime());
		assertEquals("Every 6 hour(s)", summary("autorefresh"));
		db.close();
	}
}
