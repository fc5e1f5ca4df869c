/*
 * Shows a map of weather markers for the cities passed in the launching intent, and lets the user
 * search for a city, centre on the current location, and open or add a city's weather details. The
 * intent's city list is filtered by map zoom into zoomlist, which a MyItems overlay draws as
 * bitmap markers; a draw overlay keeps posting to zoomHandler, so the filter is rebuilt whenever
 * the zoom changes. A search first matches names in the local list and then falls back to a
 * network city lookup that passes through loadingHandler, showCities, fetchCity and dataHandler.
 * Requests run on threads kept in mHttpThreads at their request id, and most handlers pair a
 * -81200 start message with a -82100 timeout sent 30 seconds later. On pause the overlays,
 * handlers and threads are torn down, and on finishing the activity starts the next screen chosen
 * from the launcher extra.
 */
package com.sec.android.widgetapp.weatherclock;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.sec.android.widgetapp.weatherclock.common.CommonDialog;
import com.sec.android.widgetapp.weatherclock.common.Constants;
import com.sec.android.widgetapp.weatherclock.common.DialogInteraction;
import com.sec.android.widgetapp.weatherclock.common.Util;
import com.sec.android.widgetapp.weatherclock.db.DBHelper;
import com.sec.android.widgetapp.weatherclock.http.AdvancedHttpClient;
import com.sec.android.widgetapp.weatherclock.http.HttpResponseHandler;
import com.sec.android.widgetapp.weatherclock.menu.MenuAdd;
import com.sec.android.widgetapp.weatherclock.menu.MenuSearch;
import com.sec.android.widgetapp.weatherclock.model.CityInfo;
import com.sec.android.widgetapp.weatherclock.model.DetailWeatherInfo;
import com.sec.android.widgetapp.weatherclock.model.MapCityInfo;
import com.sec.android.widgetapp.weatherclock.model.SearchWeatherInfo;
import com.sec.android.widgetapp.weatherclock.model.TodayWeatherInfo;
import com.sec.android.widgetapp.weatherclock.provider.accuweather.AccuWeatherResponseParser;
import com.sec.android.widgetapp.weatherclock.provider.accuweather.AccuWeatherUrlManager;
import com.sec.android.widgetapp.weatherclock.provider.accuweather.AccuweatherUiUtil;
import com.sec.android.widgetapp.weatherclock.provider.accuweather.LiveWeatherSource;
import com.sec.android.widgetapp.weatherclock.slog.SLog;
import com.sec.android.widgetapp.weatherclock.view.MyMapView;
import com.sec.android.widgetapp.weatherclock.view.MyMapView.Call;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.HeaderGroup;

/**
 * Map screen built on the maps library's MapActivity; it must report isRouteDisplayed, and it
 * works with the MyMapView from the weathermap layout.
 */
public class MapsActivity extends MapActivity {

	
	/**
	 * City whose detail was last requested by makeDetail. onActivityResult and the detail handlers
	 * read it when a response or result arrives, so it must be set before the request goes out.
	 */
	private MapCityInfo detailitem;
	/**
	 * Widget id from the intent, or 0 if absent. It is forwarded to the detail screen and to the
	 * widget update broadcast.
	 */
	private int mAppWidgetId;
	private DBHelper dbhelper;
	/**
	 * Set true just before finishing after a successful add, and cleared in cleanResource.
	 */
	private boolean detailAdd;
	/**
	 * Screen size captured in onCreate. MyItems.init uses it to choose a fixed marker bitmap size.
	 */
	private int width, height;
	private Display display;
	/* menu_map elements */
	private ImageView menu_add_search_button;
	/**
	 * Search box whose trimmed text is used both for local name matching and as the network query
	 * in performSearch.
	 */
	private AutoCompleteTextView menu_add_search_edittext;
	private ImageView gps_btn;
	private ImageView map_btn;
	AccuweatherUiUtil mUiUtil;

	/* Map */
	private MyMapView mapView = null;
	private MapController myMapController;
	private MyLocationOverlay myLocationOverlay = null;
	/**
	 * Every city from the "mapweather" extra. It stays null when the extra is missing, and
	 * zoomHandler then does nothing.
	 */
	ArrayList<MapCityInfo> list = null;
	/**
	 * Cities currently shown as markers. onTap uses a tapped item's index as an index into this
	 * list, so it must hold the same entries, in the same order, as the list given to the current
	 * MyItems.
	 */
	ArrayList<MapCityInfo> zoomlist = null;
	/**
	 * Copy of zoomlist taken after a zoom rebuild or before showing several search matches. Cancel
	 * in showResult restores zoomlist from it.
	 */
	ArrayList<MapCityInfo> clonelist = null;
	public int textcount = 0;
	/**
	 * Map position from the intent as integer microdegrees. When both are 0, the degree values in
	 * pre_lat and pre_lon are used instead.
	 */
	int latitude;
	int longitude;
	double pre_lat, pre_lon;
	/**
	 * Latest position from MyLocationListener in microdegrees; null until a location arrives. The
	 * GPS timeout only reports a failure while it is still null.
	 */
	GeoPoint initGeoPoint;
	Handler zoomHandler;
	private InputMethodManager inputManager;
	private TextView lastUpdateText;
	/**
	 * Zoom level that zoomlist was last built for; -1 before the first build. zoomHandler skips
	 * the rebuild while the map is still at this level.
	 */
	private int zoomlevel = -1;
	/**
	 * The marker overlay currently on the map. Every replacement removes it before adding the new
	 * one, so only one marker overlay is present at a time.
	 */
	MyItems myitems;
	/**
	 * Most recently shown dialog, dismissed in cleanResource.
	 */
	Dialog dialog;
	/**
	 * Chooses what a GPS timeout does: true offers the retry dialog, false gives up with a toast
	 * and sets it back to true.
	 */
	private boolean retry = true;
	private AdvancedHttpClient httpClient;

	AccuWeatherUrlManager urlManager;

	AccuWeatherResponseParser parser;

	private volatile boolean mRequestCanceled;

	private LocationManager myLocationManager;

	private LocationListener myLocationListener;

	/**
	 * The single progress dialog, or null when none is showing. Both showLoadingDialog variants
	 * create a new one only when it is null, and the dialog's listeners set it back to null.
	 */
	private Dialog mLoadingDialog;

	/**
	 * Passed to the URL builders and parsers. A value of 1 selects the centigrade marker icon and
	 * any other value the fahrenheit one.
	 */
	int tempscale;
	int tempimg;

	/**
	 * Chooses the screen that onPause opens when finishing; it defaults to -21100 when the extra
	 * is absent.
	 */
	int launcher;
	/**
	 * Location id of the city whose marker MyItems draws on top of the others.
	 */
	String pre_loc;

	/**
	 * Filled from kocities in onCreate. A position in koids is also the position of that city's
	 * fixed point in kolocation.
	 */
	ArrayList<String> koids = new ArrayList<String>();
	/**
	 * Location ids whose markers are placed at the matching kolocation point instead of their own
	 * coordinates while the map zoom is 9 or lower.
	 */
	String kocities[] = { "cityId:224032", "cityId:223347", "cityId:223682", "cityId:223656", "cityId:223146" };
	/**
	 * Fixed marker points in microdegrees, in the same order as kocities.
	 */
	GeoPoint kolocation[] = { new GeoPoint(36953370, 126457000), new GeoPoint(35864570, 128919600), new GeoPoint(36035760, 129675700),
	    new GeoPoint(37285590, 127945200), new GeoPoint(37276200, 126151800) };

	/**
	 * Request threads, each at the index equal to its request id, since the id is the list size
	 * when the request starts. deleteMe nulls a slot instead of removing it. stopHttpThread sets
	 * the list to null, and each sender recreates it, so ids start again at 0.
	 */
	public ArrayList<Thread> mHttpThreads = new ArrayList<Thread>();

	/**
	 * Reads the views and intent extras, centres the map, installs the draw overlay and
	 * zoomHandler, builds the first markers and registers the input and location listeners.
	 */
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		this.setContentView(R.layout.weathermap);

		display = Util.getWindowDisplay(this);
		width = display.getWidth();
		height = display.getHeight();
		detailAdd = false;
		dbhelper = new DBHelper(this);

		// Copies the ids into a list so that indexOf gives the matching kolocation position.
		for (String city : kocities) {
			koids.add(city);
		}

		map_btn = (ImageView) findViewById(R.id.map_btn);
		gps_btn = (ImageView) findViewById(R.id.gps_btn);
		menu_add_search_button = (ImageView) findViewById(R.id.menu_add_search_button);
		menu_add_search_edittext = (AutoCompleteTextView) findViewById(R.id.menu_add_search_edittext);
		menu_add_search_edittext.setSingleLine();
		
    	// When the Japan protocol flag or resource is on, the box uses its own hint and a 13 sp
    	// text size.
    	if(Constants.ENABLE_JAPAN_PROTOCOL || getResources().getBoolean(R.bool.cts_enable_japan_protocol)){
    		menu_add_search_edittext.setHint(R.string.hint_jpn_text);
    		menu_add_search_edittext.setTextSize(13.0f);
    	}else{
    		menu_add_search_edittext
			.setHint(R.string.hint_search_cities);
    	}

		mapView = (MyMapView) findViewById(R.id.mapView);

		inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		lastUpdateText = (TextView) findViewById(R.id.mapupdatetext);

		mUiUtil = new AccuweatherUiUtil();

		urlManager = new AccuWeatherUrlManager(this);
		httpClient = new AdvancedHttpClient();
		parser = new AccuWeatherResponseParser();

		myMapController = mapView.getController();

		list = getIntent().getParcelableArrayListExtra("mapweather");
		latitude = getIntent().getIntExtra("latitude", 0);
		longitude = getIntent().getIntExtra("longitude", 0);
		pre_lat = getIntent().getDoubleExtra("pre_lat", 0.0);
		pre_lon = getIntent().getDoubleExtra("pre_lon", 0.0);
		tempscale = getIntent().getIntExtra("tempscale", 0);
		// -21100 is the search-launcher case that onPause handles.
		launcher = getIntent().getIntExtra("launcher", -21100);
		pre_loc = getIntent().getStringExtra("pre_loc");
		if (list != null) {
			SLog.e("", "map started with " + list.size() + " cities lat : " + latitude + "," + pre_lat + "  lon : " + longitude + "," + pre_lon);
		}

		mAppWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);

		// Only 1 selects centigrade; 0, the default, and any other value give fahrenheit.
		if (tempscale == 1)
			tempimg = R.drawable.centigrade_city;
		else
			tempimg = R.drawable.fahrenheit_city;

		// With no integer position, the degree extras are converted: pre_lat 37.5 and pre_lon
		// 127.0 become 37500000 and 127000000.
		if (latitude == 0 && longitude == 0) {
			mapView.getController().setCenter(getPoint(pre_lat, pre_lon));
		} else {
			mapView.getController().setCenter(new GeoPoint(latitude, longitude));
		}

		// The starting zoom of 5 matches the first zoomHandler pass, which shows only cities whose
		// zoom level is exactly 5.
		mapView.getController().setZoom(5);
		mapView.setBuiltInZoomControls(true);
		// Every draw schedules a zoomHandler check 500 ms later, so zooming by the user reaches
		// the marker filter. zoomHandler is assigned below, but draw only runs after onCreate has
		// returned.
		mapView.getOverlays().add(new Overlay() {
			@Override
			public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
				zoomHandler.sendEmptyMessageDelayed(0, 500);
				return super.draw(canvas, mapView, shadow, when);
			}

			@Override
			public void draw(Canvas canvas, MapView mapView, boolean shadow) {
				zoomHandler.sendEmptyMessageDelayed(0, 500);
				super.draw(canvas, mapView, shadow);
			}
		});

		// Rebuilds the marker overlay for the current zoom. The first pass, while zoomlist is
		// null, keeps cities with level 5. Later passes keep every city whose level is at or below
		// the map zoom, and return early when the zoom is unchanged. This stops the loop in which
		// a new overlay redraws and posts again. For example, at zoom 7 cities with levels 3, 5
		// and 7 are shown and a level-8 city is hidden.
		zoomHandler = new Handler() {
			boolean running = false;

			@Override
			public void handleMessage(Message msg) {
				// running is set below and cleared only after a full rebuild. While it is set,
				// each message schedules one more check 200 ms later.
				if (running) {
					sendEmptyMessageDelayed(0, 200);
				}
				if (mapView == null || list == null) {
					return;
				}
				running = true;
				if (zoomlist == null) {
					zoomlist = new ArrayList<MapCityInfo>();
					zoomlevel = 5;
					for (MapCityInfo c : list) {
						if (c.getZoomlevel() == 5) {
							zoomlist.add(c);
						}
					}
				} else {
					if (zoomlevel == mapView.getZoomLevel()) {
						return;
					} else {
						zoomlist.clear();
						zoomlevel = mapView.getZoomLevel();
						for (MapCityInfo c : list) {
							if (c.getZoomlevel() <= zoomlevel) {
								zoomlist.add(c);
							}
						}
						// Saved so that a later multi-match search can be cancelled back to this
						// marker set.
						clonelist = (ArrayList<MapCityInfo>) zoomlist.clone();
					}
				}
				// The old overlay is removed first so that markers from two lists are never on the
				// map together.
				mapView.getOverlays().remove(myitems);
				myitems = new MyItems(zoomlist);
				mapView.getOverlays().add(myitems);
				running = false;
			}
		};

		menu_add_search_edittext.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {

			}
		});

		// Builds the first markers at once, without waiting for a draw.
		zoomHandler.sendEmptyMessage(0);
		
		myLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		myLocationListener = new MyLocationListener();

		// onResume calls this again. Each setter replaces the earlier listener, so the handlers do
		// not pile up.
		registerListener();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Checks that a real provider is enabled, starts the 30-second GPS timeout through locHandler,
	 * shows the GPS progress dialog and asks both GPS and network for updates. MyLocationListener
	 * then centres the map and stops the updates.
	 */
	private void performLocation() {
		List<String> providers = myLocationManager.getProviders(true);
		if(providers!=null){
			for(String provider: providers){
				SLog.e("", "provider "+provider);
			}
		}
		// Only the first enabled provider is checked. A list of just "passive" counts as location
		// being off and only shows a toast.
		if(providers == null || providers.size()==0 || providers.get(0).equals(LocationManager.PASSIVE_PROVIDER)){
			Util.toast(MapsActivity.this, R.string.notice_gps_turn_off_message);
			return;
		}
		if (myLocationListener != null) {
			if (locHandler != null) {
				locHandler.sendEmptyMessage(GPS_LOADING_MESSAGE);
			}
			showLoadingDialog(getString(R.string.dialog_gps_progressing));
			// Zero interval and distance ask for every update. The listener stops them after the
			// first position it keeps.
			myLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0F, myLocationListener);
			myLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0.0F, myLocationListener);

			// centerLocation hides the progress dialog. When this call created that dialog, its
			// dismiss listener removes the updates just requested and the pending timeout, so an
			// earlier position ends the attempt at once.
			if (initGeoPoint != null) {
				centerLocation(initGeoPoint);
			}
		}
	}

	/**
	 * Wires the search box, the GPS and map buttons, and the MyMapView callback.
	 */
	private void registerListener() {
		menu_add_search_edittext.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The search IME action, or any key-down event delivered here, runs the same path
				// as tapping the search button.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					return menu_add_search_button.performClick();
				} else if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
					return menu_add_search_button.performClick();
				}

				return false;
			}
		});

		gps_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// A setting of 0 means current location is off, so dialog 1013 asks first. In its
				// callback, value 10 turns the setting on and locates; any other value turns it
				// off. A database result of -1 ends the activity with result -1.
				int autolocEnable = dbhelper.getCurrentLocationSettings();
				if (autolocEnable == 0) {

					dialog = CommonDialog.showDialog(MapsActivity.this, 1013, new DialogInteraction() {

						@Override
						public void click(int value) {
							int locValue = dbhelper.getCurrentLocationSettings();
							int result = 1;
							if (value == 10) {

								if (locValue == 0) {
									locValue = 1;
									result = dbhelper.updateCurrentLocationSettings(locValue);
									if (result == -1) {
										setResult(result);
										MapsActivity.this.finish();
									}
								}
								performLocation();
							} else {
								if (locValue == 1) {
									result = dbhelper.updateCurrentLocationSettings(0);
									if (result == -1) {
										setResult(result);
										MapsActivity.this.finish();
									}
								}
							}
						}
					});
					dialog.setOnDismissListener(new OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface arg0) {
						}
					});

				} else {
					// Only a stored value of 1 locates directly; any other non-zero value does
					// nothing.
					if (dbhelper.getCurrentLocationSettings() == 1) {
						/* 1. get location */
						performLocation();
					}

				}
			}
		});

		map_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Finishing leads to onPause, which opens the next screen.
				MapsActivity.this.finish();
			}
		});
		menu_add_search_edittext.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				setKeyboardVisible(hasFocus);
			}
		});

		// Matches the trimmed text against city names in list as a case-sensitive substring. One
		// match is shown alone, several open a choice dialog, and none starts a network search. An
		// empty box only shows a toast.
		menu_add_search_button.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				String strCityName = menu_add_search_edittext.getText().toString().trim();

				if (strCityName != null && strCityName.length() > 0) {
					setKeyboardVisible(false);
					ArrayList<MapCityInfo> templist = new ArrayList<MapCityInfo>();

					for (int i = 0; i < list.size(); i++) {
						if (list.get(i).getCity().contains(strCityName)) {
							templist.add(list.get(i));
						}
					}

					if (templist.size() == 1) {
						// Setting zoomlevel to 5 together with setZoom(5) below makes the next
						// zoomHandler check see an unchanged zoom and return, so the single match
						// is not replaced by the zoom filter.
						zoomlevel = 5;
						setKeyboardVisible(false);

						mapView.getOverlays().remove(myitems);
						zoomlist = (ArrayList<MapCityInfo>) templist.clone();

						myitems = new MyItems(zoomlist);
						mapView.getOverlays().add(myitems);
						MapCityInfo info = zoomlist.get(0);

						// Same rule as in MyItems.init: a listed id at zoom 9 or lower moves to
						// its fixed point.
						if (koids.indexOf(info.getLocation()) != -1 && mapView.getZoomLevel() <= 9) {
							mapView.getController().animateTo(kolocation[koids.indexOf(info.getLocation())]);
						} else {
							// Latitude and longitude are decimal-degree strings turned into
							// microdegrees by getPoint.
							mapView.getController().animateTo(getPoint(Double.parseDouble(info.getLatitude()), Double.parseDouble(info.getLongitude())));
						}

						mapView.getController().setZoom(5);

					} else if (templist.size() > 1) {
						// Several local matches: zoomlist becomes the matches and the user chooses
						// one of them. The shown markers' cities are kept for Cancel.
						clonelist = zoomlist == null ? null : (ArrayList<MapCityInfo>) zoomlist.clone();
						zoomlist = (ArrayList<MapCityInfo>) templist.clone();
						showResult(zoomlist);
					} else if (templist.size() == 0) {
						// A text with no local match goes to the server as the city query.
						performSearch();
					}
				} else {
					Util.toast(MapsActivity.this, R.string.error_text_input_filled);
				}
			}
		});

		// run hides the keyboard; up ignores its move count.
		mapView.setInterface(new Call() {

			@Override
			public void up(int movecount) {

			}

			@Override
			public void run() {
				setKeyboardVisible(false);
			}
		});
	}

	/**
	 * Offered after the first GPS timeout with no position. Retry runs performLocation again and
	 * clears retry, so the next timeout gives up instead of asking again.
	 */
	protected void showConfirmDialog() {
		Builder retryDialog = new AlertDialog.Builder(this);
		retryDialog.setTitle(R.string.dialog_title_gps_info);
		retryDialog.setMessage(R.string.error_current_location);
		retryDialog.setPositiveButton(R.string.dialog_retry_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				performLocation();
				retry = false;
			}
		});

		retryDialog.setNegativeButton(R.string.dialog_cancel_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		if (loadingHandler != null) {
			dialog = retryDialog.show();
		}

		dialog.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
			}
		});
	}

	/**
	 * Set only by Select in showCities. The dismiss listener reads it because dismissal happens
	 * for Select, Cancel and back alike.
	 */
	boolean positive = false;
	/**
	 * Row chosen in showCities or showResult. It is reset to 0 before each dialog to match the
	 * initially checked row 0.
	 */
	int dialog_selected = 0;

	/**
	 * Lets the user pick one of several server search results, each shown as "city, state". When
	 * the dialog is dismissed after Select, the chosen city's weather is fetched; any other
	 * dismissal clears retry and hides the keyboard and progress dialog.
	 */
	private void showCities(final ArrayList<CityInfo> citylist) {

		// Hiding the progress dialog fires its dismiss listener, which also interrupts the request
		// threads and drops mHttpThreads.
		hideLoadingDialog();

		// Cleared so that a Select from an earlier dialog cannot carry over.
		positive = false;
		Builder choiceDialog = new AlertDialog.Builder(this);

		String[] combineCityList = new String[citylist.size()];
		for (int i = 0; i < citylist.size(); i++) {
			combineCityList[i] = citylist.get(i).getCity() + ", " + citylist.get(i).getState();
		}
		LinearLayout mTitleView = new LinearLayout(this);
		mTitleView.setOrientation(LinearLayout.VERTICAL);
		TextView mTopTitle = new TextView(this);
		mTopTitle.setText(" " + getResources().getString(R.string.map_search_title));
		// Title text size is set in raw pixels, 26 px, so it does not scale with density.
		mTopTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, 26);
		mTopTitle.setTypeface(Typeface.SANS_SERIF);
		mTopTitle.setTextColor(Color.WHITE);
		mTopTitle.setGravity(Gravity.LEFT);

		TextView mBottomTitle = new TextView(this);
		// The message string is formatted with the number of results.
		mBottomTitle.setText(getString(R.string.map_search_message, citylist.size()));
		mBottomTitle.setGravity(Gravity.CENTER);
		mBottomTitle.setTypeface(Typeface.SANS_SERIF);
		mBottomTitle.setTextColor(Color.WHITE);

		mTitleView.addView(mTopTitle);
		mTitleView.addView(mBottomTitle);
		choiceDialog.setCustomTitle(mTitleView);
		dialog_selected = 0;
		choiceDialog.setSingleChoiceItems(combineCityList, 0, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog_selected = which;
			}
		});

		choiceDialog.setPositiveButton(R.string.select_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				positive = true;
			}
		});

		choiceDialog.setNegativeButton(R.string.dialog_cancel_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		choiceDialog.create();

		dialog = choiceDialog.show();
		// The choice is acted on in the dismiss listener, which runs after the dialog has closed,
		// rather than in the Select handler.
		dialog.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {

				if (positive) {
					setKeyboardVisible(false);
					CityInfo chosen = citylist.get(dialog_selected);
					// fetchCity starts no timeout and shows no new progress dialog; dataHandler
					// reports the outcome.
					fetchCity(chosen);
				} else {
					retry = false;
					setKeyboardVisible(false);
					hideLoadingDialog();
				}
			}
		});
	}

	/**
	 * Requests weather for one city by name and temperature scale. A null URL does nothing. The
	 * response is passed to dataHandler and the thread's slot is cleared.
	 */
	protected void fetchCity(CityInfo city) {
		URL url = urlManager.makeUrlForGetMultiData(city.getCity(), tempscale);

		if (url != null) {
			// stopHttpThread may have set the list to null, which would also reset request ids to
			// 0.
			if (mHttpThreads == null) {
				mHttpThreads = new ArrayList<Thread>();
			}

			HeaderGroup headerGroup = urlManager.makeHeader();

			// The request id is the list size before the add, so it equals the thread's index:
			// with two earlier threads the id is 2 and the thread lands at index 2.
			Thread t = httpClient.get(mHttpThreads.size(), this, url, headerGroup, new HttpResponseHandler() {

				@Override
				public void onReceive(int requestId, int responseCode, String responseStatus, String responseBody) {
					super.onReceive(requestId, responseCode, responseStatus, responseBody);

					// The response is handed over as a Message so that parsing and map changes run
					// on dataHandler's thread, the main thread, where the field initializer
					// created it.
					Message msg = Message.obtain();
					Bundle data = new Bundle();
					data.putInt("RESPONSE_CODE", responseCode);
					data.putString("RESPONSE_BODY", responseBody);
					msg.setData(data);
					dataHandler.sendMessage(msg);

					deleteMe(requestId);
				}
			});

			mHttpThreads.add(t);
		}

	}

	/**
	 * Select narrows citylist, which is zoomlist, to the chosen city in place. Cancel puts back
	 * the shown markers' list.
	 */
	private void showResult(final ArrayList<MapCityInfo> citylist) {

		Builder choiceDialog = new AlertDialog.Builder(this);

		// Each row reads "city, state", matching showCities.
		String[] combineCityList = new String[citylist.size()];
		for (int i = 0; i < citylist.size(); i++) {
			combineCityList[i] = citylist.get(i).getCity() + ", " + citylist.get(i).getState();
		}
		dialog_selected = 0;
		LinearLayout mTitleView = new LinearLayout(this);
		mTitleView.setOrientation(LinearLayout.VERTICAL);
		TextView mTopTitle = new TextView(this);
		mTopTitle.setText(" " + getResources().getString(R.string.map_search_title));
		mTopTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, 26);
		mTopTitle.setTypeface(Typeface.SANS_SERIF);
		mTopTitle.setTextColor(Color.WHITE);
		mTopTitle.setGravity(Gravity.LEFT);

		TextView mBottomTitle = new TextView(this);
		mBottomTitle.setText(getString(R.string.map_search_message, citylist.size()));
		mBottomTitle.setGravity(Gravity.CENTER);
		mBottomTitle.setTypeface(Typeface.SANS_SERIF);
		mBottomTitle.setTextColor(Color.WHITE);

		mTitleView.addView(mTopTitle);
		mTitleView.addView(mBottomTitle);
		choiceDialog.setCustomTitle(mTitleView);

		choiceDialog.setSingleChoiceItems(combineCityList, 0, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog_selected = which;
			}
		});

		// Because citylist is zoomlist, replacing its contents keeps onTap index 0 pointing at the
		// chosen city.
		choiceDialog.setPositiveButton(R.string.select_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				setKeyboardVisible(false);
				MapCityInfo chosen = citylist.get(dialog_selected);
				citylist.clear();
				citylist.add(chosen);

				mapView.getOverlays().remove(myitems);
				myitems = new MyItems(citylist);
				mapView.getOverlays().add(myitems);
				MapCityInfo info = citylist.get(0);

				// The chosen city is placed at its own coordinates and the zoom is set to 5.
				mapView.getController().animateTo(getPoint(Double.parseDouble(info.getLatitude()), Double.parseDouble(info.getLongitude())));
				mapView.getController().setZoom(5);

			}
		});

		choiceDialog.setNegativeButton(R.string.dialog_cancel_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				// clonelist holds the shown markers' cities, saved before zoomlist took the
				// search matches.
				if (clonelist != null && clonelist.size() > 0) {
					// The markers were never rebuilt for the matches, so this puts zoomlist back
					// in line with the markers that onTap indexes.
					zoomlist = (ArrayList<MapCityInfo>) clonelist.clone();
				}
			}
		});
		choiceDialog.create();

		dialog = choiceDialog.show();
	}

	/**
	 * Start and timeout codes for the GPS attempt. The other handlers use the same two numbers as
	 * literals.
	 */
	private int GPS_LOADING_MESSAGE = -81200;
	private int GPS_TIMEOUT_MESSAGE = -82100;
	/**
	 * GPS attempt timer. A start message schedules a timeout 30 s later. If no position has
	 * arrived by then, the first timeout offers a retry and the next gives up, stops updates and
	 * shows a toast. For example, timeout with retry true shows the dialog; Retry sets retry to
	 * false; a second timeout shows the toast and sets retry back to true. Message 201 hides the
	 * dialog, stops updates and shows the location-off toast.
	 */
	Handler locHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == GPS_LOADING_MESSAGE) {
				if (locHandler != null) {
					locHandler.sendEmptyMessageDelayed(GPS_TIMEOUT_MESSAGE, 30000L);
				}
			} else if (msg.what == GPS_TIMEOUT_MESSAGE) {

				if (locHandler != null) {
					// Once any position has been stored in initGeoPoint, later timeouts do
					// nothing, because it is never cleared.
					if (initGeoPoint == null) {
						hideLoadingDialog();

						if (retry) {
							showConfirmDialog();
						} else {
							retry = true;
							myLocationManager.removeUpdates(myLocationListener);
							Util.toast(MapsActivity.this, R.string.error_current_location);
						}
					}
				}
			} else if (msg.what == 201) {
				hideLoadingDialog();
				myLocationManager.removeUpdates(myLocationListener);
				Util.toast(MapsActivity.this, R.string.notice_gps_turn_off_message);
			}
		}
	};


	/**
	 * Handles the city search started by performSearch. A start message replaces any pending
	 * timeout with a new 30-second one. A response with code 200 is parsed into cities: none shows
	 * a toast, one is fetched at once, and several open showCities. A null parse takes no branch,
	 * and any other code shows the network failure toast.
	 */
	Handler loadingHandler = new Handler() {

		boolean resultArrived = false;
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == -81200) {
				// Each search waits for its own response and its own timeout.
				resultArrived = false;
				if (loadingHandler != null) {
					loadingHandler.removeMessages(-82100);
					loadingHandler.sendEmptyMessageDelayed(-82100, 30000L);
				}
			} else if (msg.what == -82100) {
				// The timeout only reports a failure if no response came for the current search.
				if(!resultArrived){
					hideLoadingDialog();
					Util.toast(MapsActivity.this, R.string.message_network_connnection_failed);
				}
			} else {
				// Once this search's response has arrived, its timeout shows nothing.
				resultArrived=true;
				String body = msg.getData().getString("RESPONSE_BODY");
				int code = msg.getData().getInt("RESPONSE_CODE");

				if (code == 200) {

					ArrayList<CityInfo> citylist = LiveWeatherSource.cityListFromBody(body);
					if (citylist != null) {
						if (citylist.size() == 0) {
							hideLoadingDialog();
							Util.toast(MapsActivity.this, R.string.message_no_search_result);
						} else if (citylist.size() == 1) {
							// With a single result the progress dialog stays up until dataHandler
							// hides it.
							fetchCity(citylist.get(0));
						} else if (citylist.size() > 1) {
							showCities(citylist);
						}
					}
				} else {
					hideLoadingDialog();
					Util.toast(MapsActivity.this, R.string.message_network_connnection_failed);
				}
			}
		}
	};

	/**
	 * Result of fetching one chosen city. It is shown only when the body yields exactly one city,
	 * which then replaces zoomlist and the markers; any other count gives the no-result message.
	 */
	Handler dataHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			String body = msg.getData().getString("RESPONSE_BODY");
			int code = msg.getData().getInt("RESPONSE_CODE");

			if (code == 200) {
				ArrayList<MapCityInfo> citylist = LiveWeatherSource.locCitiesFromBody(body, tempscale);

				if (citylist != null) {
					if (citylist.size() == 1) {
						hideLoadingDialog();
						setKeyboardVisible(false);

						// The old overlay is removed before zoomlist is replaced, so the markers
						// and onTap stay in step.
						mapView.getOverlays().remove(myitems);
						myitems = new MyItems(citylist);

						if (zoomlist != null) {
							zoomlist.clear();
						} else {
							zoomlist = new ArrayList<MapCityInfo>();
						}
						// zoomlist now refers to the same list the new overlay was built from, so
						// tap indexes match.
						zoomlist = citylist;
						mapView.getOverlays().add(myitems);
						MapCityInfo city = citylist.get(0);
						mapView.getController().animateTo(getPoint(Double.parseDouble(city.getLatitude()), Double.parseDouble(city.getLongitude())));
						mapView.getController().setZoom(5);
					} else {
						hideLoadingDialog();
						Util.toast(MapsActivity.this, R.string.message_no_search_result);
					}
				}
			} else {
				hideLoadingDialog();
				Util.toast(MapsActivity.this, R.string.message_network_connnection_failed);
			}
		}
	};

	/**
	 * Shows the general progress dialog and keeps the screen on while it is up. Cancelling or
	 * dismissing it interrupts all request threads and marks the request as cancelled. Since
	 * hideLoadingDialog dismisses, every hide also stops the threads. Only this variant's dismiss
	 * listener clears the keep-screen-on flag.
	 */
	public void showLoadingDialog() {

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);		
		if (mLoadingDialog == null) {
			mRequestCanceled = false;
			// Indeterminate and cancelable, so back cancels it and runs the listener below.
			mLoadingDialog = ProgressDialog.show(this, null, getString(R.string.loading_message), true, true, new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					mLoadingDialog = null;
					mRequestCanceled = true;

					SLog.e("", "===stopHttpThread===");
					stopHttpThread();

				}
			});
			mLoadingDialog.setOnDismissListener(new OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface arg0) {
					mLoadingDialog = null;
					mRequestCanceled = true;

					SLog.e("", "===stopHttpThread===");
					stopHttpThread();
					
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			});
		}
		// Called in both cases; when the dialog was just created by ProgressDialog.show it is
		// already showing.
		mLoadingDialog.show();
	}

	/**
	 * GPS progress dialog with its own message. Besides stopping the request threads, its cancel
	 * and dismiss listeners remove the pending GPS timeout and the location updates, so closing it
	 * ends the location attempt.
	 */
	public void showLoadingDialog(String str) {
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (mLoadingDialog == null) {
			mLoadingDialog = ProgressDialog.show(this, null, str, true, true, new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					mLoadingDialog = null;
					mRequestCanceled = true;

					SLog.e("", "===stopHttpThread===");
					stopHttpThread();

					if (locHandler != null) {
						locHandler.removeMessages(GPS_TIMEOUT_MESSAGE);
					}

					if (myLocationListener != null) {
						myLocationManager.removeUpdates(myLocationListener);
					}
				}
			});
			mLoadingDialog.setOnDismissListener(new OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface arg0) {
					mLoadingDialog = null;
					mRequestCanceled = true;

					SLog.e("", "===stopHttpThread===");
					stopHttpThread();

					if (locHandler != null) {
						locHandler.removeMessages(GPS_TIMEOUT_MESSAGE);
					}

					if (myLocationListener != null) {
						myLocationManager.removeUpdates(myLocationListener);
					}
				}
			});
		}
		mLoadingDialog.show();
	}

	/**
	 * The keyboard is tied to the search box; hiding uses its window token.
	 */
	private void setKeyboardVisible(boolean visible) {
		if (visible) {
			inputManager.showSoftInput(menu_add_search_edittext, 0);
		} else {
			inputManager.hideSoftInputFromWindow(menu_add_search_edittext.getWindowToken(), 0);
		}
	}

	/**
	 * Clears the thread at the index passed as the request id; it is not removed, so the positions
	 * that later requests were given stay valid. Nothing is cleared if the list is null or shorter
	 * than that index.
	 */
	public void deleteMe(int requestId) {

		if (mHttpThreads != null && mHttpThreads.size() > requestId) {
			mHttpThreads.set(requestId, null);
		}
	}

	/**
	 * Clears the field here as well, since the dismiss listener may not have run when dismiss
	 * throws. Exceptions are only logged.
	 */
	private void hideLoadingDialog() {
		if (mLoadingDialog != null) {
			try {
				mLoadingDialog.dismiss();
				mLoadingDialog = null;
			} catch (Exception e) {
				Util.Debug("MenuAdd.hideLoadingDialog() " + e.getLocalizedMessage());
			}
		}
	}

	/**
	 * Interrupts every thread still in the list, skipping slots that deleteMe cleared, then drops
	 * the list. The next request creates a new list, so its id is 0.
	 */
	private void stopHttpThread() {
		if (mHttpThreads != null) {
			if (mHttpThreads.size() > 0) {
				for (Thread ht : mHttpThreads) {
					if (ht != null)
						ht.interrupt();
				}
			}
			mHttpThreads = null;
		}
	}

	/**
	 * onPause set mapView, myitems and zoomlist to null. Here the map view and its draw overlay
	 * are restored, and the zoomHandler pass takes the first-build path again, showing only
	 * level-5 cities whatever the map's zoom.
	 */
	@Override
	public void onResume() {
		super.onResume();
		backpressed = false;
		// On first start onCreate has already set mapView, so the draw overlay is not added twice.
		if (mapView == null) {
			mapView = (MyMapView) findViewById(R.id.mapView);
			mapView.getOverlays().add(new Overlay() {
				@Override
				public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
					zoomHandler.sendEmptyMessageDelayed(0, 500);
					return super.draw(canvas, mapView, shadow, when);
				}

				@Override
				public void draw(Canvas canvas, MapView mapView, boolean shadow) {
					zoomHandler.sendEmptyMessageDelayed(0, 500);
					super.draw(canvas, mapView, shadow);
				}
			});
		}

		zoomHandler.sendEmptyMessage(0);
		myLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// A fresh listener replaces the one from onCreate; onPause removed updates for the old
		// one.
		myLocationListener = new MyLocationListener();

		registerListener();
	}

	/**
	 * A GPS reading always replaces the stored point, while a network reading is used only when
	 * none is stored yet. After either, the map is centred on the stored point and updates stop,
	 * so the first reading ends the attempt. Degrees become microdegrees: 37.5665 becomes
	 * 37566500.
	 */
	private class MyLocationListener implements LocationListener {

		@Override
		public void onLocationChanged(Location location) {

			if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
				initGeoPoint = new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));
			} else {
				if (initGeoPoint == null) {
					initGeoPoint = new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));
				}
			}

			// A network reading after an earlier one centres on the earlier stored point, not the
			// new one.
			if (initGeoPoint != null) {
				centerLocation(initGeoPoint);
				myLocationManager.removeUpdates(myLocationListener);
			}

		}

		@Override
		public void onProviderDisabled(String provider) {
			// Location Manager모듈이 Disabled 되었을때
		}

		@Override
		public void onProviderEnabled(String provider) {
			// Location Manager모듈이 Enabled 되었을때
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}

	/**
	 * Hides the progress dialog first; for the GPS dialog this also cancels the timeout and
	 * removes location updates.
	 */
	private void centerLocation(GeoPoint centerGeoPoint) {
		hideLoadingDialog();
		myMapController.animateTo(centerGeoPoint);
	}

	/**
	 * The detail screen was started with 39900. RESULT_OK there records the city as last selected
	 * and closes the map with RESULT_OK. Any other result only hides the loading dialog.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == 39900) {
			if (resultCode == RESULT_OK) {
				// detailitem is the city that makeDetail sent to the detail screen.
				Util.setLastSelectedLocation(MapsActivity.this, detailitem.getLocation());
				setResult(RESULT_OK, getIntent());
				MapsActivity.this.finish();
			} else {
				hideLoadingDialog();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Turns a database result into 999 for failure and 0 otherwise. -1 always fails; 0 fails only
	 * when the helper's result type is -1. For example, 5 gives 0, and 0 with result type 1 gives
	 * 0.
	 */
	private int checkResultCode(int check) {

		int result = 0;

		if (-1 == check) {
			result = 999;
		} else if (0 == check && -1 == dbhelper.getResultType()) {
			result = 999;
		}

		return result;
	}

	/**
	 * Shows the progress dialog, starts detailHandler's 30-second timeout, remembers the city,
	 * stores its coordinates and requests its detailed weather. The response goes to
	 * detailHandler.
	 */
	public void makeDetail(MapCityInfo item) {
		showLoadingDialog();
		if (detailHandler != null) {
			detailHandler.sendEmptyMessage(-81200);
		}

		detailitem = item;

		// The city's coordinates are stored against its location id before the request is made.
		LiveWeatherSource.putCoords(this, item.getLocation(), item.getLatitude(), item.getLongitude());
		URL url = urlManager.makeUrlForGetDetailData(item.getLocation(), tempscale);

		if (url != null) {
			if (mHttpThreads == null) {
				mHttpThreads = new ArrayList<Thread>();
			}

			HeaderGroup headerGroup = urlManager.makeHeader();

			// Same id scheme as fetchCity: the request id is the thread's index in mHttpThreads.
			Thread t = httpClient.get(mHttpThreads.size(), this, url, headerGroup, new HttpResponseHandler() {
				@Override
				public void onReceive(int requestId, int responseCode, String responseStatus, String responseBody) {
					super.onReceive(requestId, responseCode, responseStatus, responseBody);

					Message msg = Message.obtain();
					Bundle data = new Bundle();
					data.putInt("RESPONSE_CODE", responseCode);
					data.putString("RESPONSE_BODY", responseBody);
					msg.setData(data);
					detailHandler.sendMessage(msg);

					deleteMe(requestId);
				}

			});

			mHttpThreads.add(t);
		}

	}

	/**
	 * Opens the detail screen for detailitem once its weather has arrived. With code 200 and a
	 * parsed result, today's values, the city, the forecast and the map state are packed into the
	 * intent. A null parse does nothing, and any other code shows a toast. resultArrived is set by
	 * the first response and is not cleared here, so every later timeout in this handler is
	 * silent.
	 */
	Handler detailHandler = new Handler() {
		boolean resultArrived = false;
		@Override
		public void handleMessage(Message msg) {

			if (msg.what == -81200) {
				if (detailHandler != null) {
					detailHandler.sendEmptyMessageDelayed(-82100, 30000L);
				}
			} else if (msg.what == -82100) {
				if(!resultArrived){
					hideLoadingDialog();
					Util.toast(MapsActivity.this, R.string.message_network_connnection_failed);
				}
			} else {
				resultArrived = true;
				String body = msg.getData().getString("RESPONSE_BODY");
				int code = msg.getData().getInt("RESPONSE_CODE");

				if (code == 200) {
					DetailWeatherInfo res = LiveWeatherSource.detailFromBodyStr(body, tempscale);
					if (res != null) {
						Intent intent = new Intent(MapsActivity.this, WeatherClockSearchDetail.class);

						TodayWeatherInfo todayInfo = res.getTodayWeatherInfo();
						SearchWeatherInfo searchInfo = new SearchWeatherInfo();
						searchInfo.setCurrentTemp(todayInfo.getCurrentTemp());
						searchInfo.setDate(todayInfo.getDate());
						searchInfo.setHighTemp(todayInfo.getHighTemp());
						searchInfo.setIconNum(todayInfo.getIconNum());
						searchInfo.setLowTemp(todayInfo.getLowTemp());
						searchInfo.setTempScale(todayInfo.getTempScale());
						searchInfo.setTimeZone(todayInfo.getTimeZone());
						searchInfo.setUpdateDate(todayInfo.getUpdateDate());
						searchInfo.setUrl(todayInfo.getUrl());
						// The weather text is looked up from the icon number instead of being
						// taken from the response.
						searchInfo.setWeatherText(Util.getWeatherText(MapsActivity.this, todayInfo.getIconNum()));

						intent.putExtra("todayInfo", searchInfo);
						

						CityInfo info = new CityInfo();
						info.setCity(detailitem.getCity());
						info.setLocation(detailitem.getLocation());
						info.setLatitude(detailitem.getLatitude());
						info.setLongitude(detailitem.getLongitude());
						info.setProvider(detailitem.getProvider());
						info.setState(detailitem.getState());
						// The current marker zoom goes with the city so the detail screen receives
						// it.
						info.setZoomlevel(zoomlevel);
						intent.putExtra("cityInfo", info);

						// -39900 is passed as the detail screen's flags extra.
						intent.putExtra("flags", -39900);
						intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);

						ArrayList forcastList = new ArrayList();

						for (int i = 0; i < res.getForcastSize(); i++) {
							forcastList.add(res.getForecastInfo(i));
						}
						intent.putParcelableArrayListExtra("forcastList", forcastList);
						
						ArrayList<MapCityInfo> selectedCity = new ArrayList<MapCityInfo>();
						detailitem.setZoomlevel(zoomlevel);
						selectedCity.add(detailitem);
						intent.putParcelableArrayListExtra("mapinfo", selectedCity);
						// The full city list and the position extras are passed on unchanged,
						// together with the selected city in "mapinfo".
						intent.putParcelableArrayListExtra("mapweather", list);
						
						intent.putExtra("latitude", latitude);
						intent.putExtra("longitude", longitude);
						intent.putExtra("pre_lat", pre_lat);
						intent.putExtra("pre_lon", pre_lon);
						
						intent.putExtra("tempscale", tempscale);
						intent.putExtra("launcher", launcher);
						
						// Request code 39900 is the one onActivityResult handles; onPause hides
						// the progress dialog when the new screen covers this one.
						startActivityForResult(intent, 39900);
					}

				} else {
					hideLoadingDialog();
					Util.toast(MapsActivity.this, R.string.message_network_connnection_failed);
				}
			}
		}
	};

	/**
	 * Saves detailitem as a city once its weather has arrived. If the list is already full, it
	 * just finishes. Otherwise it inserts the city if it is new, then updates or inserts its main
	 * and detail weather rows, finishing with result 999 on any failed write. It then stores the
	 * default and last-selected location, broadcasts a widget update and finishes. The timeout
	 * logic matches detailHandler's.
	 */
	Handler detailAddHandler = new Handler() {
		boolean resultArrived = false;
		@Override
		public void handleMessage(Message msg) {

			if (msg.what == -81200) {
				if (detailAddHandler != null) {
					detailAddHandler.sendEmptyMessageDelayed(-82100, 30000L);
				}
			} else if (msg.what == -82100) {
				if(!resultArrived){
					hideLoadingDialog();
					Util.toast(MapsActivity.this, R.string.message_network_connnection_failed);
				}
			} else {
				resultArrived = true;
				String body = msg.getData().getString("RESPONSE_BODY");
				int code = msg.getData().getInt("RESPONSE_CODE");

				if (code == 200) {
					DetailWeatherInfo res = LiveWeatherSource.detailFromBodyStr(body, tempscale);
					String location = detailitem.getLocation();
					CityInfo info = new CityInfo();
					info.setCity(detailitem.getCity());
					info.setLocation(detailitem.getLocation());
					info.setLatitude(detailitem.getLatitude());
					info.setLongitude(detailitem.getLongitude());
					info.setProvider(detailitem.getProvider());
					info.setState(detailitem.getState());
					info.setZoomlevel(zoomlevel);
					res.getTodayWeatherInfo().setTempScale(tempscale);
					// The new city becomes the first entry when no main default location exists
					// yet.
					boolean isFirst = (dbhelper.getMainDefaultLocation() == null);
					int result = 0;

					if (dbhelper.isMaxCityListAdded()) {
						MapsActivity.this.finish();
					} else {
						if (!dbhelper.isRegisteredToCityList(location)) {
							result = dbhelper.insertCity(info, isFirst);

							// Each write is checked straight away, so a failure stops before the
							// later rows and preferences are written.
							if (999 == checkResultCode(result)) {
								setResult(999, null);
								finish();
								return;
							}
						}

						if (dbhelper.isRegisterdToMainInfo(location)) {
							result = dbhelper.updateWeatherMainInfo(location, res);

							if (999 == checkResultCode(result)) {

								setResult(999, null);
								finish();
								return;
							}
						} else {
							result = dbhelper.insertWeatherMainInfo(location, res);

							if (999 == checkResultCode(result)) {
								setResult(999, null);
								finish();
								return;
							}
						}

						if (dbhelper.isRegisteredToDetailInfo(location)) {
							result = dbhelper.updateDetailInfo(location, res);

							if (999 == checkResultCode(result)) {
								setResult(999, null);
								finish();
								return;
							}
						} else {
							// add new detailInfo
							result = dbhelper.insertDetailInfo(location, res);

							if (999 == checkResultCode(result)) {
								setResult(999, null);
								finish();
								return;
							}
						}

						// Store SharedPreferences for Default City
						Util.setDefaultCity(getApplicationContext(), info.getCity(), info.getState());
						Util.setDefaultLocation(getApplicationContext(), location);

						String sLastCity = location;
						SLog.e("", "sLastCity : " + sLastCity + " -> ");

						Util.setLastSelectedLocation(getApplicationContext(), sLastCity);

						// The broadcast carries the widget id, and the same intent is returned as
						// the RESULT_OK data.
						Intent intent = new Intent("com.sec.android.widgetapp.weatherclock.action.APPWIDGET_UPDATE");
						intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
						sendBroadcast(intent);
						setResult(RESULT_OK, intent);

						if (dbhelper.isMaxCityListAdded()) {
							// If this add filled the list, a toast reports the maximum count and
							// finishing is left to the handler passed to Util.toast.
							Util.toast(MapsActivity.this, String.format(getResources().getString(R.string.max_item_saved_message), DBHelper.MAX_CITY_COUNT),
							    new Handler() {
								    public void handleMessage(Message msg) {
									    detailAdd = true;
									    MapsActivity.this.finish();
								    }
							    });

						} else {
							// With flags 22999 the city list screen is opened with flags 25999
							// after this screen finishes.
							if (getIntent().getIntExtra("flags", -999) == 22999) {
								Intent newintent = new Intent(MapsActivity.this, WeatherClockList.class);
								newintent.putExtra("flags", 25999);
								finish();
								startActivityForResult(newintent, 25999);
							} else {
								detailAdd=true;
								MapsActivity.this.finish();
							}

						}
					}
				} else {
					hideLoadingDialog();
					Util.toast(MapsActivity.this, R.string.message_network_connnection_failed);
				}
			}
		}
	};
	/**
	 * Set by back and by tapping an already-saved city, and cleared in onResume. When set, onPause
	 * opens WeatherClockDetail whatever the launcher value.
	 */
	boolean backpressed = false;

	/**
	 * Drops every queued message of the four handlers, including pending timeouts, and stops the
	 * request threads and location updates. It also removes the overlays and nulls the map
	 * references so that onResume rebuilds them. When finishing, it starts the next screen.
	 */
	@Override
	public void onPause() {
		super.onPause();
		loadingHandler.removeCallbacksAndMessages(null);
		locHandler.removeCallbacksAndMessages(null);
		zoomHandler.removeCallbacksAndMessages(null);
		dataHandler.removeCallbacksAndMessages(null);

		// Run before the overlays are removed, so no thread keeps working after the screen is
		// paused.
		stopHttpThread();
		
		if(mapView!=null){
			mapView.getOverlays().remove(myitems);
			mapView.getOverlays().remove(myLocationOverlay);
		}
		
		myLocationOverlay = null;
		mapView = null;
		myitems = null;
		zoomlist = null;
		
		myLocationManager.removeUpdates(myLocationListener);

		hideLoadingDialog();
		
		// Only requests a collection after the overlays and their bitmaps have been released.
		System.gc();
		// When finishing, opens the next screen. Back and launcher -83300 lead to
		// WeatherClockDetail. Otherwise launcher -21000 leads to MenuAdd and every other value to
		// MenuSearch.
		if (isFinishing()) {
			Intent intent = null;
			switch (launcher) {
			case -83300:
				SLog.e("", "launch to detail");
				intent = new Intent(MapsActivity.this, WeatherClockDetail.class);
				break;
			case -21100:
				SLog.e("", "launch to search");
				if (backpressed) {
					intent = new Intent(MapsActivity.this, WeatherClockDetail.class);
				} else {
					intent = new Intent(MapsActivity.this, MenuSearch.class);
				}
				break;
			case -21000:
				SLog.e("", "launch to add");
				if (backpressed) {
					intent = new Intent(MapsActivity.this, WeatherClockDetail.class);
				} else {
					intent = new Intent(MapsActivity.this, MenuAdd.class);
				}
				break;
			default:
				SLog.e("", "launch to default");
				if (backpressed) {
					intent = new Intent(MapsActivity.this, WeatherClockDetail.class);
				} else {
					intent = new Intent(MapsActivity.this, MenuSearch.class);
				}
				break;
			}
			if (intent != null) {
				SLog.e("", "intent not null");
				// CLEAR_TOP with SINGLE_TOP brings back an existing instance of the target in the
				// task and closes the activities above it, rather than adding another copy.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}

		}
	}

	@Override
	public void onBackPressed() {
		// Marked before super finishes the activity, so onPause sees it while choosing the next
		// screen.
		backpressed = true;
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {

		cleanResource();

		super.onDestroy();
	}

	/**
	 * Releases view and dialog references, stops the request threads and drops the location
	 * objects. onPause has already removed the location updates by the time onDestroy runs.
	 */
	private void cleanResource() {
		detailAdd = false;
		if (myLocationOverlay != null) {
			myLocationOverlay = null;
		}

		if (map_btn != null) {
			map_btn = null;
		}

		if (menu_add_search_button != null) {
			menu_add_search_button = null;
		}

		if (gps_btn != null) {
			gps_btn = null;
		}

		if (menu_add_search_edittext != null) {
			menu_add_search_edittext = null;
		}

		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}

		if (myitems != null) {
			myitems = null;
		}

		SLog.e("", "===stopHttpThread===");
		stopHttpThread();

		if (mLoadingDialog != null) {
			mLoadingDialog.dismiss();
			mLoadingDialog = null;
		}

		myLocationManager = null;
		myLocationListener = null;

	}

	/**
	 * S switches satellite view and Z shows the zoom controls; other keys go to the default
	 * handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean consumed = false;
		if (keyCode == KeyEvent.KEYCODE_S) {
			mapView.setSatellite(!mapView.isSatellite());
			consumed = true;
		} else if (keyCode == KeyEvent.KEYCODE_Z) {
			mapView.displayZoomControls(true);
			consumed = true;
		}
		// Return true if handled or false if not handled
		else
			consumed = super.onKeyDown(keyCode, event);
		return consumed;
	}

	/**
	 * Converts decimal degrees to microdegrees, truncating toward zero: 126.978 gives 126978000
	 * and -0.0000015 gives -1.
	 */
	private GeoPoint getPoint(double lat, double lon) {
		return (new GeoPoint((int) (lat * 1000000.0), (int) (lon * 1000000.0)));
	}

	/**
	 * Required by MapActivity; this map never shows a route.
	 */
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Sends the trimmed search text as a city query when the network is available. It shows the
	 * progress dialog and starts loadingHandler's timeout before the request, and the response
	 * arrives at loadingHandler. A null URL does nothing.
	 */
	private void performSearch() {
		if (!Util.checkNetwork(this)) {
			Util.toast(this, R.string.message_network_unavailable);
		} else {
			String cityName = menu_add_search_edittext.getText().toString().trim();
			URL url = urlManager.makeUrlForGetCityList(cityName);

			if (url != null) {
				SLog.e("", "perform search " + url.toString());
				showLoadingDialog();
				if (loadingHandler != null) {
					// Sent before the request starts, so a response can never arrive ahead of the
					// timeout reset.
					loadingHandler.sendEmptyMessage(-81200);
				}

				if (mHttpThreads == null) {
					mHttpThreads = new ArrayList<Thread>();
				}

				HeaderGroup headerGroup = urlManager.makeHeader();

				Thread t = httpClient.get(mHttpThreads.size(), this, url, headerGroup, new HttpResponseHandler() {
					@Override
					public void onReceive(int requestId, int responseCode, String responseStatus, String responseBody) {
						super.onReceive(requestId, responseCode, responseStatus, responseBody);

						Message msg = Message.obtain();
						Bundle data = new Bundle();
						data.putInt("RESPONSE_CODE", responseCode);
						data.putString("RESPONSE_BODY", responseBody);
						msg.setData(data);
						loadingHandler.sendMessage(msg);

						deleteMe(requestId);
					}
				});

				mHttpThreads.add(t);
			}
		}
	}

	/**
	 * Marker overlay for one list of cities. Each valid city becomes a marker bitmap made by
	 * inflating map_item and filling it in. It keeps the caller's list instead of a copy, so
	 * removing invalid cities also shrinks zoomlist and keeps tap indexes aligned with items.
	 */
	class MyItems extends ItemizedOverlay<OverlayItem> {
		Resources r;

		ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();
		ArrayList<MapCityInfo> mylist = new ArrayList<MapCityInfo>();

		boolean hasFilter = false;
		/**
		 * Index of the city matching pre_loc, drawn last so that it sits on top; -1 when no city
		 * matches.
		 */
		private int top_item_index = -1;

		/**
		 * There is no shared default marker, since each item sets its own. Building the overlay
		 * also stamps the last-update label with the current time.
		 */
		public MyItems(ArrayList<MapCityInfo> mapCityInfos) {
			super(null);
			mylist = mapCityInfos;
			lastUpdateText.setText(getString(R.string.last_update_text) + " " + Util.getDateTimeString(MapsActivity.this, Util.getTimestamp()));
			this.init();
		}

		/**
		 * Markers are drawn only during the shadow pass and without a shadow, and nothing is drawn
		 * in the normal pass, so each marker appears once. Returning false requests no further
		 * animation frames.
		 */
		@Override
		public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {

			if (shadow)
				return super.draw(canvas, mapView, false, when);
			else
				return false;
		}

		private void init() {

			r = getResources();

			// The size is read on every pass because invalid entries are removed during the loop.
			for (int i = 0; mylist.size() > i; i++) {
				MapCityInfo city = mylist.get(i);
				// A city missing its name, latitude or longitude cannot be placed, so it is
				// dropped from the shared list.
				if (city.getCity() == null || city.getCity().equals("") || city.getLatitude() == null || city.getLatitude().equals("")
				    || city.getLongitude() == null || city.getLongitude().equals("")) {
					SLog.e("", "error item " + city.getCity() + " " + city.getLatitude() + " " + city.getLongitude());
					mylist.remove(i);
					// the next item has moved into index i
					i--;
					continue;
				}
				// A null pre_loc matches no city, leaving top_item_index at -1.
				if (city.getLocation().equals(pre_loc)) {
					top_item_index = i;
				}
				View v = View.inflate(MapsActivity.this, R.layout.map_item, null);
				ImageView weather = (ImageView) v.findViewById(R.id.weatherimg);
				TextView cityname = (TextView) v.findViewById(R.id.cityname);
				TextView tempview = (TextView) v.findViewById(R.id.currenttemp);
				ImageView tempscaleview = (ImageView) v.findViewById(R.id.tempscale);

				// Only icon strings longer than one character are parsed: "07" shows icon 7, while
				// null, empty or a single character such as "7" shows icon 1.
				if (city.getIcon() != null && city.getIcon().length() > 1)
					weather.setImageResource(mUiUtil.getSmallImage(Integer.parseInt(city.getIcon())));
				else
					weather.setImageResource(mUiUtil.getSmallImage(1));

				cityname.setText(city.getCity());
				// A leading zero is removed when more text follows: "05" shows "5", while "0"
				// stays "0".
				String temp = city.getTemp();
				if (temp.length() > 1 && temp.startsWith("0"))
					temp = temp.substring(1);
				tempview.setText(temp);
				tempscaleview.setImageResource(tempimg);

				// Marker bitmap size depends on screen size in either orientation. For example,
				// 480x800 gives a 152x90 bitmap, 240x320 gives 95x64 and any larger screen 238x134.
				// The view must be measured and laid out before getDrawingCache can capture it.
				if ((width <= 240 && height <= 320) || (width <= 320 && height <= 240)) {
					v.measure(MeasureSpec.makeMeasureSpec(95, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(64, MeasureSpec.EXACTLY));
					v.layout(0, 0, 95, 64);
					
				} else if ((width <= 320 && height <= 480) || (width <= 480 && height <= 320)) {

					// For example, 320x480 in either orientation gives a 102x65 bitmap.
					v.measure(MeasureSpec.makeMeasureSpec(102, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(65, MeasureSpec.EXACTLY));
					v.layout(0, 0, 102, 65);
					
				} else if ((width <= 480 && height <= 800) || (width <= 800 && height <= 480)) {

					v.measure(MeasureSpec.makeMeasureSpec(152, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(90, MeasureSpec.EXACTLY));
					v.layout(0, 0, 152, 90);
					
				} else {
					v.measure(MeasureSpec.makeMeasureSpec(238, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(134, MeasureSpec.EXACTLY));
					v.layout(0, 0, 238, 134);
				}
				
				// The view was measured and laid out above, so getDrawingCache below captures it
				// at that fixed size.
				v.setDrawingCacheEnabled(true);

				GeoPoint p;
				if (koids.indexOf(city.getLocation()) != -1 && mapView.getZoomLevel() <= 9) {
					p = kolocation[koids.indexOf(city.getLocation())];
				} else {
					p = getPoint(Double.parseDouble(city.getLatitude()), Double.parseDouble(city.getLongitude()));
				}

				// The item title is its index as text.
				OverlayItem item = new OverlayItem(p, String.valueOf(i), null);
				Drawable d = new BitmapDrawable(r, v.getDrawingCache());
				// Anchors the bitmap's bottom centre at the city's point.
				boundCenterBottom(d);
				item.setMarker(d);
				items.add(item);
			}

			// populate reads size and createItem, so it runs only after every item has been added.
			populate();
		}

		/**
		 * Moves the top city into the last draw slot and the city that held that slot into its
		 * place. If the default order is 0, 1, 2 and top_item_index is 0, the result is 2, 1, 0,
		 * so city 0 is drawn last, on top.
		 */
		@Override
		protected int getIndexToDraw(int i) {
			int position = super.getIndexToDraw(i);
			if (top_item_index > -1) {
				return position == top_item_index ? super.getIndexToDraw(items.size() - 1) : (i == items.size() - 1 ? top_item_index : position);
			} else {
				return position;
			}

		}

		/**
		 * The flags extra decides what a tap does. With -52100, a saved city is chosen and the
		 * screen closes toward the detail screen, while an unsaved city opens its details. With
		 * 12400 or -53100 the tap always opens details. Any other value returns the tapped city
		 * and the full list with result 300.
		 */
		@Override
		protected boolean onTap(int i) {

			if (getIntent().getIntExtra("flags", -999) == -52100) {
				if (dbhelper.isRegisteredToCityList(zoomlist.get(i).getLocation())) {
					mapView.playSoundEffect(SoundEffectConstants.CLICK);
					Util.setLastSelectedLocation(getApplicationContext(), zoomlist.get(i).getLocation());
					setResult(RESULT_OK, getIntent());
					// Set so that onPause routes to WeatherClockDetail after this finish.
					backpressed=true;
					MapsActivity.this.finish();
				} else {
					mapView.playSoundEffect(SoundEffectConstants.CLICK);
					makeDetail(zoomlist.get(i));
				}
			} else if (getIntent().getIntExtra("flags", -999) == 12400) {
				mapView.playSoundEffect(SoundEffectConstants.CLICK);
				makeDetail(zoomlist.get(i));
			} else if (getIntent().getIntExtra("flags", -999) == -53100) {
				mapView.playSoundEffect(SoundEffectConstants.CLICK);
				makeDetail(zoomlist.get(i));
			} else {
				mapView.playSoundEffect(SoundEffectConstants.CLICK);
				getIntent().putExtra("cityinfo", zoomlist.get(i));
				getIntent().putParcelableArrayListExtra("allcity", list);
				setResult(300, getIntent());
				MapsActivity.this.finish();
			}

			return super.onTap(i);
		}

		@Override
		protected OverlayItem createItem(int i) {
			return items.get(i);
		}

		@Override
		public int size() {
			return items.size();
		}
	}
}
