/*
 * Runs the add-city screen of the weather clock, where the user finds a city by typing, by GPS
 * position or on a region map. Each keystroke searches the local city database through
 * mTextWatcher, and the search button or Enter asks the server instead; both refill lstCity, and
 * tapping a row or getting a city back from the map leads to getData and performGetData.
 * performGetData fetches detail weather, writes the city, main and detail rows through DBHelper,
 * broadcasts a widget update and finishes. In collab mode the chosen city is returned to the
 * caller as extras and nothing is stored. Requests run on threads kept in mHttpThreads, and
 * replies reach the UI through handlers. The syncstamp value and the cancel flags, which
 * dismissing the shared loading dialog sets, make late or cancelled replies be dropped.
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
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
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
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.sec.android.widgetapp.weatherclock.MapsActivity;
import com.sec.android.widgetapp.weatherclock.MyCurrentLocation;
import com.sec.android.widgetapp.weatherclock.R;
import com.sec.android.widgetapp.weatherclock.WeatherClockDetail;
import com.sec.android.widgetapp.weatherclock.WeatherClockList;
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
import com.sec.android.widgetapp.weatherclock.model.IActivityVisibleState;
import com.sec.android.widgetapp.weatherclock.model.MapCityInfo;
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
 * Visibility for IActivityVisibleState lives in mIsVisible. Callbacks check it before they show
 * toasts or start activities.
 */
public class MenuAdd extends ListActivity implements IActivityVisibleState {
    /**
     * Backing list for every adapter built here. Search, the text watcher and the location handler
     * clear and refill it in place, so an adapter shows the change once notifyDataSetChanged is
     * called.
     */
    private ArrayList<CityInfo> lstCity;
    /**
     * Adapter for server search results. onListItemClick always reads the tapped CityInfo from
     * this adapter.
     */
    private MenuAddAdapter cityListAdapter;
    private AutoCompleteTextView searchEditText;
    /**
     * Thread list for requests. Each request's thread is stored at the index equal to the list
     * size when it started. deleteMe blanks that slot, and stopHttpThread interrupts every thread
     * and sets the list to null. Each request method recreates the list when it finds it null.
     */
    public ArrayList<Thread> mHttpThreads = new ArrayList<Thread>();
    private TextView mNoSearchText;
    /**
     * One progress dialog shared by search, detail fetch, map and GPS. Its dismiss listener is
     * where every kind of request is cancelled.
     */
    public Dialog mLoadingDialog = null;
    public Dialog mNetworkErrorDialog = null;
    /**
     * Holds the GPS consent dialog or the GPS retry dialog, so hideAllDialog can dismiss whichever
     * is showing.
     */
    public Dialog mPopupDialog = null;
    private AdvancedHttpClient httpClient;
    private Intent intent;
    private DBHelper dbHelper;
    private CityDBHelper citydb;
    private InputMethodManager inputManager;
    /**
     * Written on the UI thread by the dismiss listeners and read inside onReceive callbacks, hence
     * volatile.
     */
    private volatile boolean mRequestCanceled;
    private AccuWeatherUrlManager urlManager;
    private AccuWeatherResponseParser parser;
    public static ArrayAdapter<String> autoCompleteCity;
    private ImageView searchbtn;
    /**
     * True from onCreate and onResume until onPause or onDestroy.
     */
    boolean mIsVisible = false;
    /**
     * Result of the latest local database search made by the text watcher. It is static, so every
     * instance of this activity shares it, and cleanResource sets it to null.
     */
    public static ArrayList<CityInfo> citylist = new ArrayList<CityInfo>();
    /**
     * Second adapter over the same lstCity. The text watcher and a successful location lookup
     * switch the list view to it.
     */
    private MenuAddAdapter cityListAdapter2;
    /**
     * Taken from the launching intent's extras and left at 0 when there are none. It is forwarded
     * to the map, to the list activity and in the widget update broadcast.
     */
    private int mAppWidgetId;
    /**
     * Cities of the chosen region. performMapCities sends one request per entry, and the map opens
     * only when mapweather reaches this list's size.
     */
    ArrayList<CityInfo> cities;
    public int textcount = 0;
    private MyCurrentLocation mcl;
    private Button gps_btn;
    private ImageView map_btn;
    ArrayList<String> citynames;
    /**
     * Map results merged from all replies. HTTP callbacks append to it under the MenuAdd.class
     * lock.
     */
    ArrayList<MapCityInfo> mapweather;
    /**
     * Pair taken from REGION_POINTS. Index 0 is sent to the map as the latitude extra and index 1
     * as the longitude extra.
     */
    int[] point;
    /**
     * Index into REGION_POINTS, set from the MCC lookup. When no MCC is available, point falls
     * back to entry 7 while region keeps whatever value it already had.
     */
    int region = 7;
    /**
     * Lines up by index with REGION_POINTS. Index 0 is an empty placeholder, and indexes 7 and 9
     * both read Europe.
     */
    String[] REGION_NAMES = { "", "Asia", "Middle East", "Oceania",
            "North America", "Central America", "South America", "Europe",
            "Africa", "Europe" };
    /**
     * Each entry except the empty first one holds two ints, used as the map's latitude and
     * longitude extras.
     */
    int[][] REGION_POINTS = { {}, { 21310015, 119353772 },
            { 28064550, 50768881 }, { -23087476, 159665444 },
            { 45392537, -108313118 }, { 5782524, -84912273 },
            { -21800137, -59152084 }, { 53224921, 10849393 },
            { -14115268, 30547839 }, { 53224921, 10849393 } };

    /**
     * Stamp of the newest map or detail request. Clients built with it pass it back as the stamp
     * argument of onReceive, and a reply whose stamp differs is ignored, so a newer request
     * supersedes older ones.
     */
    long syncstamp;

    // slog
    private static String keyBuf = "";
    /**
     * KEYCODE_VOLUME_UP is 24 and KEYCODE_VOLUME_DOWN is 25, so the target string is
     * "242425252425", 12 characters long. It is compared against the joined buffer as a whole.
     */
    private static final String mappingKey = String.valueOf(KeyEvent.KEYCODE_VOLUME_UP) + 
                                             String.valueOf(KeyEvent.KEYCODE_VOLUME_UP) + 
                                             String.valueOf(KeyEvent.KEYCODE_VOLUME_DOWN) + 
                                             String.valueOf(KeyEvent.KEYCODE_VOLUME_DOWN) + 
                                             String.valueOf(KeyEvent.KEYCODE_VOLUME_UP) + 
                                             String.valueOf(KeyEvent.KEYCODE_VOLUME_DOWN);
    /**
     * Copy of SLog.log_on that the dialog shows. Pressing OK with the right code flips it.
     */
    private static Boolean mSlogState = false;
    private TextView mSlogText = null;
    private EditText mSlogEdit = null;
    
    // collab_mode
    private int tempscale = 0;    
    /**
     * Set from the LAUNCH_MODE extra in onCreate and again in onResume. When it is true, a chosen
     * city is returned to the caller instead of stored, GPS skips the consent dialog, and the map
     * button is hidden.
     */
    private boolean COLLAB_MODE = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.weatherclockmenuadd);
        setActivityVisibleState(true);
        SLog.setContext(this);
        mcl = new MyCurrentLocation(this);
        urlManager = new AccuWeatherUrlManager(this);
        parser = new AccuWeatherResponseParser();
        httpClient = new AdvancedHttpClient();
        dbHelper = new DBHelper(this);
        // A result type of -1 comes with the not_enough_space toast. finish is scheduled on a
        // Timer thread 2 s later, and the rest of onCreate still runs meanwhile with tempscale
        // left at 0.
        if(dbHelper.getResultType() == -1) {
            Util.toast(this, R.string.not_enough_space);
            Timer timer = new Timer(); 
            TimerTask task = new TimerTask() { 
                @Override 
                public void run() { 
                    finish();  
                } 
            }; 
            timer.schedule(task, 2000); 
        } else {
            tempscale = dbHelper.getTempScaleSetting();
        }        
        searchbtn = (ImageView) findViewById(R.id.menu_add_search_button);
        mNoSearchText = (TextView) findViewById(R.id.nosearch);
        lstCity = new ArrayList<CityInfo>();
        // Both adapters wrap the same lstCity, so a change made through either one is seen by the
        // other.
        cityListAdapter = new MenuAddAdapter(this,
                R.layout.weatherclockmenuaddrow, lstCity);
        cityListAdapter2 = new MenuAddAdapter(this,
                R.layout.weatherclockmenuaddrow, lstCity);
        searchEditText = (AutoCompleteTextView) findViewById(R.id.menu_add_search_edittext);
        gps_btn = (Button) findViewById(R.id.gps_btn);
        map_btn = (ImageView) findViewById(R.id.map_btn);
        searchEditText.setSingleLine();
        setListAdapter(cityListAdapter);
        setSearchBtnController();
        // With no extras, mAppWidgetId keeps the int default of 0 rather than
        // INVALID_APPWIDGET_ID.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        
        searchEditText.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                setKeyboardVisible(hasFocus);
            }
        });

        searchEditText.addTextChangedListener(mTextWatcher);

        // marquee only the selected row's city name
        getListView().setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View v,
                            int position, long id) {
                        if (parent == null || v == null) {
                            return;
                        }

                        // Every visible row goes back to end-ellipsis first, so only the selected
                        // row marquees.
                        int count = parent.getChildCount();
                        for (int i = 0; i < count; i++) {
                            View view = parent.getChildAt(i);
                            if (view == null) {
                                continue;
                            }
                            TextView tv = (TextView) view
                                    .findViewById(R.id.addrowcity);
                            if (tv != null) {
                                tv.setEllipsize(TextUtils.TruncateAt.END);
                            }
                        }

                        TextView tv = (TextView) v
                                .findViewById(R.id.addrowcity);
                        if (tv != null) {
                            tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                            // A repeat limit of -1 makes the marquee repeat without end.
                            tv.setMarqueeRepeatLimit(-1);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

        gps_btn.setOnClickListener(new View.OnClickListener() {
            // The button is disabled until the consent dialog is dismissed or declined, or the
            // loading dialog closes. This keeps a second tap from starting another lookup.
            public void onClick(final View v) {
                v.setEnabled(false);
                SLog.e("","MenuAdd.class GPS BUTTON Clicked "+System.currentTimeMillis());
                // Setting 0 means location use is off. Dialog 1013 asks: button 10 stores 1 and
                // starts locating, and any other button stores 0 and re-enables the GPS button.
                if (dbHelper.getCurrentLocationSettings() == 0 && COLLAB_MODE == false) {
                    // not preferred etc.
                    mPopupDialog = CommonDialog.showDialog(
                            MenuAdd.this, 1013,
                            new DialogInteraction() {
                                @Override
                                public void click(int buttonType) {
                                    // Clicks that arrive after the activity stopped being visible
                                    // are ignored.
                                    if (isActivityVisible() == false) {
                                        return;
                                    }
                                    // dbHelper is null after cleanResource, so it is rebuilt
                                    // before the setting is read.
                                    if(dbHelper == null)
                                    {
                                        dbHelper = new DBHelper(MenuAdd.this);
                                    }
                                    int location = dbHelper.getCurrentLocationSettings();
                                    
                                    if (buttonType == 10) {
                                        if (location == 0) {
                                            // An update result of -1 ends the activity with -1 as
                                            // its result code.
                                            int result = dbHelper.updateCurrentLocationSettings(1);
                                            // no space error message
                                            if (result == -1) {
                                                setResult(result);
                                                finish();
                                            }
                                        }
                                        getLocationInfo();
                                    } else {
                                        if (location == 1) {
                                            int result = dbHelper.updateCurrentLocationSettings(0);
                                            // no space error message
                                            if (result == -1) {
                                                setResult(result);
                                                finish();
                                            }
                                        }
                                        v.setEnabled(true);
                                    }
                                }
                            });
                    // Re-enables the button whenever the consent dialog closes, whichever button
                    // was used.
                    mPopupDialog
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(
                                        DialogInterface arg0) {
                                    v.setEnabled(true);
                                }
                            });
                } else if (dbHelper.getCurrentLocationSettings() == 1 || 
                           COLLAB_MODE == true) {
                    // Consent already given, or collab mode, goes straight to locating without a
                    // dialog.
                    getLocationInfo();
                }
            }

        });

        map_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                // Without a network only a toast appears, and the region and cities stay as they
                // were.
                if (!Util.checkNetwork(MenuAdd.this)) {
                    Util.toast(MenuAdd.this, R.string.message_network_unavailable);
                } else {                 
                    // A fresh list before any request goes out: replies may come back before
                    // mapHandler runs.
                    mapweather = new ArrayList<MapCityInfo>();// 맵정보 초기화
                    // Uses the network operator's country code, the first three digits, to pick a
                    // region from the city database.
                    String mcc = getMccCode();
                    if(mcc!=null && !mcc.equals(""))                
                    {
                        SLog.e("","using "+mcc);
                        region = citydb.getRegionByMCC(mcc);
                        point = REGION_POINTS[region];
                    }
                    else
                    {
                        SLog.e("","using default europe");
                        point = REGION_POINTS[7];
                    }
                    
                    // A negative region from getRegionByMCC stops here, before any dialog or
                    // request.
                    if(point == null || region<0)
                        return;
                    cities = citydb.getRegionCities(region);
                    // A previous dismissal or failure leaves this true, so it must be cleared or
                    // the request loop would not run.
                    performMapCancled = false;
                    performMapCities();

                }

            }
        });

        // Needed by setKeyboardVisible, which the 600 ms timer task below calls.
        inputManager = (InputMethodManager) this
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        // A Japan protocol build, from the constant or the resource flag, gets its own hint and a
        // 15sp text size.
        if (Constants.ENABLE_JAPAN_PROTOCOL
                || getResources().getBoolean(R.bool.cts_enable_japan_protocol)) {
            searchEditText.setHint(R.string.hint_jpn_text);
            searchEditText.setTextSize(15);
        } else {
            searchEditText.setHint(R.string.hint_search_cities);
        }

        // The soft keyboard follows the field's focus. A view keeps one focus listener, so this
        // one is the one in effect.
        searchEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                setKeyboardVisible(hasFocus);
            }
        });

        // The field is made unfocusable while loading and after server results. Tapping it makes
        // it editable again.
        searchEditText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v != null && v instanceof AutoCompleteTextView) {
                    AutoCompleteTextView searchEdit = (AutoCompleteTextView) v;
                    if (!searchEdit.isFocusable()) {
                        enableEditField();
                    }
                }
            }
        });

        searchEditText.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Same re-enable as the click listener. Returning false lets the normal touch
                // handling place the cursor.
                if (v != null && v instanceof AutoCompleteTextView) {
                    AutoCompleteTextView searchEdit = (AutoCompleteTextView) v;
                    if (!searchEdit.isFocusable()) {
                        enableEditField();
                    }
                }

                return false;
            }
        });

        searchEditText.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                    KeyEvent event) {
                // Only real key events with Enter or D-pad center start a search. An IME action
                // with a null event returns false and gets the default handling.
                if (event != null) {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                            || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
                        getSearchData();
                        return true;
                    }
                }
                return false;
            }
        });

        citydb = new CityDBHelper(this);
        if (dbHelper == null) {
            dbHelper = new DBHelper(this);
        }
        // With no registered cities, the GPS button is pressed at once so the first city can come
        // from the current location, except in collab mode.
        COLLAB_MODE = "COLLAB_MODE".equals(getIntent().getStringExtra("LAUNCH_MODE"));
        if (dbHelper.getRegisteredCityCount() == 0 && COLLAB_MODE == false) {
            // performClick runs the GPS listener at once. With setting 0 it shows the consent
            // dialog, and with setting 1 it starts locating.
            gps_btn.performClick();
        }
        // show the keyboard after a short delay
        TimerTask myTask = new TimerTask() {
            @Override
            public void run() {
                setKeyboardVisible(true);
            }
        };
        Timer myTimer = new Timer();
        myTimer.schedule(myTask, 600);
    }

    /**
     * Handles what the map returns: the chosen MapCityInfo becomes a CityInfo, and it is either
     * handed back in collab mode or added like a tapped search row.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        SLog.e("","@@@@@@@@@@@ " + requestCode + " " + resultCode);
        if (requestCode == DETAIL_VIEW_FRONT_MAP && data != null) {
            MapCityInfo mapCity = data.getParcelableExtra("cityinfo");
            // A map result without a cityinfo extra is passed to super and nothing else happens.
            if (mapCity == null) {
                super.onActivityResult(requestCode, resultCode, data);
                return;
            }

            String location = mapCity.getLocation();
            String city = mapCity.getCity();

            // mapCity -> cityinfo
            CityInfo cityinfo = new CityInfo();
            cityinfo.setCity(city);
            cityinfo.setLatitude(mapCity.getLatitude());
            cityinfo.setLongitude(mapCity.getLongitude());
            // Provider 0 makes MenuAddAdapter show the state line instead of the GPS label.
            cityinfo.setProvider(0);
            cityinfo.setState(mapCity.getState());
            cityinfo.setLocation(location);

            if(COLLAB_MODE == true) {
                Intent result = new Intent();
                result.putExtra("CITY_NAME", cityinfo.getCity());
                result.putExtra("CITY_STATE", cityinfo.getState());
                result.putExtra("CITY_ID", cityinfo.getLocation());
                setResult(RESULT_OK, result);
                finish();       
                return;
            }            

            // Only result code 300 goes on to adding the city. Any other code closes the loading
            // dialog and clears the cancel flag.
            if (resultCode == 300) {
                if (dbHelper.isRegisteredToCityList(location)) {
                    Util.toast(this, R.string.already_registered_message);
                } else {
                    // Flag 1999 or DETAIL_VIEW_NEW_CITY also records the city as last selected
                    // before fetching, and 11999 only fetches. A missing flag reads as -999 and
                    // matches no branch, so nothing is fetched.
                    intent = getIntent();
                    if ((intent.getIntExtra("flags", -999) == 1999)
                            || (intent.getIntExtra("flags", -999) == DETAIL_VIEW_NEW_CITY)) {
                        Util.setLastSelectedLocation(this, location);
                        getData(cityinfo);
                    } else if (intent.getIntExtra("flags", -999) == 11999) {
                        getData(cityinfo);
                    } else if (intent.getIntExtra("flags", -999) == DETAIL_VIEW_NEW_CITY) {
                        getData(cityinfo);
                    }
                }
            } else {
                hideLoadingDialog();
                mRequestCanceled = false;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Created as a field of the activity, so it runs on the main looper. -81200 arms the timeout,
     * and -82100 fires 90 s later. If by then fewer results than cities have merged, it closes the
     * dialog and shows a network error.
     */
    Handler mapHandler = new Handler() {
        public void handleMessage(Message msg) {

            // mapweather is null after cleanResource, so an empty list is put in its place before
            // any size check.
            if(mapweather==null)
                    mapweather = new ArrayList<MapCityInfo>();

            if (msg.what == -81200) {
                if (mapHandler != null) {
                    // time out the map request after 90 seconds
                    sendEmptyMessageDelayed(-82100, 90000);
                }
            } else if (msg.what == -82100) {
                if (mapweather == null || mapweather.size()<cities.size()) {
                    hideLoadingDialog();
                    Util.toast(MenuAdd.this,
                            R.string.error_network_access_check);
                }
            }

        }
    };

    /**
     * Set when the loading dialog is dismissed or the first reply fails, and cleared before each
     * map run. The request loop and every reply check it.
     */
    public boolean performMapCancled = false;

    /**
     * Shows the loading dialog, arms the timeout, then sends one request per region city under a
     * fresh syncstamp. Replies merge into mapweather, and the reply that completes the count opens
     * MapsActivity.
     */
    private void performMapCities() {
        // The dialog goes up before any request, so dismissing it can cancel all of them through
        // its listener.
        showLoadingDialog();

        if (mapHandler != null) {
            mapHandler.sendEmptyMessage(-81200);
        }

        /***** Send request to the server *********/
        HeaderGroup headers = urlManager.makeHeader();
        ArrayList<CityInfo> tmpcity;
        syncstamp = System.currentTimeMillis();
        // All requests of this run share one client carrying the same stamp. A reply from an
        // earlier run carries the older stamp and is dropped.
        final AdvancedHttpClient httpclient = new AdvancedHttpClient(true,syncstamp);
        // Works on a clone, so removing sent cities leaves cities whole for the completion count.
        // With three cities the loop makes three passes and sends three requests.
        for (tmpcity = (ArrayList<CityInfo>) cities.clone(); tmpcity.size() > 0 && !performMapCancled
                ;) {
            
            String citystring = "";
            // One city per request: the geocoder looks up a single name.
            int count = 1;
            // count starts at 1 and drops after each taken city, so each pass takes and removes
            // exactly one city.
            for(Iterator<CityInfo> iterator = tmpcity.iterator();iterator.hasNext();count--) {                
                if(count<=0)
                    break;
                final CityInfo cinfo = iterator.next();
                iterator.remove();
                                
                citystring += cinfo.getLocation();
            }
            
            // A null URL sends nothing for that city, so mapweather can never reach cities.size.
            // The 90 s timeout then shows the network error.
            URL url = urlManager.makeUrlForGetMultiData(citystring, tempscale);
            
            if (url != null) {
                SLog.e("","tomap url "+url.toString());
                if (mHttpThreads == null) {
                    mHttpThreads = new ArrayList<Thread>();
                }
                // The slot this thread will occupy. deleteMe uses the same index to blank it.
                int threadIndex = mHttpThreads.size();
                Thread t = httpclient.get(threadIndex, this, url,
                        headers, new HttpResponseHandler() {
                            @Override
                            public void onReceive(int index,
                                    int responseCode,
                                    String statusMessage,
                                    String responseBody,long stamp) {
                                super.onReceive(index, responseCode,statusMessage, responseBody);
                                // A cancelled run or an older stamp returns here, before deleteMe,
                                // so that thread's slot stays filled.
                                if(performMapCancled || syncstamp != stamp)
                                    return;
                                
                                if (responseCode == HttpURLConnection.HTTP_OK) {
                                    try {
                                        SLog.e("","a result arrived"+cities.size());  
                                        
                                        AccuWeatherResponseParser parser = new AccuWeatherResponseParser();            
                                        // One reply may give zero or more map rows. All of them
                                        // are merged below.
                                        ArrayList<MapCityInfo> candidate = LiveWeatherSource.locCitiesFromBody(responseBody,tempscale);
                                        boolean allArrived;
                                        synchronized (MenuAdd.class)
                                        {
                                            //in sync block again...
                                            if(syncstamp != stamp)return;
                                            for(MapCityInfo c:candidate)
                                            {
                                                mapweather.add(c);
                                            }                                    
                                            allArrived = mapweather.size() == cities.size();
                                        }
                                        
                                        SLog.e("","menuadd "+mapweather.size()+" "+cities.size());    
                                        
                                        // Completion is counted, not tracked per batch. The map
                                        // launches only when the merged result count equals
                                        // cities.size(), and a batch returning fewer rows means
                                        // this never happens. Counted under the lock, so only the
                                        // batch that completes the list starts the map.
                                        if(allArrived)
                                        {
                                            // Each result gets zoom level 5 by default. A matching
                                            // location in cities then replaces the zoom level and
                                            // the state with that city's values.
                                            for (int i = 0; i < mapweather.size(); i++) {
                                                final MapCityInfo cityinfo = mapweather.get(i);
                                                cityinfo.setZoomlevel(5);
                                                String location = cityinfo.getLocation();
                                                
                                                for(CityInfo cinfo:cities)
                                                {
                                                    if(cinfo.getLocation().equals(location))
                                                    {
                                                        cityinfo.setZoomlevel(cinfo.getZoomlevel());
                                                        cityinfo.setState(cinfo.getState());
                                                        mapweather.set(i, cityinfo);
                                                    }                                    
                                                }
                            
                                            }
                                            
                                            SLog.e("","reached here !! with "+mapweather.size()+" cities");     
                                            //make intent and send
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run()
                                                {   
                                                    //if activity is killed. return..
                                                    if(!isActivityVisible())return;
                                                    Intent mapIntent = new Intent(MenuAdd.this,MapsActivity.class);
                                                    mapIntent.putParcelableArrayListExtra("mapweather", mapweather);
                                                    mapIntent.putExtra("latitude", point[0]);
                                                    mapIntent.putExtra("longitude", point[1]);    
                                                    mapIntent.putExtra("tempscale", tempscale);
                                                    mapIntent.putExtra("launcher", -21000);                    
                                                    mapIntent.putExtra("flags", DETAIL_VIEW_FRONT_MAP);                        
                                                    mapIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                                                    mapIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                                    // The map's answer comes back through
                                                    // onActivityResult under the same request code.
                                                    startActivityForResult(mapIntent, DETAIL_VIEW_FRONT_MAP);
                                                }                            
                                            });
                                        }
                                    } catch (NullPointerException e) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run()
                                            {
                                                // The check and the set both run on the UI thread,
                                                // so among many failed replies only the first shows
                                                // the toast and closes the dialog.
                                                if(performMapCancled)
                                                    return;                                            
                                                performMapCancled = true;
                                                hideLoadingDialog();
                                                Util.toast(MenuAdd.this, R.string.message_network_connnection_failed);
                                            }                            
                                        });
                                    }
                                } 
                                else 
                                {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run()
                                        {
                                            if(performMapCancled)
                                                return;                                            
                                            performMapCancled = true;
                                            hideLoadingDialog();
                                            Util.toast(MenuAdd.this, R.string.message_network_connnection_failed);
                                        }                            
                                    });
                                }                                
                                // Runs after every reply that got past the stamp checks, success
                                // or failure.
                                deleteMe(index);
                                
                            }
                        });
                // Locks on the activity, the same lock as the synchronized deleteMe and
                // stopHttpThread.
                synchronized (this) {
                    mHttpThreads.add(t);
                }
            }
            
        }
    }

    /**
     * getNetworkOperator gives the MCC followed by the MNC, so "310260" becomes "310". A string of
     * three or fewer characters, including an empty one, is returned unchanged.
     */
    private String getMccCode() {
        SLog.e("mcc","@@@");
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        SLog.e("mcc","code = "+telephonyManager.getNetworkOperator());
        String code = telephonyManager.getNetworkOperator();
        if(code!=null && code.length()>3)
            code = code.substring(0,3);
        return code;
    }

    public boolean isActivityVisible() {
        return mIsVisible;
    }

    public void setActivityVisibleState(boolean activityVisibleState) {
        mIsVisible = activityVisibleState;

    }

    @Override
    protected void onPause() {
        super.onPause();
        hideAllDialog();
        stopHttpThread();

        getDataHandler.removeCallbacksAndMessages(null);
        getLocDataHandler.removeCallbacksAndMessages(null);
        mapHandler.removeCallbacksAndMessages(null);
        searchHandler.removeCallbacksAndMessages(null);
        
        setActivityVisibleState(false);
        // The key sequence has to be finished within one visible session.
        setKeyBuffer("", false);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // volume up/up/down/down/up/down opens the slog dialog
        SLog.d("Tag", ">>>>> key down <<<<<<<< : " + keyCode);
        // Pressing up, up, down, down, up, down builds "24", "2424", "242425", "24242525",
        // "2424252524" and finally "242425252425", which matches.
        setKeyBuffer(String.valueOf(keyCode), true);

        if(getKeyBuffer().equals(mappingKey)) {
            showDialog(999);
            setKeyBuffer("", false);
        }

        // The key still goes to super, so the volume keys keep working as usual.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Managed dialog: Android builds it once per activity and shows the same instance again. The
     * status text is set at build time, and OK updates it afterwards.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
        case 999:
            View inflatView = LayoutInflater.from(MenuAdd.this).inflate(
                    R.layout.slog_dialog, null);
            mSlogText = (TextView) inflatView.findViewById(R.id.username_view);
            mSlogEdit = (EditText) inflatView.findViewById(R.id.username_edit);

            mSlogState = SLog.log_on;

            if (mSlogText != null) {
                if (true == mSlogState) {
                    mSlogText.setText("SLog State : On");
                } else {
                    mSlogText.setText("SLog State : Off");
                }
            }
            
                dialog = new AlertDialog.Builder(this).setIcon(
                        android.R.drawable.ic_dialog_alert).setTitle("SLog")
                        .setView(inflatView).setPositiveButton("Ok",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int whichButton) {
                                        if (mSlogEdit != null
                                                && mSlogText != null) {
                                            // Only the fixed code flips the state. Any other input
                                            // shows "Error" and leaves mSlogState as it was, yet
                                            // both paths save the current state and clear the
                                            // field.
                                            if (mSlogEdit.getText().toString()
                                                    .equals("1234567890")) {
                                                if (false == mSlogState) {
                                                    mSlogState = true;
                                                    mSlogText.setText("SLog State : On");
                                                    Toast.makeText(
                                                            getBaseContext(),
                                                            "Log On",
                                                            Toast.LENGTH_SHORT)
                                                            .show();
                                                } else {
                                                    mSlogState = false;
                                                    mSlogText
                                                            .setText("SLog State : Off");
                                                    Toast.makeText(
                                                            getBaseContext(),
                                                            "Log Off",
                                                            Toast.LENGTH_SHORT)
                                                            .show();
                                                }
                                            } else {
                                                Toast.makeText(getBaseContext(),
                                                        "Error",
                                                        Toast.LENGTH_SHORT)
                                                        .show();
                                            }
                                            setSLog(mSlogState);
                                            mSlogEdit.setText("");
                                        }
                                        dialog.dismiss();
                                    }
                                }).setNegativeButton("Cancel",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int whichButton) {

                                        // User clicked cancel button.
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
     * Appends or replaces the buffer, then empties it when it grows past the target length plus
     * one. With the 12-character target, a 14-character buffer is cleared, and a wrong key before
     * the sequence only clears once the limit is passed.
     */
    private void setKeyBuffer(String key, boolean isAdd) {
        if (true == isAdd) {
            keyBuf = keyBuf + key;
        } else {
            keyBuf = key;
        }

        if (keyBuf.length() > (mappingKey.length() + 1)) {
            // reset keyBuff
            keyBuf = "";
        }
    }

    private String getKeyBuffer() {
        return keyBuf;
    }

    /**
     * commit writes the preference synchronously before the static flag changes, so the choice
     * lasts across restarts.
     */
    private void setSLog(boolean log_on) {
        SharedPreferences pref = getSharedPreferences("prefs_slog", MODE_PRIVATE);
        final SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean("slog_on", log_on);
        edit.commit();
        SLog.log_on = log_on;
    }


    @Override
    protected void onResume() {
        super.onResume();
        final String launchMode = getIntent().getStringExtra("LAUNCH_MODE");
        // COLLAB_MODE follows the intent's LAUNCH_MODE, as onCreate reads it.
        if(launchMode != null && launchMode.equals("COLLAB_MODE"))
        {
            COLLAB_MODE = true;
        }else {
            COLLAB_MODE = false;
        }       
        
        if(COLLAB_MODE == true && map_btn != null)
        {
            map_btn.setVisibility(View.GONE);
        }
        citydb = new CityDBHelper(this);
        
        if(mapweather!=null)
            SLog.e("","list size = "+mapweather.size());
        
        setActivityVisibleState(true);
        SLog.setContext(this);

    }

    @Override
    protected void onDestroy() {
        // Visibility goes false before cleanup, so callbacks that still check it stop showing UI.
        super.onDestroy();
        setActivityVisibleState(false);
        setKeyboardVisible(false);
        cleanResource();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Clears and sets to null the lists, adapters, helpers and dialogs. citylist and
     * autoCompleteCity are static, so clearing them also clears them for any other instance.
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

        httpClient = null;
        // Closed before being set to null. The GPS consent callback rebuilds dbHelper if it finds
        // it null.
        dbHelper.close();
        dbHelper = null;
        citydb = null;
        intent = null;
        urlManager = null;
        parser = null;
        mLoadingDialog = null;
        mNetworkErrorDialog = null;
        mPopupDialog = null;

        if (autoCompleteCity != null) {
            autoCompleteCity.clear();
            autoCompleteCity = null;
        }
        if (citylist != null) {
            citylist.clear();
            citylist = null;
        }
        if(cities != null){
            cities.clear();
            cities = null;
        }
        if(citynames != null){
            citynames.clear();
            citynames = null;
        }
        if(mapweather != null){
            mapweather.clear();
            mapweather = null;
        }
        gps_btn = null;
        map_btn = null;
        searchbtn = null;
        mTextWatcher = null;
    }

    /**
     * getView reads rows from its own items reference, which is the lstCity passed in. Rows are
     * recycled through convertView, and a new one is inflated only when none is given.
     */
    private class MenuAddAdapter extends ArrayAdapter<CityInfo> {
        private ArrayList<CityInfo> items;
        private Context context;

        public MenuAddAdapter(Context context, int textViewResourceId,
                ArrayList<CityInfo> items) {
            super(context, textViewResourceId, items);
            this.context = context;
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                LayoutInflater vi;
                vi = (LayoutInflater) this.context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.weatherclockmenuaddrow, null);
            }
            CityInfo p = items.get(position);
            if (p != null) {
                TextView addRowCity = (TextView) v.findViewById(R.id.addrowcity);
                TextView addRowState = (TextView) v.findViewById(R.id.addrowstate);
                if (addRowCity != null) {
                    addRowCity.setText(p.getCity());
                }
                if (addRowState != null) {
                    // Provider 1 rows show the GPS info label instead of a state.
                    if(p.getProvider() == 1) {
                        addRowState.setText(R.string.dialog_title_gps_info);                                               
                    } else {
                        addRowState.setText(p.getState());
                    }
                }
            }
            return v;
        }
    }

    /**
     * Shows or hides the soft keyboard for the search field. It is also called from the Timer
     * thread in onCreate.
     */
    private void setKeyboardVisible(boolean visible) {
        if (visible) {
            inputManager.showSoftInput(searchEditText, 0);
        } else {
            inputManager.hideSoftInputFromWindow(
                    searchEditText.getWindowToken(), 0);
        }
    }

    /**
     * Reads the row from cityListAdapter even when the list shows cityListAdapter2. Every adapter
     * here wraps lstCity, so positions match.
     */
    public void onListItemClick(ListView parent, View v, int position, long id) {
        super.onListItemClick(parent, v, position, id);
        CityInfo cityInfo = cityListAdapter.getItem(position);
        // When the resolver reports it has handled the city, nothing more happens here.
        if (LegacyCityResolver.resolveIfNeeded(this, position, cityInfo))
            return;

        // identify weather source
        LiveWeatherSource.identifyCity(this, cityInfo);
        String location = cityInfo.getLocation();

        // Collab mode hands name, state and location id back to the caller and finishes without
        // storing anything.
        if(COLLAB_MODE == true) {
            Intent result = new Intent();
            result.putExtra("CITY_NAME", cityInfo.getCity());
            result.putExtra("CITY_STATE", cityInfo.getState());
            result.putExtra("CITY_ID", cityInfo.getLocation());
            setResult(RESULT_OK, result);
            finish();       
            return;
        }

        // A location already in the city list only gets a toast.
        if (dbHelper.isRegisteredToCityList(location)) {
            Util.toast(this, R.string.already_registered_message);
        } else {
            intent = getIntent();

            // Same flag rules as for a city returned from the map: 1999 or DETAIL_VIEW_NEW_CITY
            // also records it as last selected.
            if ((intent.getIntExtra("flags", -999) == 1999)
                    || (intent.getIntExtra("flags", -999) == DETAIL_VIEW_NEW_CITY)) {
                Util.setLastSelectedLocation(this, location);
                getData(cityInfo);
            } else if (intent.getIntExtra("flags", -999) == 11999) {
                getData(cityInfo);
            } else if (intent.getIntExtra("flags", -999) == DETAIL_VIEW_NEW_CITY) {
                getData(cityInfo);
            }
        }
    }

    private void setSearchBtnController() {
        searchbtn.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {

                getSearchData();
            }
        });
    }

    /**
     * Closes the loading, network error and popup dialogs. Exceptions thrown by dismiss are
     * ignored.
     */
    private void hideAllDialog() {
        hideLoadingDialog();
        if (mNetworkErrorDialog != null) {
            try {
                mNetworkErrorDialog.dismiss();
            } catch (Exception e) {
            }
        }

        if (mPopupDialog != null) {
            try {
                mPopupDialog.dismiss();
            } catch (Exception e) {
            }
        }

    }

    private void showLoadingDialog() {
        // Keeps the screen on and locks the search field for the whole request, and the dismiss
        // listener undoes both.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        disableEditField();
        // The dialog is built once. A second call while it exists only shows it again and leaves
        // mRequestCanceled alone.
        if (mLoadingDialog == null) {
            mRequestCanceled = false;
            mLoadingDialog = CommonDialog.showDialog(this,
                    1007);
            mLoadingDialog
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface arg0) {
                            // hideLoadingDialog also dismisses, so this listener runs after every
                            // normal completion too and leaves both cancel flags true. Each new
                            // request clears them again before it starts.
                            mLoadingDialog = null;
                            mRequestCanceled = true;
                            performMapCancled = true;
                            if (mapHandler != null) {
                                mapHandler.removeMessages(-82100);
                            }

                            stopHttpThread();
                            if (mcl != null) {
                                mcl.cancelGetLastLocation(0);
                            }
                            enableEditField();
                            getWindow()
                                    .clearFlags(
                                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            gps_btn.setEnabled(true);
                        }
                    });
        }
        mLoadingDialog.show();
    }

    /**
     * Same as showLoadingDialog but with a cancelable progress dialog. Its listener leaves the map
     * flag and timeout alone and cancels the location lookup first.
     */
    public void showLocatingDialog() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        disableEditField();
        if (mLoadingDialog == null) {
            mRequestCanceled = false;
            mLoadingDialog = ProgressDialog.show(this, null,
                    getString(R.string.dialog_gps_progressing), true, true);
            mLoadingDialog
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface arg0) {
                            mLoadingDialog = null;
                            mRequestCanceled = true;
                            if (mcl != null) {
                                mcl.cancelGetLastLocation(0);
                            }
                            stopHttpThread();
                            enableEditField();
                            getWindow()
                                    .clearFlags(
                                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            gps_btn.setEnabled(true);
                        }
                    });
        }
        mLoadingDialog.show();
    }

    private void hideLoadingDialog() {
        // The field is unlocked even when no dialog is showing.
        enableEditField();

        if (mLoadingDialog != null) {
            try {
                mLoadingDialog.dismiss();
            } catch (Exception e) {
                Util.Debug("MenuAdd.hideLoadingDialog() " + e.getLocalizedMessage());
            }
            // Set to null after the dismiss listener may already have done so, so the next show
            // builds a new dialog.
            mLoadingDialog = null;
            
        }
    }

    /***** Http *******/
    private synchronized void stopHttpThread() {
        if (mHttpThreads != null) {
            if (mHttpThreads.size() > 0) {
                for (Thread t : mHttpThreads) {
                    if (t != null) {
                        t.interrupt();
                    }
                }
            }
            mHttpThreads = null;
        }
    }

    /**
     * Making the field unfocusable is how input is blocked while loading. The click and touch
     * listeners undo it.
     */
    private void disableEditField() {
        if (searchEditText != null) {
            searchEditText.setFocusable(false);
            searchEditText.setFocusableInTouchMode(false);
        }
    }

    private void enableEditField() {
        if (searchEditText != null) {
            searchEditText.setFocusable(true);
            searchEditText.setFocusableInTouchMode(true);
        }
    }

    private void getLocationInfo() {
        // Any open dialog is closed first. The progress dialog appears only when the GPS provider
        // is on, but the lookup starts either way, and its results arrive on getLocDataHandler.
        this.hideAllDialog();
        LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        boolean isGpsEnabled = locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (isGpsEnabled) {
            showLocatingDialog();
        }
        SLog.e("","MenuAdd.class GPS BUTTON Progress Dialog performed "+System.currentTimeMillis());
        mcl.performGetCurrentLocation(getLocDataHandler, 0, true);
    }

    private void getSearchData() {
        // Text that is empty after trimming, such as "   ", only shows a toast.
        if (String.valueOf(searchEditText.getText()).trim().length() == 0) {
            Util.toast(this, R.string.error_text_input_filled);
        } else {
            performSearch();
        }
    }

    /**
     * Builds the city-list URL from the raw text and posts the reply to searchHandler. It uses the
     * shared client without a stamp, so search replies are never checked for being stale.
     */
    private void performSearch() {
        /***** Send request to the server *********/
        HeaderGroup headers = urlManager.makeHeader();
        String searchText = searchEditText.getText().toString();
        URL url = urlManager.makeUrlForGetCityList(searchText);
        if (url != null) {
            SLog.e("","search url "+url.toString());
            // Without a network no dialog is shown, but the request is still sent, and its failure
            // shows up as a non-OK code.
            if (Util.checkNetwork(this)) {
                showLoadingDialog();
            }

            if (mHttpThreads == null) {
                mHttpThreads = new ArrayList<Thread>();
            }
            int threadIndex = mHttpThreads.size();
            Thread t = httpClient.get(threadIndex, this, url, headers,
                    new HttpResponseHandler() {
                        @Override
                        public void onReceive(int index, int responseCode,
                                String statusMessage, String responseBody) {
                            super.onReceive(index, responseCode, statusMessage,
                                    responseBody);
                            // The reply travels in a bundle to searchHandler on the UI thread.
                            Message m = Message.obtain();
                            Bundle bundle = new Bundle();
                            bundle.putInt("RESPONSE_CODE", responseCode);
                            bundle.putString("RESPONSE_BODY",
                                    responseBody);
                            m.setData(bundle);
                            searchHandler.sendMessage(m);
                            deleteMe(index);
                        }
                    });
            synchronized (this) {
                mHttpThreads.add(t);
            }
        }
    }

    Handler searchHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // AccuWeather
            Bundle bundle = msg.getData();

            String responseBody = bundle.getString("RESPONSE_BODY");

            int responseCode = bundle.getInt("RESPONSE_CODE");
            // On OK the parsed cities replace lstCity, or the no-result text is shown. Any other
            // code closes the dialog and shows a failure toast.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                AccuWeatherResponseParser parser = MenuAdd.this.parser;
                ArrayList<CityInfo> lstResult = LiveWeatherSource.cityListFromBody(responseBody);
                if (lstCity != null) {
                    lstCity.clear();
                } else {
                    lstCity = new ArrayList<CityInfo>();
                }

                if (lstResult == null || lstResult.isEmpty()) {
                    mNoSearchText.setVisibility(View.VISIBLE);
                    mNoSearchText.setText(getResources().getString(
                            R.string.message_no_search_result));
                    setKeyboardVisible(false);

                } else {
                    mNoSearchText.setVisibility(View.GONE);
                    setKeyboardVisible(false);
                    lstCity.addAll(lstResult);
                    // With results shown the field stays unfocusable until it is tapped again.
                    disableEditField();
                }
                getListView().setEnabled(true);
                // The text watcher may have switched the list to cityListAdapter2, so the server
                // adapter is put back before the refresh.
                setListAdapter(cityListAdapter);
                cityListAdapter.notifyDataSetChanged();
                getListView().setVisibility(View.VISIBLE);
                hideLoadingDialog();

            } else {
                hideLoadingDialog();
                if (isActivityVisible()) {
                    Util.toast(MenuAdd.this, R.string.message_network_connnection_failed);
                }
            }

        }
    };

    private void getData(final CityInfo cityInfo) {
        // Without a network only a toast appears. Otherwise the cancel flag that an earlier
        // dismissal left true is cleared before fetching.
        if (!Util.checkNetwork(this)) {
            Util.toast(this, R.string.message_network_unavailable);
        } else {
            mRequestCanceled = false;
            performGetData(cityInfo);
        }
    }

    /**
     * Created on the UI thread. Reply callbacks post their finish and UI steps to it.
     */
    private Handler getDataHandler = new Handler();

    /**
     * Fetches detail weather for one city under a new syncstamp. On success it writes the
     * city-list row if missing, then main info and detail info, each updated when present or
     * inserted otherwise. Any write that checkResultCode maps to 999 ends the activity with result
     * 999.
     */
    private void performGetData(final CityInfo cityInfo) {
        /***** Send request to the server *********/
        HeaderGroup headers = urlManager.makeHeader();
        final int tempScaleSetting = dbHelper.getTempScaleSetting();
        final String location = cityInfo.getLocation();
        // Coordinates are stored for the location before the request and again when the reply
        // arrives.
        LiveWeatherSource.putCoords(this, location, cityInfo.getLatitude(), cityInfo.getLongitude());
        URL url = urlManager.makeUrlForGetDetailData(location, tempScaleSetting);
        if (url != null) {
            syncstamp = System.currentTimeMillis();
            if (Util.checkNetwork(this)) {
                showLoadingDialog();
            }
            if (mHttpThreads == null) {
                mHttpThreads = new ArrayList<Thread>();
            }
            int threadIndex = mHttpThreads.size();
            final AdvancedHttpClient httpclient = new AdvancedHttpClient(true,syncstamp);
            Thread t = httpclient.get(threadIndex, this, url, headers,
                    new HttpResponseHandler() {
                        @Override
                        public void onReceive(int index, int responseCode,
                                String statusMessage, String responseBody,long stamp) {
                            super.onReceive(index, responseCode, statusMessage,
                                    responseBody,stamp);                            
                            // A cancelled request or a newer stamp drops the reply before any
                            // work, and deleteMe is skipped.
                            if (mRequestCanceled || syncstamp != stamp){
                                return;
                            }

                            if (responseCode == HttpURLConnection.HTTP_OK) {
                                String.valueOf(Util.getTimestamp());
                                LiveWeatherSource.putCoords(MenuAdd.this, location, cityInfo.getLatitude(), cityInfo.getLongitude());
                                CityInfo currentCopy = cityInfo;                                                                          
                                DetailWeatherInfo detailInfo = LiveWeatherSource.detailFromBodyStr(responseBody,tempScaleSetting);
                                cityInfo.setLatitude(currentCopy.getLatitude());
                                cityInfo.setLongitude(currentCopy.getLongitude());
                                
                                if (detailInfo != null) {
                                    // Checked again after parsing, because the dialog may have
                                    // been dismissed while the body was parsed.
                                    if(mRequestCanceled || syncstamp != stamp)return;
                                    
                                    TodayWeatherInfo todayWeatherInfo = detailInfo.getTodayWeatherInfo();
                                    todayWeatherInfo.setTempScale(tempScaleSetting);
                                    boolean isMainDefaultLocation = false;

                                    // With no main default location yet, this city is inserted as
                                    // the main default.
                                    if (dbHelper.getMainDefaultLocation() == null) {
                                        isMainDefaultLocation = true;
                                    }

                                    // If the list is already full, the activity finishes without
                                    // storing anything.
                                    if (dbHelper.isMaxCityListAdded()) {
                                        getDataHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                finish();
                                            }
                                        });
                                        return;
                                    }

                                    int result = 0;
                                    int resultCode = 0;

                                    if (!dbHelper.isRegisteredToCityList(location)) {
                                        // City_List table에 좌표 insert
                                        result = dbHelper.insertCity(cityInfo,isMainDefaultLocation);
                                        resultCode = checkResultCode(result);
                                        if (999 == resultCode) {
                                            getDataHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    setResult(999, null);
                                                    finish();
                                                }
                                            });
                                            return;
                                        }
                                    }

                                    if (dbHelper.isRegisterdToMainInfo(location)) {
                                        // MainInfo 업데이트
                                        result = dbHelper.updateWeatherMainInfo(location, detailInfo);
                                        resultCode = checkResultCode(result);
                                        if (999 == resultCode) {
                                            getDataHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    setResult(999, null);
                                                    finish();
                                                }
                                            });
                                            return;
                                        }
                                    } else {
                                        // MainInfo 저장
                                        result = dbHelper.insertWeatherMainInfo(location, detailInfo);
                                        resultCode = checkResultCode(result);
                                        if (999 == resultCode) {
                                            getDataHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    setResult(999, null);
                                                    finish();
                                                }
                                            });
                                            return;
                                        }
                                    }

                                    if (dbHelper.isRegisteredToDetailInfo(location)) {
                                        // DetailInfo 업데이트
                                        result = dbHelper.updateDetailInfo(location, detailInfo);
                                        resultCode = checkResultCode(result);
                                        if (999 == resultCode) {
                                            getDataHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    setResult(999, null);
                                                    finish();
                                                }
                                            });
                                            return;
                                        }
                                    } else {
                                        // DetailInfo 저장
                                        result = dbHelper.insertDetailInfo(location, detailInfo);
                                        resultCode = checkResultCode(result);
                                        if (999 == resultCode) {
                                            getDataHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    setResult(999, null);
                                                    finish();
                                                }
                                            });
                                            return;
                                        }
                                    }

                                    // Defaults and last selection are set only after all three
                                    // database writes succeeded.
                                    Util.setDefaultCity(getApplicationContext(), cityInfo.getCity(),cityInfo.getState());
                                    Util.setDefaultLocation(getApplicationContext(), location);

                                    SLog.e("","sLastCity : " + location + " -> ");

                                    Util.setLastSelectedLocation(getApplicationContext(),location);

                                    getDataHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The same broadcast intent also becomes the
                                            // activity's result data.
                                            Intent intent = new Intent("com.sec.android.widgetapp.weatherclock.action.APPWIDGET_UPDATE");
                                            intent.putExtra(
                                                    AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                                            sendBroadcast(intent);                                  
                                            setResult(RESULT_OK, intent);

                                            hideLoadingDialog();

                                            // Checked again after the insert. If this city filled
                                            // the list, the toast shows the limit, and finish
                                            // waits for the toast.
                                            if (dbHelper.isMaxCityListAdded()) {
                                                // The message is formatted with the city limit. The
                                                // activity finishes once the toast's handler is
                                                // called.
                                                Util.toast(MenuAdd.this, String.format(getResources().getString(R.string.max_item_saved_message), DBHelper.MAX_CITY_COUNT),new Handler() {
                                                    @Override
                                                    public void handleMessage(Message msg) {
                                                        finish();
                                                    }
                                                });
                                            } else {
                                                // For a new-city launch the activity finishes and
                                                // then opens the city list. mIsVisible is still true
                                                // here because onPause has not run yet, so the list
                                                // starts.
                                                if(getIntent().getIntExtra("flags", -999) == DETAIL_VIEW_NEW_CITY)
                                                {
                                                    Intent listIntent = new Intent(MenuAdd.this,
                                                            WeatherClockList.class);
                                                    listIntent.putExtra("appWidgetId",mAppWidgetId);
                                                    listIntent.putExtra("flags", WIDGET_CONFIGURE);
                                                    finish();
                                                    if(isActivityVisible())
                                                        startActivityForResult(listIntent, WIDGET_CONFIGURE);
                                                }
                                                else
                                                {
                                                    finish();
                                                }                                        
                                            }
                                        }
                                    });                                    

                                } else {
                                    // A body that parses to null shows "service not available",
                                    // but only for a current, visible request that was not
                                    // cancelled.
                                    if (isActivityVisible() && !mRequestCanceled && syncstamp == stamp) {
                                        getDataHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                hideLoadingDialog();
                                                if (isActivityVisible()) {
                                                    Util.toast(MenuAdd.this, R.string.message_service_not_available);
                                                }
                                            }
                                        });
                                    }
                                }

                            } else {
                                // A non-OK response shows the connection failure under the same
                                // visible, current, not-cancelled conditions.
                                if (isActivityVisible() && !mRequestCanceled && syncstamp == stamp) {
                                    getDataHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            hideLoadingDialog();
                                            if (isActivityVisible()) {
                                                Util.toast(MenuAdd.this,R.string.message_network_connnection_failed);
                                            }
                                        }
                                    });
                                }
                            }
                            deleteMe(index);
                        }
                    });
            synchronized (this) {
                mHttpThreads.add(t);
            }
        }
    }

    /**
     * Results of the location lookup. 1011 opens the detail view for the current location, 1010 is
     * a network failure, and 202 offers a retry dialog. 200 carries the found city, 201 means GPS
     * is off, and 999 ends with result 999.
     */
    Handler getLocDataHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            SLog.e("","MenuAdd.class GPS BUTTON response arrived "+System.currentTimeMillis());
            if (message.what == 1011) {
                // return to detail view directly
                Intent intent = new Intent(MenuAdd.this,
                        WeatherClockDetail.class);
                intent.putExtra("flags", DETAIL_VIEW_CURRENT_LOCATION);
                hideLoadingDialog();
                startActivity(intent);
                finish();
            } else if (message.what == 1010) {
                if (isActivityVisible()) {
                    hideAllDialog();
                    Util.toast(MenuAdd.this, R.string.message_network_connnection_failed);
                }
            } else if (message.what == 202) {
                hideLoadingDialog();
                if (isActivityVisible()) {
                    mPopupDialog = CommonDialog.showDialog(MenuAdd.this, 1015,
                            new DialogInteraction() {
                                @Override
                                public void click(int buttonType) {
                                    // In the retry dialog, button 10 locates again and button 11
                                    // only closes dialogs.
                                    if (buttonType == 10) {
                                        getLocationInfo();
                                    } else if (buttonType == 11) {
                                        hideAllDialog();
                                    }
                                }
                            });
                }
            }
            // success
            else if (message.what == 200) {
                SLog.e("","GET_CURRENT_LOCATION_OK");
                CityInfo cityInfo = message.getData().getParcelable("cityinfo");

                // In collab mode the found city becomes the only row. Tapping it returns the city
                // through onListItemClick.
                if(COLLAB_MODE)
                {
                    if (lstCity != null) {
                        lstCity.clear();
                    } else {
                        lstCity = new ArrayList<CityInfo>();
                    }
                    lstCity.add(cityInfo);                      
                    // update the listview
                    cityListAdapter2 = new MenuAddAdapter(
                            MenuAdd.this, R.layout.weatherclockmenuaddrow,lstCity);

                    setKeyboardVisible(true);

                    getListView().setAdapter(cityListAdapter2);

                    getListView().setEnabled(true);
                    getListView().setVisibility(View.VISIBLE);
                    cityListAdapter2.notifyDataSetChanged();

                    hideAllDialog();
                }                
                else
                {
                    DetailWeatherInfo detailWeatherInfo = new DetailWeatherInfo();

                    detailWeatherInfo.setTodayWeatherInfo(message.getData().getParcelable("today"));
                    // Forecasts sit under the keys "0" to "6". A missing key is skipped, so fewer
                    // than seven forecasts may be added.
                    for (int i = 0; i < 7; i++) {
                        if (message.getData().getParcelable(String.valueOf(i)) != null) {
                            detailWeatherInfo.addForecastInfo(message.getData().getParcelable(String.valueOf(i)));
                        }
                    }

                    if (lstCity != null) {
                        lstCity.clear();
                    } else {
                        lstCity = new ArrayList<CityInfo>();
                    }
                    lstCity.add(cityInfo);

                    if (mNoSearchText != null) {
                        mNoSearchText.setVisibility(View.GONE);
                    }

                    // update the listview
                    cityListAdapter2 = new MenuAddAdapter(MenuAdd.this,R.layout.weatherclockmenuaddrow, lstCity);
                    setKeyboardVisible(true);
                    getListView().setAdapter(cityListAdapter2);
                    getListView().setEnabled(true);
                    getListView().setVisibility(View.VISIBLE);
                    cityListAdapter2.notifyDataSetChanged();
                    hideAllDialog();
                }                
            } else if (message.what == 201) {
                hideAllDialog();
                if (isActivityVisible()) {
                    Util.toast(MenuAdd.this, R.string.notice_gps_turn_off_message);
                }
            } else if (message.what == 999) {
                hideAllDialog();
                setResult(999, null);
                finish();
            }
        }
    };

    /**
     * index is the list position the thread took when it was started. Out-of-range indexes, or a
     * list nulled by stopHttpThread, are ignored. The entry is cleared, not removed, so the
     * positions that later requests were given stay valid.
     */
    public synchronized void deleteMe(int index) {
        if (mHttpThreads != null && mHttpThreads.size() > index) {
            mHttpThreads.set(index, null);
        }
    }
    
    /**
     * Turns a database result into 999 when the write failed. -1 always gives 999, 0 gives 999
     * only when getResultType reports -1, and any other value gives 0; for example, 5 gives 0.
     */
    private int checkResultCode(int code) {
        int result = 0;
        if (-1 == code) {
            result = 999;
        } else {
            if (0 == code) {
                if (-1 == dbHelper.getResultType()) {
                    result = 999;
                }
            }
        }

        return result;
    }

    // search city
    private TextWatcher mTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
            String strCityName = searchEditText.getText().toString();
            
            int textLength = strCityName.length();
            
            // Every change switches the list to cityListAdapter2, even when the search below
            // returns early.
            setListAdapter(cityListAdapter2);
            
            // Clearing the text empties the list and hides the no-result text. When citylist is
            // null it returns without touching the list.
            if(textLength == 0){
                if(citylist != null){
                    if(lstCity != null) {
                        lstCity.clear();
                    } else {
                        lstCity = new ArrayList<CityInfo>(); 
                    }
                    cityListAdapter2.notifyDataSetChanged();
                    mNoSearchText.setVisibility(View.GONE);
                } else {
                    return;
                }
            } else if(textLength > 31){
                return;
            } else {
                if(citylist != null){
                    citylist.clear();
                }
                
                StringBuffer buf = new StringBuffer();
                // One character matches at the start, so "a" gives CITYNAME LIKE 'a%'. Longer text
                // matches anywhere, so "ab" gives CITYNAME LIKE '%ab%'.
                if (textLength == 1) {
                    buf.append("CITYNAME LIKE '");
                    // Doubling each quote keeps the text as one SQL string literal, so d'a becomes
                    // d''a.
                    strCityName = strCityName.replace("'", "''");
                    buf.append(strCityName);
                    buf.append("%'");
                } else {
                    buf.append("CITYNAME LIKE '%");
                    strCityName = strCityName.replace("'", "''");
                    buf.append(strCityName);
                    buf.append("%'");
                }                
                
                citylist = citydb.searchCity(buf.toString());
                // When nothing matches, lstCity keeps its old rows but the list is hidden.
                if (citylist.isEmpty()) {
                    mNoSearchText.setVisibility(View.VISIBLE);
                    mNoSearchText.setText(getResources().getString(
                            R.string.message_no_search_result));
                    getListView().setVisibility(View.INVISIBLE);
                } else {
                    if(lstCity != null) {
                        lstCity.clear();
                    } else {
                        lstCity = new ArrayList<CityInfo>(); 
                    }
                    lstCity.addAll(citylist);
                    mNoSearchText.setVisibility(View.GONE);
                    getListView().setEnabled(true);
                    getListView().setVisibility(View.VISIBLE);
                    
                    cityListAdapter2.notifyDataSetChanged();
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };
    
    /**
     * Used both as the flags extra and as the request code when the city list is opened.
     */
    private static final int WIDGET_CONFIGURE = 25999;
    /**
     * Flags value telling WeatherClockDetail to show the current location.
     */
    private static final int DETAIL_VIEW_CURRENT_LOCATION = -30000;
    /**
     * Flags value sent to the map and its request code. onActivityResult handles only this code.
     */
    private static final int DETAIL_VIEW_FRONT_MAP = 24999;
    /**
     * Launch flag for adding a new city. After storing, the activity opens the city list with
     * WIDGET_CONFIGURE.
     */
    private static final int DETAIL_VIEW_NEW_CITY = 22999;
}
