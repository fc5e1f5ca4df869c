/*
 * A city-search screen for a weather clock widget. Typed text filters a local city database on
 * every change, while an explicit search (the button or Enter) asks a remote service for matching
 * cities. Tapping a result opens the detail screen for a city that is already registered, or
 * fetches that city's forecast and opens a search-detail screen. The GPS button resolves the
 * current location through MyCurrentLocation, which answers via getLocDataHandler. The map button
 * requests weather for every city of a region chosen from the network's MCC and opens MapsActivity
 * once every reply has arrived. Requests run on threads tracked in mHttpThreads, and dismissing
 * the loading dialog cancels them all; results of child screens return through onActivityResult.
 */
package com.sec.android.widgetapp.weatherclock.menu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sec.android.widgetapp.weatherclock.MapsActivity;
import com.sec.android.widgetapp.weatherclock.MyCurrentLocation;
import com.sec.android.widgetapp.weatherclock.R;
import com.sec.android.widgetapp.weatherclock.WeatherClockDetail;
import com.sec.android.widgetapp.weatherclock.WeatherClockSearchDetail;
import com.sec.android.widgetapp.weatherclock.common.CommonDialog;
import com.sec.android.widgetapp.weatherclock.common.Constants;
import com.sec.android.widgetapp.weatherclock.common.DialogInteraction;
import com.sec.android.widgetapp.weatherclock.common.Util;
import com.sec.android.widgetapp.weatherclock.db.CityDBHelper;
import com.sec.android.widgetapp.weatherclock.db.DBHelper;
import com.sec.android.widgetapp.weatherclock.http.AdvancedHttpClient;
import com.sec.android.widgetapp.weatherclock.http.HttpResponseHandler;
import com.sec.android.widgetapp.weatherclock.model.CityInfo;
import com.sec.android.widgetapp.weatherclock.model.DetailWeatherInfo;
import com.sec.android.widgetapp.weatherclock.model.GeneralWeatherInfo;
import com.sec.android.widgetapp.weatherclock.model.IActivityVisibleState;
import com.sec.android.widgetapp.weatherclock.model.MapCityInfo;
import com.sec.android.widgetapp.weatherclock.model.SearchWeatherInfo;
import com.sec.android.widgetapp.weatherclock.model.TodayWeatherInfo;
import com.sec.android.widgetapp.weatherclock.provider.accuweather.AccuWeatherResponseParser;
import com.sec.android.widgetapp.weatherclock.provider.accuweather.AccuWeatherUrlManager;
import com.sec.android.widgetapp.weatherclock.provider.accuweather.LegacyCityResolver;
import com.sec.android.widgetapp.weatherclock.provider.accuweather.LiveWeatherSource;
import com.sec.android.widgetapp.weatherclock.slog.SLog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.message.HeaderGroup;

/**
 * A ListActivity whose list shows either local matches through cityListAdapter2 or remote or map
 * results through cityListAdapter. Both adapters are first built over the same lstCity list.
 */
public class MenuSearch extends ListActivity implements IActivityVisibleState{ 

	private AutoCompleteTextView searchEditText;
	private InputMethodManager inputManager;
	private ImageView searchbtn;
	private Button gps_btn;
	private ImageView map_btn;
	/**
	 * Static, so the last local match list is shared across instances and outlives this one;
	 * cleanResource clears it and sets it to null. On emptied text, the text watcher clears
	 * lstCity only when this list is non-null.
	 */
	public static ArrayList<CityInfo> citylist;
	private CityDBHelper citydb;

	private TextView mNoSearchText;

	private Intent intent;
	private AdvancedHttpClient httpClient;
	private AccuWeatherUrlManager urlManager;
	private AccuWeatherResponseParser parser;
	private DBHelper dbHelper;
	/**
	 * Backing list for the adapters. It is cleared and refilled in place, so an adapter built over
	 * it shows the new rows after notifyDataSetChanged.
	 */
	private ArrayList<CityInfo> lstCity;
	ArrayList<String> citynames;
	/**
	 * Cities of the region for the current map run. Each reply compares the number of results
	 * collected so far with this list's size.
	 */
	ArrayList<CityInfo> cities;

	private MyCurrentLocation mcl;
	/**
	 * Passed on to the detail, search-detail and map screens. With extras that lack the key it
	 * becomes INVALID_APPWIDGET_ID; with no extras at all it keeps the int default 0.
	 */
	private int mAppWidgetId;

	/**
	 * Written by the loading dialogs' dismiss listeners and read on request callback threads,
	 * hence volatile. The detail callback returns early when it is set, and getData clears it
	 * before each detail request.
	 */
	private volatile boolean mRequestCanceled;
	/**
	 * Request threads, each stored at the index equal to the list size when it started. deleteMe
	 * nulls a finished slot, and stopHttpThread interrupts every thread and sets the list to null,
	 * so each request path recreates it when null.
	 */
	public ArrayList<Thread> mHttpThreads = new ArrayList<Thread>();
	public Dialog mLoadingDialog = null;
	public Dialog mNetworkErrorDialog = null;
	public Dialog mPopupDialog = null;
	/**
	 * True from onCreate or onResume until onPause or onDestroy. Callbacks check it before they
	 * show toasts or start screens.
	 */
	boolean mIsVisible = false;
	public int textcount = 0;
	// hidden key sequence that opens the SLog dialog
	private final static String mappingKey = ""
			+KeyEvent.KEYCODE_VOLUME_UP +KeyEvent.KEYCODE_VOLUME_UP+ KeyEvent.KEYCODE_VOLUME_DOWN +KeyEvent.KEYCODE_VOLUME_DOWN +KeyEvent.KEYCODE_VOLUME_UP +KeyEvent.KEYCODE_VOLUME_DOWN;
	/**
	 * Key codes typed so far, each appended as its decimal text. The field is static, so it is
	 * shared by every instance; onPause resets it to empty.
	 */
	private static String keyBuf="";
	//SLog
	private static Boolean mSlogState = false;
	private TextView mSlogText=null;
	private EditText mSlogEdit=null;



	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Builds helpers and views and wires every listener. When no city is registered yet, it
		// starts the GPS flow at once. citydb is created near the end; the map and text listeners
		// that use it fire only from user input after onCreate has finished.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.weatherclockmenusearch);
		setActivityVisibleState(true);
		SLog.setContext(MenuSearch.this);
		// init property
		mcl=new MyCurrentLocation(this);

		urlManager = new AccuWeatherUrlManager(this);
		parser = new  AccuWeatherResponseParser();
		httpClient = new AdvancedHttpClient();
		dbHelper = new DBHelper(this);
		int res = dbHelper.getResultType();
		// When getResultType returns -1, a low-space toast appears and a Timer thread finishes the
		// screen 2000 ms later. Setup still runs in the meantime, and tempscale keeps its default
		// 0.
		if(res == -1)
		{
			Util.toast(MenuSearch.this, R.string.not_enough_space);
			Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				public void run(){
					finish();
				}
			}, 2000);
		}else
			tempscale=dbHelper.getTempScaleSetting();

		searchbtn = (ImageView) findViewById(R.id.search_menu_add_search_button);
		mNoSearchText = (TextView) findViewById(R.id.search_nosearch);
		lstCity = new ArrayList<CityInfo>();
		// Two adapters over the same lstCity: this one serves remote search and map results, and
		// cityListAdapter2 serves local matches as the user types.
		cityListAdapter = new MenuAddAdapter(this,
				R.layout.weatherclockmenusearchrow, lstCity);

		cityListAdapter2 = new MenuAddAdapter(this,
				R.layout.weatherclockmenusearchrow, lstCity);

		searchEditText = (AutoCompleteTextView) findViewById(R.id.search_menu_add_search_edittext);
		gps_btn= (Button) findViewById(R.id.search_gps_btn);
		map_btn= (ImageView) findViewById(R.id.search_map_btn);


		searchEditText.setSingleLine();

		this.setListAdapter(cityListAdapter);

		// MUST set action when touch search btn
		this.setSearchBtnController();

		Intent intent = getIntent();

		Bundle extras = intent.getExtras();
		// Only the widget ID is read from the launch extras here; the flags extra is read later,
		// when a map city comes back with result 300.
		if (extras != null) {

			// Get selected widget-ID from extras.
			mAppWidgetId = extras.getInt("appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID);

		}

		// The keyboard follows focus: it is shown when the field gains focus and hidden when it
		// loses it.
		searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				MenuSearch.this.setKeyboardVisible(hasFocus);

			}
		});

		// listener when text change
		searchEditText.addTextChangedListener(mTextWatcher);

		// show all text when item focused
		this.getListView().setOnItemSelectedListener(
				new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View v,
							int position, long id) {
						// Every visible row is first reset to end ellipsis, then only the selected
						// row switches to a marquee with an endless repeat limit (-1), so at most
						// one row scrolls at a time.
						int count = parent.getChildCount();
						TextView lText = null;
						View child = null;
						for (int i = 0; i < count; i++) {
							child = parent.getChildAt(i);
							if (child != null) {
								lText = (TextView) child.findViewById(R.id.searchrowcity);
								if (lText != null) {
									lText.setEllipsize(TextUtils.TruncateAt.END);
								}
							}
						}
						lText = (TextView) v.findViewById(R.id.searchrowcity);
						if (lText != null) {
							lText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
							lText.setMarqueeRepeatLimit(-1);
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});

		gps_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// The button stays disabled while the flow runs. It is enabled again by the
				// popup's dismiss listener, by the decline branch, or by the loading dialogs'
				// dismiss listeners.
				v.setEnabled(false);
				// With the location setting at 0, dialog 1013 asks first. Choice 10 stores 1 and
				// requests the location; any other choice stores 0 if the setting is 1. A failed
				// write (-1) becomes the activity result, and the screen finishes. With the
				// setting already at 1, the location is requested directly.
				if(dbHelper.getCurrentLocationSettings()==0){
					mPopupDialog = CommonDialog.showDialog(MenuSearch.this, 1013, new DialogInteraction() {		
						@Override
						public void click(int which) {
							int gpsSetting=dbHelper.getCurrentLocationSettings();
							if(which == 10){
								if(gpsSetting==0){
									int result=dbHelper.updateCurrentLocationSettings(1);							
									if(result==-1){
										setResult(result);
										finish();
									}
								}
								getLocationInfo();
							}else{
								if(gpsSetting==1){
									int result=dbHelper.updateCurrentLocationSettings(0);						
									if(result==-1){
										setResult(result);
										finish();
									}
								}
								v.setEnabled(true);
							}
						}
					});
					mPopupDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface arg0) {
							v.setEnabled(true);
						}
					});
				}else{
					if(dbHelper.getCurrentLocationSettings()==1){
						getLocationInfo();
					}
				}
			}
		});
		map_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Needs a network. The region comes from the MCC through citydb, or is 7 when
				// there is no MCC. For example, an empty operator code leaves regionIndex at 7, so
				// point becomes REGION_POINTS[7] and cities comes from getRegionCities(7).
				if(!Util.checkNetwork(MenuSearch.this)){
					Util.toast(MenuSearch.this, R.string.message_network_unavailable);
				}else{
					// A fresh list before any request goes out: replies may come back before
					// mapHandler runs.
					mapweather = new ArrayList<MapCityInfo>();
					String mcc=getMccCode();
					int regionIndex=7;
					if((mcc!=null)&&!mcc.equals("")){
						regionIndex=citydb.getRegionByMCC(mcc); 
						point=REGION_POINTS[regionIndex];
					}else{
						point=REGION_POINTS[7];
					}
					if((point!=null)&&regionIndex>=0){
						cities =citydb.getRegionCities(regionIndex);
						// Clearing the flag lets the new run's callbacks and its timeout message
						// act again after an earlier cancel.
						performMapCancled=false;
						performMapCities();
					}
				}
			}
		});
		inputManager = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Either the compile-time constant or the resource flag selects the alternate hint and a
		// 15sp text size.
		if(Constants.ENABLE_JAPAN_PROTOCOL || getResources().getBoolean(R.bool.cts_enable_japan_protocol)){
			searchEditText.setHint(R.string.hint_jpn_text);		
			searchEditText.setTextSize(15f);
		}
		else{
			searchEditText.setHint(R.string.hint_search_cities);
		}
		searchEditText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A search result or a loading dialog may have made the field unfocusable; a tap
				// restores focus so the user can type again.
				if (!searchEditText.isFocusable()) {
					enableEditField();
				}
			}

		});
		searchEditText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (!searchEditText.isFocusable()) {
					enableEditField();
				}
				// Returning false lets the normal touch handling (cursor placement, focus) run
				// after focusability is restored.
				return false;
			}
		});

		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;

				// Only Enter or D-pad center key events start a search. Editor actions that arrive
				// without a key event (event is null) stay unhandled.
				if (event != null && ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
						|| (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER))) {
					MenuSearch.this.getSearchData();
					handled = true;
				}
				return handled;
			}
		});		

		citydb =new CityDBHelper(MenuSearch.this);
		if(dbHelper.getRegisteredCityCount() == 0){
			// With no registered city, the GPS flow starts immediately through a simulated click,
			// which runs the same listener as a real tap.
			gps_btn.performClick();
		}

		// Asks for the keyboard 600 ms after creation. The call runs on a Timer thread, not on the
		// UI thread.
		TimerTask myTask = new TimerTask() {
			public void run() {
				MenuSearch.this.setKeyboardVisible(true);
			}
		};
		Timer timer = new Timer();
		timer.schedule(myTask, 600);

		
	}
	Handler mapHandler =new Handler(){
		public void handleMessage(Message msg) {
			// Recreated when null, for example after cleanResource, so the size check for -82100
			// reads an empty list rather than failing.
			if(mapweather==null)
				mapweather= new ArrayList<MapCityInfo> ();
			// Message -81200 is sent when a map run starts, and it schedules -82100 to arrive
			// 90000 ms later. -82100 reports a failure only when fewer than 155 cities have
			// arrived and the run has not been cancelled. Dismissing the loading dialog removes
			// the pending -82100.
			if(msg.what==-81200){
				if(mapHandler!=null)
					mapHandler.sendEmptyMessageDelayed(-82100,90000);
			}else if(msg.what==-82100){
				if((mapweather==null||mapweather.size()<155) && !performMapCancled) {
					hideLoadingDialog();
					Util.toast(MenuSearch.this, R.string.error_network_access_check);
					SLog.e("", "error - 111");
				}
			}

		}
	};
	/**
	 * Cancel flag for a map run. It is set by the loading dialog's dismiss listener or by the
	 * first failed reply, cleared before each new run, and read on callback threads.
	 */
	public boolean  performMapCancled=false;
	int point[];
	/**
	 * Start time of the latest map run, carried by the client into every reply. A reply whose
	 * stamp differs belongs to an older run and is ignored.
	 */
	long syncstamp;
	/**
	 * Results collected for the current map run. Callbacks append to it under the MenuSearch.class
	 * lock and check there whether every city has arrived.
	 */
	ArrayList<MapCityInfo> mapweather;
	/**
	 * Temperature scale read once from the DB in onCreate and sent with every map request. It
	 * stays 0 if the DB reported -1.
	 */
	private int tempscale=0;
	private void performMapCities(){
		// Shows the loading dialog, arms the timeout through message -81200, then sends one
		// request per region city on a client tagged with syncstamp. UI work inside the reply
		// handler is posted with runOnUiThread.
		showLoadingDialog();

		if(mapHandler!=null)
			mapHandler.sendEmptyMessage(-81200);

		HeaderGroup header= urlManager.makeHeader();
		syncstamp=System.currentTimeMillis();
		AdvancedHttpClient httpc=new AdvancedHttpClient(true,syncstamp);
		// The loop consumes a clone, so cities keeps its full size for the arrival count in the
		// replies.
		ArrayList<CityInfo> pendingCities=(ArrayList<CityInfo>) cities.clone();
		Iterator<CityInfo> it=pendingCities.iterator();

		// request the region's cities one location at a time: the geocoder looks up a single name
		while(pendingCities.size()>0 && !performMapCancled){
			String path="";
			// The iterator is created once, so each request continues where the previous one
			// stopped, and the loop ends when the copy is empty.
			int citiesToAdd=1;
			// With citiesToAdd at 1, each pass takes exactly one city. For example, three region
			// cities give three requests, each path holding one location string.
			while(it.hasNext()&&citiesToAdd>0){
				CityInfo info=it.next();
				it.remove();
				path=path+info.getLocation();
				citiesToAdd--;
			}
			// The URL combines the single location with tempscale. When it is null, nothing is
			// sent for that city.
			URL url = urlManager.makeUrlForGetMultiData(path,tempscale);
			if(url!=null){
				if(mHttpThreads==null)
					mHttpThreads= new ArrayList<Thread>();
				// The thread's index is the list size before the thread is added; deleteMe later
				// clears that slot.
				Thread t=httpc.get(mHttpThreads.size(), MenuSearch.this, url,  header, new HttpResponseHandler(){

					@Override
					public void onReceive(int num, int responseCode, String status, String result,long stamp) {
						super.onReceive(num, responseCode, status, result);
						// Replies that arrive after a cancel, or that carry another run's stamp,
						// are dropped entirely, and their deleteMe call is skipped as well.
						if(!performMapCancled && syncstamp==stamp){

							if (responseCode == HttpURLConnection.HTTP_OK) {
								try{
									SLog.e("", "a result arrived"+cities.size());
									new  AccuWeatherResponseParser();
									// Every entry parsed from the body is appended. The size
									// comparison happens inside the same lock as the appends, so
									// only one reply can see the final count.
									ArrayList list=LiveWeatherSource.locCitiesFromBody(result, tempscale);
									boolean allArrived;
									synchronized(MenuSearch.class){
										for (MapCityInfo mapCityInfo : (ArrayList<MapCityInfo>) list) {
											mapweather.add(mapCityInfo);
										}
										allArrived = mapweather.size()==cities.size();
									}
									SLog.e("", "menusearch "+mapweather.size()+" "+cities.size());
									// The map opens once every city has arrived, counted under
									// the lock so that only the last reply starts it. Every result
									// defaults to zoom level 5 and takes the zoom level and
									// state of the city with the same location.
									if(allArrived){

										for(int i=0;i<mapweather.size();i++){
											MapCityInfo info=mapweather.get(i);
											info.setZoomlevel(5);
											String location=info.getLocation();
											// Example: a result with location X takes the zoom
											// level and state of the region city whose location
											// equals X. A result matching no region city keeps
											// zoom 5 and its parsed state.
											for (CityInfo cityInfo : cities) {
												if(cityInfo.getLocation().equals(location)){
													info.setZoomlevel(cityInfo.getZoomlevel());
													info.setState(cityInfo.getState());
													mapweather.set(i, info);
												}
											}

										}

										runOnUiThread(new Runnable(){
											@Override
											public void run() {
												// MapsActivity starts only if this screen is still
												// visible. It receives the region point as latitude
												// and longitude, plus the scale and widget ID; its
												// result returns with request code 12400.
												if(isActivityVisible()){
													SLog.e("", "reached here !! with "+mapweather.size()+" cities");
													Intent intent=new Intent(MenuSearch.this,MapsActivity.class);
													intent.putParcelableArrayListExtra("mapweather",mapweather);
													intent.putExtra("latitude", point[0]);
													intent.putExtra("longitude", point[1]);
													intent.putExtra("tempscale", tempscale);
													intent.putExtra("launcher", -21100);
													intent.putExtra("flags", 12400);
													intent.putExtra("appWidgetId", mAppWidgetId);
													intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
													MenuSearch.this.startActivityForResult(intent,12400);
												} 
											}

										});
									}
								}catch(NullPointerException e){
									// A NullPointerException while parsing or merging ends the run
									// the same way a non-200 reply does. The first such failure,
									// on the UI thread, sets the cancel flag, hides the dialog and
									// shows one toast; any later failure finds the flag already
									// set.
									runOnUiThread(new Runnable(){

										@Override
										public void run() {
											if(!performMapCancled){
												performMapCancled=true;
												hideLoadingDialog();
												Util.toast(MenuSearch.this, R.string.message_network_connnection_failed);
											}
										}
									});
								}
							} else {
								runOnUiThread(new Runnable(){

									@Override
									public void run() {
										if(!performMapCancled){
											performMapCancled=true;
											hideLoadingDialog();
											Util.toast(MenuSearch.this, R.string.message_network_connnection_failed);
										}

									}

								});
							}
							// Reached only for replies of the current, uncancelled run.
							deleteMe(num);
						}
					}});
				synchronized (MenuSearch.this) {
					mHttpThreads.add(t);
				}

			}
		}
	}
	/**
	 * Returns the first three characters of the network operator code, which the map button treats
	 * as the MCC. A null code, or one of three characters or fewer, is returned unchanged.
	 */
	private String getMccCode(){
		SLog.e("mcc", "@@@");
		TelephonyManager manager = (TelephonyManager) (getSystemService(Context.TELEPHONY_SERVICE));
		SLog.e("mcc", "code = "+manager.getNetworkOperator());
		String code;
		code=manager.getNetworkOperator();
		if(code != null && (code.length() > 3)){
			code = code.substring(0,3);
		}
		return code;
	}

	@Override
	public boolean isActivityVisible() {
		return mIsVisible;
	}

	public void setActivityVisibleState(boolean onoff) {
		mIsVisible = onoff;
	}

	@Override
	protected void onPause() {
		super.onPause();
		hideAllDialog();
		stopHttpThread();
		setActivityVisibleState(false);
		setKeyBuffer("",false);

	}
	@Override
	public boolean  onKeyDown(int keyCode, KeyEvent event){

		SLog.d("Tag" , ">>>>> key down <<<<<<<< : " + keyCode);
		setKeyBuffer(String.valueOf(keyCode),true);
		if(getKeyBuffer().equals(mappingKey)){
			showDialog(999);
			setKeyBuffer("",false);
		}

		return super.onKeyDown(keyCode,event);
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		LayoutInflater factory;

		switch(id) {
		case 999:
			factory = LayoutInflater.from(this);
			View contentView = factory.inflate(R.layout.slog_dialog, null);
			mSlogText = (TextView)contentView.findViewById(R.id.username_view);
			mSlogEdit = (EditText)contentView.findViewById(R.id.username_edit);

			mSlogState = SLog.log_on;
			if(null != mSlogText){
				if(true == mSlogState){
					mSlogText.setText("SLog State : On");
				}
				else{
					mSlogText.setText("SLog State : Off");
				}
			}

			dialog = new AlertDialog.Builder(MenuSearch.this).setIcon(android.R.drawable.ic_dialog_alert).setTitle("SLog")
					.setView(contentView).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						if(null != mSlogEdit && null != mSlogText){
							if(mSlogEdit.getText().toString().equals("1234567890")){
								if(!mSlogState){
									mSlogState = true;
									mSlogText.setText("SLog State : On");
									Toast.makeText(MenuSearch.this.getBaseContext(), "Log On", Toast.LENGTH_SHORT).show();
								}else{ 
									mSlogState = false; 
									mSlogText.setText("SLog State : Off");
									Toast.makeText(MenuSearch.this.getBaseContext(), "Log Off", Toast.LENGTH_SHORT).show(); }       
							}else{
								Toast.makeText(MenuSearch.this.getBaseContext(), "Error", Toast.LENGTH_SHORT).show();
							}
							setSLog(mSlogState);
							mSlogEdit.setText("");
						}
						dialog.dismiss();
					}
			}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			}).create();

			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	/**
	 * When add is true the key is appended; otherwise it replaces the buffer. Once the buffer
	 * grows past the pattern length plus one, it is emptied. Because matching compares the whole
	 * buffer, a stray key before the sequence prevents a match until that overflow clears it.
	 */
	private void setKeyBuffer(String key, boolean add){
		if(true == add) {
			keyBuf += key;
		}
		else {
			keyBuf = key;
		}

		if(keyBuf.length() > mappingKey.length()+1){
			keyBuf = "";
		}
	}
	private  String getKeyBuffer(){
		return keyBuf;
	}
	/**
	 * Persists the flag in the private prefs_slog preferences with a synchronous commit, then
	 * updates SLog.log_on for the running process.
	 */
	private void setSLog(boolean bset){
		SharedPreferences settings = getSharedPreferences("prefs_slog", MODE_PRIVATE); 
		SharedPreferences.Editor editor = settings.edit(); 
		editor.putBoolean("slog_on", bset); 
		editor.commit(); 
		SLog.log_on = bset;
	}

	@Override
	protected void onResume() {
		super.onResume();
		setActivityVisibleState(true);
		SLog.setContext(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		setActivityVisibleState(false);
		if (citydb != null)
			citydb.close();
		citydb.close();
		setKeyboardVisible(false);
		cleanResource();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Empties and drops lists, adapters, views and helpers. citylist is static, so clearing it
	 * here also empties the matches that any other instance would see.
	 */
	public void cleanResource() {
		if (lstCity != null) {
			lstCity.clear();
			lstCity = null;
		}
		if (cityListAdapter != null) {
			cityListAdapter.clear();
			cityListAdapter = null;
		}
		if (cityListAdapter2 != null) {
			cityListAdapter2.clear();
			cityListAdapter2 = null;
		}

		if (cities != null) {
			cities.clear();
			cities = null;
		}
		if (citynames != null) {
			citynames.clear();
			citynames = null;
		}
		if (citylist != null) {
			citylist.clear();
			citylist = null;
		}
		if (mapweather != null) {
			mapweather.clear();
			mapweather = null;
		}
		searchEditText = null;
		mNoSearchText = null;

		httpClient = null;
		dbHelper.close();
		dbHelper = null;
		citydb = null;
		intent = null;
		urlManager = null;
		parser = null;

		mLoadingDialog = null;
		mNetworkErrorDialog = null;
		mPopupDialog = null;
		gps_btn=null;
		map_btn=null;
	}

	/**
	 * Shows or hides the soft keyboard for the search field. It is called from the UI thread and
	 * also once from the Timer thread in onCreate.
	 */
	private void setKeyboardVisible(boolean set) {
		if (set) {
			inputManager.showSoftInput(searchEditText, 0);
		} else {
			inputManager.hideSoftInputFromWindow(
					searchEditText.getWindowToken(), 0);
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// The item is read from cityListAdapter, and LegacyCityResolver may consume the tap
		// entirely; in that case nothing else happens.
		CityInfo info = cityListAdapter.getItem(position);

		if (LegacyCityResolver.resolveIfNeeded(this, position, info)) return;

		LiveWeatherSource.identifyCity(this, info);
		// The location string is the key for both the registration check and the last-selected
		// setting.
		String loc = info.getLocation();
		// A city that is already registered opens its detail screen and closes this screen with
		// RESULT_OK. A new city is fetched first.
		if(dbHelper.isRegisteredToCityList(loc)==true){
			Intent intent = new Intent(MenuSearch.this,WeatherClockDetail.class);
			intent.putExtra("searchlocation", loc);
			Util.setLastSelectedLocation(getApplicationContext(), loc);
			intent.putExtra("appWidgetId", mAppWidgetId);
			startActivity(intent);

			setResult(RESULT_OK);
			finish();

		}else{
			// choose from list & add city as registered city 

			getData(info);

		}

	}

	private MenuAddAdapter cityListAdapter;
	private MenuAddAdapter cityListAdapter2;

	/**
	 * Row adapter that reuses convertView when one is given and inflates a row otherwise. Rows
	 * whose item is null keep whatever the reused view showed.
	 */
	private class MenuAddAdapter extends ArrayAdapter<CityInfo> {   
		private ArrayList<CityInfo> items;   
		private Context context;

		public MenuAddAdapter(Context context, int textViewResourceId,   ArrayList<CityInfo> items) {   
			super(context, textViewResourceId, items);   
			this.context = context;
			this.items = items;
		}   

		@Override   
		public View getView(int position, View convertView, ViewGroup parent) {   
			View v = convertView;
			if (v == null) {   
				LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);   
				v = vi.inflate(R.layout.weatherclockmenusearchrow, null);   
			}   

			CityInfo p = items.get(position);   
			if (p != null) {   
				TextView addRowCity = (TextView) v.findViewById(R.id.searchrowcity);
				TextView addRowState = (TextView) v.findViewById(R.id.searchrowstate);

				if (addRowCity != null) {   
					addRowCity.setText(p.getCity());   
				}   

				// when set gps text visibility changed
				if (addRowState != null) {   
					// Provider 1 marks a row that came from the GPS flow, which shows the GPS
					// label in place of a state.
					if (p.getProvider()==1) {
						addRowState.setText(R.string.dialog_title_gps_info);   
					}else{
						addRowState.setText(p.getState());   
					}
				}   
			}
			return v;   
		}   
	}


	/**
	 * Set search button's listener
	 */
	private void setSearchBtnController() {

		searchbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				MenuSearch.this.getSearchData();
			}
		});

	}		

	/**
	 * Any dismiss failure is swallowed, so a dialog whose window is already gone cannot break
	 * onPause or the handlers.
	 */
	private void hideAllDialog(){
		hideLoadingDialog();

		if (mNetworkErrorDialog != null) {
			try {
				mNetworkErrorDialog.dismiss();
			}catch (Exception e) {
			}
		}
		if (mPopupDialog != null) {
			try {
				mPopupDialog.dismiss();
			}catch (Exception e) {
			}
		}
	}
	private void showLoadingDialog() {
		// Creates dialog 1007 only when no loading dialog exists. Its dismiss listener is the
		// cancel path for every request: it clears mLoadingDialog, sets both cancel flags, removes
		// the pending map timeout, interrupts requests, cancels the location lookup, and restores
		// the field, the GPS button and the screen-on flag.
		disableEditField();
		if (mLoadingDialog == null) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			SLog.e("",""+mLoadingDialog);
			mLoadingDialog = CommonDialog.showDialog(this,1007);
			mLoadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){

				@Override
				public void onDismiss(DialogInterface dialog) {
					mLoadingDialog = null;
					mRequestCanceled = true;
					performMapCancled=true;
					if(mapHandler!=null)
						mapHandler.removeMessages(-82100);
					stopHttpThread();
					if (mcl != null) {
						mcl.cancelGetLastLocation(0);
					}
					enableEditField();
					gps_btn.setEnabled(true);
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			});
		}
		mLoadingDialog.show();
	}

	public void showLocatingDialog() {
		// The same cancel path as showLoadingDialog, but on a cancelable progress dialog. It
		// neither sets performMapCancled nor removes the map timeout. If a loading dialog already
		// exists, that one is shown instead.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		disableEditField();
		if (mLoadingDialog == null) {
			mLoadingDialog = ProgressDialog.show(this, null, getString(R.string.dialog_gps_progressing), true, true);
			mLoadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
				@Override
				public void onDismiss(DialogInterface dialog) {
					mLoadingDialog = null;
					mRequestCanceled = true;
					stopHttpThread();
					if (mcl != null) {
						mcl.cancelGetLastLocation(0);
					}
					enableEditField();
					gps_btn.setEnabled(true);
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}});
		}
		mLoadingDialog.show();
	}

	private void hideLoadingDialog() {
		// Dismissing fires the dialog's dismiss listener, which sets mRequestCanceled and stops
		// every request. A later request must therefore clear the flag first, as getData does.
		enableEditField();
		if (mLoadingDialog != null) {
			try {
				mLoadingDialog.dismiss();
			} catch (Exception e) {
				Util.Debug("MenuAdd.hideLoadingDialog() "+e.getLocalizedMessage());
			}

		}
	}
	/**
	 * Synchronized on the activity, like deleteMe and the list additions. After it runs, the list
	 * is null, so the next request creates a new one and deleteMe calls from older threads find
	 * nothing.
	 */
	private synchronized void stopHttpThread() {
		if (mHttpThreads != null) {
			if(mHttpThreads.size()>0)
				for(Thread t :mHttpThreads){
					if(t!=null)
						t.interrupt();	
				}
			mHttpThreads = null;
		}
	}
	/**
	 * disable editbox focus
	 */
	private void disableEditField() {
		if (searchEditText != null) {
			searchEditText.setFocusable(false);
			searchEditText.setFocusableInTouchMode(false);
		}
	}

	/**
	 * enable editbox focus
	 */
	private void enableEditField() {
		if (searchEditText != null) {
			searchEditText.setFocusable(true);
			searchEditText.setFocusableInTouchMode(true);
		}
	}

	//GPS setting
	Handler getLocDataHandler=new Handler(){
		// Handles MyCurrentLocation results by message code. 1011 opens the detail screen with
		// flags -30000 and finishes; 1010 and 201 close dialogs and toast when visible; 202 offers
		// a retry; 200 shows the located city as the only row; 999 finishes with result 999.
		public void handleMessage(android.os.Message message) {
			if(message.what == 1011){
				Intent intent=new Intent(MenuSearch.this,WeatherClockDetail.class);
				intent.putExtra("flags", -30000);
				startActivity(intent);
				finish();
			} else if (message.what == 1010) {
				if (isActivityVisible()) {
					hideAllDialog();
					Util.toast(MenuSearch.this, R.string.message_network_connnection_failed);
				}
			} else if (message.what == 202) {
				// The finding dialog closes first: its dismiss listener would cancel the retry.
				hideLoadingDialog();
				if (isActivityVisible()) {
					mPopupDialog = CommonDialog.showDialog(
							MenuSearch.this,
							1015,
							new DialogInteraction() {

								@Override
								public void click(int which) {
									if (which == 10) {
										// Choice 10 runs the whole location flow again, and choice
										// 11 closes every dialog.
										getLocationInfo();
									} else if (which == 11) {
										hideAllDialog();
									}
								}
							});
				}

			} else if (message.what == 200) {
				SLog.e("", "GET_CURRENT_LOCATION_OK");
				hideAllDialog();
				// Message 200 carries the city under cityinfo, today's weather under today, and up
				// to seven forecasts under the keys 0 to 6; missing keys are skipped.
				CityInfo cityInfo =  message.getData().getParcelable("cityinfo");
				DetailWeatherInfo detailWeatherInfo=new DetailWeatherInfo();
				detailWeatherInfo.setTodayWeatherInfo((TodayWeatherInfo)message.getData().getParcelable("today"));
				for(int i=0;i<7;i++){
					if(message.getData().getParcelable(String.valueOf(i))!=null){
						detailWeatherInfo.addForecastInfo((GeneralWeatherInfo)message.getData().getParcelable(String.valueOf(i)));		
					}
				}
			// lstCity is cleared and refilled in place, then a new cityListAdapter2 over it
			// becomes the list's adapter.
			lstCity.clear();				
			lstCity.add(cityInfo);
			SLog.e("",""+lstCity.size());

			
				mNoSearchText.setVisibility(View.GONE);				
				cityListAdapter2 = new MenuAddAdapter(MenuSearch.this,
						R.layout.weatherclockmenusearchrow, lstCity);	
				MenuSearch.this.setKeyboardVisible(true);
				MenuSearch.this.getListView().setAdapter(cityListAdapter2);
				MenuSearch.this.getListView().setEnabled(true);
				MenuSearch.this.getListView().setVisibility(View.VISIBLE);
				
				cityListAdapter2.notifyDataSetChanged();
			}else if (message.what == 201) {
				hideAllDialog();

				if (isActivityVisible()) {
					Util.toast(MenuSearch.this, R.string.notice_gps_turn_off_message);
				}
			}
			else if (message.what == 999) {
				hideAllDialog();
				setResult(999,null);
				finish();
			}
		};
	};
	private void getLocationInfo() {
		// The locating dialog appears only when the GPS provider is enabled. The lookup is
		// requested either way and answers through getLocDataHandler.
		hideAllDialog();
		LocationManager manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
		if ( manager.isProviderEnabled( LocationManager.GPS_PROVIDER )) {
			showLocatingDialog();
		}
		mcl.performGetCurrentLocation(getLocDataHandler, 0, true);
	}

	/**
	 * Get search result list when do search
	 */
	private void getSearchData() {

		// Text that is empty or only whitespace shows a toast and sends no request.
		if (String.valueOf(searchEditText.getText()).trim().length() == 0) {
			Util.toast(MenuSearch.this, R.string.error_text_input_filled);
		} else {
			this.performSearch();
		}

	}

	/**
	 * Request the city list matching the typed text
	 */
	private void performSearch() {
		HeaderGroup header = urlManager.makeHeader();
		
		String query = searchEditText.getText().toString();
		URL url = urlManager.makeUrlForGetCityList(query);

		if (url != null) {
			// Without a network no dialog appears, but the request still starts; its failure
			// reaches searchHandler like any other response.
			if(Util.checkNetwork(MenuSearch.this)){	
				showLoadingDialog();
			}
			if(mHttpThreads==null)
				mHttpThreads= new ArrayList<Thread>();
			
			Thread t=httpClient.get(mHttpThreads.size(), MenuSearch.this, url, header,
					new HttpResponseHandler() {
						@Override
						public void onReceive(int num, int responseCode, String status,
								String result) {
							super.onReceive(num, responseCode, status, result);

							// The callback posts the code and body to searchHandler, so list and
							// view changes run on the thread that created that handler.
							Message msg = Message.obtain();
							Bundle bundle = new Bundle();
							bundle.putInt("RESPONSE_CODE", responseCode);
							bundle.putString("RESPONSE_BODY", result);
							msg.setData(bundle);
							searchHandler.sendMessage(msg);
							deleteMe(num);
						}
					});
			synchronized (MenuSearch.this) {
				mHttpThreads.add(t);
			}
		}
	}

	Handler searchHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			String result = bundle.getString("RESPONSE_BODY");
			if (bundle.getInt("RESPONSE_CODE") == HttpURLConnection.HTTP_OK) {
				ArrayList<CityInfo> lstResult = LiveWeatherSource.cityListFromBody(result);
				if (lstCity != null) {
					lstCity.clear();
				} else {
					lstCity = new ArrayList<CityInfo>();
				}
				if (lstResult != null && !lstResult.isEmpty()) {
					mNoSearchText.setVisibility(View.GONE);
					setKeyboardVisible(false);
					lstCity.addAll(lstResult);
					// After results arrive, the field is made unfocusable, so the user must tap it
					// before typing again.
					disableEditField();
				} else {
					mNoSearchText.setVisibility(View.VISIBLE);
					mNoSearchText.setText(MenuSearch.this.getResources().getString(R.string.message_no_search_result));
					setKeyboardVisible(false);
				}
				MenuSearch.this.getListView().setEnabled(true);
				MenuSearch.this.setListAdapter(cityListAdapter);
				cityListAdapter.notifyDataSetChanged();
				MenuSearch.this.getListView().setVisibility(View.VISIBLE);
				hideLoadingDialog();
			} else {
				hideLoadingDialog();
				if (isActivityVisible()) {
					Util.toast(MenuSearch.this, R.string.message_network_connnection_failed);
				}
			}
		}
	};

	private void getData(CityInfo info) {
		// mRequestCanceled is cleared before the detail request, because an earlier dialog dismiss
		// may have set it.
		if (Util.checkNetwork(MenuSearch.this)) {

			mRequestCanceled = false;
			performGetData(info);

		} else {
			Util.toast(MenuSearch.this, R.string.message_network_unavailable);
		}

	}

	private void performGetData(final CityInfo cityInfo) {

		HeaderGroup header = urlManager.makeHeader();
		final int tempScaleSetting = dbHelper.getTempScaleSetting();
		// put KEY : location value : lat,lng
		String location = cityInfo.getLocation();
		LiveWeatherSource.putCoords(this, location, cityInfo.getLatitude(), cityInfo.getLongitude());

		URL url = urlManager.makeUrlForGetDetailData(location, tempScaleSetting);
		
		if (url != null) {
			if(Util.checkNetwork(MenuSearch.this)){	
				showLoadingDialog();
			}
			if(mHttpThreads==null)
				mHttpThreads= new ArrayList<Thread>();

			Thread t= httpClient.get(mHttpThreads.size(), MenuSearch.this, url, header,
					new HttpResponseHandler() {
						@Override
						public void onReceive(int num, int responseCode, String status,
								String result) {
							super.onReceive(num, responseCode, status, result);
							// A reply that arrives after the loading dialog was dismissed does
							// nothing, not even the deleteMe call below.
							if (mRequestCanceled)
								return;

							if (responseCode == HttpURLConnection.HTTP_OK) {
								String sKey = String.valueOf(Util.getTimestamp());
								LiveWeatherSource.putCoords(MenuSearch.this, cityInfo.getLocation(),
										cityInfo.getLatitude(), cityInfo.getLongitude());

								CityInfo tempcityinfo=cityInfo;
								DetailWeatherInfo detailWeatherInfo = LiveWeatherSource.detailFromBodyStr(result, tempScaleSetting);
								TodayWeatherInfo   todayWeatherInfo = detailWeatherInfo.getTodayWeatherInfo();
								SearchWeatherInfo searchWeatherInfo=new SearchWeatherInfo();
								searchWeatherInfo.setCurrentTemp(todayWeatherInfo.getCurrentTemp());
								searchWeatherInfo.setDate(todayWeatherInfo.getDate());
								searchWeatherInfo.setHighTemp(todayWeatherInfo.getHighTemp());
								searchWeatherInfo.setIconNum(todayWeatherInfo.getIconNum());
								searchWeatherInfo.setLowTemp(todayWeatherInfo.getLowTemp());
								searchWeatherInfo.setTempScale(todayWeatherInfo.getTempScale());
								searchWeatherInfo.setTimeZone(todayWeatherInfo.getTimeZone());
								searchWeatherInfo.setUpdateDate(todayWeatherInfo.getUpdateDate());
								searchWeatherInfo.setUrl(todayWeatherInfo.getUrl());
								searchWeatherInfo.setWeatherText(Util.getWeatherText(MenuSearch.this, todayWeatherInfo.getIconNum()));

								cityInfo.setLatitude(tempcityinfo.getLatitude());
								cityInfo.setLongitude(tempcityinfo.getLongitude());

								cityInfo.setZoomlevel(5);
								Intent intent = new Intent(MenuSearch.this,WeatherClockSearchDetail.class);
								intent.putExtra("todayInfo", searchWeatherInfo);
								intent.putExtra("cityInfo", cityInfo);
								ArrayList<GeneralWeatherInfo> forcastList=new ArrayList<GeneralWeatherInfo>();
								// Every forecast in the parsed detail is copied in order into the
								// parcelable list.
								for(int i=0;i<detailWeatherInfo.getForcastSize();i++){
									forcastList.add(detailWeatherInfo.getForecastInfo(i));
								}
								intent.putParcelableArrayListExtra("forcastList", forcastList);
								intent.putExtra("flags", 61999);

								// If the screen was left while the reply was pending, no detail
								// screen is opened.
								if(isActivityVisible()){
									intent.putExtra("appWidgetId", mAppWidgetId);
									MenuSearch.this.startActivityForResult(intent, 61999);
								}
							}
							if (responseCode != HttpURLConnection.HTTP_OK) {

								// error popup display
								hideLoadingDialog();
								if (isActivityVisible()) {

									Util.toast(MenuSearch.this, R.string.message_network_connnection_failed);
								}
							}
							deleteMe(num);
						}
					});
			synchronized (MenuSearch.this) {
				mHttpThreads.add(t);
			}
		}

	}
/*checking result*/
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result 999 from any child is passed up and ends this screen. For 61999, no registered
		// city or RESULT_OK ends the screen; otherwise the list and field reset. For 12400,
		// RESULT_OK loads the chosen map city as the only row; anything else resets the map state.
		// Result 300 is checked for every request code.
		super.onActivityResult(requestCode, resultCode, data);
		if (999 == resultCode) {
			setResult(999,null);
			finish();

		} else {
			if (requestCode == 61999 ) {

				SLog.e("@@@", "onActivityResult requestCode ="+requestCode);
				if(dbHelper.getRegisteredCityCount() == 0) {		
					setResult(RESULT_OK,null);
					finish();
				} else {
					if(resultCode == RESULT_OK){
						finish();
					} else {
						if (lstCity != null) {
							lstCity.clear();
						}
						searchEditText.setText("");
						setKeyboardVisible(false);
					}
				}
			} else if(requestCode==12400){
				SLog.e("","come in ");
				if(resultCode == RESULT_OK){
					// data is read only under RESULT_OK; the map entry is copied field by field
					// into a new CityInfo.
					MapCityInfo info=data.getParcelableExtra("cityinfo");
					CityInfo cityInfo=new CityInfo();
					cityInfo.setCity(info.getCity());
					cityInfo.setLatitude(info.getLatitude());
					cityInfo.setLocation(info.getLocation());
					cityInfo.setLongitude(info.getLongitude());
					cityInfo.setProvider(info.getProvider());
					cityInfo.setState(info.getState());
					cityInfo.setZoomlevel(info.getZoomlevel());
					if(lstCity!=null)
						lstCity.clear();
					else
						lstCity=new ArrayList<CityInfo>();
					lstCity.add(cityInfo);

					setKeyboardVisible(false);


					cityListAdapter = new MenuAddAdapter(MenuSearch.this,
							R.layout.weatherclockmenusearchrow, lstCity);
					this.getListView().setAdapter(cityListAdapter);
					this.getListView().setEnabled(true);
					this.getListView().setVisibility(View.VISIBLE);
					cityListAdapter.notifyDataSetChanged();
				}else{
					// Clearing both cancel flags and giving mapweather a fresh list lets the next
					// map run start from a clean state.
					hideLoadingDialog();
					if(lstCity!=null)
						lstCity.clear();
					searchEditText.setText("");
					mapweather=new ArrayList<MapCityInfo>();
					performMapCancled=false;
					mRequestCanceled=false;

					setKeyboardVisible(false);
				}
			}


			// Example: when this screen was launched with flags 1999 or 22999, the location is
			// saved as last selected before the fetch; with 11999 it is only fetched; any other
			// flag value does nothing. An already registered city only produces a toast.
			if(resultCode ==300){
				MapCityInfo info=data.getParcelableExtra("cityinfo");
				String location=info.getLocation();
				CityInfo cityInfo=new CityInfo();
				cityInfo.setCity(info.getCity());
				cityInfo.setLatitude(info.getLatitude());
				cityInfo.setLongitude(info.getLongitude());
				// Provider 0 keeps the row from showing the GPS label in MenuAddAdapter.
				cityInfo.setProvider(0);
				cityInfo.setState(info.getState());
				cityInfo.setLocation(location);
				if(dbHelper.isRegisteredToCityList(location)){
					Util.toast(MenuSearch.this, R.string.already_registered_message);
				}else{
					intent = getIntent();
					if(intent.getIntExtra("flags", -999) == 1999 || intent.getIntExtra("flags", -999) == 22999){
						Util.setLastSelectedLocation(this,location);
						getData(cityInfo);
					}else if(intent.getIntExtra("flags", -999) == 11999){
						getData(cityInfo);
					}else if(intent.getIntExtra("flags", -999) == 22999){
						getData(cityInfo);
					}
				}
			}
		}
	}
	/**
	 * num is the list size when the thread was started. Indexes at or beyond the current size are
	 * ignored. The entry is cleared, not removed, so the positions that later requests were given
	 * stay valid.
	 */
	public synchronized void deleteMe(int num){
		if(mHttpThreads!=null&&mHttpThreads.size()>num){
			mHttpThreads.set(num, null);
		}
	}
	
// region names and the map center point of each region
String[] REGION_NAMES = new String[]{"","Asia","Middle East","Oceania","North America","Central America","South America","Europe","Africa","Europe"};
/**
 * Indexed by the region number from getRegionByMCC. Each entry's two values go to MapsActivity as
 * latitude and longitude, and index 7 is the fallback when there is no MCC.
 */
int[][] REGION_POINTS = new int[][]{new int[]{},new int[]{21310015,119353772},new int[]{28064550,50768881},new int[]{-23087476,159665444},new int[]{45392537,-108313118},new int[]{5782524,-84912273},new int[]{-21800137,-59152084},new int[]{53224921,10849393},new int[]{-14115268,30547839},new int[]{53224921,10849393}}; 

	/**
	 * Searches the local database on every change after switching to cityListAdapter2. Empty text
	 * clears the list only when an earlier search left citylist non-null; 1 to 31 characters run a
	 * query; longer text changes nothing.
	 */
	private TextWatcher mTextWatcher = new TextWatcher(){
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			String strCityName =searchEditText.getText().toString();
			MenuSearch.this.setListAdapter(cityListAdapter2);

			if(strCityName.length()==0){
				if(citylist!=null){
					SLog.e("strCityName.length() == 0","citylist != null");
					if (lstCity != null) {
						lstCity.clear();
					} else {
						lstCity = new ArrayList<CityInfo>();
					}
					cityListAdapter2.notifyDataSetChanged();
					mNoSearchText.setVisibility(View.GONE);
				}
			}else if(strCityName.length()<=31){
				if(citylist!=null)
					citylist.clear();
		
				// a single character matches city names starting with it, longer text matches anywhere
				StringBuffer strSql = new StringBuffer();
				// Example: the text a builds CITYNAME LIKE 'a%', and ab builds CITYNAME LIKE
				// '%ab%'.
				if(strCityName.length()==1){
					strSql.append("CITYNAME LIKE '");
					// Single quotes are doubled so the text stays inside the SQL string literal;
					// for example, O'Hare becomes O''Hare.
					strCityName=strCityName.replace("'", "''");
					strSql.append(strCityName);
					strSql.append("%'");
				}else{
					strSql.append("CITYNAME LIKE '%");
					strCityName=strCityName.replace("'", "''");
					strSql.append(strCityName);
					strSql.append("%'");
				}

				citylist=citydb.searchCity(strSql.toString());
				SLog.e("",strSql+" "+citylist.size());
				// With no match the list is hidden, but lstCity keeps its earlier rows.
				if(citylist.isEmpty()){
					mNoSearchText.setVisibility(View.VISIBLE);
					mNoSearchText.setText(MenuSearch.this.getResources().getString(R.string.message_no_search_result));

					getListView().setVisibility(View.INVISIBLE);
				}else{
					if (lstCity != null) {
						lstCity.clear();
					} else {
						lstCity = new ArrayList<CityInfo>();
					}

					lstCity.addAll(citylist);

					mNoSearchText.setVisibility(View.GONE);				
					MenuSearch.this.getListView().setEnabled(true);
					MenuSearch.this.getListView().setVisibility(View.VISIBLE);
					cityListAdapter2.notifyDataSetChanged();	

				}
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}

	};
}
