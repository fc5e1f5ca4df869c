package com.sec.android.widgetapp.weatherclock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import standin.WeatherStandIn;

/**
 * The host's part for the start and the tests: the weather stand-in behind the JVM proxy
 * setting, a home screen that places and taps the widget, and the main looper kept turning.
 */
public final class Host {
	private static int port;

	private Host() {
	}

	/** Points the JVM proxy at the stand-in: the given port, or one started in-process. */
	public static synchronized void useStandIn() throws Exception {
		if (port == 0) {
			String given = System.getProperty("standin.port");
			port = given != null ? Integer.parseInt(given)
					: WeatherStandIn.start(0).getAddress().getPort();
		}
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static ShadowAppWidgetManager widgets() {
		return shadowOf(AppWidgetManager.getInstance(app()));
	}

	/**
	 * Places one widget as a home screen does: binds an id to the provider info that the
	 * manifest declares, then sends the provider ENABLED and UPDATE.
	 */
	public static int placeWidget(int appWidgetId) throws Exception {
		ComponentName provider = new ComponentName(app(), WeatherWidgetProvider.class);
		ActivityInfo receiver = app().getPackageManager().getReceiverInfo(provider,
				PackageManager.GET_META_DATA);
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = provider;
		XmlResourceParser xml = app().getResources().getXml(
				receiver.metaData.getInt("android.appwidget.provider"));
		while (xml.next() != XmlResourceParser.START_TAG) {
		}
		info.initialLayout = xml.getAttributeResourceValue("http://schemas.android.com/apk/res/android",
				"initialLayout", 0);
		widgets().addBoundWidget(appWidgetId, info);
		app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(provider));
		app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { appWidgetId }));
		idle();
		return appWidgetId;
	}

	public static View widget(int appWidgetId) {
		return widgets().getViewFor(appWidgetId);
	}

	/** Taps a view of the widget and returns the activity intent that the tap starts. */
	public static Intent tapWidget(int appWidgetId, int viewId) {
		widget(appWidgetId).findViewById(viewId).performClick();
		idle();
		return shadowOf(app()).getNextStartedActivity();
	}

	/**
	 * Hands a finished screen's result to the screen that started it, as the system does: only
	 * for a request code of 0 or more.
	 */
	public static void returnResult(android.app.Activity caller,
			org.robolectric.shadows.ShadowActivity.IntentForResult request, android.app.Activity finished) {
		if (request.requestCode >= 0)
			shadowOf(caller).receiveResult(request.intent, shadowOf(finished).getResultCode(),
					shadowOf(finished).getResultIntent());
		idle();
	}

	/** The saved cities' locations in the order the app lists them. */
	public static java.util.List<String> savedLocations() {
		java.util.List<String> names = new java.util.ArrayList<>();
		com.sec.android.widgetapp.weatherclock.db.DBHelper db = new com.sec.android.widgetapp.weatherclock.db.DBHelper(app());
		for (com.sec.android.widgetapp.weatherclock.model.CityListItem c : db.getAllCityList())
			names.add(c.getLocation());
		db.close();
		return names;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Turns the main looper until the condition holds, for work done on other threads. */
	public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			idle();
			if (condition.getAsBoolean())
				return true;
			Thread.sleep(50);
		}
		return false;
	}

	/**
	 * Saves a city as the add screen does: the stand-in's first search result for the name, its
	 * coordinates, its forecast in the set unit, then the list, main and detail rows. Returns the
	 * location.
	 */
	public static String saveCity(String name) throws Exception {
		com.sec.android.widgetapp.weatherclock.provider.accuweather.AccuWeatherUrlManager urls =
				new com.sec.android.widgetapp.weatherclock.provider.accuweather.AccuWeatherUrlManager(app());
		com.sec.android.widgetapp.weatherclock.model.CityInfo city =
				(com.sec.android.widgetapp.weatherclock.model.CityInfo) com.sec.android.widgetapp.weatherclock
						.provider.accuweather.LiveWeatherSource.cityListFromBody(get(urls.makeUrlForGetCityList(name))).get(0);
		String loc = city.getLocation();
		com.sec.android.widgetapp.weatherclock.provider.accuweather.LiveWeatherSource.putCoords(app(), loc,
				city.getLatitude(), city.getLongitude());
		com.sec.android.widgetapp.weatherclock.db.DBHelper db = new com.sec.android.widgetapp.weatherclock.db.DBHelper(app());
		int scale = db.getTempScaleSetting();
		com.sec.android.widgetapp.weatherclock.model.DetailWeatherInfo detail = com.sec.android.widgetapp.weatherclock
				.provider.accuweather.LiveWeatherSource.detailFromBodyStr(get(urls.makeUrlForGetDetailData(loc, scale)), scale);
		detail.getTodayWeatherInfo().setTempScale(scale);
		db.insertCity(city, db.getMainDefaultLocation() == null);
		db.insertWeatherMainInfo(loc, detail);
		db.insertDetailInfo(loc, detail);
		db.close();
		return loc;
	}

	/** The body the stand-in answers for a URL the app builds. */
	public static String get(java.net.URL url) throws Exception {
		try (java.io.InputStream in = url.openStream()) {
			return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
		}
	}

	/** The texts a user sees in a view tree, one shown TextView a line. */
	public static String shown(View v) {
		StringBuilder out = new StringBuilder();
		collect(v, out);
		return out.toString();
	}

	private static void collect(View v, StringBuilder out) {
		if (v == null || v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out);
	}
}
