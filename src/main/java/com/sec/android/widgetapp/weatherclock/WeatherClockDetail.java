/*
 * Shows stored weather for each saved city as a swiping gallery of pages, and refreshes it over
 * HTTP on request. A ViewAdapter re-reads the city list from DBHelper each time it is built and
 * fills a page from the database only when that page is first inflated, so refreshes, deletions
 * and returns from child screens rebuild the adapter. A refresh reply goes to httpHandler on the
 * main thread, is parsed, and its database write is posted to mSaveHandler before the pages are
 * rebuilt. The map button requests each region city separately, collects the results under the
 * activity lock and opens MapsActivity once every city has arrived, while mapHandler enforces a
 * timeout. The selected location is saved before every activity launch and broadcast to the widget
 * in onPause.
 */
package com.sec.android.widgetapp.weatherclock;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.sec.android.widgetapp.weatherclock.common.CommonDialog;
import com.sec.android.widgetapp.weatherclock.common.DialogInteraction;
import com.sec.android.widgetapp.weatherclock.common.Util;
import com.sec.android.widgetapp.weatherclock.common.WidgetIdManager;
import com.sec.android.widgetapp.weatherclock.db.CityDBHelper;
import com.sec.android.widgetapp.weatherclock.db.DBHelper;
import com.sec.android.widgetapp.weatherclock.http.AdvancedHttpClient;
import com.sec.android.widgetapp.weatherclock.http.HttpResponseHandler;
import com.sec.android.widgetapp.weatherclock.menu.MenuAdd;
import com.sec.android.widgetapp.weatherclock.menu.MenuSearch;
import com.sec.android.widgetapp.weatherclock.menu.MenuSettings;
import com.sec.android.widgetapp.weatherclock.model.CityInfo;
import com.sec.android.widgetapp.weatherclock.model.CityListItem;
import com.sec.android.widgetapp.weatherclock.model.DetailWeatherInfo;
import com.sec.android.widgetapp.weatherclock.model.GeneralWeatherInfo;
import com.sec.android.widgetapp.weatherclock.model.IActivityVisibleState;
import com.sec.android.widgetapp.weatherclock.model.MapCityInfo;
import com.sec.android.widgetapp.weatherclock.model.TodayWeatherInfo;
import com.sec.android.widgetapp.weatherclock.provider.accuweather.AccuWeatherResponseParser;
import com.sec.android.widgetapp.weatherclock.provider.accuweather.AccuWeatherUrlManager;
import com.sec.android.widgetapp.weatherclock.provider.accuweather.AccuweatherUiUtil;
import com.sec.android.widgetapp.weatherclock.provider.accuweather.LiveWeatherSource;
import com.sec.android.widgetapp.weatherclock.slog.SLog;

import java.io.StringReader;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.message.HeaderGroup;
import org.xml.sax.InputSource;

/**
 * The visibility flag from IActivityVisibleState is true from onCreate and onResume until onPause
 * or onDestroy. While it is false, httpHandler ignores replies and showRefreshDialog shows
 * nothing.
 */
public class WeatherClockDetail extends Activity implements IActivityVisibleState {

	/**
	 * Opened in onCreate, then closed and nulled by cleanResource during onDestroy.
	 */
	private DBHelper dbHelper;
	/**
	 * Created lazily on the first map tap and used only to read the region city list.
	 */
	private CityDBHelper citydb;

	/**
	 * Header labels of the page bound most recently; initWeatherClockView re-points them at each
	 * page it is given.
	 */
	private TextView citySelectText, detailstateText;

	/**
	 * Like all page widgets below, these refer to whichever gallery page was bound last, so
	 * setUiWithDatabaseData must run right after initWeatherClockView for the same page.
	 */
	private TextView weatherInfoText, nowTempText, lowTempText, highTempText;
	private TextView oneDayDateText, twoDayDateText, threeDayDateText,
			fourDayDateText, fiveDayDateText, sixDayDateText, todaydateText;
	private TextView oneDayLowTempText, oneDayHighTempText, twoDayLowTempText,
			twoDayHighTempText, threeDayLowTempText, threeDayHighTempText,
			fourDayLowTempText, fourDayHighTempText, fiveDayLowTempText,
			fiveDayHighTempText, sixDayLowTempText, sixDayHighTempText;
	private TextView updateText;
	private TextView oneDayText, twoDayText, threeDayText, fourDayText,
			fiveDayText, sixDayText;
	private TextView detailmorebtn;
	private TextView detailmapbtn;
	private ImageView cityListImgBtn, mUpdateBtn;
	private ImageView leftArrowImg, rightArrowImg;

	private ImageView todayTempImg;
	private ImageView oneDayWeatherImg, twoDayWeatherImg, threeDayWeatherImg;
	private ImageView fourDayWeatherImg, fiveDayWeatherImg, sixDayWeatherImg;
	private FrameLayout weatherTodayImgLayout;

	/**
	 * Forecast-day cells of the last bound page. setWebLink registers each of them in eventRegions
	 * as a touch region rather than as an ordinary click listener.
	 */
	public LinearLayout oneDaySelect, twoDaySelect, threeDaySelect,
			fourDaySelect, fiveDaySelect, sixDaySelect;

	/**
	 * Unit setting read from the database in setUiWithDatabaseData. A value of 0 shows the
	 * Fahrenheit icon and any other value the centigrade one; performMapCities reuses it for its
	 * requests.
	 */
	private int tempscale;
	private String url;
	/**
	 * Page cache indexed by gallery position, not by city. Each ViewAdapter allocates a fresh
	 * array, which drops every cached page.
	 */
	FrameLayout[] views;

	private float downXPoint = 0;
	private float downYPoint = 0;
	private float upXPoint = 0;
	private float upYPoint = 0;

	/**
	 * Non-null while a refresh or map dialog is up; both the dismiss listener and
	 * hideRefreshDialog set it back to null.
	 */
	private Dialog mRefreshDialog = null;
	private Dialog mNetworkErrorDialog = null;
	private Dialog mPopupDialog = null;

	private ViewFlipper mUpdateFlipper;
	private boolean exitFlag = false;
	/**
	 * Forecast links per day, filled by setUiWithDatabaseData from the page bound last.
	 */
	public String onedayurl = "";
	public String twodayurl = "";
	public String threedayurl = "";
	public String fourdayurl = "";
	public String fivedayurl = "";
	public String sixdayurl = "";

	// Hidden key sequence that opens the SLog dialog
	private static final String mappingKey = String.valueOf(KeyEvent.KEYCODE_VOLUME_UP)
			+ String.valueOf(KeyEvent.KEYCODE_VOLUME_UP)
			+ String.valueOf(KeyEvent.KEYCODE_VOLUME_DOWN)
			+ String.valueOf(KeyEvent.KEYCODE_VOLUME_DOWN)
			+ String.valueOf(KeyEvent.KEYCODE_VOLUME_UP)
			+ String.valueOf(KeyEvent.KEYCODE_VOLUME_DOWN);
	/**
	 * Static, so keys typed in one instance count toward the sequence in the next. onPause and a
	 * completed match both reset it.
	 */
	private static String keyBuf = ""; // Key buffer
	private TextView mSlogText = null;
	private EditText mSlogEdit = null;
	/**
	 * Copied from SLog.log_on when the dialog is created, flipped by a correct entry, and then
	 * saved through setSLog.
	 */
	private static Boolean mSlogState = false; // false: off, true: on
	private static final int SLOG_DIALOG = 999; // Slog dialog id

	/**
	 * Set in onCreate and cleared in onDestroy only by the instance it points to; setViewUri falls
	 * back to it to build a URL manager.
	 */
	public static Activity detailContext = null;
	private AccuWeatherUrlManager urlManager;
	private AccuWeatherResponseParser parser;
	private AdvancedHttpClient httpClient;
	/**
	 * Threads of in-flight requests; each request's index is its slot in this list. stopHttpThread
	 * interrupts them all and nulls the list, and the next request creates a new one.
	 */
	public ArrayList<Thread> mHttpThreads = new ArrayList<Thread>();
	/**
	 * Volatile because request callbacks read it while the main thread sets it from the dialog's
	 * button or dismissal. getDataRefresh clears it before each refresh.
	 */
	private volatile boolean mRequestCanceled = false;
	private int mSelectId;
	private AccuweatherUiUtil mUiUtil = new AccuweatherUiUtil();

	/**
	 * Posts the database write so that it runs on the main thread after httpHandler has returned.
	 */
	private Handler mSaveHandler = new Handler();

	/**
	 * Reloaded from the database by every ViewAdapter constructor; gallery positions map onto it
	 * modulo its size.
	 */
	private ArrayList<CityListItem> mCityList = null;

	/**
	 * Replaced on a configuration change and nulled by cleanResource.
	 */
	private WeatherClockGallery gallery;
	private ViewAdapter weatherAdapter = null;

	/**
	 * Location of the selected page, set by the gallery selection listener and by selectLocation.
	 * It is saved as the last location before each launch and broadcast in onPause.
	 */
	private String selLocation = null;
	/**
	 * Read by the HTTP and map paths so they skip UI work after onPause.
	 */
	boolean mIsVisible = false;

	private int weatherIdx = 0;

	/**
	 * Widget that opened this screen, taken from the launch extras and passed on to child screens
	 * and to the DETAIL_RESULT broadcast.
	 */
	private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	/**
	 * Set only when onCreate finds no saved cities. onPause then skips the result broadcast and
	 * onDestroy skips cleanResource.
	 */
	private boolean forceClosing = false;

	/**
	 * Stops performMapCities from issuing further requests and makes map replies be ignored. It is
	 * set on dialog dismissal or on a failed reply, and cleared on each map tap.
	 */
	public boolean performMapCancled = false;
	/**
	 * Static and keyed by View instance. Entries for old views stay until onCreate or
	 * onConfigurationChanged clears the map.
	 */
	private static HashMap<View, OnClickListener> eventRegions;
	/**
	 * Set when the failure toast is shown, so later failures stay quiet. It is static, so it
	 * outlives the instance; only the refresh button clears it.
	 */
	static boolean POPUP_IS_ON = false;
	/**
	 * Mirrors the NETWORK_TRY key in the config preferences. It is loaded in onResume, set with
	 * the first failure toast, and cleared by the refresh button and in onDestroy; while true,
	 * httpHandler shows no failure toast.
	 */
	static boolean NETWORK_TRY = false;
	/**
	 * When true, the next ACTION_UP that reaches onTouchEvent is treated as a tap on a forecast
	 * cell, and the flag is cleared as it is used.
	 */
	public static boolean EVENT_FLAG = false;
	/**
	 * Screen y of the gallery's top edge, measured after layout in setWebLink and used to convert
	 * touch y values between gallery and window coordinates.
	 */
	static int offset = 0;

	/**
	 * With no saved cities the screen closes at once and sends the home-resume broadcast.
	 * Otherwise it builds the gallery, whose adapter loads mCityList, and reads the widget id, the
	 * initial location and the layout choice from the extras.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dbHelper = new DBHelper(this);
		// The list is fetched twice here. A null or empty result takes the early exit, and
		// forceClosing keeps onPause and onDestroy from acting on a half-built screen.
		if (dbHelper.getAllCityList() == null
				|| dbHelper.getAllCityList().size() <= 0) {
			forceClosing = true;
			sendBroadcast(new Intent("sec.android.intent.action.HOME_RESUME"));
			this.finish();

		} else {
			detailContext = WeatherClockDetail.this;
			setContentView(R.layout.weatherclockdetail);
			// Regions of an earlier instance's pages would still answer touches here.
			eventRegions = null;

			SLog.setContext(this);
			SLog.e("", "onCreate");
			DisplayMetrics dm = new DisplayMetrics();
			this.getWindowManager().getDefaultDisplay().getMetrics(dm);
			setActivityVisibleState(true);

			this.urlManager = new AccuWeatherUrlManager(this);
			this.parser = new AccuWeatherResponseParser();
			this.httpClient = new AdvancedHttpClient();

			// Must come before the mCityList check below, because the adapter constructor is what
			// loads the list.
			weatherAdapter = new ViewAdapter(this);

			// finish does not return from onCreate, so the setup below still runs.
			if (mCityList == null || mCityList.size() < 1) {
				finish();
			}

			updateText = (TextView) findViewById(R.id.detailupdatetext);
			leftArrowImg = (ImageView) findViewById(R.id.left_arrow);
			rightArrowImg = (ImageView) findViewById(R.id.right_arrow);
			mUpdateBtn = (ImageView) findViewById(R.id.detailupdatebtn);
			mUpdateFlipper = (ViewFlipper) findViewById(R.id.detailupdateflipper);

			gallery = (WeatherClockGallery) findViewById(R.id.gallery);

			// Half-second scroll animation, two-pixel spacing, and no fading edges on either axis.
			gallery.setAnimationDuration(500);

			gallery.setSpacing(2);
			gallery.setFadingEdgeLength(0);
			gallery.setVerticalFadingEdgeEnabled(false);
			gallery.setHorizontalFadingEdgeEnabled(false);
			gallery.setAdapter(weatherAdapter);
			gallery.setOnItemSelectedListener(new OnItemSelectedListener() {

				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {

					// Positions in the first or last third of the tripled range go to the
					// gallery's setPosition, while the middle third is left alone. With 3 cities
					// the count is 9, so positions 0–2 and 6–8 call it and positions 3–5 do not.
					if (position < mCityList.size()) {

						((WeatherClockGallery) parent).setPosition(position,
								view);

					} else if (position >= (mCityList.size() * 2)) {
						((WeatherClockGallery) parent).setPosition(position,
								view);
					}
					// The modulo maps any copy back to its city: with 3 cities, position 7 selects
					// city 1.
					selLocation = mCityList
							.get(position % mCityList.size()).getLocation();
					// An entry exists only after setUiWithDatabaseData has bound a page for that
					// city; until then the footer keeps its previous text.
					if (updateTimes.get(selLocation) != null) {
						String datetimes = getString(R.string.last_update_text) + " "
								+ Util.getDateTimeString(WeatherClockDetail.this,
										updateTimes.get(selLocation));
						updateText.setText(datetimes);
					}

				}

				public void onNothingSelected(AdapterView<?> parent) {

				}
			});
			// Without extras the widget id stays invalid and the stored location is left
			// unchanged.
			Intent intent = this.getIntent();
			Bundle extras = intent.getExtras();
			if (extras != null) {
				mAppWidgetId = extras.getInt(
						AppWidgetManager.EXTRA_APPWIDGET_ID,
						AppWidgetManager.INVALID_APPWIDGET_ID);
				// Launches without "searchlocation" keep the stored location.
				Util.setLastSelectedLocation(getApplicationContext(), extras
						.getString("searchlocation", Util.getLastSelectedLocation(getApplicationContext())));
				// Defaults to 0 when the extra is absent.
				mSelectId = extras.getInt("selectLayout");
				SLog.e("tag","========="+mAppWidgetId);

			}
		}

	}

	/**
	 * Re-points every page field at the given page and registers that page's listeners and touch
	 * regions. Repeated calls for a cached page re-add its regions, and the same view key simply
	 * replaces its entry. A null view looks up only the two header labels on the activity layout.
	 */
	public void initWeatherClockView(View view) {
		if (view != null) {
			citySelectText = (TextView) view.findViewById(R.id.detailtext);
			detailstateText = (TextView) view.findViewById(R.id.detailstatetext);
			weatherInfoText = (TextView) view
					.findViewById(R.id.weatherinfotext);

			oneDayWeatherImg = (ImageView) view
					.findViewById(R.id.onedayweatherimg);
			twoDayWeatherImg = (ImageView) view
					.findViewById(R.id.twodayweatherimg);
			threeDayWeatherImg = (ImageView) view
					.findViewById(R.id.threedayweatherimg);
			fourDayWeatherImg = (ImageView) view
					.findViewById(R.id.fourdayweatherimg);
			fiveDayWeatherImg = (ImageView) view
					.findViewById(R.id.fivedayweatherimg);
			sixDayWeatherImg = (ImageView) view
					.findViewById(R.id.sixdayweatherimg);
			todayTempImg = (ImageView) view
					.findViewById(R.id.detail_today_nowtemp_img);

			weatherTodayImgLayout = (FrameLayout) view
					.findViewById(R.id.weathertodaylayout);

			todaydateText = (TextView) view.findViewById(R.id.detaildate);
			oneDayDateText = (TextView) view.findViewById(R.id.onedaydatetext);
			twoDayDateText = (TextView) view.findViewById(R.id.twodaydatetext);
			threeDayDateText = (TextView) view
					.findViewById(R.id.threedaydatetext);
			fourDayDateText = (TextView) view
					.findViewById(R.id.fourdaydatetext);
			fiveDayDateText = (TextView) view
					.findViewById(R.id.fivedaydatetext);
			sixDayDateText = (TextView) view.findViewById(R.id.sixdaydatetext);

			nowTempText = (TextView) view.findViewById(R.id.detailnowtemp);

			lowTempText = (TextView) view.findViewById(R.id.detatilnowlowtemp);
			highTempText = (TextView) view.findViewById(R.id.detailnowhightemp);
			oneDayLowTempText = (TextView) view
					.findViewById(R.id.onedaylowtemptext);
			oneDayHighTempText = (TextView) view
					.findViewById(R.id.onedayhightemptext);
			twoDayLowTempText = (TextView) view
					.findViewById(R.id.twodaylowtemptext);
			twoDayHighTempText = (TextView) view
					.findViewById(R.id.twodayhightemptext);
			threeDayLowTempText = (TextView) view
					.findViewById(R.id.threedaylowtemptext);
			threeDayHighTempText = (TextView) view
					.findViewById(R.id.threedayhightemptext);
			fourDayLowTempText = (TextView) view
					.findViewById(R.id.fourdaylowtemptext);
			fourDayHighTempText = (TextView) view
					.findViewById(R.id.fourdayhightemptext);
			fiveDayLowTempText = (TextView) view
					.findViewById(R.id.fivedaylowtemptext);
			fiveDayHighTempText = (TextView) view
					.findViewById(R.id.fivedayhightemptext);
			sixDayLowTempText = (TextView) view
					.findViewById(R.id.sixdaylowtemptext);
			sixDayHighTempText = (TextView) view
					.findViewById(R.id.sixdayhightemptext);

			oneDayText = (TextView) view.findViewById(R.id.onedaytext);
			twoDayText = (TextView) view.findViewById(R.id.twodaytext);
			threeDayText = (TextView) view.findViewById(R.id.threedaytext);
			fourDayText = (TextView) view.findViewById(R.id.fourdaytext);
			fiveDayText = (TextView) view.findViewById(R.id.fivedaytext);
			sixDayText = (TextView) view.findViewById(R.id.sixdaytext);

			cityListImgBtn = (ImageView) view
					.findViewById(R.id.citylistimgbtn);

			weatherInfoText = (TextView) view
					.findViewById(R.id.weatherinfotext);

			detailmorebtn = (TextView) view.findViewById(R.id.detailmorebt);
			detailmapbtn = (TextView) view.findViewById(R.id.detailmapbt);

			detailmorebtn.setText(R.string.more);
			detailmapbtn.setText(R.string.weather_map);

			oneDaySelect = (LinearLayout) view.findViewById(R.id.oneday_select);
			twoDaySelect = (LinearLayout) view.findViewById(R.id.twoday_select);
			threeDaySelect = (LinearLayout) view
					.findViewById(R.id.threeday_select);
			fourDaySelect = (LinearLayout) view
					.findViewById(R.id.fourday_select);
			fiveDaySelect = (LinearLayout) view
					.findViewById(R.id.fiveday_select);
			sixDaySelect = (LinearLayout) view.findViewById(R.id.sixday_select);
		} else {
			citySelectText = (TextView) findViewById(R.id.detailtext);
			detailstateText = (TextView) findViewById(R.id.detailstatetext);
		}
		// Listeners are attached after the lookups above, because setWebLink uses this page's
		// buttons and day cells.
		setEventListener();
		setWebLink();

	}

	public boolean isActivityVisible() {
		return mIsVisible;
	}

	public void setActivityVisibleState(boolean visible) {
		mIsVisible = visible;
	}

	/**
	 * Rebuilds the layout in place with fresh view references, a fresh gallery and adapter, and
	 * cleared touch regions, then reselects the location that was showing.
	 */
	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		setContentView(R.layout.weatherclockdetail);
		setActivityVisibleState(true);
		updateText = (TextView) findViewById(R.id.detailupdatetext);
		leftArrowImg = (ImageView) findViewById(R.id.left_arrow);
		rightArrowImg = (ImageView) findViewById(R.id.right_arrow);
		mUpdateBtn = (ImageView) findViewById(R.id.detailupdatebtn);
		mUpdateFlipper = (ViewFlipper) findViewById(R.id.detailupdateflipper);
		// The old gallery belongs to the discarded layout; detaching its adapter lets it drop its
		// pages.
		if (gallery != null) {
			gallery.setAdapter(null);
			gallery = null;
		}

        // Regions keyed by the old pages would still be hit-tested. The new pages register their
        // own regions as the adapter binds them.
        if(eventRegions != null)
            eventRegions.clear();

		weatherAdapter = null;
		// A new adapter re-reads the cities from the database and allocates a fresh page cache.
		weatherAdapter = new ViewAdapter(this);
		gallery = (WeatherClockGallery) findViewById(R.id.gallery);
		gallery.setAnimationDuration(500);
		gallery.setSpacing(2);
		gallery.setFadingEdgeLength(0);
		gallery.setVerticalFadingEdgeEnabled(false);
		gallery.setHorizontalFadingEdgeEnabled(false);

		gallery.setAdapter(weatherAdapter);
		gallery.setOnItemSelectedListener(new OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View v,
					int position, long id) {
				if (position < mCityList.size()) {
					((WeatherClockGallery) parent).setPosition(position, v);
				} else if (position >= (mCityList.size() * 2)) {
					((WeatherClockGallery) parent).setPosition(position, v);
				}
				selLocation = mCityList.get(
						position % mCityList.size()).getLocation();
				if (updateTimes.get(selLocation) != null) {
					String datetimes = getString(R.string.last_update_text)
							+ " "
							+ Util.getDateTimeString(WeatherClockDetail.this,
									updateTimes.get(selLocation));
					updateText.setText(datetimes);
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		// selLocation survives the rebuild. The new gallery starts at its default position until
		// this call moves it.
		selectLocation(selLocation);
	}

	/**
	 * Runs on every departure, child screens included. It saves the location when finishing and
	 * reports it to the widget unless the screen closed early. It also closes the refresh dialog,
	 * whose dismissal cancels any request in flight.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		setActivityVisibleState(false);
		setKeyBuffer("", false);      // Reset the key buffer
		SLog.e("", "onPause");

		if(isFinishing())
		{
			Util.setLastSelectedLocation(WeatherClockDetail.this, selLocation);
		}

		if (selLocation != null && !forceClosing) {
			// The broadcast and the stored widget location both carry the page that was shown when
			// the screen was left.
			Intent intent = new Intent("com.sec.android.widgetapp.weathercolco.action.DETAIL_RESULT");
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
			intent.putExtra("WEATHER_CLOCK_NEW_LOCATION", selLocation);
			sendBroadcast(intent);

			WidgetIdManager.setWidgetLocation(this, mAppWidgetId, selLocation);
		}

		hideRefreshDialog();
	}

	@Override
    protected void onStop()
    {
    	super.onStop();
    	SLog.e("", "onStop");
    }
	/**
	 * Reloads the quiet-failure flag and rebuilds the pages once when Util reports the date format
	 * not yet applied. It then reselects the current location, or the last saved one.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences prefs = getSharedPreferences("config", MODE_PRIVATE);
		// Restores the flag from preferences. The refresh button and onDestroy clear it there, and
		// the first failure toast sets it.
		NETWORK_TRY = prefs.getBoolean("NETWORK_TRY", false);
		setActivityVisibleState(true);
		SLog.setContext(this);
		// When Util.getDateFormatApplied reports false, the adapter is rebuilt once. The flag is then set
		// so the next resume skips the rebuild.
		if(!Util.getDateFormatApplied(this)) {
			Util.setDateFormatApplied(this, true);
			gallery.setAdapter(null);
			weatherAdapter = null;
			weatherAdapter = new ViewAdapter(this);
			gallery.setAdapter(weatherAdapter);
		}

		// A null or empty selection falls back to the location saved before the last launch or
		// finish.
		if (selLocation != null && !selLocation.equals("")) {
			selectLocation(selLocation);
		} else {
			selectLocation(Util.getLastSelectedLocation(this.getApplicationContext()));
		}
	}

	/**
	 * Pending handler messages are removed before the dialogs close, so the map timeout cannot
	 * toast after this point. Threads are then interrupted and the quiet-failure flag is reset for
	 * the next launch.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		setActivityVisibleState(false);
		httpHandler.removeCallbacksAndMessages(null);
		mapHandler.removeCallbacksAndMessages(null);
		hideAllDialog();
		stopHttpThread();
		SharedPreferences prefs = getSharedPreferences("config", MODE_PRIVATE);
		Editor edit = prefs.edit();
		edit.putBoolean("NETWORK_TRY", false);
		edit.commit();
		// Skipped after the early exit in onCreate.
		if(!forceClosing) {
			cleanResource();
		}
		// The statics let go of this instance and its pages; a newer instance keeps its own.
		if (detailContext == this) {
			detailContext = null;
			eventRegions = null;
		}
	}

	/**
	 * Only ACTION_UP is examined, and only while EVENT_FLAG is set. The event is always passed on
	 * to the superclass as well.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent motionEvent) {

		switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_UP:
			if (EVENT_FLAG) {
				EVENT_FLAG = false;
				// The screen gets window coordinates, checkEventRegion expects gallery ones.
				motionEvent.offsetLocation(0, -offset);
				// With offset 150 and a touch at window y 400, the event becomes y 250, and
				// checkEventRegion adds 150 back before comparing it with the screen rectangles.
				checkEventRegion(motionEvent, true);
			}
			break;
		}
		return super.onTouchEvent(motionEvent);
	}

	/**
	 * Hit-tests a touch against every registered forecast cell, using each view's on-screen
	 * rectangle. For a click, the first hit plays the click sound, runs its listener and returns.
	 * Without a click, every hit is marked pressed. Nothing happens while the map is null.
	 */
	public static void checkEventRegion(MotionEvent motionEvent,
			boolean isClicked) {
		if (eventRegions != null) {
			float x = motionEvent.getX();
			// Callers pass gallery-relative y. Adding offset converts it to the screen coordinates
			// that getGlobalVisibleRect returns.
			float y = motionEvent.getY() + offset;

			for (View v : eventRegions.keySet()) {
				Rect r = new Rect();
				v.getGlobalVisibleRect(r);
				SLog.e("@@@", r.left+" "+r.top+" "+r.right+" "+r.bottom+" "+x+" "+y);
				// The comparisons are strict, so a touch exactly on a cell's edge hits nothing.
				if (r.top < y && r.bottom > y && r.left < x && r.right > x) {
					if (isClicked) {
						v.playSoundEffect(SoundEffectConstants.CLICK);
						eventRegions.get(v).onClick(v);
						return;
					}
					v.setPressed(true);
				}
			}
		}
	}

	/**
	 * Matches by view id rather than by position. Every page inflates the same layout, so several
	 * regions share an id and only the one holding focus is acted on. Returns true when such a
	 * region was found, whether clicked or only pressed.
	 */
	public static boolean checkEventRegion(View v, boolean isClicked) {

		if (eventRegions != null) {
			int id = v.getId();
			for (View eventRegion : eventRegions.keySet()) {
				int eid = eventRegion.getId();
				if (eid == id) {
					if (eventRegion.hasFocus() == true) {
						if (isClicked) {
							eventRegion.playSoundEffect(SoundEffectConstants.CLICK);
							eventRegions.get(eventRegion).onClick(eventRegion);

						} else {
							eventRegion.setPressed(true);
						}
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Creates the map on first use; registering the same view again replaces its listener.
	 */
	public void setOnClickRegion(View v, OnClickListener clicker) {
		if (eventRegions == null) {
			eventRegions = new HashMap<View, OnClickListener>();
		}
		eventRegions.put(v, clicker);
	}

	// DESC:Clean Resource
	public void cleanResource() {
		// Detaches listeners, empties the flipper and the today-image container, closes the
		// database and clears pending handler messages, nulling each reference as it goes.
		if (mUpdateBtn != null) {
				mUpdateBtn.setOnClickListener(null);
				mUpdateBtn = null;
		}
		if (oneDaySelect != null) {
			oneDaySelect.setOnClickListener(null);
		}
		if (twoDaySelect != null) {
			twoDaySelect.setOnClickListener(null);
		}
		if (threeDaySelect != null) {
			threeDaySelect.setOnClickListener(null);
		}
		if (fourDaySelect != null) {
			fourDaySelect.setOnClickListener(null);
		}
		if (fiveDaySelect != null) {
			fiveDaySelect.setOnClickListener(null);
		}
		if (sixDaySelect != null) {
			sixDaySelect.setOnClickListener(null);
		}
		if (gallery != null) {
			gallery.setOnItemSelectedListener(null);
			gallery = null;
		}
		weatherAdapter = null;
		if (mUpdateFlipper != null) {
			mUpdateFlipper.removeAllViews();
			mUpdateFlipper = null;
		}
		leftArrowImg = null;
		rightArrowImg = null;
		mUpdateBtn = null;
		detailmorebtn = null;
		detailmapbtn = null;
		if (weatherTodayImgLayout != null) {
			weatherTodayImgLayout.removeAllViews();
			weatherTodayImgLayout = null;
		}
		oneDayWeatherImg = null;
		twoDayWeatherImg = null;
		threeDayWeatherImg = null;
		fourDayWeatherImg = null;
		fiveDayWeatherImg = null;
		sixDayWeatherImg = null;
		todayTempImg = null;
		cityListImgBtn = null;
		weatherInfoText = null;
		nowTempText = null;
		lowTempText = null;
		highTempText = null;
		oneDayLowTempText = null;
		oneDayHighTempText = null;
		twoDayLowTempText = null;
		twoDayHighTempText = null;
		threeDayLowTempText = null;
		threeDayHighTempText = null;
		fourDayLowTempText = null;
		fourDayHighTempText = null;
		fiveDayLowTempText = null;
		fiveDayHighTempText = null;
		sixDayLowTempText = null;
		sixDayHighTempText = null;
		updateText = null;
		todaydateText = null;
		oneDayDateText = null;
		twoDayDateText = null;
		threeDayDateText = null;
		fourDayDateText = null;
		fiveDayDateText = null;
		sixDayDateText = null;
		oneDayText = null;
		twoDayText = null;
		threeDayText = null;
		fourDayText = null;
		fiveDayText = null;
		sixDayText = null;
		// Closed after onDestroy has already interrupted the request threads.
		dbHelper.close();
		dbHelper = null;
		citydb = null;
		urlManager = null;
		parser = null;
		mRefreshDialog = null;
		mNetworkErrorDialog = null;
		mPopupDialog = null;
		httpClient = null;
		if (mSaveHandler != null) {
			mSaveHandler.removeCallbacksAndMessages(null);
			mSaveHandler = null;
		}
		mUiUtil = null;
		// Pending map timeouts are dropped before the handler is released.
		if (mapHandler != null) {
			mapHandler.removeCallbacksAndMessages(null);
			mapHandler = null;
		}
		cities = null;
		mapitem = null;
		updateTimes = null;
	}

	/**
	 * Appends each key code to the static buffer and opens the log dialog once the buffer equals
	 * the volume sequence exactly. The key is always passed on to the superclass too.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		SLog.d("Tag", ">>>>> key down <<<<<<<< : " + keyCode);

		setKeyBuffer(String.valueOf(keyCode), true);

		if (getKeyBuffer().equals(mappingKey)) {
			showDialog(SLOG_DIALOG);
			setKeyBuffer("", false);
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Builds the log dialog for SLOG_DIALOG; other ids go to the superclass. The dialog shows the
	 * current log state. OK toggles the state only when the entered text matches the fixed code,
	 * then saves the state and clears the field.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case SLOG_DIALOG: {
			LayoutInflater factory = LayoutInflater
					.from(this);
			final View slogView = factory.inflate(
					R.layout.slog_dialog, null);
			mSlogText = (TextView) slogView.findViewById(R.id.username_view);
			mSlogEdit = (EditText) slogView.findViewById(R.id.username_edit);
			// Read only when the dialog is first built. showDialog reuses the dialog on later
			// openings, so the state shown after that comes from the toggles below.
			mSlogState = SLog.log_on;

			if (mSlogText != null) {
				if (true == mSlogState) {
					mSlogText.setText("SLog State : On");
				} else {
					mSlogText.setText("SLog State : Off");
				}
			}

			dialog = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle("SLog")
					.setView(slogView)
					.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									if (mSlogEdit != null && mSlogText != null) {

										// A wrong entry shows an error toast and leaves the state
										// unchanged, though the state is still saved below.
										if (mSlogEdit.getText().toString()
												.equals("1234567890")) {
											if (false == mSlogState) {
												mSlogState = true;
												mSlogText
														.setText("SLog State : On");

												Toast.makeText(getBaseContext(),
														"Log On",
														Toast.LENGTH_SHORT)
														.show();
											} else {
												mSlogState = false;
												mSlogText
														.setText("SLog State : Off");

												Toast.makeText(getBaseContext(),
														"Log Off",
														Toast.LENGTH_SHORT)
														.show();
											}
										} else {
											Toast.makeText(getBaseContext(),
													"Error",
													Toast.LENGTH_SHORT).show();
										}

										setSLog(mSlogState);
										mSlogEdit.setText("");
									}
									dialog.dismiss();

								}
							})
					.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									dialog.dismiss();

								}
							}).create();

			return dialog;
		}
		}
		return super.onCreateDialog(id);
	}

	/**
	 * This function adds key pad code to buffer and set key buffer.
	 * 
	 * @param keyCode
	 * @param append
	 */
	private void setKeyBuffer(String keyCode, boolean append) {
		if (true == append) {
			keyBuf += keyCode;
		} else {
			keyBuf = keyCode;
		}

		// Six two-digit codes make the sequence 12 characters long, and the buffer is cleared once
		// it passes 13. One stray volume key before the sequence brings it to 14 characters and
		// empties it, so the full sequence must then be entered again.
		if (keyBuf.length() > mappingKey.length() + 1)
			keyBuf = "";
	}

	/**
	 * This function gets key buffer.
	 * 
	 * @return Key buffer
	 */
	private String getKeyBuffer() {
		return keyBuf;
	}

	/**
	 * This function set SLog related data.
	 * 
	 * @param log_on
	 */
	private void setSLog(boolean log_on) {
		/* Save current SLog State */
		SharedPreferences prefs_slog = getSharedPreferences("prefs_slog", MODE_PRIVATE);
		// Saves the state under slog_on in its own preferences file and applies it to SLog
		// immediately.
		SharedPreferences.Editor editor_slog = prefs_slog.edit();
		editor_slog.putBoolean("slog_on", log_on);
		editor_slog.commit();
		SLog.log_on = log_on;
	}

	/**
	 * Refreshes the selected location when a network is available; otherwise it only shows a
	 * toast.
	 */
	private void dataUpdate() {

		if (!Util.checkNetwork(this)) {
			Util.toast(this, R.string.message_network_unavailable);
		} else {
			getDataRefresh(selLocation);
		}
	}

	/**
	 * Builds the web link for the selected location. Home and more links need index 0. Day links
	 * pass the index through, and the forecast cells set it from 2 to 7. Any other combination
	 * returns null.
	 */
	Uri setViewUri(Context context, String tag, int index) {
		AccuweatherUiUtil uiUtil = new AccuweatherUiUtil();
		Uri viewUri = null;

		// Needed once cleanResource has nulled the manager.
		if(urlManager == null)
			urlManager = new AccuWeatherUrlManager(detailContext);

		if (tag.equals("DETAIL_HOME") && index == 0) {
			viewUri = urlManager.makeQuickViewUri(uiUtil.getLanguageString(context), selLocation);
		}
		else if (tag.equals("DETAIL_MORE") && index == 0) {
			viewUri = urlManager.makeMoreViewUri(uiUtil.getLanguageString(context), selLocation);
		}
		else if (tag.equals("DETAIL_DAY")) {
			viewUri = urlManager.makeDetailViewUri(uiUtil.getLanguageString(context), selLocation, index);
		}

		return viewUri;
	}

	/**
	 * Setting all listener About this Class
	 */
	private void setEventListener() {

		/** This button is move to Accuweather web site */
		ImageView logoImage = (ImageView) findViewById(R.id.detailacculogo);
		// The logo and the refresh button are looked up on the activity layout, so every page bind
		// re-sets the same two listeners.
		logoImage.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				try {
					Uri uri = setViewUri(WeatherClockDetail.this, "DETAIL_HOME", 0);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				} catch (Exception e) {
					// A failed launch only prints a stack trace.
					e.printStackTrace();
				}
			}
		});
		// A manual refresh clears NETWORK_TRY in memory and in preferences, and POPUP_IS_ON, so a
		// new failure can show its toast again.
		mUpdateBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				SharedPreferences prefs = getSharedPreferences("config", MODE_PRIVATE);
				Editor edit = prefs.edit();
				edit.putBoolean("NETWORK_TRY", false);
				edit.commit();
				NETWORK_TRY = false;
				POPUP_IS_ON = false;
				// Runs after both flags are cleared, so a failure in this refresh can toast again.
				dataUpdate();
			}
		});
	}

	/** Created here too: a selection can be reported before the first page is bound. */
	private HashMap<String, String> updateTimes = new HashMap<String, String>();

	String mapLocation;
	MapCityInfo mapitem;

	/**
	 * Disables the refresh button and flipper while the dialog is up; stopRefreshAnimation
	 * re-enables them from the dismiss listener.
	 */
	private void startUpdateAnimation() {
		mUpdateBtn.setEnabled(false);
		mUpdateFlipper.setEnabled(false);
		mUpdateFlipper.setVisibility(View.VISIBLE);
		mUpdateFlipper.startFlipping();
	}

	/**
	 * Re-enables the refresh controls after a dialog closes, looking the views up again if
	 * cleanResource nulled them.
	 */
	private void stopRefreshAnimation() {
		int attempts = 5;
		// Look the views up again if they were released
		if(mUpdateFlipper == null || mUpdateBtn == null)
		{
			// attempts is decremented before the test and starts at 5, so the loop looks the views
			// up at most four times.
			while((mUpdateFlipper == null || mUpdateBtn == null) && (--attempts > 0))
			{
				mUpdateFlipper = (ViewFlipper) findViewById(R.id.detailupdateflipper);
				mUpdateBtn = (ImageView) findViewById(R.id.detailupdatebtn);
			}
		}
		// If either view is still missing, nothing changes.
		if (mUpdateFlipper != null && mUpdateBtn != null) {
			mUpdateFlipper.setEnabled(true);
			mUpdateBtn.setEnabled(true);
			mUpdateFlipper.stopFlipping();
		}
	}

	/**
	 * Interrupts every request thread and drops the list. It shares the activity lock with
	 * deleteMe and with the list additions, so the list cannot change while it is being iterated.
	 */
	private synchronized void stopHttpThread() {
		if (mHttpThreads != null) {
			if (mHttpThreads.size() > 0) {
				for (Thread thread : mHttpThreads) {
					if (thread != null)
						thread.interrupt();
				}
			}
			// Later requests create a new list, so their indexes start again at 0.
			mHttpThreads = null;
		}
	}

	/**
	 * Fills the page bound last with the saved city name and the stored today and six-day forecast
	 * for selLoc. Weekday labels step forward from the date in the city's time zone, while date
	 * labels step a separate calendar. Any exception stops the filling and leaves the rest of the
	 * page as inflated.
	 */
	public void setUiWithDatabaseData(String selLoc) {

		ArrayList<CityListItem> list = dbHelper.getAllCityList();
		// There is no break, so if two entries share the location the last one's name wins.
		for (CityListItem item : list) {
			if (item.getLocation().equals(selLoc)) {
				citySelectText.setText(item.getCityName());
				detailstateText.setText(item.getState());
			}
		}

		try {
			DetailWeatherInfo info = dbHelper
					.getMainWeatherInfo(selLoc);
			DetailWeatherInfo detailinfo = dbHelper.getDetailWeatherInfo(selLoc);
			TodayWeatherInfo todayinfo = info.getTodayWeatherInfo();
			TodayWeatherInfo detailtodayinfo = detailinfo.getTodayWeatherInfo();
			tempscale = dbHelper.getTempScaleSetting();

			// Nothing is filled when the main record has no today part; every value shown comes
			// from the detail record.
			if (todayinfo != null) {
				url = detailtodayinfo.getUrl();

				if (list != null && list.size() > 0) {
					// The arrows appear only when there is more than one city to swipe to.
					if (list.size() < 2) {
						leftArrowImg.setVisibility(View.GONE);
						rightArrowImg.setVisibility(View.GONE);
					} else {
						leftArrowImg.setVisibility(View.VISIBLE);
						rightArrowImg.setVisibility(View.VISIBLE);
					}
				}

				// Calendar in the city's own time zone, set to the stored detail date in
				// milliseconds, so the weekday is local to the city.
				Calendar cal = Calendar.getInstance(TimeZone
						.getTimeZone(todayinfo.getTimeZone()));
				TodayWeatherInfo detailtoday = detailinfo
						.getTodayWeatherInfo();
				cal.setTimeInMillis(Long
						.valueOf(detailtoday.getDate()));
				// The trailing space is part of the label.
				todaydateText.setText(makeTodayDate(cal) + " ");
				setTodayWeatherImg(detailtoday.getIconNum());
				// Records when this city was last updated; the selection listener reads this for
				// the footer text.
				updateTimes.put(selLoc, detailtoday.getUpdateDate());
				// Converts from the stored scale to the current setting. The forecast days below
				// also use today's stored scale.
				nowTempText.setText(Util.convertTemp(detailtoday.getTempScale(), tempscale, detailtoday
						.getCurrentTemp(), false));
				highTempText.setText(Util.convertTemp(detailtoday.getTempScale(), tempscale, detailtoday
						.getHighTemp(), false));
				lowTempText.setText(Util.convertTemp(detailtoday.getTempScale(), tempscale, detailtoday
						.getLowTemp(), false));
				weatherInfoText.setText(getWeatherText(detailtoday.getIconNum()));

				// Forecast dates show month and day only, formatted in the device's default time
				// zone.
				DateFormat monthDayFormat = new SimpleDateFormat(
						"MM/dd");

				GeneralWeatherInfo oneday = detailinfo
						.getForecastInfo(0);
				Calendar forecastCal = Calendar.getInstance();
				// Day of month without padding, taken from the city calendar, for example "5".
				String dayOfMonth = String.format("%te", cal);
				forecastCal.set(Calendar.DATE, Integer
						.parseInt(dayOfMonth));
				forecastCal.setTime(new Date(cal.get(Calendar.YEAR), cal
						.get(Calendar.MONTH), Integer.parseInt(dayOfMonth)));
				// Both calendars advance one day before each forecast slot, so slot 0 shows
				// tomorrow; a Friday city date gives SAT for slot 0.
				cal.add(Calendar.DATE, 1);
				forecastCal.add(Calendar.DATE, 1);
				oneDayText.setText(getDayOfWeek(oneDayText, cal
						.get(Calendar.DAY_OF_WEEK), DateUtils.LENGTH_MEDIUM));
				oneDayDateText.setText(monthDayFormat
						.format(forecastCal.getTime()));
				oneDayWeatherImg.setImageResource(mUiUtil
						.getSmallImage(oneday.getIconNum()));
				oneDayHighTempText.setText(Util.convertTemp(detailtoday.getTempScale(), tempscale, oneday
						.getHighTemp(), false));
				oneDayLowTempText.setText(Util.convertTemp(detailtoday.getTempScale(), tempscale, oneday
						.getLowTemp(), false));
				this.onedayurl = oneday.getUrl();

				GeneralWeatherInfo twoday = detailinfo
						.getForecastInfo(1);
				cal.add(Calendar.DATE, 1);
				forecastCal.add(Calendar.DATE, 1);
				twoDayText.setText(getDayOfWeek(twoDayText, cal
						.get(Calendar.DAY_OF_WEEK), DateUtils.LENGTH_MEDIUM));

				twoDayDateText.setText(monthDayFormat
						.format(forecastCal.getTime()));
				twoDayWeatherImg.setImageResource(mUiUtil
						.getSmallImage(twoday.getIconNum()));
				twoDayHighTempText.setText(Util.convertTemp(detailtoday.getTempScale(), tempscale, twoday
						.getHighTemp(), false));
				twoDayLowTempText.setText(Util.convertTemp(detailtoday.getTempScale(), tempscale, twoday
						.getLowTemp(), false));
				this.twodayurl = twoday.getUrl();

				GeneralWeatherInfo threeday = detailinfo
						.getForecastInfo(2);
				cal.add(Calendar.DATE, 1);
				forecastCal.add(Calendar.DATE, 1);
				threeDayText.setText(getDayOfWeek(threeDayText, cal
						.get(Calendar.DAY_OF_WEEK), DateUtils.LENGTH_MEDIUM));
				threeDayDateText.setText(monthDayFormat.format(forecastCal
						.getTime()));
				threeDayWeatherImg.setImageResource(mUiUtil
						.getSmallImage(threeday.getIconNum()));
				threeDayHighTempText.setText(Util.convertTemp(detailtoday.getTempScale(), tempscale, threeday
						.getHighTemp(), false));
				threeDayLowTempText.setText(Util.convertTemp(detailtoday.getTempScale(), tempscale, threeday
						.getLowTemp(), false));
				this.threedayurl = threeday.getUrl();

				GeneralWeatherInfo fourday = detailinfo
						.getForecastInfo(3);
				cal.add(Calendar.DATE, 1);
				forecastCal.add(Calendar.DATE, 1);
				fourDayText.setText(getDayOfWeek(fourDayText, cal
						.get(Calendar.DAY_OF_WEEK), DateUtils.LENGTH_MEDIUM));
				fourDayDateText.setText(monthDayFormat.format(forecastCal
						.getTime()));
				fourDayWeatherImg.setImageResource(mUiUtil
						.getSmallImage(fourday.getIconNum()));
				fourDayHighTempText.setText(Util.convertTemp(detailtoday.getTempScale(), tempscale, fourday
						.getHighTemp(), false));
				fourDayLowTempText.setText(Util.convertTemp(detailtoday.getTempScale(), tempscale, fourday
						.getLowTemp(), false));
				this.fourdayurl = fourday.getUrl();

				GeneralWeatherInfo fiveday = detailinfo
						.getForecastInfo(4);
				cal.add(Calendar.DATE, 1);
				forecastCal.add(Calendar.DATE, 1);
				fiveDayText.setText(getDayOfWeek(fiveDayText, cal
						.get(Calendar.DAY_OF_WEEK), DateUtils.LENGTH_MEDIUM));
				fiveDayDateText.setText(monthDayFormat.format(forecastCal
						.getTime()));
				fiveDayWeatherImg.setImageResource(mUiUtil
						.getSmallImage(fiveday.getIconNum()));
				fiveDayHighTempText.setText(Util.convertTemp(detailtoday.getTempScale(), tempscale, fiveday
						.getHighTemp(), false));
				fiveDayLowTempText.setText(Util.convertTemp(detailtoday.getTempScale(), tempscale, fiveday
						.getLowTemp(), false));
				this.fivedayurl = fiveday.getUrl();

				GeneralWeatherInfo sixday = detailinfo
						.getForecastInfo(5);
				cal.add(Calendar.DATE, 1);
				forecastCal.add(Calendar.DATE, 1);
				sixDayText.setText(getDayOfWeek(sixDayText, cal
						.get(Calendar.DAY_OF_WEEK), DateUtils.LENGTH_MEDIUM));

				sixDayDateText.setText(monthDayFormat
						.format(forecastCal.getTime()));
				sixDayWeatherImg.setImageResource(mUiUtil
						.getSmallImage(sixday.getIconNum()));
				sixDayHighTempText.setText(Util.convertTemp(detailtoday.getTempScale(), tempscale, sixday
						.getHighTemp(), false));
				sixDayLowTempText.setText(Util.convertTemp(detailtoday.getTempScale(), tempscale, sixday
						.getLowTemp(), false));
				this.sixdayurl = sixday.getUrl();

				if (tempscale == 0) {
					todayTempImg.setImageResource(R.drawable.fahrenheit_big);
				} else {
					todayTempImg.setImageResource(R.drawable.centigrade_big);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the header date from the system date-format setting and the device language. Japanese
	 * and Korean put the day before the month only for dd-MM-yyyy and end with the weekday in
	 * brackets; other languages lead with the upper-cased weekday. Returns null when the locale
	 * reports no language.
	 */
	String makeTodayDate(Calendar cal) {
		String dateFormatString = Settings.System.getString(
				this.getContentResolver(),
				Settings.System.DATE_FORMAT);

		// This fallback matches the MM-dd-yyyy branches below, because the comparisons ignore
		// case.
		if (dateFormatString == null || dateFormatString.length() == 0) {
			dateFormatString = "mm-dd-yyyy";
		}

		// Medium-length names, such as Mar and Fri in English.
		String month = DateUtils.getMonthString(cal
				.get(Calendar.MONTH), DateUtils.LENGTH_MEDIUM);
		String dayString = DateUtils.getDayOfWeekString(cal
				.get(Calendar.DAY_OF_WEEK), DateUtils.LENGTH_MEDIUM);

		// Suffixes placed after the day number and after the year.
		String day = getResources().getString(R.string.date_text);
		String year = getResources().getString(R.string.year_text);

		Locale deviceLang;
		String langCode;
		String date = null;
		deviceLang = getBaseContext().getResources().getConfiguration().locale;
		langCode = deviceLang.getLanguage();

		if (langCode != null) {
			if (langCode.toLowerCase().startsWith("ja")
					|| langCode.toLowerCase().startsWith("ko")) {
				// Japanese and Korean: day, month, then the weekday in brackets
				if (dateFormatString.equalsIgnoreCase("dd-MM-yyyy"))
                {
					date = String.format("%te%s %s %s%s%s", cal, day, month, "(", dayString.toUpperCase(), ")");
				} else if (dateFormatString
						.equalsIgnoreCase("MM-dd-yyyy"))
				{
					date = String.format("%s %te%s %s%s%s", month, cal, day, "(", dayString.toUpperCase(), ")");
				} else
                {
					date = String.format("%s %te%s %s%s%s", month, cal, day, "(", dayString.toUpperCase(), ")");
				}
			} else
            {
				// Other languages: the weekday comes first
				if (dateFormatString
						.equalsIgnoreCase("dd-MM-yyyy"))
				{
					// For Friday the 5th of March in English this gives FRI, then 5 with the day
					// suffix, then Mar.
					date = String.format("%s %te%s %s", dayString
							.toUpperCase(), cal, day, month);
				} else if (dateFormatString
						.equalsIgnoreCase("MM-dd-yyyy"))
				{
					date = String.format("%s %s %te%s", dayString
							.toUpperCase(), month, cal, day);
				} else if (dateFormatString
						.equalsIgnoreCase("yyyy-MM-dd"))
				{
					date = String.format("%s %te%s %s", dayString
							.toUpperCase(), cal, day, month);
				} else
				{
					// Any other format, including year-first ones other than exactly yyyy-MM-dd,
					// adds the year with its suffix before the month and day.
					date = String.format("%s %tY%s %s %te%s", dayString
							.toUpperCase(), cal, year, month, cal, day);
				}
			}
		}
		return date;
	}

	/**
	 * Clears the cancel flag, which an earlier dialog dismissal leaves set, before starting a new
	 * request.
	 */
	public void getDataRefresh(String location) {
		mRequestCanceled = false;
		performNetworkAccess(location);
	}

	// DESC: process entire http access sequence. get and parse to save DB.
	// Param; location
	private void performNetworkAccess(final String location) {

		// Builds the detail URL for the location with the current unit setting and starts one HTTP
		// thread.
		HeaderGroup headers = urlManager.makeHeader();
		int tempscale = dbHelper.getTempScaleSetting();
		URL url = urlManager
				.makeUrlForGetDetailData(location, tempscale);
		// A null URL does nothing at all, not even show the dialog.
		if (url != null) {
			SLog.e("", url.toString());
			showRefreshDialog();
			if (mHttpThreads == null) {
				mHttpThreads = new ArrayList<Thread>();
			}


			// The index is the list size before adding. deleteMe later clears that position.
			Thread thread = httpClient.get(mHttpThreads.size(),
					WeatherClockDetail.this, url, headers,
					new HttpResponseHandler() {

						@Override
						public void onReceive(int index, int statusCode,
								String responseStatus, String responseBody) {
							super.onReceive(index, statusCode, responseStatus, responseBody);
							// A cancelled request drops its reply and leaves its slot in
							// mHttpThreads as it is.
							if (!mRequestCanceled) {
								Message msg = Message.obtain();
								Bundle datas = new Bundle();
								datas.putInt("RESPONSE_CODE", statusCode);
								datas.putString("LOCATION", location);
								datas.putString("RESPONSE_BODY", responseBody);
								msg.setData(datas);
								// hide keeps the dialog object and does not run the dismiss
								// listener, so the request is not marked cancelled before
								// httpHandler sees the reply.
								if (mRefreshDialog != null)
									mRefreshDialog.hide();
								// Hands the status, location and body to httpHandler so they are
								// processed on the main thread.
								httpHandler.sendMessage(msg);
								deleteMe(index);
							}
						}

					});
			// The thread is added after get returns, under the activity lock it shares with
			// deleteMe and stopHttpThread.
			synchronized (this) {
				mHttpThreads.add(thread);
			}
		}
	}

	/**
	 * Called from request callbacks once a reply has been handed on.
	 */
	public synchronized void deleteMe(int i) {
		if (mHttpThreads != null) {
			// Indexes past the end of the list are ignored. The entry is cleared, not removed, so
			// the positions that later requests were given stay valid.
			if (mHttpThreads.size() > i)
				mHttpThreads.set(i, null);
		}
	}

	/**
	 * Processes replies on the main thread while the screen is visible and the request is not
	 * cancelled. A 200 whose body does not parse counts as failure code -1. On failure the dialog
	 * closes, and one toast is shown; no further toast appears until the refresh button clears
	 * both flags.
	 */
	Handler httpHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if (isActivityVisible() && !mRequestCanceled)
			{
				Bundle responseBundle = msg.getData();
				String location = responseBundle.getString("LOCATION");
				String responseBody = responseBundle.getString("RESPONSE_BODY");
				int responseCode = responseBundle.getInt("RESPONSE_CODE");

				if (responseCode == 200) {
						// A successful parse leaves the dialog up; the posted save step closes it.
						if (!parseResponseAndSave2DB(location, responseBody)) {
							responseCode = -1;
						}
				}

				if (responseCode != 200) {
					hideRefreshDialog();
					if (!POPUP_IS_ON && !NETWORK_TRY) {

						POPUP_IS_ON = true;

						SharedPreferences prefs = getSharedPreferences("config", MODE_PRIVATE);
						Editor edit = prefs.edit();
						edit.putBoolean("NETWORK_TRY", true);
						edit.commit();
						NETWORK_TRY = true;

						Util.toast(WeatherClockDetail.this, R.string.message_network_connnection_failed);
					}
				}
			}
		}
	};


	/**
	 * Runs the map timeout. The send message arms it; the timeout message fails the load if
	 * results are still missing; a completed or dismissed load removes it.
	 */
	Handler mapHandler = new Handler() {
		public void handleMessage(Message msg) {
			if(mapweather == null)
				mapweather = new ArrayList<MapCityInfo>();

			// -81200: map request sent, -82100: map request timed out
			if(msg.what == -81200){
				if(mapHandler != null)
					mapHandler.sendEmptyMessageDelayed(-82100, 90000);
			}
			else if(msg.what == -82100)
			{
				// With 11 cities and 9 results at that moment, the dialog closes and a failure
				// toast appears. A complete set has already removed this message.
				if (mapweather == null || mapweather.size() < cities.size()) {
					hideRefreshDialog();
					Util.toast(WeatherClockDetail.this, R.string.message_network_connnection_failed);
				}
			}
		}
	};

	/**
	 * Dismisses every dialog on destruction and ignores any dismiss failure.
	 */
	private void hideAllDialog()
	{
		hideRefreshDialog();

		if (mNetworkErrorDialog != null) {
			try{
				mNetworkErrorDialog.dismiss();
			}catch(Exception e){}
		}
		if (mPopupDialog != null) {
			try{
				mPopupDialog.dismiss();
			}catch(Exception e){}
		}
	}

	/**
	 * Shows the progress dialog and starts the button animation, with at most one dialog at a
	 * time. Its button stops the threads and cancels the request. Its dismissal also cancels any
	 * map load, removes the map timeout, restores the button and lets the screen sleep again.
	 */
	private void showRefreshDialog() {
		// Keeps the screen on while work is pending; the dismiss listener clears the flag.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (isActivityVisible()) {
			SLog.e("", " RefreshDialog Show! ");
			if (mRefreshDialog == null) {
				mRefreshDialog = CommonDialog.showDialog(this, 1007, new DialogInteraction() {

					public void click(int btnId) {
						stopHttpThread();
						mRequestCanceled  = true;
					}
				});
				mRefreshDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

					public void onDismiss(DialogInterface dialog) {
						stopHttpThread();
						mRefreshDialog = null;
						mRequestCanceled  = true;
						performMapCancled = true;
						if (mapHandler != null) {
							mapHandler.removeMessages(-82100);
						}
						stopRefreshAnimation();

						WeatherClockDetail.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					}
				});
				startUpdateAnimation();
				mRefreshDialog.show();


			}
		}
	}

	/**
	 * Dismissing here runs the dismiss listener, so this also stops the threads and cancels
	 * requests.
	 */
	private void hideRefreshDialog() {
		if (mRefreshDialog != null) {

			try{
				mRefreshDialog.dismiss();
			}catch(Exception e){}

			// Nulled immediately, so a second call does nothing.
			mRefreshDialog = null;
		}
	}

	/**
	 * Replaces the today-image area with the layout chosen for the icon code.
	 */
	private void setTodayWeatherImg(int wCode) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout view = (RelativeLayout) inflater.inflate(findLayoutId(wCode), null);
		weatherTodayImgLayout.removeAllViews();
		weatherTodayImgLayout.addView(view);
	}

	/**
	 * Groups icon codes onto shared layouts; for example, codes 39, 40, 12 and 13 all use
	 * w_state_04.
	 */
	private int findLayoutId(int wCode) {
		int id = 0;
		switch (wCode) {
		
		case 1:
		case 2:
			id = R.layout.w_state_00;
			break;
		
		case 39:
		case 40:
		case 12:
		case 13:
			id = R.layout.w_state_04;
			break;
		case 14:
			id = R.layout.w_state_05;
			break;
		case 41:
		case 42:
		case 15:
			id = R.layout.w_state_06;
			break;
		case 16:
		case 17:
			id = R.layout.w_state_07;
			break;
		case 18:
			id = R.layout.w_state_08;
			break;
		case 43:
		case 19:
			id = R.layout.w_state_09;
			break;
		case 20:
		case 21:
			id = R.layout.w_state_10;
			break;
		case 23:
		case 22:
		case 44:
			id = R.layout.w_state_11;
			break;
		case 26:
		case 24:
		case 25:
			id = R.layout.w_state_12;
			break;
		case 31:
			id = R.layout.w_state_15;
			break;
		case 32:
			id = R.layout.w_state_16;
			break;
		case 36:
		case 35:
		case 34:
		case 37:
			id = R.layout.w_state_18;
			break;
		case 38:
			id = R.layout.w_state_19;
			break;
		case 3:
		case 4:
		case 5:
			id = R.layout.w_state_01;
			break;
		case 11:
			id = R.layout.w_state_03;
			break;
		case 6:
		case 7:
		case 8:
			id = R.layout.w_state_02;
			break;
		case 29:
			id = R.layout.w_state_13;
			break;
		case 33:
			id = R.layout.w_state_17;
			break;
		case 30:
			id = R.layout.w_state_14;
			break;
		// Codes not listed, such as 9, 10, 27 or 28, use the same layout as codes 1 and 2.
		default:
			id = R.layout.w_state_00;
			break;
		}
		return id;
	}

	/**
	 * Maps an icon code to its localized description.
	 */
	private String getWeatherText(int wCode) {
		String weatherText = "";
		switch (wCode) {
		case 1:
			weatherText = getResources().getString(R.string.sunny);
			break;
		case 2:
			weatherText = getResources().getString(R.string.mostly_sunny);
			break;
		case 3:
			weatherText = getResources().getString(R.string.partly_sunny);
			break;
		case 4:
			weatherText = getResources().getString(
					R.string.intermittent_clouds);
			break;
		case 5:
			weatherText = getResources().getString(R.string.hazy_sunshine);
			break;
		case 6:
			weatherText = getResources().getString(R.string.mostly_cloudy);
			break;
		case 7:
			weatherText = getResources().getString(R.string.cloudy);
			break;
		case 8:
			weatherText = getResources().getString(R.string.dreary);
			break;
		case 11:
			weatherText = getResources().getString(R.string.fog);
			break;
		case 12:
			weatherText = getResources().getString(R.string.showers);
			break;
		case 13:
			weatherText = getResources().getString(
					R.string.mostly_cloudy_with_showers);
			break;
		case 14:
			weatherText = getResources().getString(
					R.string.partly_sunny_with_showers);
			break;
		case 15:
			weatherText = getResources().getString(R.string.thunderstorms);
			break;
		case 16:
			weatherText = getResources().getString(
					R.string.mostly_cloudy_with_thunder_showers);
			break;
		case 17:
			weatherText = getResources().getString(
					R.string.partly_sunny_with_thunder_showers);
			break;
		case 18:
			weatherText = getResources().getString(R.string.rain);
			break;
		case 19:
			weatherText = getResources().getString(R.string.flurries);
			break;
		case 20:
			weatherText = getResources().getString(
					R.string.mostly_cloudy_with_flurries);
			break;
		case 21:
			weatherText = getResources().getString(
					R.string.partly_sunny_with_flurries);
			break;
		case 22:
			weatherText = getResources().getString(R.string.snow);
			break;
		case 23:
			weatherText = getResources().getString(
					R.string.mostly_cloudy_with_snow);
			break;
		case 24:
			weatherText = getResources().getString(R.string.ice);
			break;
		case 25:
			weatherText = getResources().getString(R.string.sleet);
			break;
		case 26:
			weatherText = getResources().getString(R.string.freezing_rain);
			break;
		case 29:
			weatherText = getResources().getString(
					R.string.rain_and_snow_mixed);
			break;
		case 30:
			weatherText = getResources().getString(R.string.hot);
			break;
		case 31:
			weatherText = getResources().getString(R.string.cold);
			break;
		case 32:
			weatherText = getResources().getString(R.string.windy);
			break;
		case 33:
			weatherText = getResources().getString(R.string.clear);
			break;
		case 34:
			weatherText = getResources().getString(R.string.mostly_clear);
			break;
		case 35:
			weatherText = getResources().getString(R.string.partly_cloudy);
			break;
		case 36:
			weatherText = getResources().getString(
					R.string.intermittent_clouds);
			break;
		case 37:
			weatherText = getResources().getString(R.string.hazy);
			break;
		case 38:
			weatherText = getResources().getString(R.string.mostly_cloudy);
			break;
		case 39:
			weatherText = getResources().getString(
					R.string.partly_cloudy_with_showers);
			break;
		case 40:
			weatherText = getResources().getString(
					R.string.mostly_cloudy_with_showers);
			break;
		case 41:
			weatherText = getResources().getString(
					R.string.partly_cloudy_with_thunder_showers);
			break;
		case 42:
			weatherText = getResources().getString(
					R.string.mostly_cloudy_with_thunder_showers);
			break;
		case 43:
			weatherText = getResources().getString(
					R.string.mostly_cloudy_with_flurries);
			break;
		case 44:
			weatherText = getResources().getString(R.string.mostly_cloudy_with_snow);
			break;
		}
		// Unlisted codes return an empty string, which leaves the label blank.
		return weatherText;
	}

	/**
	 * Stamp of the current map load; replies carrying a different stamp are ignored.
	 */
	long syncstamp;
	/**
	 * Region cities for the current map load, plus the selected city's own row when the region
	 * lacks it.
	 */
	ArrayList<CityInfo> cities;
	/**
	 * Results collected so far. Request callbacks append to it under the activity lock, and its
	 * size is compared with cities to decide completion.
	 */
	ArrayList<MapCityInfo> mapweather;

	/**
	 * Requests weather for all region cities, one request each. All share one syncstamp, so
	 * responses from an earlier map request are ignored.
	 */
	private void performMapCities()
	{
		// Arms the 90-second timeout before any request goes out.
		if (mapHandler != null)
			mapHandler.sendEmptyMessage(-81200);

		// A new stamp for each load, handed to the client so replies can be matched to this load.
		syncstamp = System.currentTimeMillis();

		AdvancedHttpClient mapHttpClient = new AdvancedHttpClient(true, syncstamp);
		HeaderGroup headers = urlManager.makeHeader();

		final WeatherClockDetail that = this;

		// Work on a copy so the request batches can consume it; rows already in hand are not asked for
		ArrayList<CityInfo> citiesToRequest = (ArrayList<CityInfo>) cities.clone();
		// With 10 region cities plus the selected city pre-added to both lists, 11 cities minus
		// the 1 already in hand leaves 10 requests.
		citiesToRequest.removeAll(mapweather);
		Iterator<CityInfo> iterator = citiesToRequest.iterator();

		// Each pass consumes one city. A cancellation stops further requests but not the ones
		// already sent.
		while(citiesToRequest.size() > 0 && !performMapCancled)
		{
			// One location per request: the geocoder looks up a single name
			int cnt = 1;
			String apilocs = "";
			while (iterator.hasNext() && cnt > 0) {
				CityInfo city = iterator.next();
				iterator.remove();
				apilocs += city.getLocation();

				cnt--;
			}

			// Uses the unit setting of the page bound last.
			URL locurl = urlManager.makeUrlForGetMultiData(apilocs, tempscale);
			if (locurl != null) {
				if (mHttpThreads == null) {
					mHttpThreads = new ArrayList<Thread>();
				}
				// The index is the list size at call time, as in performNetworkAccess.
				Thread thread = mapHttpClient.get(mHttpThreads.size(), this,
						locurl, headers, new HttpResponseHandler() {
					@Override
			public void onReceive(int index, int statusCode, String responseStatus, String responseBody, long stamp) {
						super.onReceive(index, statusCode, responseStatus, responseBody);
						SLog.e("", "to map onreceive "+stamp);

						// Replies from a cancelled or older load are dropped without freeing their
						// slot.
						if (!performMapCancled && syncstamp == stamp)
						{
								if (statusCode == 200) {
									try {
										AccuWeatherResponseParser parser = new AccuWeatherResponseParser();
										// Each reply gets its own parser, since each request runs
										// on its own thread.
										ArrayList<MapCityInfo> parsedCities = parser.parseDetailWeather_LocCities(tempscale,
												String.valueOf(System.currentTimeMillis()),
												new InputSource(new StringReader(responseBody)));
										boolean allArrived;
										// Adding and counting under one lock means exactly one
										// reply sees the total reach the city count.
										synchronized(that){
											for(MapCityInfo info : parsedCities){
												mapweather.add(info);
											}
											allArrived = mapweather.size() == cities.size();
										}
										SLog.e("", "accu "+mapweather.size()+" "+cities.size());
										// The map opens only once every requested city has a
										// result, counted under the lock so that one reply starts it.
										if (allArrived) {
											// Every result starts at zoom 5 and then takes the
											// zoom and state of its region row. The selected city
											// is then set back to zoom 5 and becomes mapitem.
											for (int i = 0; i < mapweather.size(); i++) {
												MapCityInfo info = mapweather.get(i);
												info.setZoomlevel(5);
												String loc = info.getLocation();
												for (CityInfo city : cities) {
													if (city.getLocation().equals(loc)) {
														info.setZoomlevel(city.getZoomlevel());
														info.setState(city.getState());
														mapweather.set(i, info);
														break;
													}
												}
												if (loc.equals(mapLocation)) {
													mapitem = info;
													info.setZoomlevel(5);
												}
											}
											SLog.e("", "reached here !! with "+mapweather.size()+" cities "+mapitem);

											// Clears the timeout so it cannot toast after the map
											// has opened.
											mapHandler.removeMessages(-82100);
											that.runOnUiThread(new Runnable(){
												public void run(){
													try{
														Intent intent = new Intent(that,MapsActivity.class);
														intent.putParcelableArrayListExtra("mapweather", mapweather);
														// A null mapitem or unparsable coordinates fall into
														// the catch below.
														intent.putExtra("pre_lat", Double.parseDouble(mapitem.getLatitude()));
														intent.putExtra("pre_lon", Double.parseDouble(mapitem.getLongitude()));
														intent.putExtra("pre_loc", mapitem.getLocation());
														intent.putExtra("tempscale", tempscale);
														intent.putExtra("launcher", -83300);

														intent.putExtra("flags", -52100);
														intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
														intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

														// The map opens only while this screen is visible;
														// its result returns as request 52100.
														if(isActivityVisible()){
															// Request code 52100 is handled in
															// onActivityResult.
															startActivityForResult(intent, 52100);
														}

														// Closing the dialog runs its dismiss listener,
														// which marks the load cancelled so late replies are
														// ignored.
														hideRefreshDialog();
													}
													catch(Exception e){
														// Failures after a cancellation stay silent.
														if(!performMapCancled){
															hideRefreshDialog();
															mapHandler.removeMessages(-82100);
															Util.toast(that, R.string.message_network_connnection_failed);
														}
													}
												}
											});
										}
									} catch (Exception e) {
										// A parse failure ends with a toast unless the load was
										// cancelled.
										e.printStackTrace();
										that.runOnUiThread(new Runnable(){
											public void run(){
												if(!performMapCancled){
													hideRefreshDialog();
													mapHandler.removeMessages(-82100);
													Util.toast(that, R.string.message_network_connnection_failed);
												}
											}
										});
									}

								}
								else {
									// A non-200 reply cancels the whole load, so the remaining
									// replies are dropped and this path shows one toast.
									that.runOnUiThread(new Runnable(){
										public void run(){
											if(!performMapCancled){
                                                performMapCancled = true;
												hideRefreshDialog();
												Util.toast(that, R.string.message_network_connnection_failed);
											}
										}
									});
								}
							// Frees the slot only for replies of the current, uncancelled load.
							deleteMe(index);
						}
					}
				});
				synchronized (this) {
					mHttpThreads.add(thread);
				}
			}
		}
	}

	/**
	 * Change To Accuweather WebPage
	 */
	private void setWebLink() {
		/** This button is More Button */
		detailmorebtn.setOnClickListener(new OnClickListener() {

			// Opens the more-details page for the selected location.
			public void onClick(View v) {
				Uri uri = setViewUri(WeatherClockDetail.this, "DETAIL_MORE", 0);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});
		/** This button opens the weather map */
		detailmapbtn.setOnClickListener(new OnClickListener() {
			// Needs a network. It picks the selected location, or the first city when none is
			// selected, stops any refresh threads, shows the dialog and rebuilds both city lists
			// before requesting.
			public void onClick(View v) {
				if (!Util.checkNetwork(WeatherClockDetail.this)) {
					Util.toast(WeatherClockDetail.this, R.string.message_network_unavailable);
				}
				else {
					if (selLocation != null && !selLocation.equals("")) {
						mapLocation = selLocation;
					}
					else {
						mapLocation = mCityList.get(0).getLocation();
					}

					// Stopping first means a refresh reply cannot arrive during the map load; the
					// next request recreates the list.
					stopHttpThread();
					showRefreshDialog();

					// Cleared so this load's replies are accepted; dismissing the dialog sets it
					// again.
					performMapCancled = false;

					if (citydb == null)
						citydb = new CityDBHelper(WeatherClockDetail.this);

					if (cities != null) {
						cities.clear();
					}
					if (mapweather != null) {
						mapweather.clear();
					}
					else {
						mapweather = new ArrayList<MapCityInfo>();
					}

					cities = citydb.getRegionCities(0);

					boolean isListed = false;
					// There is no break, because the check only needs to know whether any row
					// matches.
					for (int i = 0; i < cities.size(); i++) {
						if (cities.get(i).getLocation()
								.equals(mapLocation)) {
							isListed = true;
						}
					}
					// Otherwise its row is made from the saved city's own name and coordinates,
					// since a geocoder has no answer for a label such as "13.7, 100.55".
					if (!isListed) {
						// The row goes into both lists, so it already counts as arrived and is
						// never requested.
						MapCityInfo mapinfo = new MapCityInfo();
						for (CityListItem item : mCityList) {
							if (item.getLocation().equals(mapLocation)) {
								mapinfo.setCity(item.getCityName());
								mapinfo.setState(item.getState());
								mapinfo.setLatitude(item.getLatitude());
								mapinfo.setLongitude(item.getLongitude());
							}
						}
						mapinfo.setLocation(mapLocation);
						mapinfo.setZoomlevel(5);
						cities.add(mapinfo);
						mapweather.add(mapinfo);
					}

					performMapCities();
				}
			}
		});

		/** This button is moved to CityList */
		cityListImgBtn.setOnClickListener(new OnClickListener() {
			// Opens the city list; its result returns as request 20999.
			public void onClick(View v) {
				Intent intent = new Intent(WeatherClockDetail.this, WeatherClockList.class);
				intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
				intent.putExtra("flags", 20999);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivityForResult(intent, 20999);
			}
		});

		// These are touch regions, not click listeners, so taps reach them through
		// checkEventRegion. The six cells pass day indexes 2 to 7 to setViewUri.
		setOnClickRegion(oneDaySelect, new OnClickListener() {
			public void onClick(View v) {
				Uri uri = setViewUri(WeatherClockDetail.this, "DETAIL_DAY", 2);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});
		if (gallery != null) {
			// Runs after layout, when the gallery's screen position is known. offset is static and
			// shared by all pages.
			gallery.post(new Runnable() {
				public void run() {
					Rect r = new Rect();
					gallery.getGlobalVisibleRect(r);
					offset = r.top;
					SLog.d("", "Offset Gallery top=" + offset);
				}
			});
		}

		setOnClickRegion(twoDaySelect, new OnClickListener() {
			public void onClick(View v) {
				Uri uri = setViewUri(WeatherClockDetail.this, "DETAIL_DAY", 3);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});

		setOnClickRegion(threeDaySelect, new OnClickListener() {
			public void onClick(View v) {
				Uri uri = setViewUri(WeatherClockDetail.this, "DETAIL_DAY", 4);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});
		setOnClickRegion(fourDaySelect, new OnClickListener() {
			public void onClick(View v) {
				Uri uri = setViewUri(WeatherClockDetail.this, "DETAIL_DAY", 5);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});

		setOnClickRegion(fiveDaySelect, new OnClickListener() {
			public void onClick(View v) {
				Uri uri = setViewUri(WeatherClockDetail.this, "DETAIL_DAY", 6);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});

		setOnClickRegion(sixDaySelect, new OnClickListener() {
			public void onClick(View v) {
				Uri uri = setViewUri(WeatherClockDetail.this, "DETAIL_DAY", 7);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});
	}

	/**
	 * Rebuilds the menu on every opening so that the first item can be hidden once the city limit
	 * is reached.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		menu.clear();
		inflater.inflate(R.menu.weatherclockdetailmenu, menu);

		if (dbHelper.isMaxCityListAdded()) {
			MenuItem add = menu.getItem(0);
			add.setVisible(false);
		}

		return true;
	}

	/**
	 * Launches child screens with the widget id, and the startActivityForResult override saves the
	 * location first. Delete asks for confirmation and then removes the selected city.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		boolean ret = false;
		switch (item.getItemId()) {

		case R.id.menu_Search:
			intent = new Intent(this, MenuSearch.class);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
			startActivityForResult(intent, 30999);
			ret = true;
			break;

		case R.id.menu_Delete:
			new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(getString(R.string.menu_delete_title))
					.setMessage(getString(R.string.dialog_delete_message))
					.setPositiveButton(R.string.dialog_ok_button,

					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int whichButton) {
							ArrayList<String> key = new ArrayList<String>();
							// Deletes the selected location, reloads the list and tells the
							// widgets to update.
							key.add(selLocation);
							dbHelper.deleteCitys(key);
							mCityList = dbHelper.getAllCityList();
							 Intent
							 intent = new Intent(
							 "com.sec.android.widgetapp.weatherclock.action.APPWIDGET_UPDATE");
							 sendBroadcast(intent);
							// Removing the last city closes this screen, which then neither keeps
							// nor reports the deleted location.
							if(mCityList.size() == 0) {
								selLocation = null;
								finish();
							} else{
								// Rebuilding the adapter reloads mCityList and drops every cached
								// page, the deleted city's included.
								gallery.setAdapter(null);
								weatherAdapter = null;
								weatherAdapter = new ViewAdapter(WeatherClockDetail.this);
								gallery.setAdapter(weatherAdapter);
							}
						}
					})
					.setNegativeButton(R.string.dialog_cancel_button,

					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int whichButton) {
						}
					}).create().show();

			ret = true;
			break;

		case R.id.menu_Settings:
			intent = new Intent(this, MenuSettings.class);
			// Saved here as well as by the launch override.
			Util.setLastSelectedLocation(this.getApplicationContext(), selLocation);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
			// citySelectText points at the page bound last, which may be a neighbour of the shown one.
			intent.putExtra("selCityName", ((TextView) gallery.getSelectedView().findViewById(R.id.detailtext))
					.getText().toString());
			startActivityForResult(intent, 21999);
			ret = true;
			break;

		case R.id.menu_Add:
			intent = new Intent(this, MenuAdd.class);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
			intent.putExtra("flags", 22999);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivityForResult(intent, 22999);
			ret = true;
			break;

		case R.id.menu_CityList:
			intent = new Intent(this, WeatherClockList.class);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
			intent.putExtra("flags", 20999);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivityForResult(intent, 20999);
			ret = true;
			break;
		}
		return ret;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		SLog.e("", "detail on activity result "+requestCode+" "+resultCode);

		// A 999 result from any child closes this screen with the same result, before the request
		// code is checked.
		if (999 == resultCode) {
			setResult(999, null);
			finish();
		} else if (requestCode == 52100) {
			// Only a successful map return reloads, and it reselects the saved last location.
			if (resultCode == RESULT_OK) {
				SLog.e("", "ACTIVITY_FLAG_DETAIL_TO_MAP");

				String loc = Util.getLastSelectedLocation(this);
				SLog.e("", loc);

				mCityList = dbHelper.getAllCityList();
				gallery.setAdapter(null);
				weatherAdapter = null;
				weatherAdapter = new ViewAdapter(this);
				gallery.setAdapter(weatherAdapter);

				selectLocation(loc);
			}
		} else if (requestCode == 20999) {
			SLog.e("", "ACTIVITY_FLAG_DETAIL_TO_LIST");
			// With no registered cities left, the screen closes with RESULT_OK.
			if (dbHelper.getRegisteredCityCount() == 0)
				{
					setResult(RESULT_OK, null);
					finish();
				}
			else {
				// Reloads the cities and shows the saved last location.
				String loc = Util.getLastSelectedLocation(this.getApplicationContext());

				mCityList = dbHelper.getAllCityList();

				weatherAdapter = null;
				weatherAdapter = new ViewAdapter(this);
				gallery.setAdapter(weatherAdapter);

				selectLocation(loc);
			}

		} else if (requestCode == 21999) {
			SLog.e("", "ACTIVITY_FLAG_DETAIL_TO_SETTINGS");
			// 19200 is only logged; the pages are rebuilt either way so they re-read the database.
			if (resultCode == 19200) {
				// location setting changed
				SLog.e("", "location setting changed "+data.getFlags());
			}
			weatherAdapter = null;
			weatherAdapter = new ViewAdapter(this);
			gallery.setAdapter(weatherAdapter);

			selectLocation(selLocation);
		} else if (requestCode == 22999) {
			SLog.e("", "ACTIVITY_FLAG_DETAIL_DIRECT_ADD");

			if (resultCode == RESULT_OK) {
				mCityList = dbHelper.getAllCityList();
				gallery.setAdapter(null);
				weatherAdapter = null;
				weatherAdapter = new ViewAdapter(this);
				gallery.setAdapter(weatherAdapter);
				// null matches no city, so the gallery keeps the new adapter's default position
				// and selLocation becomes null.
				selectLocation(null);
			}
		} else if (requestCode == 23999) {
			SLog.e("", "ACTIVITY_FLAG_DETAIL_DIRECT_DELETE");
			ArrayList<CityListItem> savedCities = dbHelper
					.getAllCityList();
			// An empty list closes the screen.
			if (savedCities == null || savedCities.size() < 1) {
					finish();
			} else {
				mCityList = savedCities;
				gallery.setAdapter(null);
				weatherAdapter = null;
				weatherAdapter = new ViewAdapter(this);
				gallery.setAdapter(weatherAdapter);
				selectLocation(null);
			}
		} else if (requestCode == 30999) {
			SLog.e("", "ACTIVITY_FLAG_LIST_TO_SEARCH");

			ArrayList<CityListItem> savedCities = dbHelper
					.getAllCityList();
			if (savedCities == null || savedCities.size() < 1) {
					finish();
			} else {
				mCityList = savedCities;
				// Rebuild the adapter with the new city list
				gallery.setAdapter(null);
				weatherAdapter = null;
				weatherAdapter = new ViewAdapter(this);
				gallery.setAdapter(weatherAdapter);

				selectLocation(null);
			}
			// A RESULT_OK from search closes this screen after the rebuild above.
			if (resultCode == RESULT_OK) {
				exitFlag = true;
				finish();
			}
		} else if (requestCode == -66600) {
			SLog.e("", "ACTIVITY_FLAG_PREDETAIL_ADD_DETAIL");

			if (resultCode == RESULT_OK) {
				// Shows the location that was saved last.
				String loc = Util.getLastSelectedLocation(this);
				mCityList = dbHelper.getAllCityList();
				gallery.setAdapter(null);
				weatherAdapter = null;
				weatherAdapter = new ViewAdapter(this);
				gallery.setAdapter(weatherAdapter);
				selectLocation(loc);
			}
		}
	}

	/**
	 * Moves the gallery to the city's first copy and records the location even when no city
	 * matches. Does nothing while the city list is null.
	 */
	private void selectLocation(String location) {
		if (mCityList != null) {
			for (int i = 0; i < mCityList.size(); i++) {
				CityListItem item = mCityList.get(i);

				// There is no break, so with duplicate locations the last index wins.
				if (item.getLocation().equals(location)) {
					if (gallery != null) {
						gallery.setSelection(i);
					}
				}
			}
			selLocation = location;
		}
	}

	// Parses the response and saves it to the DB on the UI thread
	private boolean parseResponseAndSave2DB(final String location, final String response) {

		Util.getTimestamp();
		int tempFormat = dbHelper.getTempScaleSetting();
		AccuWeatherResponseParser parser = this.parser;
		InputSource inputSource = new InputSource(new StringReader(response));
		// Parsing happens now, but the write is deferred. The method returns true once the body
		// parses, before the database has been touched.
		final DetailWeatherInfo info = LiveWeatherSource.detailFromBodyStr(response, tempFormat);

		boolean bRet = false;

		if (info != null) {
			// Posted so the write runs after httpHandler returns. It closes the dialog and checks
			// cancellation again first.
			mSaveHandler.post(new Runnable() {

				public void run() {
					hideRefreshDialog();
					if (!mRequestCanceled) {

						int nRet;
						// Updates an existing detail row or inserts a new one.
						if (dbHelper.isRegisteredToDetailInfo(location))
							nRet = dbHelper.updateDetailInfo(location, info);
						else
							nRet = dbHelper.insertDetailInfo(location, info);

						// A -1 from the database closes the screen with result 999.
						if (-1 == nRet) {
							setResult(999, null);
							finish();
						} else {
							updateMainWeatherInfoTable(info, location);
							// Keeps the current position across the rebuild so the refreshed page
							// stays in view.
							int idx = gallery.getSelectedItemPosition();
							gallery.setAdapter(null);
							weatherAdapter = null;
							weatherAdapter = new ViewAdapter(WeatherClockDetail.this);
							gallery.setAdapter(weatherAdapter);
							gallery.setSelection(idx);
						}
					}
				}
			});

			bRet = true;
		}

		return bRet;
	}

	/**
	 * A new launch of the running screen reloads the cities and shows the saved last location; the
	 * new intent's extras are not read.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		SLog.e("","onNewIntent () "+intent);

		String loc = Util.getLastSelectedLocation(this);
		mCityList = dbHelper.getAllCityList();
		gallery.setAdapter(null);
		weatherAdapter = null;
		weatherAdapter = new ViewAdapter(this);
		gallery.setAdapter(weatherAdapter);
		selectLocation(loc);

	}

	private void updateMainWeatherInfoTable(DetailWeatherInfo info,
			String location) {
		dbHelper.updateWeatherMainInfo(location, info);
	}

	/** Returns the upper-case day-of-week label and colors the text view */
	private String getDayOfWeek(TextView textView, int dayOfWeek, int style)
			throws NullPointerException {
		// The text colour is white by default, and Saturday and Sunday get their own colours;
		// setting the colour is a side effect of building the label.
		String ret = DateUtils.getDayOfWeekString(dayOfWeek, style);
		textView.setTextColor(Color.rgb(255, 255, 255));

		switch (dayOfWeek) {
		case Calendar.SATURDAY:
			textView.setTextColor(Color.rgb(102, 153, 204));
			break;
		case Calendar.SUNDAY:
			textView.setTextColor(Color.rgb(255, 102, 51));
			break;
		}

		return ret.toUpperCase();
	}

	/**
	 * Every launch, web links included, saves the selected location first so returning screens can
	 * read it back.
	 */
	public void startActivity(Intent intent) {
		Util.setLastSelectedLocation(this, selLocation);
		super.startActivity(intent);
	}

	/**
	 * The same applies to launches that expect a result; onActivityResult often reselects from
	 * this saved value.
	 */
	public void startActivityForResult(Intent intent, int requestCode) {
		Util.setLastSelectedLocation(this, selLocation);
		super.startActivityForResult(intent, requestCode);
	}

	/**
	 * Presents the cities three times over so the gallery can scroll in both directions, except a
	 * single city, which appears once. Pages are cached per position in views and filled from the
	 * database only when first inflated.
	 */
	class ViewAdapter extends BaseAdapter {
		LayoutInflater inflater;

		public ViewAdapter(Context context) {
			// Reloads the cities on every construction; getCount below depends on it.
			mCityList = dbHelper.getAllCityList();

			views = new FrameLayout[getCount()];

			inflater = LayoutInflater.from(WeatherClockDetail.this);
		}

		/**
		 * 3 cities give 9 positions; 1 city gives 1 and no copies.
		 */
		public int getCount() {
			if(mCityList.size() == 1)
				return 1;
			else
				return mCityList.size() * 3;
		}

		/**
		 * Folds copies back by modulo to return a position's location.
		 */
		public String getItem(int pos) {

			String retValue = "";
			if (pos >= mCityList.size()) {
				retValue = mCityList.get(pos % mCityList.size()).getLocation();
			} else
				retValue = mCityList.get(pos).getLocation();

			return retValue;
		}

		public long getItemId(int position) {
			return position;
		}

		// Returns the cached page for the position or inflates a new one
		public View getView(int position, View convertView, ViewGroup parent) {
			// Returns the cached page for the position after re-pointing the page fields at it, or
			// inflates, binds and fills a new one. A cached page is not re-read from the database,
			// which is why data changes rebuild the adapter.
			FrameLayout fl;

			int index = position;

			// With 3 cities, position 7 uses city 1.
			if (index >= mCityList.size()) {
				index = position % mCityList.size();
			}

			int count = getCount();

			// Reallocates the cache when the count no longer matches, discarding its pages.
			if (views != null) {
				if (views.length != count) {
					for (FrameLayout v : views) {
					}
					views = new FrameLayout[count];
				}
			}

			// Recreated if cleanResource nulled it.
			if (updateTimes == null)
				updateTimes = new HashMap<String, String>();

			String selLocCity = mCityList.get(index).getLocation();

			// Re-binding also re-registers this page's listeners and touch regions.
			if (views[position] != null) {
				fl = views[position];
				initWeatherClockView(fl);
			} else {
				fl = (FrameLayout) inflater.inflate(R.layout.weatherclockinflate,null);

				initWeatherClockView(fl);

				// Only a freshly inflated page reads the database.
				setUiWithDatabaseData(selLocCity);

				// As wide as the gallery: one page a swipe.
				fl.setLayoutParams(new Gallery.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

				if (views[position] != null)
					views[position] = null;

				views[position] = fl;

			}

			return fl;
		}
	}

}
