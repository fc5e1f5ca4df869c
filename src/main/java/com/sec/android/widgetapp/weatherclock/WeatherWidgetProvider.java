/*
 * Runs a home-screen weather widget: it renders cities stored in the local database into
 * RemoteViews, downloads fresh forecasts on a background thread, rotates the shown city on a
 * timer, and can locate the device after the widget is first enabled. Broadcasts enter through
 * onUpdate and onReceive, which store the context in static mCtx and rebuild the static snapshot
 * mWeatherContainer through getWeatherDBData. updateWeather then builds views and setWeatherData
 * fills them. ScrollHandler and AutorefreshHandler are self-rearming timers. Most paths stop both
 * timers with DisableHandler and removeAutorefreshHandler before re-rendering, then restart them
 * with checkAutoRefresh and startScroll.
 */
package com.sec.android.widgetapp.weatherclock;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Proxy;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.sec.android.widgetapp.weatherclock.common.Constants;
import com.sec.android.widgetapp.weatherclock.common.Util;
import com.sec.android.widgetapp.weatherclock.common.WidgetIdManager;
import com.sec.android.widgetapp.weatherclock.db.DBHelper;
import com.sec.android.widgetapp.weatherclock.menu.MenuAdd;
import com.sec.android.widgetapp.weatherclock.model.CityInfo;
import com.sec.android.widgetapp.weatherclock.model.CityListItem;
import com.sec.android.widgetapp.weatherclock.model.DetailWeatherInfo;
import com.sec.android.widgetapp.weatherclock.model.GeneralWeatherInfo;
import com.sec.android.widgetapp.weatherclock.model.TodayWeatherInfo;
import com.sec.android.widgetapp.weatherclock.provider.accuweather.AccuWeatherResponseParser;
import com.sec.android.widgetapp.weatherclock.provider.accuweather.AccuWeatherUrlManager;
import com.sec.android.widgetapp.weatherclock.provider.accuweather.AccuweatherUiUtil;
import com.sec.android.widgetapp.weatherclock.provider.accuweather.LiveWeatherSource;
import com.sec.android.widgetapp.weatherclock.slog.SLog;

import java.io.IOException;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.xml.sax.InputSource;

public class WeatherWidgetProvider extends AppWidgetProvider {

	/**
	 * Context from the latest broadcast, shared by all the static helpers and handlers. onDisabled
	 * sets it to null, and LocDataHandler and ScrollHandler then skip their work.
	 */
	private static Context mCtx;
	/**
	 * Shared database access. It is created lazily in several places, and getWeatherDBData
	 * replaces it on every call.
	 */
	private static DBHelper dbhelper;
	/**
	 * Receives the result of a location lookup. performLocate drops this handler's pending
	 * messages before it makes a new one, so an earlier lookup cannot update the widgets.
	 */
	private static LocDataHandler getLocDataHandler;

	/**
	 * Snapshot of all registered cities in DB list order, built by getWeatherDBData.
	 * setWeatherData, the scroll timer and the download thread read it, and the download thread
	 * replaces it after a successful refresh.
	 */
	private static ArrayList<WeatherContainer> mWeatherContainer;
	/**
	 * Scroll period in seconds, either 5 or 10. startScroll sets it and ScrollHandler reuses it
	 * each time it re-arms.
	 */
	private static int interval;
	/**
	 * Widget ids that performLocate switched to the locating screen; LocDataHandler restores each
	 * of them whatever result arrives.
	 */
	private static int[] locating_ids;
	/**
	 * onEnabled sets this and the next onUpdate clears it, so at most one onUpdate per enable may
	 * start a location lookup.
	 */
	private static boolean firstUpdate = false;

	/**
	 * Forecast icon drawables indexed by the ui helper's convertImageGroup_Main result.
	 * mAniNumArray is indexed by that same result, so both arrays hold 20 entries and an index
	 * must be valid for both.
	 */
	private static int[] mIconArray = { R.drawable.weather_01_02,
			R.drawable.weather_03_04_05, R.drawable.weather_06_07_08,
			R.drawable.weather_11, R.drawable.weather_12_13_39_40,
			R.drawable.weather_14, R.drawable.weather_15_41_42,
			R.drawable.weather_16_17, R.drawable.weather_18,
			R.drawable.weather_19_43, R.drawable.weather_20_21,
			R.drawable.weather_22_23_44, R.drawable.weather_24_25_26,
			R.drawable.weather_29, R.drawable.weather_30,
			R.drawable.weather_31, R.drawable.weather_32,
			R.drawable.weather_33, R.drawable.weather_34_35_36_37,
			R.drawable.weather_38 };

	/**
	 * Animated layouts for today's icon, inflated as the only child of weather_img; same index as
	 * mIconArray.
	 */
	private static int[] mAniNumArray = { R.layout.ani_04,
			R.layout.ani_05, R.layout.ani_07, R.layout.ani_08,
			R.layout.ani_09, R.layout.ani_10, R.layout.ani_11,
			R.layout.ani_12, R.layout.ani_13, R.layout.ani_14,
			R.layout.ani_15, R.layout.ani_16, R.layout.ani_17,
			R.layout.ani_18, R.layout.ani_06, R.layout.ani_19,
			R.layout.ani_20, R.layout.ani_02, R.layout.ani_01,
			R.layout.ani_03 };

	/**
	 * Size code 1..6 as used by layoutForSizeCode and sizeCodeForLayout; 4 is the 4x2 layout.
	 * Resize updates it; other code only logs it.
	 */
	private static int mMainSizeCode = 4;

	/**
	 * The download thread checks this after each connection and returns without writing when it is
	 * true. performNetworkAccess and performLocate reset it to false.
	 */
	private static boolean mRefreshCanceled = false;
	/**
	 * While true, setWeatherData shows the city after the widget's current one, wrapping to the
	 * first. Only the scroll loop in ScrollHandler sets it.
	 */
	private static boolean moveToNext = false;

	/**
	 * Last selected location read from Util on the update broadcast; getWeatherDBData marks the
	 * matching container with SelectCity.
	 */
	private static String selectcity;
	/**
	 * Set from the "selectLastCity" extra, where 10 means the extra was absent.
	 */
	private static int mWeatherIndex = 0;

	/**
	 * Refreshed from the DB on most paths; startScroll needs it above 0 to create the scroll
	 * handler and above 1 to start scrolling.
	 */
	private static int mWeatherCount = 0; // registered city count

	/**
	 * Plain Handler used to post delayed or main-thread work, such as the post-download restart
	 * and the 3 s error timeout, from anywhere in the class.
	 */
	private static Handler handler;

	/**
	 * The live ScrollHandler. A null value means scrolling is stopped, because the handler re-arms
	 * only through this field.
	 */
	private static Handler mHandler = null;

	// true if the http connection is for autorefresh
	private static boolean FLAG_FOR_AUTOREFRESHING = false;
	// autorefresh to be done after the network is connected
	private static boolean AUTOREFRESH_AFTER_CONNECTED = false;
	/**
	 * Set when checkAutoRefresh finds the network still connecting; CONNECTION_CHANGED then
	 * creates the refresh timer.
	 */
	private static boolean CHECK_AFTER_CONNECTED = false;
	/**
	 * Set by BOOT_COMPLETED. infos lives only in memory, so after a boot the resize path refills
	 * it from each widget's saved location.
	 */
	private static boolean onBoot = false;

	/**
	 * Self-rescheduling auto-refresh timer. At most one exists; removeAutorefreshHandler drops the
	 * old one before a new one is made.
	 */
	private static AutorefreshHandler refreshhandler;

	/**
	 * Used only to format the next refresh time for the log.
	 */
	static SimpleDateFormat sdf = new SimpleDateFormat("yy/MM/dd HH:mm:ss");

	/**
	 * Download threads started by performNetworkAccess; stopThreads interrupts the live ones and
	 * empties the list.
	 */
	private static ArrayList<Thread> httpThreads = new ArrayList<Thread>();

	/**
	 * Widget id to the location it currently shows. setWeatherData writes it, DETAIL_RESULT
	 * compares against it, and the empty-city render removes the entry.
	 */
	private static HashMap<Integer, String> infos = new HashMap<Integer, String>();

	static {
		// The Handler binds to the looper of the thread that first loads this class.
		handler = new Handler();
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		SLog.e("ClockWeather", "onUpdate()");
		// The weather service is started on every update, not only on enable.
		Intent serviceIntent = new Intent(
				"weather.action.startservice").setClass(context, WeatherService.class);
		context.startService(serviceIntent);
		mCtx = context;
		int N = appWidgetIds.length;
		int layout;
		
		// A fresh DBHelper for each update; the 4-argument updateWeather below replaces it again
		// through getWeatherDBData.
		dbhelper = new DBHelper(context.getApplicationContext());

		if (appWidgetManager != null && appWidgetIds != null) {
			for (int i = 0; i < N; i++) {

				int appWidgetId = appWidgetIds[i];

				// A stored layout means the widget was seen before. Its saved location goes back
				// into infos so it keeps showing the same city.
				if (WidgetIdManager.getWidgetLayout(context, appWidgetId) != 0) {
					layout = WidgetIdManager.getWidgetLayout(context,
							appWidgetId);
					String savedLocation = WidgetIdManager.getWidgetLocation(context,
							appWidgetId);
					if (savedLocation != null)
						infos.put(appWidgetId, savedLocation);

				} else {
					// A new widget starts from the provider's initial layout. A null info ends the
					// whole onUpdate, so the ids after it are not rendered and no timers start.
					AppWidgetProviderInfo info = appWidgetManager
							.getAppWidgetInfo(appWidgetId);
					if (info == null) {
						return;
					}
					layout = info.initialLayout;
				}

				// The id and layout are stored before rendering, so later broadcasts that iterate
				// the stored ids find this widget.
				WidgetIdManager.addWidgetIds(context, appWidgetId);
				WidgetIdManager.setWidgetLayout(context, appWidgetId, layout);
				// This overload snaps the layout to one valid for the screen, stores it and
				// reloads mWeatherContainer from the DB.
				updateWeather(context, appWidgetManager, appWidgetId, layout);
			}

			// Check the if there are cities in DB
			if (dbhelper == null) {
				SLog.e("ClockWeather", "dbhelper==null");
			} else {
				SLog.e("ClockWeather", "dbhelper!=null");
				mWeatherCount = dbhelper.getRegisteredCityCount();

			}

			boolean needLocation = false;
			// Location is tried only on the first update after enable, only when Util says a
			// locate is needed, and only when the DB has no city. performLocate stops the timers,
			// so they are not restarted here.
			if (firstUpdate) {
				firstUpdate = false;
				if (Util.isNeedLocate(context) && (mWeatherCount == 0)) {
					performLocate(context, appWidgetIds);
					needLocation = true;
				}
			}

			// Not trying to find current location
			if (needLocation == false) {

				// Only when there are registered cities
				if (mWeatherCount > 0) {
					// Timers need at least one registered city; startScroll further requires two
					// to rotate.
					checkAutoRefresh();
					startScroll();
				}

			}
		}
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		SLog.e("ClockWeather", "onDeleted()");

		// Only the stored id list is updated here; rendering state for other widgets is
		// unaffected.
		for (int i = 0; i < appWidgetIds.length; i++) {
			int appWidgetId = appWidgetIds[i];

			// Remove widget ID.
			WidgetIdManager.removeWidgetIds(context, appWidgetId);
		}
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		SLog.e("ClockWeather", "onDisabled()");

		// The last widget is gone: stop both timers, drop the context and snapshot, forget every
		// stored id and stop the service.
		if (mHandler != null) {
			mHandler.removeMessages(ScrollHandler.MOVE_TO_NEXT_CITY);
			mHandler = null;
		}
		removeAutorefreshHandler();

		if (mCtx != null)
			mCtx = null;

		if (mWeatherContainer != null) {
			mWeatherContainer.clear();
			mWeatherContainer = null;
		}

		// Remove prefIds.
		WidgetIdManager.removeAllWidgetIds(context);

		Intent serviceIntent = new Intent(
				"weather.action.stopservice").setClass(context, WeatherService.class);
		context.stopService(serviceIntent);
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		// Lets the following onUpdate consider locating the device.
		firstUpdate = true;

		Intent serviceIntent = new Intent(
				"weather.action.startservice").setClass(context, WeatherService.class);
		context.startService(serviceIntent);

		SLog.e("ClockWeather", "onEnabled()");
	}

	/**
	 * decide whether to set refresh schedule
	 */
	private static void checkAutoRefresh() {
		// A setting of 0 means auto-refresh is off; any existing timer is left as it is.
		if (Util.getAutorefreshSetting(mCtx) == 0) // not set auto-refresh
			return;

		// While the network is still connecting, scheduling waits for CONNECTION_CHANGED.
		// Otherwise the old timer is replaced and message 0 runs at once, which computes the next
		// time and may refresh immediately.
		if (Util.isWifiConnecting(mCtx)) // network is connecting
		{
			SLog.e("", "check after connected");
			CHECK_AFTER_CONNECTED = true;
		} else {
			removeAutorefreshHandler();
			refreshhandler = new AutorefreshHandler();
			refreshhandler.sendEmptyMessage(0);
		}

	}

	/**
	 * remove refreshhandler
	 */

	private static void removeAutorefreshHandler() {
		if (refreshhandler != null) {
			refreshhandler.removeMessages(0);
			refreshhandler = null;
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The base class still dispatches the standard widget actions to onUpdate, onDeleted,
		// onEnabled and onDisabled.
		super.onReceive(context, intent);
		SLog.e("ClockWeather", "onReceive()@@@ " + intent.getAction());

		// Copied to the static field so the static helpers use the current context.
		mCtx = context;

		String action = intent.getAction();
		// Span extras come with the resize broadcast together with "widgetId"; "appWidgetId" comes
		// from the detail screen. Absent ids read as -1.
		int widget_x_size = intent.getIntExtra("widgetspanx", 0);
		int widget_y_size = intent.getIntExtra("widgetspany", 0);

		int allocatedId = intent.getIntExtra("widgetId", -1);
		int appWidgetId = intent.getIntExtra("appWidgetId", -1);

		boolean installedAppWidget = false;
		// When no ids are stored, the ids the system knows for this provider are used.
		// installedAppWidget is true only in that case, where widgets exist but none was recorded;
		// resize and HOME_RESUME then show the problem layout.
		int[] prefIds = WidgetIdManager.getPrefIDs(context);

		if (prefIds.length == 0) {
			ComponentName componentName = new ComponentName(context
					.getPackageName(), WeatherWidgetProvider.class.getName());
			// checks whether the widget installed on homescreen or not.
			prefIds = AppWidgetManager.getInstance(context).getAppWidgetIds(
					componentName);
			if (prefIds != null && prefIds.length > 0) {
				installedAppWidget = true;
			}
		}

		if (dbhelper == null) {
			dbhelper = new DBHelper(context.getApplicationContext());
		}
		if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {

			onBoot = true;

		} else if ("com.sec.android.widgetapp.weathercolco.action.DETAIL_RESULT"
				.equals(action)) {

			SLog
					.e(
							"ClockWeather",
							"onReceive : com.sec.android.widgetapp.weathercolco.action.DETAIL_RESULT :: "
									+ mMainSizeCode);
			// The detail screen reports the location the widget should show now.
			String location = intent.getStringExtra("WEATHER_CLOCK_NEW_LOCATION");

			if (location != null) {
				// dinfo is the stored main info and wc is the matching snapshot entry; the last
				// match wins if a location repeats.
				DetailWeatherInfo dinfo = dbhelper.getMainWeatherInfo(location);

				WeatherContainer wc = null;
				if (mWeatherContainer != null)
					for (WeatherContainer c : mWeatherContainer)
						if (c.WeatherCityLocation.equals(location))
							wc = c;

				// reload the widget unless the shown data is unchanged
				if (dinfo == null || wc == null || infos == null
						|| !dinfo.getTodayWeatherInfo().getUpdateDate().equals(
								String.valueOf(wc.WeatherTime))
						|| !location.equals(infos.get(appWidgetId))) {

					// Timers stop before the reload and restart after it, so a scroll tick cannot
					// render a half-updated snapshot.
					DisableHandler();
					removeAutorefreshHandler();

					// Stored before rendering so setWeatherData picks this location for the
					// widget.
					infos.put(appWidgetId, location);

					mWeatherContainer = getWeatherDBData(context);
					updateWeather(context, AppWidgetManager.getInstance(context),
							appWidgetId, WidgetIdManager.getWidgetLayout(context,
									appWidgetId), false);

					// Check the if there are cities in DB
					if (dbhelper == null) {
						SLog.e("ClockWeather", "dbhelper==null");
					} else {
						SLog.e("ClockWeather", "dbhelper!=null");
						mWeatherCount = dbhelper.getRegisteredCityCount();

					}

					checkAutoRefresh();
					startScroll();

				}
			}
		} else if ("com.sec.android.widgetapp.weatherclock.action.APPWIDGET_UPDATE".equals(action)
				|| Intent.ACTION_CONFIGURATION_CHANGED
						.equals(action)) {

			// Both the custom update action and a configuration change re-render every stored
			// widget, using 4x2 when none has a saved layout.
			DisableHandler();
			removeAutorefreshHandler();
			WidgetIdManager.setRefresh(false);

			SLog
					.e("ClockWeather",
							"onReceive : com.sec.android.widgetapp.weatherclock.action.APPWIDGET_UPDATE :: "
									+ mMainSizeCode);

			String lastLocation = Util.getLastSelectedLocation(context
					.getApplicationContext());
			if (lastLocation != null)
				selectcity = lastLocation;

			// 10 is the default returned when the extra is absent.
			int index = intent.getIntExtra("selectLastCity", 10);
			if (index != 10)
				mWeatherIndex = index;

			// The snapshot is loaded once and shared by every widget rendered in the loop.
			mWeatherContainer = getWeatherDBData(context);

			for (int id : prefIds) {
				int layout;
				layout = R.layout.weatherwidget_4x2;
				if (WidgetIdManager.getWidgetLayout(context, id) != 0) {
					layout = WidgetIdManager
							.getWidgetLayout(context, id);
				}

				WidgetIdManager.setWidgetLayout(context, id, layout);
				// false keeps the current child containers; they are rebuilt only when true is
				// passed or the widget showed no city yet.
				updateWeather(context, AppWidgetManager.getInstance(context),
						id, layout, false);
			}

			// Check the if there are cities in DB
			if (dbhelper == null) {
				SLog.e("ClockWeather", "dbhelper==null");
			} else {
				SLog.e("ClockWeather", "dbhelper!=null");
				mWeatherCount = dbhelper.getRegisteredCityCount();

			}

			checkAutoRefresh();
			startScroll();
		} else if (Intent.ACTION_TIME_CHANGED.equals(action)
				|| Intent.ACTION_DATE_CHANGED.equals(action)
				|| Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {

			// A clock or zone change only reschedules refresh, since Util computes the next
			// refresh from the current time; nothing is redrawn and scrolling is untouched.
			mWeatherCount = dbhelper.getRegisteredCityCount();
			if (mWeatherCount > 0) {
				checkAutoRefresh();
			}
		} else if ("com.sec.android.widgetapp.APPWIDGET_RESIZE".equals(action)) {

			// Resize is handled only for an id that already has a stored layout; others fall to
			// the problem-screen branch.
			if ((allocatedId >= 0)
					&& (WidgetIdManager.getWidgetLayout(context, allocatedId) != 0)) {

				DisableHandler();
				removeAutorefreshHandler();

				if (onBoot) {
					String savedLocation = WidgetIdManager
							.getWidgetLocation(context, allocatedId);
					if (savedLocation != null)
						infos.put(allocatedId, savedLocation);
				}

				int layout = 0;

				// When the resolution of the device is 1280 * 800
				if (Util.getSystemResolution(context) == 1024000) {

					if (widget_x_size == 2 && widget_y_size == 1) {
						layout = R.layout.weatherwidget_2x1;
						mMainSizeCode = 1;

					} else if (widget_x_size == 2 && widget_y_size == 2) {
						layout = R.layout.weatherwidget_2x2;
						mMainSizeCode = 2;

					} else if (widget_x_size == 5 && widget_y_size == 1) {
						layout = R.layout.weatherwidget_5x1;
						mMainSizeCode = 5;

					} else if (widget_x_size == 5 && widget_y_size == 2) {
						layout = R.layout.weatherwidget_5x2;
						mMainSizeCode = 6;
					}

				} else {
					if (widget_x_size == 2 && widget_y_size == 1) {
						layout = R.layout.weatherwidget_2x1;
						mMainSizeCode = 1;

					} else if (widget_x_size == 2 && widget_y_size == 2) {
						layout = R.layout.weatherwidget_2x2;
						mMainSizeCode = 2;

					} else if (widget_x_size == 4 && widget_y_size == 1) {
						layout = R.layout.weatherwidget_4x1;
						mMainSizeCode = 3;

					} else if (widget_x_size == 4 && widget_y_size == 2) {
						layout = R.layout.weatherwidget_4x2;
						mMainSizeCode = 4;
					}

				}
				// The 4-argument overload stores the layout it renders, then the requested layout
				// is stored again.
				if (layout > 0) {
					updateWeather(context, AppWidgetManager.getInstance(context),
							allocatedId, layout);
					WidgetIdManager.setWidgetLayout(context, allocatedId, layout);
				}

				if (dbhelper == null) {
					dbhelper = new DBHelper(context);
				}

				mWeatherCount = dbhelper.getRegisteredCityCount();
				if (mWeatherCount > 0) {
					checkAutoRefresh();
					startScroll();
				}

			} else
			{
				// An unrecorded widget gets the problem layout only when the system reports
				// installed widgets; either way nothing else runs.
				if (installedAppWidget) {
					showProblemUI(context, AppWidgetManager.getInstance(context),
							prefIds);
				}
				return;
			}

		} else if ("com.sec.android.widgetapp.weatherclock.action.MANUAL_REFRESH".equals(action)) {

			// Without a snapshot (a new process) it is first loaded from the DB.
			if (mWeatherContainer == null) {
				// A new process has no snapshot yet, and performNetworkAccess returns early on a
				// null one.
				mWeatherContainer = getWeatherDBData(context);
			}
			// Every stored widget is refreshed, not only the one whose button was tapped.
			performNetworkAccess(prefIds);

		} else if (intent.getAction().equals(Constants.CONNECTION_CHANGED)) {
			// A failed auto-refresh waiting on AUTOREFRESH_AFTER_CONNECTED retries 5 s after
			// connecting. The retry runs with FLAG_FOR_AUTOREFRESHING set, so another failure
			// defers again instead of showing an error.
			if (Util.checkNetwork(context)) // network is connected
			{
				if (AUTOREFRESH_AFTER_CONNECTED) // autorefresh check after
													// connected
				{
					if (handler != null) {
						// The anonymous Runnable may capture only a final local.
						final int[] refreshIds = prefIds;
						handler.postDelayed(new Runnable() {
							public void run() {
								FLAG_FOR_AUTOREFRESHING = true;
								performNetworkAccess(refreshIds);
							}
						}, 5000);
					}

				} else if (CHECK_AFTER_CONNECTED) // setting schedule check
													// after connected
				{

					// The deferred schedule check from checkAutoRefresh starts the timer now.
					removeAutorefreshHandler();
					refreshhandler = new AutorefreshHandler();
					refreshhandler.sendEmptyMessage(0);
				}
			}

		} else if ("sec.android.intent.action.HOME_PAUSE".equals(intent
				.getAction())) {

			// Both timers stop while the home screen is paused and restart on HOME_RESUME.
			DisableHandler();
			removeAutorefreshHandler();

		} else if ("sec.android.intent.action.HOME_RESUME".equals(intent
				.getAction())) {

			// When widgets exist but none is recorded, the problem layout is shown and no timer
			// starts.
			if (installedAppWidget)
				showProblemUI(context, AppWidgetManager.getInstance(context),
						prefIds);
			else {
				checkAutoRefresh();
				startScroll();
			}

		}

	}

	/**
	 * Arms the rotation timer. The handler is created even for one city, but messages are sent
	 * only with two or more cities and scrolling enabled.
	 */
	public static void startScroll() {

		// First, check if scroll option is set.
		if (dbhelper == null)
			dbhelper = new DBHelper(mCtx);
		int autoscrollSetting = dbhelper.getAutoscrollSettings();

		if (mWeatherCount > 0) {

			if (mHandler == null) {
				mHandler = new ScrollHandler();
			}

			if (mWeatherCount > 1 && autoscrollSetting > 0) {

				// Period of scrolling
				interval = (autoscrollSetting == 1) ? 5 : 10;

				// send Message to Hander for scrolling.
				if (mHandler != null) {
					// Pending ticks are cleared first so only one tick is ever queued.
					mHandler.removeMessages(ScrollHandler.MOVE_TO_NEXT_CITY);
					mHandler.sendEmptyMessageDelayed(
							ScrollHandler.MOVE_TO_NEXT_CITY, interval * 1000);
				}
			}
		}

	}

	private static void performNetworkAccess(final int[] appWidgetIds) {
		// Earlier downloads are interrupted and forgotten before a new one starts.
		stopThreads();

		mRefreshCanceled = false;
		// With nothing to fetch the method returns before touching the views, so the running
		// timers are left as they are.
		if (mWeatherContainer == null || mWeatherContainer.size() == 0
				|| dbhelper == null)
			return;
		// Timers stay stopped during the download. Success restarts them on the main thread; a
		// failure leaves them stopped.
		DisableHandler();
		removeAutorefreshHandler();
		// Each widget swaps its refresh button for the loading flipper.
		for (int id : appWidgetIds)
			showLoading(id);

		// The thread fetches one city at a time in snapshot order. The first failure stops the
		// loop, while cities already fetched stay written to the DB.
		Thread t = new Thread() {

			boolean result;

			public void run() {
				DetailWeatherInfo dinfo = null;

				int RESULT_ERROR = 1;
				int RESULT_NETWORK_FAIL = 2;
				int RESULT;

				ArrayList<String> cities = new ArrayList<String>();
				ArrayList<String> locations = new ArrayList<String>();
				for (int i = 0; i < mWeatherContainer.size(); i++) {
					HttpURLConnection conn = null;
					int responseCode = 0;

					WeatherContainer wc = mWeatherContainer.get(i);
					cities.add(wc.WeatherCityLocation);
					locations.add(wc.WeatherCityLocation);
					// RESULT starts at RESULT_ERROR and stays there when the city succeeds, which
					// leads to the storing branch below.
					RESULT = RESULT_ERROR;

					AccuWeatherUrlManager urlmgr = new AccuWeatherUrlManager(
							mCtx);
					// The request URL depends on the location and the temperature scale setting.
					URL url = urlmgr.makeUrlForGetDetailData(wc.WeatherCityLocation,
							dbhelper.getTempScaleSetting());

					if (url == null)
						RESULT = RESULT_NETWORK_FAIL;

					try {
						// The system proxy is used when one is configured; otherwise the
						// connection is direct.
						String host = Proxy.getHost(mCtx);
						int port = Proxy.getPort(mCtx);

						// Proxy domain name is not null
						if (host != "" && host != null) {
							InetSocketAddress addr = new InetSocketAddress(host,
									port);

							java.net.Proxy proxy = new java.net.Proxy(
									java.net.Proxy.Type.HTTP, addr);

							conn = (HttpURLConnection) url.openConnection(proxy);
						} else {

							conn = (HttpURLConnection) url.openConnection();
						}

						// Each connect and each read may block up to 15 s.
						conn.setConnectTimeout(15000);
						conn.setReadTimeout(15000);

						if (conn.usingProxy() == false)
							conn.connect();
						// getResponseCode opens the connection if it is not yet open, which covers
						// the proxied case that skips connect. Any exception, including a null
						// URL, is counted as a network failure.
						responseCode = conn.getResponseCode();
					} catch (Exception e) {
						RESULT = RESULT_NETWORK_FAIL;
					}

					if (mRefreshCanceled) {
						if (conn != null)
							conn.disconnect();
						return;
					}

					// Only HTTP 200 is parsed; the body is read with the current scale setting,
					// and the connection is closed in every case.
					if (responseCode == HttpURLConnection.HTTP_OK) { // Http
																		// connection
																		// is
																		// OK
						new AccuWeatherResponseParser();
						Util.getTimestamp();
						dinfo = null;

						try {
							int tempScaleSetting = dbhelper.getTempScaleSetting();
							dinfo = LiveWeatherSource.detailFromBodyInput(new InputSource(
									conn.getInputStream()), tempScaleSetting);

						} catch (IOException e) {
							RESULT = RESULT_NETWORK_FAIL;

						} finally {
							conn.disconnect();
						}

						// A null parse result counts as a network failure.
						result = (dinfo != null);

						if (!result) // response parsing is failed
							RESULT = RESULT_NETWORK_FAIL;

					} else {
						RESULT = RESULT_NETWORK_FAIL;
						if (conn != null)
							conn.disconnect();
					}

					// After the network access, check the result.
					if (RESULT == RESULT_NETWORK_FAIL) // In case Network
														// access failed.
					{
						// If it is autorefreshing, check it after network is
						// connected.
						if (FLAG_FOR_AUTOREFRESHING) {
							AUTOREFRESH_AFTER_CONNECTED = true;
							for (int id : appWidgetIds)
								hideLoading(id);
							FLAG_FOR_AUTOREFRESHING = false;
						} else {
							for (int id : appWidgetIds) {
								hideLoading(id);
								showError(id);
							}
						}

						return;
					}

					else if (RESULT != -1) {
						// The new data goes to both the detail table and the main table read by
						// getWeatherDBData.
						WeatherContainer c = mWeatherContainer.get(i);
						dbhelper.updateDetailInfo(c.WeatherCityLocation, dinfo);
						dbhelper.updateWeatherMainInfo(c.WeatherCityLocation,
								dinfo);
					} else {

						if (FLAG_FOR_AUTOREFRESHING) {
							AUTOREFRESH_AFTER_CONNECTED = true;
							for (int id : appWidgetIds)
								hideLoading(id);
							FLAG_FOR_AUTOREFRESHING = false;
						} else {
							for (int id : appWidgetIds) {
								hideLoading(id);
								showError(id);
							}
						}

						return;
					}

				}

				// The snapshot is rebuilt from the DB and each widget is re-rendered with its
				// existing child containers.
				mWeatherContainer = getWeatherDBData(mCtx);

				for (int id : appWidgetIds) {
					hideLoading(id);
					updateWeather(mCtx, AppWidgetManager.getInstance(mCtx), id,
							WidgetIdManager.getWidgetLayout(mCtx, id), false);
					AUTOREFRESH_AFTER_CONNECTED = false;
					FLAG_FOR_AUTOREFRESHING = false;
				}

				// Restart the refresh schedule and the scrolling on the main
				// thread.
				if (handler != null)
					handler.post(new Runnable() {
						public void run() {
							checkAutoRefresh();
							startScroll();
						}
					});

			}
		};

		// A daemon thread does not keep the process's VM alive.
		t.setDaemon(true);

		// Tracked so the next refresh can interrupt it.
		httpThreads.add(t);
		t.start();
	}

	private static void stopThreads() {
		if (httpThreads != null) {
			for (Thread t : httpThreads) {
				// interrupt only sets the thread's flag; a blocked connection continues until its
				// timeout.
				if (t != null && t.isAlive())
					t.interrupt();
			}
			httpThreads.clear();
		}
	}

	private static void performLocate(Context context, final int[] ids) {
		// The ids are kept for LocDataHandler, the timers stop, and every widget shows the
		// locating screen.
		mCtx = context;
		locating_ids = ids;
		mRefreshCanceled = false;
		DisableHandler();
		removeAutorefreshHandler();
		for (int id : ids)
			showLocating(id);

		MyCurrentLocation mcl = new MyCurrentLocation(context);

		// Pending messages of the previous handler are removed before it is replaced, so the
		// earlier lookup cannot update the widgets.
		if (getLocDataHandler != null) {
			getLocDataHandler.removeMessages(1010);
			getLocDataHandler.removeMessages(1011);
			getLocDataHandler.removeMessages(1010);
			getLocDataHandler.removeMessages(202);
			getLocDataHandler.removeMessages(200);
			getLocDataHandler.removeMessages(201);
			getLocDataHandler.removeMessages(999);

			getLocDataHandler = null;
		}

		getLocDataHandler = new LocDataHandler();
		// Cleared before the lookup starts, so a later onUpdate does not locate again.
		Util.setNeedLocate(context, false);
		mcl.performGetCurrentLocation(getLocDataHandler, 0, true, true);
	}

	/**
	 * rebuildChildren true rebuilds the child containers (temperature, high/low, name, date, week
	 * strip, info) before they are filled.
	 */
	static void updateWeather(Context context, AppWidgetManager appWidgetManager, int appWidgetId, int layout, boolean rebuildChildren) {

		// Uses the current snapshot without reloading the DB; the caller chooses the layout.
		RemoteViews views = new RemoteViews(context.getPackageName(), layout);

		// set the dynamic data
		setWeatherData(context, mWeatherContainer, appWidgetManager,
				appWidgetId, views, layout, rebuildChildren);
	}

	/**
	 * Maps any layout not valid for the screen to 5x2 or 4x2 and stores the one it renders,
	 * reloads the DB snapshot, and always rebuilds the child containers.
	 */
	private void updateWeather(Context context, AppWidgetManager appWidgetManager, int appWidgetId, int layout) {

		RemoteViews views = null;

		// When the resolution of the device is 1280 * 800
		if (Util.getSystemResolution(context) == 1024000) {

			switch (layout) {
			case R.layout.weatherwidget_2x1:
				views = new RemoteViews(context.getPackageName(), layout);
				break;
			case R.layout.weatherwidget_2x2:
				views = new RemoteViews(context.getPackageName(), layout);
				break;
			case R.layout.weatherwidget_5x1:
				views = new RemoteViews(context.getPackageName(), layout);
				break;
			default:
				layout = R.layout.weatherwidget_5x2;
				views = new RemoteViews(context.getPackageName(), layout);
				break;
			}

		} else {
			switch (layout) {
			case R.layout.weatherwidget_2x1:
				views = new RemoteViews(context.getPackageName(), layout);
				break;
			case R.layout.weatherwidget_2x2:
				views = new RemoteViews(context.getPackageName(), layout);
				break;
			case R.layout.weatherwidget_4x1:
				views = new RemoteViews(context.getPackageName(), layout);
				break;
			default:
				layout = R.layout.weatherwidget_4x2;
				views = new RemoteViews(context.getPackageName(), layout);
				break;
			}
		}
		// The snapped layout is stored so later renders and loading overlays use it.
		WidgetIdManager.setWidgetLayout(context, appWidgetId, layout);

		// Reloads the snapshot before rendering.
		mWeatherContainer = getWeatherDBData(context);
		// set the dynamic data
		setWeatherData(context, mWeatherContainer, appWidgetManager,
				appWidgetId, views, layout, true);
	}

	/**
	 * Renders one widget. It shows the city stored in infos for that widget, or the first city,
	 * and moves one further when moveToNext is set. Example: 3 cities, widget on index 2,
	 * moveToNext gives index 0. An exception while filling shows the add-city screen and keeps the
	 * saved cities. An empty list shows the add-city screen and clears the
	 * current-location setting.
	 */
	private static void setWeatherData(Context context, ArrayList<WeatherContainer> weatherdata, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews views, int layout, boolean rebuildChildren) {
		// Negative ids come from missing extras, 0 (INVALID_APPWIDGET_ID) from a detail screen
		// opened without a widget; both are ignored.
		if (appWidgetId <= 0)
			return;
		SLog.e("", "setWeaterData " + appWidgetId + " " + layout + " "
				+ rebuildChildren);
		// Remains empty unless filling succeeds; the detail intent carries it as "searchlocation".
		String location = "";

		// Check the if there are cities in DB
		if (dbhelper == null) {
			SLog.e("ClockWeather", "setWeatherData dbhelper==null");
		} else {
			SLog.e("ClockWeather", "setWeatherData dbhelper!=null");
			// mWeatherCount is refreshed on every render.
			mWeatherCount = dbhelper.getRegisteredCityCount();
			SLog.e("ClockWeather", "mWeatherCount : " + mWeatherCount);
		}

		// The list read below is the static mWeatherContainer.
		if (views == null || mWeatherContainer == null)
			return;

		if (mWeatherContainer.size() > 0) {

			// The widget's remembered location selects the index; if it repeats, the last match
			// wins. Unknown or absent locations fall back to index 0.
			boolean found = false;
			int index = 0;
			for (int i = 0; i < mWeatherContainer.size(); i++) {

				if (mWeatherContainer.get(i).WeatherCityLocation
						.equals(infos.get(appWidgetId))) {
					found = true;

					index = i;
				}
			}
			if (!found)
				index = 0;
			if (moveToNext) {
				if (mWeatherContainer.size() > index + 1)
					index++;
				else
					index = 0;
			}

			// The detail info supplies the scale the stored temperatures are in. When it is null,
			// the first use inside the try throws and the widget shows the add-city screen.
			DetailWeatherInfo info = dbhelper
					.getDetailWeatherInfo(mWeatherContainer
							.get(index).WeatherCityLocation);

			
			try {
				// Recorded before filling, so the next scroll advances from this city. A widget that
				// showed no city yet has no child layouts, so they are added now.
				if (infos.put(appWidgetId, mWeatherContainer.get(index).WeatherCityLocation) == null)
					rebuildChildren = true;

				// Each container is emptied before its child is added, so repeated renders never
				// stack children.
				if(rebuildChildren) {
				// change the animated layout to avoid column shifting
				RemoteViews tempLayout = new RemoteViews(context.getPackageName(),
						R.layout.weatherwidget_temp);

				RemoteViews hiLowTempLayout = new RemoteViews(
						context.getPackageName(),
						R.layout.weatherwidget_hilow_temp);

				RemoteViews cityNameLayout = new RemoteViews(
						context.getPackageName(),
						R.layout.weatherwidget_city_name20);

				RemoteViews updateDateLayout = new RemoteViews(context.getPackageName(),
						R.layout.weatherwidget_update_date);

				views.removeAllViews(R.id.temp_layout);
				views.removeAllViews(R.id.hilow_temp_layout);
				views.removeAllViews(R.id.weather_city_name_layout);
				views.removeAllViews(R.id.weather_update_date_layout);

				views.addView(R.id.temp_layout, tempLayout);
				views.addView(R.id.hilow_temp_layout, hiLowTempLayout);
				views.addView(R.id.weather_city_name_layout, cityNameLayout);
				views.addView(R.id.weather_update_date_layout, updateDateLayout);

				// Only 4x2 and 5x2 have the five-day strip.
				if (layout == layoutForSizeCode(4) || layout == layoutForSizeCode(6)) {
					RemoteViews weekInfoLayout = new RemoteViews(
							context.getPackageName(),
							R.layout.weatherwidget_weather_weekinfo);
					views.removeAllViews(R.id.week_weather_layout);
					views.addView(R.id.week_weather_layout, weekInfoLayout);
				}

				// 2x1 has no info block; 2x2, 4x2 and 5x2 use the 2x2 info layout, while 4x1 and
				// 5x1 use the other one.
				if (layout != layoutForSizeCode(1)) {

					RemoteViews weatherInfoLayout;

					if (layout == layoutForSizeCode(2) || layout == layoutForSizeCode(4) || layout == layoutForSizeCode(6)) {
						weatherInfoLayout = new RemoteViews(
								context.getPackageName(),
								R.layout.weatherwidget_weather_info_2x2);
					} else {
						weatherInfoLayout = new RemoteViews(
								context.getPackageName(),
								R.layout.weatherwidget_weather_info);
					}

					views.removeAllViews(R.id.weather_info_layout);
					views.addView(R.id.weather_info_layout, weatherInfoLayout);
				}
				}
				// The ui helper maps icon numbers to image group indexes and to day, cloudy or
				// night backgrounds.
				AccuweatherUiUtil ui = new AccuweatherUiUtil();
				
				if (dbhelper != null) {
					// The background is set only when the DB lists at least one city.
					if (dbhelper.getAllCityList().size() >= 1) {
						setWidgetBackground(views, sizeCodeForLayout(layout),
								mWeatherContainer.get(index).WeatherTodayWeatherIcon, ui);
					}

					// A scale setting of 1 shows the centigrade mark; any other value shows
					// fahrenheit.
					if (dbhelper.getTempScaleSetting() == 1) {
						views.setImageViewResource(R.id.ic_fc, R.drawable.widget_centigrade);
					} else {
						views.setImageViewResource(R.id.ic_fc, R.drawable.widget_fahrenheit);
					}
					
					// Stored temperatures are converted from the stored scale to the current
					// setting before display.
					views.setTextViewText(R.id.temp,
							Util.convertTemp(info.getTodayWeatherInfo()
									.getTempScale(), dbhelper
									.getTempScaleSetting(),
									mWeatherContainer.get(index).WeatherTodayTemperature, false));
					views.setTextViewText(
							R.id.high_temp,
							Util.convertTemp(info.getTodayWeatherInfo().getTempScale(), dbhelper.getTempScaleSetting(),mWeatherContainer.get(index).WeatherTodayHighTemperature,false));
					views.setTextViewText(
							R.id.low_temp,

							Util.convertTemp(info.getTodayWeatherInfo()
									.getTempScale(), dbhelper
									.getTempScaleSetting(),
									mWeatherContainer.get(index).WeatherTodayLowTemperature, false));
				}

				views.setTextViewText(R.id.city_name, mWeatherContainer
						.get(index).WeatherCityName);

				// 2x1 has no description text.
				if (layout != layoutForSizeCode(1)) {
					views.setTextViewText(R.id.weather_decription, Util
							.getWeatherText(mCtx, mWeatherContainer
									.get(index).WeatherTodayWeatherIcon));
				}

				// remove and add the weather icon (animation)

				views.removeAllViews(R.id.weather_img);
				// weather_img is emptied just before, so exactly one animated layout is shown,
				// chosen from mAniNumArray by the icon's group.
				views.addView(
						R.id.weather_img,
						new RemoteViews(context.getPackageName(),
								mAniNumArray[ui
										.convertImageGroup_Main(mWeatherContainer
												.get(index).WeatherTodayWeatherIcon)]));
				
				SLog.e("kbi", "img TEst "+ui
						.convertImageGroup_Main(mWeatherContainer
								.get(index).WeatherTodayWeatherIcon));

				// Size codes 3 to 6 use the longer update-time format; 2x1 and 2x2 use the short
				// one.
				if (layout == layoutForSizeCode(3) || layout == layoutForSizeCode(4) || layout == layoutForSizeCode(5) || layout == layoutForSizeCode(6)) {
					views.setTextViewText(R.id.update_text, Util
							.getDateStringShort4x(mCtx,
									mWeatherContainer
											.get(index).WeatherTime
											.toString()));
				} else {
					views.setTextViewText(R.id.update_text, Util
							.getDateStringShort2x(mCtx,
									mWeatherContainer
											.get(index).WeatherTime
											.toString()));
				}

				// For each of five forecast days the strip shows its icon group, weekday name, and
				// converted high and low.
				if (layout == layoutForSizeCode(4) || layout == layoutForSizeCode(6)) {

					views.setImageViewResource(
							R.id.one_day_weather_img, mIconArray[ui
									.convertImageGroup_Main(mWeatherContainer
											.get(index).WeatherOnedayWeatherIcon)]);
					setDayOfWeekText(views, R.id.one_day,
							mWeatherContainer
									.get(index).WeatherOnedayDateText);
					views.setTextViewText(
							R.id.one_day_hight_temp,
							Util.convertTemp(info.getTodayWeatherInfo()
									.getTempScale(), dbhelper
									.getTempScaleSetting(),
									mWeatherContainer
											.get(index).WeatherOnedayHighTemperature, false));

					views.setTextViewText(
							R.id.one_day_low_temp,
							Util.convertTemp(info.getTodayWeatherInfo()
									.getTempScale(), dbhelper
									.getTempScaleSetting(),
									mWeatherContainer
											.get(index).WeatherOnedayLowTemperature, false));

					views.setImageViewResource(
							R.id.two_day_weather_img,
							mIconArray[ui
									.convertImageGroup_Main(
											mWeatherContainer.get(index).WeatherTwodayWeatherIcon)]);
					setDayOfWeekText(views, R.id.two_day,
							mWeatherContainer
									.get(index).WeatherTwodayDateText);
					views.setTextViewText(
							R.id.two_day_hight_temp,
							Util.convertTemp(info.getTodayWeatherInfo()
									.getTempScale(), dbhelper
									.getTempScaleSetting(),
									mWeatherContainer
											.get(index).WeatherTwodayHighTemperature, false));

					views.setTextViewText(
							R.id.two_day_low_temp,
							Util.convertTemp(info.getTodayWeatherInfo()
									.getTempScale(), dbhelper
									.getTempScaleSetting(),
									mWeatherContainer
											.get(index).WeatherTwodayLowTemperature, false));

					views.setImageViewResource(
							R.id.three_day_weather_img,
							mIconArray[ui
									.convertImageGroup_Main(mWeatherContainer
											.get(index).WeatherThreedayWeatherIcon)]);
					setDayOfWeekText(
							views,
							R.id.three_day,
							mWeatherContainer
									.get(index).WeatherThreedayDateText);
					views.setTextViewText(
							R.id.three_day_hight_temp,
							Util.convertTemp(info.getTodayWeatherInfo()
									.getTempScale(), dbhelper
									.getTempScaleSetting(),
									mWeatherContainer
											.get(index).WeatherThreedayHighTemperature, false));

					views.setTextViewText(
							R.id.three_day_low_temp,
							Util.convertTemp(info.getTodayWeatherInfo()
									.getTempScale(), dbhelper
									.getTempScaleSetting(),
									mWeatherContainer
											.get(index).WeatherThreedayLowTemperature, false));

					views.setImageViewResource(
							R.id.four_day_weather_img,
							mIconArray[ui
									.convertImageGroup_Main(mWeatherContainer
											.get(index).WeatherFourdayWeatherIcon)]);
					setDayOfWeekText(
							views,
							R.id.four_day,
							mWeatherContainer
									.get(index).WeatherFourdayDateText);
					views.setTextViewText(
							R.id.four_day_hight_temp,
							Util.convertTemp(info.getTodayWeatherInfo()
									.getTempScale(), dbhelper
									.getTempScaleSetting(),
									mWeatherContainer
											.get(index).WeatherFourdayHighTemperature, false));

					views.setTextViewText(
							R.id.four_day_low_temp,
							Util.convertTemp(info.getTodayWeatherInfo()
									.getTempScale(), dbhelper
									.getTempScaleSetting(),
									mWeatherContainer
											.get(index).WeatherFourdayLowTemperature, false));

					views.setImageViewResource(
							R.id.five_day_weather_img,
							mIconArray[ui
									.convertImageGroup_Main(mWeatherContainer
											.get(index).WeatherFivedayWeatherIcon)]);
					setDayOfWeekText(
							views,
							R.id.five_day,
							mWeatherContainer
									.get(index).WeatherFivedayDateText);
					views.setTextViewText(
							R.id.five_day_hight_temp,
							Util.convertTemp(info.getTodayWeatherInfo()
									.getTempScale(), dbhelper
									.getTempScaleSetting(),
									mWeatherContainer
											.get(index).WeatherFivedayHighTemperature, false));

					views.setTextViewText(
							R.id.five_day_low_temp,
							Util.convertTemp(info.getTodayWeatherInfo()
									.getTempScale(), dbhelper
									.getTempScaleSetting(),
									mWeatherContainer
											.get(index).WeatherFivedayLowTemperature, false));
				}

				// Set only after every field is filled, so a failure leaves it empty.
				location = mWeatherContainer.get(index).WeatherCityLocation;

			} catch (Exception e) {
				// A render failure switches this widget to the add-city screen; the saved cities
				// stay in the DB.
				e.printStackTrace();
				// The add-city activity receives the widget id and a flags extra of 1999.
				Intent addIntent = null;

				addIntent = new Intent(Intent.ACTION_VIEW);
				addIntent.putExtra("appWidgetId", appWidgetId);

				addIntent.putExtra("flags", 1999);

				views.setViewVisibility(R.id.nodata, View.VISIBLE);
				views.setViewVisibility(R.id.notempty_city, View.GONE);

				addIntent.setComponent(new ComponentName(context,
						MenuAdd.class));
				views.setOnClickPendingIntent(R.id.backcell,
						PendingIntent.getActivity(context, appWidgetId * 10, addIntent, PendingIntent.FLAG_UPDATE_CURRENT));
				// The add-city screen is pushed and the method returns before the normal sections
				// below.
				appWidgetManager.updateAppWidget(appWidgetId, views);
				return;
			}
		}

		// With no city the add-city screen shows with the icon-0 background. The current-location
		// setting is cleared, and the infos entry is removed so the next render rebuilds the child
		// containers.
		if (mWeatherContainer.size() <= 0) {

			AccuweatherUiUtil ui = new AccuweatherUiUtil();
			setWidgetBackground(views, sizeCodeForLayout(layout), 0, ui);
			Intent addIntent = null;

			addIntent = new Intent(Intent.ACTION_VIEW);
			addIntent.putExtra("appWidgetId", appWidgetId);
			addIntent.putExtra("flags", 1999);

			views.setViewVisibility(R.id.nodata, View.VISIBLE);
			views.setViewVisibility(R.id.notempty_city, View.GONE);

			addIntent.setComponent(new ComponentName(context,
					MenuAdd.class));

			dbhelper.updateCurrentLocationSettings(0);
			infos.remove(appWidgetId);

			views.setOnClickPendingIntent(R.id.backcell,
					PendingIntent.getActivity(context, appWidgetId * 10, addIntent, PendingIntent.FLAG_UPDATE_CURRENT));

		} else {
			// Data is visible and a tap opens the detail screen for the shown location, reusing an
			// existing one through SINGLE_TOP and CLEAR_TOP.
			views.setViewVisibility(R.id.nodata, View.GONE);
			views.setViewVisibility(R.id.notempty_city, View.VISIBLE);
			Intent detailIntent = null;
			detailIntent = new Intent(Intent.ACTION_VIEW);
			detailIntent.putExtra("appWidgetId", appWidgetId);
			detailIntent.putExtra("selectLayout", sizeCodeForLayout(layout));
			SLog.e("tag", "========="+appWidgetId);
			detailIntent.putExtra("searchlocation", location);
			detailIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			detailIntent.setComponent(new ComponentName(context, WeatherClockDetail.class));
			// Request codes scale the widget id, and PendingIntent matching ignores extras.
			// Example: widget 7 uses 7 for the detail screen, 70 for refresh, 700 for error, 7000
			// for loading and 70000 for the flipper.
			views.setOnClickPendingIntent(R.id.backcell,
					PendingIntent.getActivity(context, appWidgetId, detailIntent, PendingIntent.FLAG_UPDATE_CURRENT));

			Intent refreshIntent = new Intent("com.sec.android.widgetapp.weatherclock.action.MANUAL_REFRESH");
			refreshIntent.putExtra("appWidgetId", appWidgetId);
			views.setOnClickPendingIntent(R.id.refresh, PendingIntent.getBroadcast(context, appWidgetId * 10, refreshIntent,
					PendingIntent.FLAG_UPDATE_CURRENT));

			// disabled clicking on the widget.
			views.setOnClickPendingIntent(R.id.error, PendingIntent.getBroadcast(
					context, appWidgetId * 100, new Intent(Intent.ACTION_VIEW), PendingIntent.FLAG_CANCEL_CURRENT));

			// The loading and flipper overlays also get an empty ACTION_VIEW broadcast.
			views.setOnClickPendingIntent(R.id.loading, PendingIntent.getBroadcast(
					context, appWidgetId * 1000, new Intent(Intent.ACTION_VIEW), PendingIntent.FLAG_CANCEL_CURRENT));

			views.setOnClickPendingIntent(R.id.refreshflipper, PendingIntent.getBroadcast(
					context, appWidgetId * 10000, new Intent(Intent.ACTION_VIEW), PendingIntent.FLAG_CANCEL_CURRENT));
		}
		// The whole views object is pushed once, after all sections are set.
		appWidgetManager.updateAppWidget(appWidgetId, views);

	}

	private static void showLoading(int appWidgetId) {
		// Built from the stored layout; only the refresh button and the flipper visibility change.
		RemoteViews views = new RemoteViews(mCtx.getPackageName(),
				WidgetIdManager.getWidgetLayout(mCtx, appWidgetId));
		views.setViewVisibility(R.id.refresh, View.GONE);
		views.setViewVisibility(R.id.refreshflipper, View.VISIBLE);

		AppWidgetManager.getInstance(mCtx).updateAppWidget(appWidgetId, views);
	}

	private static void showLocating(int appWidgetId) {
		// The locating screen uses the icon-0 background and shows the progress text in
		// emptyselect.
		int layout = WidgetIdManager.getWidgetLayout(mCtx, appWidgetId);
		RemoteViews views = new RemoteViews(mCtx.getPackageName(), layout);
		AccuweatherUiUtil ui = new AccuweatherUiUtil();
		setWidgetBackground(views, sizeCodeForLayout(layout), 0, ui);
		views.setViewVisibility(R.id.empty_city, View.VISIBLE);
		views.setViewVisibility(R.id.nodata, View.GONE);
		views.setViewVisibility(R.id.notempty_city, View.GONE);
		views.setViewVisibility(R.id.locating_progress, View.VISIBLE);
		views.setTextViewText(R.id.emptyselect, mCtx.getText(R.string.dialog_gps_progressing));
		AppWidgetManager.getInstance(mCtx).updateAppWidget(appWidgetId, views);
	}

	private static void hideLocating(int appWidgetId) {
		// Hides the locating screen; the caller re-renders the data.
		int layout = WidgetIdManager.getWidgetLayout(mCtx, appWidgetId);
		RemoteViews views = new RemoteViews(mCtx.getPackageName(), layout);
		views.setViewVisibility(R.id.empty_city, View.GONE);
		views.setViewVisibility(R.id.locating_progress, View.GONE);
		AppWidgetManager.getInstance(mCtx).updateAppWidget(appWidgetId, views);
	}

	private static void hideLoading(int appWidgetId) {
		// The reverse of showLoading: the flipper hides and the refresh button returns.
		RemoteViews views = new RemoteViews(mCtx.getPackageName(),
				WidgetIdManager.getWidgetLayout(mCtx, appWidgetId));
		views.setViewVisibility(R.id.refreshflipper, View.GONE);
		views.setViewVisibility(R.id.refresh, View.VISIBLE);

		AppWidgetManager.getInstance(mCtx).updateAppWidget(appWidgetId, views);
	}

	public void showProblemUI(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// One shared problem layout is pushed to every given id.
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.weatherclock_problem);
		for (int appWidgetId : appWidgetIds) {
			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
	}

	private static void showError(final int appWidgetId) {

		// The views are final so the delayed Runnable can hide the error on the same object.
		final RemoteViews views = new RemoteViews(mCtx.getPackageName(), WidgetIdManager.getWidgetLayout(mCtx, appWidgetId));
		views.setViewVisibility(R.id.error, View.VISIBLE);
		views.setViewVisibility(R.id.notempty_city, View.GONE);

		// A connected network gets the connection-failed text; an unconnected one gets the
		// unavailable text.
		if (Util.checkNetwork(mCtx))
			views.setTextViewText(R.id.error_message, mCtx.getString(R.string.message_network_connnection_failed));
		else
			views.setTextViewText(R.id.error_message, mCtx.getString(R.string.message_network_unavailable));

		AppWidgetManager.getInstance(mCtx).updateAppWidget(appWidgetId, views);

		// Scrolling stops while the error shows; hideError restarts it after the 3 s delay, and
		// the widget is then re-rendered.
		DisableHandler();

		if (handler != null)
			handler.postDelayed(new Runnable() {
				public void run() {
					hideError(views, appWidgetId);
					updateWeather(mCtx, AppWidgetManager.getInstance(mCtx),
							appWidgetId, WidgetIdManager
									.getWidgetLayout(mCtx, appWidgetId), false);
				}
			}, 3000);
	}

	/**
	 * hide error layout
	 * 
	 * @param views
	 * @param appWidgetId
	 */
	private static void hideError(RemoteViews views, int appWidgetId) {
		// Only the error overlay is hidden before scrolling restarts.
		views.setViewVisibility(R.id.error, View.GONE);
		AppWidgetManager.getInstance(mCtx).updateAppWidget(appWidgetId, views);
		startScroll();
	}

	/**
	 * return ArrayList containing WeatherContainer
	 * 
	 * @param context
	 * @return
	 */
	private static ArrayList<WeatherContainer> getWeatherDBData(Context context) {
		// Builds a new snapshot from the DB, one container per registered city in list order. A
		// city without main info, or with a non-numeric update date, makes the method throw.
		ArrayList<WeatherContainer> weatherDBData = new ArrayList<WeatherContainer>();

		dbhelper = new DBHelper(context);
		ArrayList<CityListItem> citylist = dbhelper.getAllCityList();
		for (CityListItem item : citylist) {
			DetailWeatherInfo dinfo = dbhelper.getMainWeatherInfo(item
					.getLocation());

			SLog.e("ClockWeather", item.getCityName() + " " + dinfo.getTodayWeatherInfo().getTimeZone());
			// The calendar is set in the city's own time zone, so forecast weekdays follow the
			// city's date.
			Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(dinfo.getTodayWeatherInfo().getTimeZone()));

			WeatherContainer wc = new WeatherContainer();
			wc.WeatherCityName = item.getCityName();
			wc.WeatherCityLocation = item.getLocation();
			wc.WeatherCityTime = dinfo.getTodayWeatherInfo().getDate();
			// Temperatures are rounded to whole degrees, for example 21.5 becomes 22.
			wc.WeatherTodayTemperature = Math.round(dinfo
					.getTodayWeatherInfo().getCurrentTemp());
			wc.WeatherTodayHighTemperature = Math.round(dinfo
					.getTodayWeatherInfo().getHighTemp());
			wc.WeatherTodayLowTemperature = Math.round(dinfo
					.getTodayWeatherInfo().getLowTemp());

			wc.WeatherTodayWeatherIcon = dinfo.getTodayWeatherInfo().getIconNum();
			// Kept as a number; DETAIL_RESULT compares its string form with the DB update date.
			wc.WeatherTime = Long.parseLong(dinfo.getTodayWeatherInfo().getUpdateDate());
			wc.WeatherUnit = dinfo.getTodayWeatherInfo().getTempScale();

			Calendar cal2 = Calendar.getInstance();
			String dayOfMonth = String.format("%te", calendar); // 1 to 31

			cal2.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dayOfMonth));
			cal2.setTime(new Date(calendar.get(Calendar.YEAR), calendar
					.get(Calendar.MONTH), Integer.parseInt(dayOfMonth)));

			// One day
			calendar.add(Calendar.DATE, 1);
			cal2.add(Calendar.DATE, 1);

			wc.WeatherOnedayDateText = calendar.get(Calendar.DAY_OF_WEEK);
			wc.WeatherOnedayHighTemperature = Math.round(dinfo
					.getForecastInfo(0).getHighTemp());
			wc.WeatherOnedayLowTemperature = Math.round(dinfo
					.getForecastInfo(0).getLowTemp());
			wc.WeatherOnedayWeatherIcon = dinfo.getForecastInfo(0)
					.getIconNum();

			// Two day
			calendar.add(Calendar.DATE, 1);
			cal2.add(Calendar.DATE, 1);

			wc.WeatherTwodayDateText = calendar.get(Calendar.DAY_OF_WEEK);
			wc.WeatherTwodayHighTemperature = Math.round(dinfo
					.getForecastInfo(1).getHighTemp());
			wc.WeatherTwodayLowTemperature = Math.round(dinfo
					.getForecastInfo(1).getLowTemp());
			wc.WeatherTwodayWeatherIcon = dinfo.getForecastInfo(1)
					.getIconNum();

			// Three day
			calendar.add(Calendar.DATE, 1);
			cal2.add(Calendar.DATE, 1);

			wc.WeatherThreedayDateText = calendar.get(Calendar.DAY_OF_WEEK);
			wc.WeatherThreedayHighTemperature = Math.round(dinfo
					.getForecastInfo(2).getHighTemp());
			wc.WeatherThreedayLowTemperature = Math.round(dinfo
					.getForecastInfo(2).getLowTemp());
			wc.WeatherThreedayWeatherIcon = dinfo.getForecastInfo(2)
					.getIconNum();

			// Four day
			calendar.add(Calendar.DATE, 1);
			cal2.add(Calendar.DATE, 1);

			wc.WeatherFourdayDateText = calendar.get(Calendar.DAY_OF_WEEK);
			wc.WeatherFourdayHighTemperature = Math.round(dinfo
					.getForecastInfo(3).getHighTemp());
			wc.WeatherFourdayLowTemperature = Math.round(dinfo
					.getForecastInfo(3).getLowTemp());
			wc.WeatherFourdayWeatherIcon = dinfo.getForecastInfo(3)
					.getIconNum();

			// Five day
			calendar.add(Calendar.DATE, 1);
			cal2.add(Calendar.DATE, 1);

			wc.WeatherFivedayDateText = calendar.get(Calendar.DAY_OF_WEEK);
			wc.WeatherFivedayHighTemperature = Math.round(dinfo
					.getForecastInfo(4).getHighTemp());
			wc.WeatherFivedayLowTemperature = Math.round(dinfo
					.getForecastInfo(4).getLowTemp());
			wc.WeatherFivedayWeatherIcon = dinfo.getForecastInfo(4)
					.getIconNum();

			// set select city

			if (selectcity != null) {
				if (selectcity.equals(item.getLocation())) {
					wc.SelectCity = true;
				}
			}
			weatherDBData.add(wc);

		}
		return weatherDBData;
	}

	/**
	 * Flat per-city values ready for rendering. Temperatures are rounded integers in WeatherUnit's
	 * scale, icons are raw icon numbers, and the DateText fields hold Calendar DAY_OF_WEEK values
	 * 1 to 7.
	 */
	private static class WeatherContainer implements Serializable {
		private static final long serialVersionUID = 1L;

		public boolean SelectCity;

		public String WeatherCityName;
		public String WeatherCityTime;
		public String WeatherCityLocation;
		/**
		 * Boxed Long; String.valueOf turns it into the digits compared with the DB update date.
		 */
		public Long WeatherTime;

		public int WeatherTodayTemperature;
		public int WeatherTodayHighTemperature;
		public int WeatherTodayLowTemperature;
		public int WeatherUnit;

		public int WeatherTodayWeatherIcon;

		public int WeatherOnedayHighTemperature;
		public int WeatherOnedayLowTemperature;
		public int WeatherOnedayWeatherIcon;
		public int WeatherOnedayDateText;

		public int WeatherTwodayHighTemperature;
		public int WeatherTwodayLowTemperature;
		public int WeatherTwodayWeatherIcon;
		public int WeatherTwodayDateText;

		public int WeatherThreedayHighTemperature;
		public int WeatherThreedayLowTemperature;
		public int WeatherThreedayWeatherIcon;
		public int WeatherThreedayDateText;

		public int WeatherFourdayHighTemperature;
		public int WeatherFourdayLowTemperature;
		public int WeatherFourdayWeatherIcon;
		public int WeatherFourdayDateText;

		public int WeatherFivedayHighTemperature;
		public int WeatherFivedayLowTemperature;
		public int WeatherFivedayWeatherIcon;
		public int WeatherFivedayDateText;

	}

	/**
	 * A null mHandler also ends the scroll chain, because ScrollHandler re-arms only while mHandler
	 * is set.
	 */
	public static void DisableHandler() {
		SLog.e("", "disable handler");
		if (mHandler != null) {
			SLog.e("", "handler not null");
			mHandler.removeMessages(ScrollHandler.MOVE_TO_NEXT_CITY);
			mHandler = null;
		}

	}

	/**
	 * Size code 1..6 to layout resource; any other code gives 0. sizeCodeForLayout is the inverse
	 * mapping.
	 */
	private static int layoutForSizeCode(int sizeCode) {

		// Example: code 3 gives weatherwidget_4x1 and code 6 gives weatherwidget_5x2.
		int layout = 0;
		switch (sizeCode) {

		case 1:
			layout = R.layout.weatherwidget_2x1;

			break;

		case 2:
			layout = R.layout.weatherwidget_2x2;

			break;

		case 3:
			layout = R.layout.weatherwidget_4x1;

			break;

		case 4:
			layout = R.layout.weatherwidget_4x2;

			break;

		case 5:
			layout = R.layout.weatherwidget_5x1;

			break;

		case 6:
			layout = R.layout.weatherwidget_5x2;

			break;

		}

		return layout;
	}

	private static int sizeCodeForLayout(int layout) {

		// Any unknown layout gives 0, for which setWidgetBackground leaves the background at 0.
		int sizeCode = 0;
		switch (layout) {

		case R.layout.weatherwidget_2x1:
			sizeCode = 1;

			break;

		case R.layout.weatherwidget_2x2:
			sizeCode = 2;

			break;

		case R.layout.weatherwidget_4x1:
			sizeCode = 3;

			break;

		case R.layout.weatherwidget_4x2:
			sizeCode = 4;

			break;

		case R.layout.weatherwidget_5x1:
			sizeCode = 5;

			break;

		case R.layout.weatherwidget_5x2:
			sizeCode = 6;

			break;

		}

		return sizeCode;
	}

	/**
	 * getDayNight result 0 selects day, 1 cloudy and 2 night backgrounds. Any other result or size
	 * code leaves the background at 0.
	 */
	private static void setWidgetBackground(RemoteViews views, int sizeCode,
			int weatherIcon, AccuweatherUiUtil ui) {

		// Example: an icon the ui helper rates as night (2) with size code 4 gives
		// widget_bg_night_4x2.
		int background = 0;
		if (ui.getDayNight(weatherIcon) == 0) {
			SLog.e("", "@@@@@ mainLayoutId--> :" + sizeCode);
			switch (sizeCode) {
			case 1:
				background = R.drawable.widget_bg_day_2x1;
				break;
			case 2:
				background = R.drawable.widget_bg_day_2x2;
				break;
			case 3:
				background = R.drawable.widget_bg_day_4x1;
				break;
			case 4:
				background = R.drawable.widget_bg_day_4x2;
				break;
			case 5:
				background = R.drawable.widget_bg_day_5x1;
				break;
			case 6:
				background = R.drawable.widget_bg_day_5x2;
				break;

			}
		} else if (ui.getDayNight(weatherIcon) == 1) {
			SLog.e("", "@@@@@ mainLayoutId--> :" + sizeCode);
			switch (sizeCode) {
			case 1:
				background = R.drawable.widget_bg_cloudy_2x1;
				break;
			case 2:
				background = R.drawable.widget_bg_cloudy_2x2;
				break;
			case 3:
				background = R.drawable.widget_bg_cloudy_4x1;
				break;
			case 4:
				background = R.drawable.widget_bg_cloudy_4x2;
				break;
			case 5:
				background = R.drawable.widget_bg_cloudy_5x1;
				break;
			case 6:
				background = R.drawable.widget_bg_cloudy_5x2;
				break;

			}
		} else if (ui.getDayNight(weatherIcon) == 2) {
			SLog.e("", "@@@@@ mainLayoutId--> :" + sizeCode);
			switch (sizeCode) {
			case 1:
				background = R.drawable.widget_bg_night_2x1;
				break;
			case 2:
				background = R.drawable.widget_bg_night_2x2;
				break;
			case 3:
				background = R.drawable.widget_bg_night_4x1;
				break;
			case 4:
				background = R.drawable.widget_bg_night_4x2;
				break;
			case 5:
				background = R.drawable.widget_bg_night_5x1;
				break;
			case 6:
				background = R.drawable.widget_bg_night_5x2;
				break;

			}
		}
		// The chosen drawable goes onto the cell image; 0 when nothing matched.
		views.setImageViewResource(R.id.cell, background);

	}

	/**
	 * set Day of Week Text
	 * 
	 * @param views
	 * @param viewId
	 * @param dayOfWeek
	 */
	private static void setDayOfWeekText(RemoteViews views, int viewId, int dayOfWeek)
			throws NullPointerException {
		// DateUtils takes the Calendar weekday constant. The medium name, for example "Sat", is
		// uppercased in the default locale and drawn white.
		views.setTextViewText(viewId, DateUtils.getDayOfWeekString(dayOfWeek,
				DateUtils.LENGTH_MEDIUM).toUpperCase());
		views.setTextColor(viewId, Color.WHITE);
	}

	public static void updateWeather(Context context,
			AppWidgetManager appWidgetManager, int appWidgetId, boolean rebuildChildren) {
		// Re-renders every stored widget id, not only appWidgetId, and always keeps the existing
		// child containers.
		for (int id : WidgetIdManager.getPrefIDs(context))
			updateWeather(context, appWidgetManager, id, WidgetIdManager
					.getWidgetLayout(context, id), false);

	}

	static class LocDataHandler extends Handler {
		public void handleMessage(Message msg) {

			if (mCtx != null) {

				// Codes 1010, 202, 201 and 999 each hide the locating screen and re-render the
				// existing data unchanged.
				if (msg.what == 1010) {
					for (int appWidgetId : locating_ids) {
						hideLocating(appWidgetId);

						updateWeather(mCtx, AppWidgetManager.getInstance(mCtx),
								appWidgetId, WidgetIdManager.getWidgetLayout(
										mCtx, appWidgetId), false);
					}
				}

				else if (msg.what == 202) {
					for (int appWidgetId : locating_ids) {
						hideLocating(appWidgetId);

						updateWeather(mCtx, AppWidgetManager.getInstance(mCtx),
								appWidgetId, WidgetIdManager.getWidgetLayout(
										mCtx, appWidgetId), false);
					}
				} else if (msg.what == 200) // location is found
				{
					SLog.e("", "GET_CURRENT_LOCATION_OK");
					// The result bundle holds the city, today's weather under "today" and
					// forecasts under "0" to "6".
					CityInfo c = (CityInfo) msg.getData().getParcelable(
							"cityinfo");
					DetailWeatherInfo dinfo = new DetailWeatherInfo();
					dinfo.setTodayWeatherInfo((TodayWeatherInfo) msg.getData()
							.getParcelable("today"));

					// Up to seven forecasts are added; missing keys are skipped.
					for (int i = 0; i < 7; i++) {
						GeneralWeatherInfo forecast = (GeneralWeatherInfo) msg
								.getData().getParcelable(String.valueOf(i));
						if (forecast != null)
							dinfo.addForecastInfo(forecast);
					}

					if (dbhelper == null)
						dbhelper = new DBHelper(mCtx);

					
					// The current-location setting is switched on before the located city is
					// written.
					dbhelper.updateCurrentLocationSettings(1);
					try {
						// A city already in the list is replaced by the located one, which becomes
						// the main default as a new one does.
						if (dbhelper.isRegisteredToCityList(c.getLocation())) {
							ArrayList<String> citys = new ArrayList<String>();
							citys.add(c.getLocation());
							dbhelper.deleteCitys(citys);
							dbhelper.insertCity(c, true);
						} else
							dbhelper.insertCity(c, true);

						// Main and detail info are inserted or updated depending on what the DB
						// already holds for that location.
						if (dbhelper.isRegisterdToMainInfo(c.getLocation())) {
							dbhelper.updateWeatherMainInfo(c.getLocation(),
									dinfo);
						} else
							dbhelper.insertWeatherMainInfo(c.getLocation(),
									dinfo);

						if (dbhelper.isRegisteredToDetailInfo(c.getLocation())) {
							dbhelper.updateDetailInfo(c.getLocation(), dinfo);
						} else
							dbhelper.insertDetailInfo(c.getLocation(), dinfo);
					} catch (Exception e) {
						// A failed write deletes the located city and re-renders the widgets;
						// control then falls through to the reload below.
						e.printStackTrace();
						ArrayList<String> citys = new ArrayList<String>();
						citys.add(c.getLocation());
						dbhelper.deleteCitys(citys);
						
						for (int appWidgetId : locating_ids) {
							hideLocating(appWidgetId);

							updateWeather(mCtx, AppWidgetManager
									.getInstance(mCtx), appWidgetId,
									WidgetIdManager.getWidgetLayout(mCtx,
											appWidgetId), false);
						}
					}

					// The snapshot is rebuilt so the new city appears. The timers stopped by
					// performLocate are not restarted here.
					mWeatherContainer = getWeatherDBData(mCtx);
					for (int appWidgetId : locating_ids) {
						updateWeather(mCtx, AppWidgetManager.getInstance(mCtx),
								appWidgetId, WidgetIdManager.getWidgetLayout(
										mCtx, appWidgetId), false);
						hideLocating(appWidgetId);
					}

				}

				else if (msg.what == 201) {
					for (int appWidgetId : locating_ids) {
						hideLocating(appWidgetId);

						updateWeather(mCtx, AppWidgetManager.getInstance(mCtx),
								appWidgetId, WidgetIdManager.getWidgetLayout(
										mCtx, appWidgetId), false);
					}
				}

				else if (msg.what == 999) {
					for (int appWidgetId : locating_ids) {
						hideLocating(appWidgetId);

						updateWeather(mCtx, AppWidgetManager.getInstance(mCtx),
								appWidgetId, WidgetIdManager.getWidgetLayout(
										mCtx, appWidgetId), false);
					}
				}

			}
		}
	}

	private static class AutorefreshHandler extends Handler {
		public AutorefreshHandler() {
		};

		@Override
		public void handleMessage(Message msg) {
			boolean need_refresh;
			// A refresh is due when the stored last time is not in the future.
			long now_ = System.currentTimeMillis();
			long lasttime_ = Util.getLastTime(mCtx);

			if (lasttime_ <= now_)
				need_refresh = true;
			else
				need_refresh = false;

			// Util computes the next time from whether this run refreshes.
			long nexttime_ = Util.getNextTime(mCtx, false, need_refresh);
			SLog.e("", "nexttime=" + sdf.format(nexttime_));

			// Only one tick is kept pending. A next time at or before now gives a delay of zero or
			// less, which the Handler delivers at once.
			removeMessages(0);
			sendEmptyMessageDelayed(0, nexttime_ - now_);

			if (need_refresh) {
				SLog.e("", "need refresh = true");

				// Marks the download as automatic, so a failure waits for the network instead of
				// showing an error.
				FLAG_FOR_AUTOREFRESHING = true;
				performNetworkAccess(WidgetIdManager.getPrefIDs(mCtx));
			}
		}
	}

	private static class ScrollHandler extends Handler {

		/**
		 * 102 sends a weather-update broadcast to a receiver in another package; 101 is the
		 * rotation tick.
		 */
		static final int DELAY_TO_SCROLL_ACTIVITY = 102;
		static final int MOVE_TO_NEXT_CITY = 101;

		@Override
		public void handleMessage(Message msg) {

			SLog.e("ClockWeather", "Handler:" + msg);
			switch (msg.what) {
			case MOVE_TO_NEXT_CITY:

				if (mCtx != null) {

					// Auto scroll is turned off, then stop the handling
					int autoscrollSetting = dbhelper.getAutoscrollSettings();
					if (autoscrollSetting == 0) {
						mHandler.removeMessages(ScrollHandler.MOVE_TO_NEXT_CITY);
						break;
					}

					// As in onReceive, the system's ids for this provider are used when none are
					// stored.
					int[] prefIDs = WidgetIdManager.getPrefIDs(mCtx);
					if (prefIDs.length == 0) {
						ComponentName componentName = new ComponentName(
								mCtx.getPackageName(),
								WeatherWidgetProvider.class.getName());
						prefIDs = AppWidgetManager.getInstance(mCtx)
								.getAppWidgetIds(componentName);

					}

					// moveToNext is true only during this loop, so each widget advances one city
					// and records it in infos; the next tick continues from there.
					moveToNext = true;
					for (int i = 0; i < prefIDs.length; i++) {
						RemoteViews views = new RemoteViews(mCtx
								.getPackageName(), WidgetIdManager
								.getWidgetLayout(mCtx, prefIDs[i]));
						setWeatherData(mCtx, mWeatherContainer,
								AppWidgetManager.getInstance(mCtx), prefIDs[i],
								views, WidgetIdManager.getWidgetLayout(mCtx,
										prefIDs[i]), true);
					}
					moveToNext = false;
					// Send Message to handler to scroll next time.
					if (mHandler != null)
						mHandler.sendEmptyMessageDelayed(
								ScrollHandler.MOVE_TO_NEXT_CITY, interval * 1000);

				}
				break;

			case DELAY_TO_SCROLL_ACTIVITY:
				if (mCtx != null) {
					// Sends a weather request broadcast to an explicit component in another
					// package.
					Intent intent = new Intent(
							"InfoAlarmWidgetIntents.ACTION_SERVICE_UPDATE");
					intent
							.setComponent(new ComponentName(
									"com.sec.android.widgetapp.infoalarm",
									"com.sec.android.widgetapp.infoalarm.engine.InfoAlarmWidgetReceiver"));
					intent.putExtra("INFOALARM_SERVICE",
							"GET_WEATHER");
					mCtx.sendBroadcast(intent);
				}

				break;
			default:
				break;
			}
			// The base Handler's handleMessage is called for every message after the switch.
			super.handleMessage(msg);
		}
	}

}
