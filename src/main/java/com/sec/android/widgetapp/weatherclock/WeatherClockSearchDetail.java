/*
 * Shows the current conditions and a six-day forecast for one searched city that arrives in the
 * launching intent, and lets the user add that city to the stored city list. onCreate copies the
 * intent's today and forecast data into a DetailWeatherInfo, initWeatherClockView binds the views
 * and listeners, and setUiWithDatabaseData paints them from those in-memory objects. A refresh
 * builds a detail URL, runs the request on a thread from AdvancedHttpClient, and passes the reply
 * to httpHandler on the main thread, which parses it through parseResponseAndShow and repaints. A
 * refresh dialog brackets each request; its dismiss listener interrupts outstanding threads and
 * stops the update animation, and the mRequestCanceled flag drops replies that arrive after that.
 * Menu choices and the add action open other screens, and a 999 result from any of them is passed
 * up by finishing this one.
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
import android.content.res.Configuration;
import android.graphics.Color;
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
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.sec.android.widgetapp.weatherclock.common.CommonDialog;
import com.sec.android.widgetapp.weatherclock.common.DialogInteraction;
import com.sec.android.widgetapp.weatherclock.common.Util;
import com.sec.android.widgetapp.weatherclock.db.DBHelper;
import com.sec.android.widgetapp.weatherclock.http.AdvancedHttpClient;
import com.sec.android.widgetapp.weatherclock.http.HttpResponseHandler;
import com.sec.android.widgetapp.weatherclock.menu.MenuDelete;
import com.sec.android.widgetapp.weatherclock.menu.MenuSearch;
import com.sec.android.widgetapp.weatherclock.menu.MenuSettings;
import com.sec.android.widgetapp.weatherclock.model.CityInfo;
import com.sec.android.widgetapp.weatherclock.model.CityListItem;
import com.sec.android.widgetapp.weatherclock.model.DetailWeatherInfo;
import com.sec.android.widgetapp.weatherclock.model.GeneralWeatherInfo;
import com.sec.android.widgetapp.weatherclock.model.IActivityVisibleState;
import com.sec.android.widgetapp.weatherclock.model.MapCityInfo;
import com.sec.android.widgetapp.weatherclock.model.SearchWeatherInfo;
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
import java.util.TimeZone;

import org.apache.http.message.HeaderGroup;
import org.xml.sax.InputSource;

public class WeatherClockSearchDetail extends Activity implements IActivityVisibleState {
    /**
     * Static, so the key sequence typed so far is shared by every instance of this activity;
     * onPause empties it and setKeyBuffer empties it once it grows past the target length plus
     * one.
     */
    private static String keyBuf = "";
    // key sequence that opens the SLog dialog
    private static final String mappingKey = String.valueOf(KeyEvent.KEYCODE_VOLUME_UP)
            + String.valueOf(KeyEvent.KEYCODE_VOLUME_UP) + String.valueOf(KeyEvent.KEYCODE_VOLUME_DOWN)
            + String.valueOf(KeyEvent.KEYCODE_VOLUME_DOWN) + String.valueOf(KeyEvent.KEYCODE_VOLUME_UP)
            + String.valueOf(KeyEvent.KEYCODE_VOLUME_DOWN);
    /**
     * Copy of SLog.log_on taken when the log dialog is built; the dialog's OK button flips it and
     * setSLog writes it back.
     */
    private static Boolean mSlogState = false;

    private DBHelper dbHelper;

    /**
     * Static and package-visible, so this gate on the failure toast outlives a single instance;
     * httpHandler sets it when it shows a failure toast, and only the update button clears it.
     */
    static boolean POPUP_IS_ON = false;
    /**
     * In-memory mirror of the "NETWORK_TRY" flag in the "config" preferences: onResume reloads it,
     * a failure toast sets it, and the update button and onDestroy clear it. While it is true,
     * httpHandler shows no further failure toast.
     */
    static boolean NETWORK_TRY = false;

    private TextView citySelectText;
    private TextView detailstateText;
    private TextView weatherInfoText;
    private ImageView todayTempImg;
    private FrameLayout weatherTodayImgLayout;
    private TextView todaydateText;
    private TextView nowTempText;
    private TextView lowTempText;
    private TextView highTempText;

    private TextView oneDayText;
    private TextView twoDayText;
    private TextView threeDayText;
    private TextView fourDayText;
    private TextView fiveDayText;
    private TextView sixDayText;

    private TextView oneDayDateText;
    private TextView oneDayLowTempText;
    private TextView oneDayHighTempText;

    private TextView twoDayDateText;
    private TextView twoDayLowTempText;
    private TextView twoDayHighTempText;

    private TextView threeDayDateText;
    private TextView threeDayLowTempText;
    private TextView threeDayHighTempText;

    private TextView fourDayDateText;
    private TextView fourDayLowTempText;
    private TextView fourDayHighTempText;

    private TextView fiveDayDateText;
    private TextView fiveDayLowTempText;
    private TextView fiveDayHighTempText;

    private TextView sixDayDateText;
    private TextView sixDayLowTempText;
    private TextView sixDayHighTempText;

    private TextView updateText;

    private ImageView mUpdateBtn;
    private ImageView cityListImgBtn;
    private ViewFlipper mUpdateFlipper;
    private TextView detailmorebtn;
    private TextView detailmapbtn;
    private ImageView summerTimeImg;

    private float clickDownX = 0;
    private float clickUpX = 0;

    private Dialog mRefreshDialog = null;
    private Dialog mNetworkErrorDialog = null;
    private Dialog mPopupDialog = null;
    private TextView mSlogText = null;
    private EditText mSlogEdit = null;

    /**
     * Issues the detail request on its own thread; the returned threads are kept in mHttpThreads
     * so stopHttpThread can interrupt them.
     */
    private AdvancedHttpClient httpClient;
    /**
     * Holds the request threads by the index handed to each request. deleteMe clears a slot to
     * null instead of removing it, and stopHttpThread drops the whole list to null, after which
     * performNetworkAccess creates a new one.
     */
    public ArrayList<Thread> mHttpThreads = new ArrayList<Thread>();
    private int mNetworkRetryCount = 0;
    /**
     * Read on the HTTP thread in onReceive and written on the main thread, hence volatile. It
     * starts true and becomes false only in getDataRefresh; the refresh dialog's button and
     * dismiss listener set it back to true, so replies that land after that are dropped.
     */
    private volatile boolean mRequestCanceled = true;
    /**
     * Read by httpHandler so that a failure toast appears only while the activity is on screen.
     */
    boolean mIsVisible = false;

    private Handler mSaveHandler = new Handler();
    private AccuweatherUiUtil mUiUtil = new AccuweatherUiUtil();

    private ImageView oneDayWeatherImg;
    private ImageView twoDayWeatherImg;
    private ImageView threeDayWeatherImg;
    private ImageView fourDayWeatherImg;
    private ImageView fiveDayWeatherImg;
    private ImageView sixDayWeatherImg;

    private LinearLayout oneDaySelect;
    private LinearLayout twoDaySelect;
    private LinearLayout threeDaySelect;
    private LinearLayout fourDaySelect;
    private LinearLayout fiveDaySelect;
    private LinearLayout sixDaySelect;

    private ImageView leftArrowImg;
    private ImageView rightArrowImg;

    private ArrayList<CityListItem> mCityList = null;

    /**
     * Location key taken from cityInfo in onCreate; setViewUri and parseResponseAndShow use it
     * rather than the tag on citySelectText.
     */
    private String selLocation = null;
    private int weatherIdx = 0;
    private String url;

    /**
     * City being shown, from the "cityInfo" extra; it is also the record insertSearchCityToDB
     * stores.
     */
    CityInfo cityInfo = null;

    /**
     * Current conditions painted in the top panel; parseResponseAndShow replaces it after a
     * successful refresh.
     */
    private SearchWeatherInfo todayInfo = null;
    private ArrayList<GeneralWeatherInfo> forcastList = null;
    /**
     * Copy of the launch-time current conditions. setUiWithDatabaseData takes the display time
     * zone from it, and parseResponseAndShow does not replace it.
     */
    private TodayWeatherInfo tempToday = null;

    private AccuWeatherUrlManager urlManager;
    private AccuWeatherResponseParser parser;
    /**
     * Today plus forecast days. setUiWithDatabaseData reads forecast indexes 0 to 5 from it, and
     * insertSearchCityToDB writes it to the database.
     */
    DetailWeatherInfo info = null;

    /**
     * Value of the "flags" extra, or -999 when the extra is absent; onPause compares it with
     * 61999.
     */
    private int flag = 0;
    /**
     * Forecast links captured as each row is painted.
     */
    private String onedayurl;
    private String twodayurl;
    private String threedayurl;
    private String fourdayurl;
    private String fivedayurl;
    private String sixdayurl;
    /**
     * Widget id from the "appWidgetId" extra, forwarded to the screens launched from the menu and
     * to the map.
     */
    private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.weatherclocksearchdetail);
        SLog.setContext(this);
        flag = getIntent().getIntExtra("flags", -999);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        setActivityVisibleState(true);

        urlManager = new AccuWeatherUrlManager(this);
        parser = new AccuWeatherResponseParser();
        httpClient = new AdvancedHttpClient();
        dbHelper = new DBHelper(this);
        // Extras are read in this order: cityInfo, todayInfo, forcastList, then selLocation. A
        // NullPointerException inside the block is swallowed, so fields assigned before the
        // failing step keep their values and later ones stay null.
        try {
            Intent intent = getIntent();
            if (intent.getExtras() != null) {
                cityInfo = intent.getParcelableExtra("cityInfo");
                todayInfo = intent.getParcelableExtra("todayInfo");
                forcastList = intent.getParcelableArrayListExtra("forcastList");
                selLocation = cityInfo.getLocation().toString();
            }
        } catch (NullPointerException e) {
        }

        // info and tempToday are built from the extras so that the first paint in
        // setUiWithDatabaseData needs no network request.
        info = new DetailWeatherInfo();
        tempToday = new TodayWeatherInfo();

        tempToday.setCurrentTemp(todayInfo.getCurrentTemp());
        tempToday.setDate(todayInfo.getDate());
        tempToday.setHighTemp(todayInfo.getHighTemp());
        tempToday.setIconNum(todayInfo.getIconNum());
        tempToday.setLowTemp(todayInfo.getLowTemp());
        tempToday.setTempScale(todayInfo.getTempScale());
        tempToday.setTimeZone(todayInfo.getTimeZone());
        tempToday.setUpdateDate(todayInfo.getUpdateDate());
        tempToday.setUrl(todayInfo.getUrl());
        tempToday.setWeatherText(todayInfo.getWeatherText());
        info.setTodayWeatherInfo(tempToday);
        // Forecast entries are added in intent order, and that order decides which day lands in
        // which of the six rows.
        for (GeneralWeatherInfo g : forcastList) {
            info.addForecastInfo(g);
        }

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // Read outside the block above, so the widget id is still picked up when that block
            // stopped early on an exception.
            mAppWidgetId = extras.getInt("appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // View binding, listeners and the first paint all happen here, after info is complete.
        initWeatherClockView();
    }

    /**
     * Binds every view field, then calls setFlipper, setEventListener and setWebLink in that
     * order; setFlipper paints data and the other two attach listeners, so every lookup must come
     * first. onConfigurationChanged calls it again after re-inflating the layout, which replaces
     * all the view fields.
     */
    public void initWeatherClockView() {

        citySelectText = (TextView) findViewById(R.id.detailtext);
        detailstateText = (TextView) findViewById(R.id.detailstatetext);
        oneDayWeatherImg = (ImageView) findViewById(R.id.onedayweatherimg);
        twoDayWeatherImg = (ImageView) findViewById(R.id.twodayweatherimg);
        threeDayWeatherImg = (ImageView) findViewById(R.id.threedayweatherimg);
        fourDayWeatherImg = (ImageView) findViewById(R.id.fourdayweatherimg);
        fiveDayWeatherImg = (ImageView) findViewById(R.id.fivedayweatherimg);
        sixDayWeatherImg = (ImageView) findViewById(R.id.sixdayweatherimg);
        todayTempImg = (ImageView) findViewById(R.id.detail_today_nowtemp_img);

        weatherTodayImgLayout = (FrameLayout) findViewById(R.id.weathertodaylayout);

        todaydateText = (TextView) findViewById(R.id.detaildate);
        oneDayDateText = (TextView) findViewById(R.id.onedaydatetext);
        twoDayDateText = (TextView) findViewById(R.id.twodaydatetext);
        threeDayDateText = (TextView) findViewById(R.id.threedaydatetext);
        fourDayDateText = (TextView) findViewById(R.id.fourdaydatetext);
        fiveDayDateText = (TextView) findViewById(R.id.fivedaydatetext);
        sixDayDateText = (TextView) findViewById(R.id.sixdaydatetext);

        nowTempText = (TextView) findViewById(R.id.detailnowtemp);
        lowTempText = (TextView) findViewById(R.id.detatilnowlowtemp);
        highTempText = (TextView) findViewById(R.id.detailnowhightemp);

        oneDayLowTempText = (TextView) findViewById(R.id.onedaylowtemptext);
        oneDayHighTempText = (TextView) findViewById(R.id.onedayhightemptext);

        twoDayLowTempText = (TextView) findViewById(R.id.twodaylowtemptext);
        twoDayHighTempText = (TextView) findViewById(R.id.twodayhightemptext);
        threeDayLowTempText = (TextView) findViewById(R.id.threedaylowtemptext);
        threeDayHighTempText = (TextView) findViewById(R.id.threedayhightemptext);
        fourDayLowTempText = (TextView) findViewById(R.id.fourdaylowtemptext);
        fourDayHighTempText = (TextView) findViewById(R.id.fourdayhightemptext);
        fiveDayLowTempText = (TextView) findViewById(R.id.fivedaylowtemptext);
        fiveDayHighTempText = (TextView) findViewById(R.id.fivedayhightemptext);
        sixDayLowTempText = (TextView) findViewById(R.id.sixdaylowtemptext);
        sixDayHighTempText = (TextView) findViewById(R.id.sixdayhightemptext);

        oneDayText = (TextView) findViewById(R.id.onedaytext);
        twoDayText = (TextView) findViewById(R.id.twodaytext);
        threeDayText = (TextView) findViewById(R.id.threedaytext);
        fourDayText = (TextView) findViewById(R.id.fourdaytext);
        fiveDayText = (TextView) findViewById(R.id.fivedaytext);
        sixDayText = (TextView) findViewById(R.id.sixdaytext);

        cityListImgBtn = (ImageView) findViewById(R.id.citylistimgbtn);
        // A city not yet in the stored list gets an add button wired to insertSearchCityToDB. A
        // city already in the list instead opens WeatherClockDetail with clear-top and single-top
        // under request code 20999, whose result is handled in onActivityResult.
        if (!dbHelper.isRegisteredToCityList(cityInfo.getLocation())) {
            cityListImgBtn.setImageResource(R.drawable.list_add);
            cityListImgBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    insertSearchCityToDB();
                }

            });
        } else {
            Intent intent = new Intent(this, WeatherClockDetail.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivityForResult(intent, 20999);
        }

        weatherInfoText = (TextView) findViewById(R.id.weatherinfotext);
        detailmorebtn = (TextView) findViewById(R.id.detailmorebt);
        detailmapbtn = (TextView) findViewById(R.id.detailmapbt);
        summerTimeImg = (ImageView) findViewById(R.id.dst_icon);

        oneDaySelect = (LinearLayout) findViewById(R.id.oneday_select);
        twoDaySelect = (LinearLayout) findViewById(R.id.twoday_select);
        threeDaySelect = (LinearLayout) findViewById(R.id.threeday_select);
        fourDaySelect = (LinearLayout) findViewById(R.id.fourday_select);
        fiveDaySelect = (LinearLayout) findViewById(R.id.fiveday_select);
        sixDaySelect = (LinearLayout) findViewById(R.id.sixday_select);

        leftArrowImg = (ImageView) findViewById(R.id.left_arrow);
        rightArrowImg = (ImageView) findViewById(R.id.right_arrow);

        mUpdateBtn = (ImageView) findViewById(R.id.detailupdatebtn);
        updateText = (TextView) findViewById(R.id.detailupdatetext);
        mUpdateFlipper = (ViewFlipper) findViewById(R.id.detailupdateflipper);

        // Passes selLocation; setFlipper paints only when it matches the tag it has just put on
        // citySelectText.
        setFlipper(selLocation);
        setEventListener();
        setWebLink();
    }

    /**
     * Visibility flag for IActivityVisibleState: true from onCreate, onResume and a configuration
     * change until onPause or onDestroy.
     */
    public boolean isActivityVisible() {
        return mIsVisible;
    }

    public void setActivityVisibleState(boolean onoff) {
        mIsVisible = onoff;
    }

    /**
     * Re-inflates the layout and rebinds every view and listener, then repaints through
     * initWeatherClockView.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setContentView(R.layout.weatherclocksearchdetail);
        setActivityVisibleState(true);
        initWeatherClockView();
        // The freshly inflated flipper starts idle, so a request still in progress needs its
        // animation restarted to match the dialog on screen.
        if (mRefreshDialog != null && mRefreshDialog.isShowing()) {
            startUpdateAnimation();
        }
    }

    protected void onPause() {
        super.onPause();
        // Only when the activity is leaving for good: an instance launched with "flags" 61999
        // opens WeatherClockDetail under clear-top and single-top on its way out.
        if (isFinishing()) {
            if (flag == 61999) {
                SLog.e("", "SearchDetail Die !!");
                Intent intent = new Intent(this, WeatherClockDetail.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivityForResult(intent, 20999);
            }
        }
        setActivityVisibleState(false);
        // Clears the shared key buffer so a half-typed sequence does not survive leaving the
        // screen.
        setKeyBuffer("", false);
    }

    protected void onResume() {
        super.onResume();
        // Reloads the persisted flag, since the update button or another instance may have changed
        // it while this screen was hidden.
        NETWORK_TRY = super.getSharedPreferences("config", MODE_PRIVATE).getBoolean("NETWORK_TRY", false);
        setActivityVisibleState(true);
        SLog.setContext(this);
        // When Util reports the date format as not yet applied, it is marked applied and the
        // screen repainted, which rebuilds the today text from the current system date-format
        // setting.
        if (false == Util.getDateFormatApplied(this)) {
            Util.setDateFormatApplied(this, true);
            setUiWithDatabaseData(selLocation);
        }
    }

    /**
     * Dialogs are dismissed first, then threads interrupted, then the persisted NETWORK_TRY reset
     * so the next session can show a failure toast again; cleanResource runs last because it nulls
     * the views and helpers the earlier steps use.
     */
    protected void onDestroy() {
        super.onDestroy();
        setActivityVisibleState(false);
        hideAllDialog();
        stopHttpThread();
        SharedPreferences pref = super.getSharedPreferences("config", MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean("NETWORK_TRY", false);
        edit.commit();
        cleanResource();
    }

    /**
     * Detaches listeners and drops references to views and helpers. It dereferences
     * mUpdateFlipper, weatherTodayImgLayout, dbHelper and the six day rows, so
     * initWeatherClockView must have run first; afterwards code that reaches these fields sees
     * null.
     */
    public void cleanResource() {
        mUpdateBtn.setOnClickListener(null);
        mUpdateBtn = null;
        mUpdateFlipper.removeAllViews();
        mUpdateFlipper = null;

        leftArrowImg = null;
        rightArrowImg = null;

        mUpdateBtn = null;
        detailmorebtn = null;
        detailmapbtn = null;
        weatherTodayImgLayout.removeAllViews();
        weatherTodayImgLayout = null;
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

        dbHelper.close();
        dbHelper = null;
        urlManager = null;
        parser = null;
        mRefreshDialog = null;
        mNetworkErrorDialog = null;
        mPopupDialog = null;

        httpClient = null;
        // Pending callbacks are removed before the handler reference is dropped.
        mSaveHandler.removeCallbacksAndMessages(null);
        mSaveHandler = null;
        mUiUtil = null;

        oneDaySelect.setOnClickListener(null);
        twoDaySelect.setOnClickListener(null);
        threeDaySelect.setOnClickListener(null);
        fourDaySelect.setOnClickListener(null);
        fiveDaySelect.setOnClickListener(null);
        sixDaySelect.setOnClickListener(null);
    }

    /**
     * Each key-down code reaching this activity is appended as its decimal text, and the dialog
     * opens only when the whole buffer equals mappingKey, so the six volume presses must start
     * from an empty buffer. With volume up as 24 and volume down as 25 the target reads
     * 242425252425. The event still goes to super, so the keys keep their normal effect.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        SLog.d("Tag", ">>>>> key down <<<<<<<< : " + keyCode);
        setKeyBuffer(String.valueOf(keyCode), true);

        if (getKeyBuffer().equals(mappingKey)) {
            showDialog(999);
            setKeyBuffer("", false);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Only id 999 is built here; other ids go to super. Because showDialog keeps a dialog once
     * built, this setup, including the state text, runs only the first time.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 999:
                LayoutInflater factory = LayoutInflater.from(this);
                View v = factory.inflate(R.layout.slog_dialog, null);
                mSlogText = (TextView) v.findViewById(R.id.username_view);
                mSlogEdit = (EditText) v.findViewById(R.id.username_edit);

                mSlogState = SLog.log_on;
                if (mSlogText != null) {
                    if (true == mSlogState) {
                        mSlogText.setText("SLog State : On");
                    } else {
                        mSlogText.setText("SLog State : Off");
                    }
                }

                dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle("SLog").setView(v)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            // The entered text must equal a fixed code to flip the logging state;
                            // any other text only shows an error toast. In both cases setSLog
                            // persists the current state and the field is emptied for the next
                            // try.
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (mSlogEdit != null && mSlogText != null) {
                                    if (mSlogEdit.getText().toString().equals("1234567890")) {
                                        if (false == mSlogState) {
                                            mSlogState = true;
                                            mSlogText.setText("SLog State : On");
                                            Toast.makeText(getBaseContext(), "Log On", Toast.LENGTH_SHORT).show();
                                        } else {
                                            mSlogState = false;
                                            mSlogText.setText("SLog State : Off");
                                            Toast.makeText(getBaseContext(), "Log Off", Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        Toast.makeText(getBaseContext(), "Error", Toast.LENGTH_SHORT).show();
                                    }
                                    setSLog(mSlogState);
                                    mSlogEdit.setText("");
                                }
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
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
     * isAdd true appends, false replaces. The target has 12 characters, so the cap is 13: a
     * seventh two-digit code brings the buffer to 14 characters and empties it, losing that key
     * too.
     */
    private void setKeyBuffer(String key, boolean isAdd) {
        if (true == isAdd) {
            keyBuf += key;
        } else {
            keyBuf = key;
        }

        if (keyBuf.length() > mappingKey.length() + 1) {
            keyBuf = "";
        }
    }

    private String getKeyBuffer() {
        return keyBuf;
    }

    /**
     * Persists the switch under "slog_on" in "prefs_slog" with a synchronous commit, then updates
     * SLog's static switch so it takes effect at once.
     */
    private void setSLog(boolean log_on) {
        SharedPreferences prefs = getSharedPreferences("prefs_slog", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean("slog_on", log_on);
        editor.commit();
        SLog.log_on = log_on;
    }

    /**
     * Without a connection only a toast appears and no request starts; otherwise the city name and
     * the location held in citySelectText's tag go to getDataRefresh.
     */
    private void dataUpdate() {
        if (!Util.checkNetwork(this)) {
            Util.toast(WeatherClockSearchDetail.this, R.string.message_network_unavailable);
        } else {
            getDataRefresh(citySelectText.getText().toString(), citySelectText.getTag().toString());
        }
    }

    /**
     * Does nothing when cityInfo is null. Provider 0 shows the state name and any other provider
     * shows a fixed resource string. A null location falls back to the last selected location from
     * Util, and when that is null too nothing is loaded.
     */
    private void setFlipper(String location) {
        if (cityInfo != null) {
            citySelectText.setText(cityInfo.getCity(), TextView.BufferType.SPANNABLE);
            citySelectText.setTag(cityInfo.getLocation());
            citySelectText.setSelected(false);
            citySelectText.setEnabled(true);

            if (cityInfo.getProvider() == 0) {
                detailstateText.setText(cityInfo.getState());
            } else {
                detailstateText.setText(getResources().getString(R.string.dialog_title_gps_info));
            }

            detailstateText.setTag(cityInfo.getLocation());
            detailstateText.setSelected(true);
            detailstateText.setEnabled(true);

            if (location == null) {
                String lastSelected = Util.getLastSelectedLocation(this);
                if (lastSelected != null) {
                    setFlipperIndex(lastSelected);
                }
            } else {
                setFlipperIndex(location);
            }
        }
    }

    /**
     * Loads data only when the location equals the tag setFlipper just placed on citySelectText.
     * Example: a last selected location belonging to another city leaves the screen unchanged and
     * returns false.
     */
    private boolean setFlipperIndex(String location) {
        boolean ret = false;
        String curLocation = citySelectText.getTag().toString();
        if (location.equals(curLocation)) {
            getDataUsingFlipper();
            ret = true;
        }
        return ret;
    }

    /**
     * "DETAIL_HOME" and "DETAIL_MORE" require whichDay 0, while "DETAIL_DAY" takes any day; the
     * forecast rows pass 2 to 7, one per row. Any other combination returns null. A new url
     * manager is created only when the field is null, which in this class happens after
     * cleanResource.
     */
    Uri setViewUri(Context context, String view, final int whichDay) {
        AccuweatherUiUtil uiUtil = new AccuweatherUiUtil();
        if (null == urlManager) {
            urlManager = new AccuWeatherUrlManager(context);
        }
        if (view.equals("DETAIL_HOME") && whichDay == 0) {
            return urlManager.makeQuickViewUri(uiUtil.getLanguageString(context), selLocation);
        } else if (view.equals("DETAIL_MORE") && whichDay == 0) {
            return urlManager.makeMoreViewUri(uiUtil.getLanguageString(context), selLocation);
        } else if (view.equals("DETAIL_DAY")) {
            return urlManager.makeDetailViewUri(uiUtil.getLanguageString(context), selLocation, whichDay);
        }
        return null;
    }

    private void setEventListener() {
        ImageView accuLogo = (ImageView) findViewById(R.id.detailacculogo);
        accuLogo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Uri uri = setViewUri(WeatherClockSearchDetail.this, "DETAIL_HOME", 0);
                Intent accuintent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(accuintent);
            }
        });

        // A manual refresh clears both failure-toast gates, in the preferences and in memory, so a
        // failure of this request can show its toast again.
        mUpdateBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                SharedPreferences pref = WeatherClockSearchDetail.super.getSharedPreferences("config", MODE_PRIVATE);
                SharedPreferences.Editor edit = pref.edit();
                edit.putBoolean("NETWORK_TRY", false);
                edit.commit();
                NETWORK_TRY = false;
                POPUP_IS_ON = false;

                dataUpdate();
            }
        });

    }

    /**
     * Stores the tag as the last selected location. When the main record's timestamp is newer than
     * the detail record's, stored data is shown and then refreshed over the network; otherwise it
     * is only shown. Example: main 2000 and detail 1500 trigger a refresh, equal values do not.
     */
    private void getDataUsingFlipper() {
        String cityName = citySelectText.getText().toString();
        String location = citySelectText.getTag().toString();
        Util.setLastSelectedLocation(getApplicationContext(), location);

        Long mainTimestamp = Long.valueOf(dbHelper.getMainUpdateTimestamp(location));
        Long detailTimestamp = Long.valueOf(dbHelper.getDetailUpdateTimestamp(location));
        if (mainTimestamp > detailTimestamp) {
            // Painting first keeps the screen filled while the request runs.
            setUiWithDatabaseData(location);
            getDataRefresh(cityName, location);
        } else {
            setUiWithDatabaseData(location);
        }
    }

    /**
     * Disables the update button and flipper while the flipper cycles; stopRefreshAnimation
     * enables both again.
     */
    private void startUpdateAnimation() {
        mUpdateBtn.setEnabled(false);
        mUpdateFlipper.setEnabled(false);
        mUpdateFlipper.setVisibility(View.VISIBLE);
        mUpdateFlipper.startFlipping();
    }

    /**
     * The fields can be null after cleanResource, for example when the dismiss listener runs
     * during teardown, so they are looked up again before use; if they are still missing, nothing
     * is touched.
     */
    private void stopRefreshAnimation() {
        if (mUpdateFlipper == null || mUpdateBtn == null) {
            // There are at most four lookups. lookupsLeft starts at 5 and the loop breaks when the
            // pre-decrement reaches 0, so it runs for 4, 3, 2 and 1.
            int lookupsLeft = 5;
            while (mUpdateFlipper == null || mUpdateBtn == null) {
                if (--lookupsLeft <= 0)
                    break;
                mUpdateFlipper = (ViewFlipper) findViewById(R.id.detailupdateflipper);
                mUpdateBtn = (ImageView) findViewById(R.id.detailupdatebtn);
            }
        }
        if (mUpdateFlipper != null && mUpdateBtn != null) {
            mUpdateFlipper.setEnabled(true);
            mUpdateBtn.setEnabled(true);
            mUpdateFlipper.stopFlipping();
        }
    }

    /**
     * Interrupts each thread still listed, skipping cleared slots, then drops the list. With the
     * list null, deleteMe ignores later calls and performNetworkAccess creates a new list.
     */
    private void stopHttpThread() {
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
     * The weather values come from todayInfo and info held in memory; only the temperature scale
     * setting is read from dbHelper. City labels and tag are set first, then the today panel, then
     * six forecast rows; with todayInfo null only the labels change.
     */
    public void setUiWithDatabaseData(String location) {
        citySelectText.setText(cityInfo.getCity());
        citySelectText.setTag(location);
        if (cityInfo.getProvider() == 0) {
            detailstateText.setText(cityInfo.getState());
        } else {
            detailstateText.setText(getResources().getString(R.string.dialog_title_gps_info));
        }
        // An exception anywhere in the painting is printed and ends the fill, so views not yet
        // reached keep their earlier text.
        try {
            int tempScale = dbHelper.getTempScaleSetting();

            Util.setLastSelectedLocation(getApplicationContext(), location);

            if (todayInfo != null) {
                url = todayInfo.getUrl();
                // c holds the reported date in the time zone from tempToday; it drives the today
                // text and the weekday names of the rows.
                Calendar c = Calendar.getInstance(TimeZone.getTimeZone(tempToday.getTimeZone()));
                c.setTimeInMillis(Long.valueOf(todayInfo.getDate()));
                todaydateText.setText(makeTodayDate(c));

                setTodayWeatherImg(todayInfo.getIconNum());

                String updateTime = getString(R.string.last_update_text) + " "
                        + Util.getDateTimeString(this, todayInfo.getUpdateDate());
                updateText.setText(updateTime);
                // Values are converted from the scale the data came in to the user's setting; the
                // forecast rows below also convert from todayInfo's scale.
                nowTempText.setText(Util.convertTemp(todayInfo.getTempScale(), tempScale, todayInfo.getCurrentTemp(),
                        false));
                highTempText.setText(Util.convertTemp(todayInfo.getTempScale(), tempScale, todayInfo.getHighTemp(),
                        false));
                lowTempText.setText(Util.convertTemp(todayInfo.getTempScale(), tempScale, todayInfo.getLowTemp(), false));
                weatherInfoText.setText(getWeatherText(todayInfo.getIconNum()));

                // next day schedule
                DateFormat labelFormat = new SimpleDateFormat("MM/dd");
                GeneralWeatherInfo forecast = info.getForecastInfo(0);
                Calendar calendar = Calendar.getInstance();
                // calendar is a second date built from c's year, month and day that supplies the
                // "MM/dd" labels, while c supplies weekday names. Both advance one day before each
                // row, so row one shows the day after the reported date. Example: a Friday report
                // gives rows from Saturday to Thursday, with Saturday and Sunday coloured by
                // getDayOfWeek.
                String day = String.format("%te", c);
                calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(day));
                calendar.setTime(new Date(c.get(Calendar.YEAR), c.get(Calendar.MONTH), Integer.parseInt(day)));

                c.add(Calendar.DATE, 1);
                calendar.add(Calendar.DATE, 1);
                oneDayText.setText(getDayOfWeek(oneDayText, c.get(Calendar.DAY_OF_WEEK), DateUtils.LENGTH_MEDIUM));
                oneDayDateText.setText(labelFormat.format(calendar.getTime()));
                oneDayWeatherImg.setImageResource(mUiUtil.getSmallImage(forecast.getIconNum()));
                oneDayHighTempText.setText(Util.convertTemp(todayInfo.getTempScale(), tempScale, forecast.getHighTemp(),
                        false));
                oneDayLowTempText.setText(Util.convertTemp(todayInfo.getTempScale(), tempScale, forecast.getLowTemp(),
                        false));
                onedayurl = forecast.getUrl();

                // Rows two to six repeat the same steps with forecast indexes 1 to 5, each
                // advancing both calendars one more day.
                forecast = info.getForecastInfo(1);
                c.add(Calendar.DATE, 1);
                calendar.add(Calendar.DATE, 1);
                twoDayText.setText(getDayOfWeek(twoDayText, c.get(Calendar.DAY_OF_WEEK), DateUtils.LENGTH_MEDIUM));
                twoDayDateText.setText(labelFormat.format(calendar.getTime()));
                twoDayWeatherImg.setImageResource(mUiUtil.getSmallImage(forecast.getIconNum()));
                twoDayHighTempText.setText(Util.convertTemp(todayInfo.getTempScale(), tempScale, forecast.getHighTemp(),
                        false));
                twoDayLowTempText
                        .setText(Util.convertTemp(todayInfo.getTempScale(), tempScale, forecast.getLowTemp(), false));
                twodayurl = forecast.getUrl();

                forecast = info.getForecastInfo(2);
                c.add(Calendar.DATE, 1);
                calendar.add(Calendar.DATE, 1);
                threeDayText.setText(getDayOfWeek(threeDayText, c.get(Calendar.DAY_OF_WEEK), DateUtils.LENGTH_MEDIUM));
                threeDayDateText.setText(labelFormat.format(calendar.getTime()));
                threeDayWeatherImg.setImageResource(mUiUtil.getSmallImage(forecast.getIconNum()));
                threeDayHighTempText.setText(Util.convertTemp(todayInfo.getTempScale(), tempScale,
                        forecast.getHighTemp(), false));
                threeDayLowTempText.setText(Util.convertTemp(todayInfo.getTempScale(), tempScale, forecast.getLowTemp(),
                        false));
                threedayurl = forecast.getUrl();

                forecast = info.getForecastInfo(3);
                c.add(Calendar.DATE, 1);
                calendar.add(Calendar.DATE, 1);
                fourDayText.setText(getDayOfWeek(fourDayText, c.get(Calendar.DAY_OF_WEEK), DateUtils.LENGTH_MEDIUM));
                fourDayDateText.setText(labelFormat.format(calendar.getTime()));
                fourDayWeatherImg.setImageResource(mUiUtil.getSmallImage(forecast.getIconNum()));
                fourDayHighTempText.setText(Util.convertTemp(todayInfo.getTempScale(), tempScale,
                        forecast.getHighTemp(), false));
                fourDayLowTempText.setText(Util.convertTemp(todayInfo.getTempScale(), tempScale, forecast.getLowTemp(),
                        false));
                fourdayurl = forecast.getUrl();

                forecast = info.getForecastInfo(4);
                c.add(Calendar.DATE, 1);
                calendar.add(Calendar.DATE, 1);
                fiveDayText.setText(getDayOfWeek(fiveDayText, c.get(Calendar.DAY_OF_WEEK), DateUtils.LENGTH_MEDIUM));
                fiveDayDateText.setText(labelFormat.format(calendar.getTime()));
                fiveDayWeatherImg.setImageResource(mUiUtil.getSmallImage(forecast.getIconNum()));
                fiveDayHighTempText.setText(Util.convertTemp(todayInfo.getTempScale(), tempScale,
                        forecast.getHighTemp(), false));
                fiveDayLowTempText.setText(Util.convertTemp(todayInfo.getTempScale(), tempScale, forecast.getLowTemp(),
                        false));
                fivedayurl = forecast.getUrl();

                forecast = info.getForecastInfo(5);
                c.add(Calendar.DATE, 1);
                calendar.add(Calendar.DATE, 1);
                sixDayText.setText(getDayOfWeek(sixDayText, c.get(Calendar.DAY_OF_WEEK), DateUtils.LENGTH_MEDIUM));
                sixDayDateText.setText(labelFormat.format(calendar.getTime()));
                sixDayWeatherImg.setImageResource(mUiUtil.getSmallImage(forecast.getIconNum()));
                sixDayHighTempText.setText(Util.convertTemp(todayInfo.getTempScale(), tempScale, forecast.getHighTemp(),
                        false));
                sixDayLowTempText
                        .setText(Util.convertTemp(todayInfo.getTempScale(), tempScale, forecast.getLowTemp(), false));
                sixdayurl = forecast.getUrl();

                // A tempScale setting of 0 shows the fahrenheit_big image; any other value shows
                // centigrade_big.
                if (tempScale == 0) {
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
     * Builds the today label from the system date-format setting, the locale language and two
     * resource strings; "%te" prints the day of month with no leading zero. An unset format falls
     * back to "mm-dd-yyyy", which equalsIgnoreCase then matches as "MM-dd-yyyy". A null language
     * leaves the result null.
     */
    String makeTodayDate(Calendar c) {
        // setting date format
        String dateFormatSetting = Settings.System.getString(this.getContentResolver(), Settings.System.DATE_FORMAT);
        if (dateFormatSetting == null || dateFormatSetting.length() == 0)
            dateFormatSetting = "mm-dd-yyyy";

        // setting month format
        String month = DateUtils.getMonthString(c.get(Calendar.MONTH), DateUtils.LENGTH_MEDIUM);

        // setting day format
        String day = DateUtils.getDayOfWeekString(c.get(Calendar.DAY_OF_WEEK), DateUtils.LENGTH_MEDIUM);

        // setting date text format
        String date = getResources().getString(R.string.date_text);

        String year = getResources().getString(R.string.year_text);

        String todaydate = null;

        String languageString = getBaseContext().getResources().getConfiguration().locale.getLanguage();
        if (languageString != null) {
            // Japanese and Korean locales end with the upper-case weekday in parentheses. The
            // day-first setting puts the day with the date suffix before the month; every other
            // setting puts the month first.
            if (languageString.toLowerCase().startsWith("ja") || languageString.toLowerCase().startsWith("ko")) {

                if (dateFormatSetting.equalsIgnoreCase("dd-MM-yyyy")) {
                    todaydate = String.format("%te%s %s %s%s%s", c, date, month, "(", day.toUpperCase(), ")");
                } else if (dateFormatSetting.equalsIgnoreCase("MM-dd-yyyy")) {
                    todaydate = String.format("%s %te%s %s%s%s", month, c, date, "(", day.toUpperCase(), ")");
                } else {
                    todaydate = String.format("%s %te%s %s%s%s", month, c, date, "(", day.toUpperCase(), ")");
                }
            } else {
                // Other languages start with the upper-case weekday. Day-first and year-first
                // settings both give day then month, month-first gives month then day, and an
                // unrecognised setting also adds the year with the year suffix, as weekday, year,
                // month, day.
                if (dateFormatSetting.equalsIgnoreCase("dd-MM-yyyy")) {
                    todaydate = String.format("%s %te%s %s", day.toUpperCase(), c, date, month);
                } else if (dateFormatSetting.equalsIgnoreCase("MM-dd-yyyy")) {
                    todaydate = String.format("%s %s %te%s", day.toUpperCase(), month, c, date);
                } else if (dateFormatSetting.equalsIgnoreCase("yyyy-MM-dd")) {
                    todaydate = String.format("%s %te%s %s", day.toUpperCase(), c, date, month);
                } else {
                    todaydate = String.format("%s %tY%s %s %te%s", day.toUpperCase(), c, year, month, c, date);
                }
            }
        }
        return todaydate;
    }

    /**
     * Starts a request with the retry count reset and cancellation cleared so that its reply is
     * accepted.
     */
    public void getDataRefresh(String cityName, String location) {
        mNetworkRetryCount = 0;
        mRequestCanceled = false;
        performNetworkAccess(cityName, location);
    }

    /**
     * A null URL from the url manager skips both the dialog and the request. Otherwise the refresh
     * dialog is shown before the thread starts, and the thread is appended to mHttpThreads only
     * after get returns.
     */
    private void performNetworkAccess(final String cityName, final String location) {
        URL url;
        HeaderGroup reqHeader = urlManager.makeHeader();
        final int tempScale = dbHelper.getTempScaleSetting();
        url = urlManager.makeUrlForGetDetailData(location, tempScale);
        if (url != null) {
            showRefreshDialog();
            if (mHttpThreads == null) {
                mHttpThreads = new ArrayList<Thread>();
            }
            // The index passed in is the thread's position in mHttpThreads when the request
            // starts. deleteMe later clears that position.
            Thread t = httpClient.get(mHttpThreads.size(), this, url, reqHeader, new HttpResponseHandler() {

                // Runs off the main thread. A reply after cancellation is discarded; otherwise
                // status, names and body are packed into a message for httpHandler, the dialog is
                // hidden and this request's slot is cleared.
                @Override
                public void onReceive(int index, int statusCode, String reasonPhrase, final String responseBody) {
                    super.onReceive(index, statusCode, reasonPhrase, responseBody);
                    if (!mRequestCanceled) {
                        Message msg = Message.obtain();
                        Bundle data = new Bundle();
                        data.putInt("RESPONSE_CODE", statusCode);
                        data.putString("CITY_NAME", cityName);
                        data.putString("LOCATION", location);
                        data.putString("RESPONSE_BODY", responseBody);
                        msg.setData(data);
                        if (mRefreshDialog != null) {
                            // hide() keeps mRefreshDialog set and does not fire the dismiss
                            // listener. Cleanup waits for the later dismiss in httpHandler or
                            // parseResponseAndShow.
                            mRefreshDialog.hide();
                        }
                        httpHandler.sendMessage(msg);
                        deleteMe(index);
                    }
                }
            });

            mHttpThreads.add(t);
        }
    }

    public void deleteMe(int index) {
        // Positions past the end of the list, or a list already dropped, are ignored. The entry is
        // cleared, not removed, so the positions that later requests were given stay valid.
        if (mHttpThreads != null && mHttpThreads.size() > index) {
            mHttpThreads.set(index, null);
        }
    }

    /**
     * Runs on the main thread that created it. Status 200 with a successful parse ends here, since
     * parseResponseAndShow already dismissed the dialog. Any other status, or a failed parse
     * turned into -1, dismisses the dialog and shows one failure toast if the activity is visible
     * and neither gate is set; both gates are then set, so later failures stay silent until the
     * update button clears them.
     */
    Handler httpHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            if (!mRequestCanceled) {
                Bundle data = msg.getData();
                final String cityName = data.getString("CITY_NAME");
                final String location = data.getString("LOCATION");
                final String responseBody = data.getString("RESPONSE_BODY");
                final int statusCode = data.getInt("RESPONSE_CODE");

                int finalCode = statusCode;

                if (200 == statusCode) {
                    boolean isSuccess = WeatherClockSearchDetail.this.parseResponseAndShow(cityName, location,
                            responseBody);
                    if (!isSuccess) {
                        finalCode = -1;
                    }
                }

                if (finalCode != 200) {
                    hideRefreshDialog();
                    if (WeatherClockSearchDetail.this.isActivityVisible() && !POPUP_IS_ON && !NETWORK_TRY) {
                        POPUP_IS_ON = true;
                        SharedPreferences pref = WeatherClockSearchDetail.super.getSharedPreferences("config",
                                MODE_PRIVATE);
                        SharedPreferences.Editor edit = pref.edit();
                        edit.putBoolean("NETWORK_TRY", true);
                        edit.commit();
                        NETWORK_TRY = true;
                        Util.toast(WeatherClockSearchDetail.this, R.string.message_network_connnection_failed);
                    }
                }

            }

        }
    };

    /**
     * A failing dismiss is swallowed so the remaining dialogs are still closed.
     */
    private void hideAllDialog() {
        hideRefreshDialog();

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

    /**
     * Keeps the screen on while a request runs. A dialog is created only when none exists, so
     * overlapping requests share one dialog and one animation. Its button interrupts threads and
     * cancels; its dismiss listener does the same, clears the field, stops the animation and
     * releases the screen-on flag.
     */
    private void showRefreshDialog() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (mRefreshDialog == null) {
            mRefreshDialog = CommonDialog.showDialog(this, 1007, new DialogInteraction() {

                public void click(int buttonType) {
                    stopHttpThread();
                    mRequestCanceled = true;
                }
            });

            mRefreshDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                public void onDismiss(DialogInterface dialog) {
                    stopHttpThread();
                    mRefreshDialog = null;
                    mRequestCanceled = true;
                    stopRefreshAnimation();
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            });
            startUpdateAnimation();
            mRefreshDialog.show();
        }
    }

    /**
     * Dismissing fires the listener set in showRefreshDialog, which cancels the request and clears
     * mRefreshDialog.
     */
    private void hideRefreshDialog() {
        if (mRefreshDialog != null) {
            try {
                mRefreshDialog.dismiss();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Inflates the layout matching the icon number and replaces whatever the frame held, so only
     * one today image is shown at a time.
     */
    private void setTodayWeatherImg(int iconNum) {
        RelativeLayout todayWeatherLayout;
        LayoutInflater inflater;
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        todayWeatherLayout = (RelativeLayout) inflater.inflate(findLayoutId(iconNum), null);

        weatherTodayImgLayout.removeAllViews();
        weatherTodayImgLayout.addView(todayWeatherLayout);

    }

    /**
     * Groups icon numbers into twenty layouts. Numbers not listed, such as 9, 10, 27 or 28, keep
     * the default w_state_00. Example: 39 and 40 share w_state_04 with 12 and 13.
     */
    private int findLayoutId(int iconNum) {
        int id = R.layout.w_state_00;
        switch (iconNum) {
            case 1:
            case 2:
                id = R.layout.w_state_00;
                break;
            case 3:
            case 4:
            case 5:
                id = R.layout.w_state_01;
                break;
            case 6:
            case 7:
            case 8:
                id = R.layout.w_state_02;
                break;
            case 11:
                id = R.layout.w_state_03;
                break;
            case 12:
            case 13:
            case 39:
            case 40:
                id = R.layout.w_state_04;
                break;
            case 14:
                id = R.layout.w_state_05;
                break;
            case 15:
            case 41:
            case 42:
                id = R.layout.w_state_06;
                break;
            case 16:
            case 17:
                id = R.layout.w_state_07;
                break;
            case 18:
                id = R.layout.w_state_08;
                break;
            case 19:
            case 43:
                id = R.layout.w_state_09;
                break;
            case 20:
            case 21:
                id = R.layout.w_state_10;
                break;
            case 22:
            case 23:
            case 44:
                id = R.layout.w_state_11;
                break;
            case 24:
            case 25:
            case 26:
                id = R.layout.w_state_12;
                break;
            case 29:
                id = R.layout.w_state_13;
                break;
            case 30:
                id = R.layout.w_state_14;
                break;
            case 31:
                id = R.layout.w_state_15;
                break;
            case 32:
                id = R.layout.w_state_16;
                break;
            case 33:
                id = R.layout.w_state_17;
                break;
            case 34:
            case 35:
            case 36:
            case 37:
                id = R.layout.w_state_18;
                break;
            case 38:
                id = R.layout.w_state_19;
                break;
        }
        return id;
    }

    /**
     * Maps each icon number to a string resource; an unlisted number returns an empty string,
     * leaving the weather text blank. Some numbers share one string, such as 6 and 38.
     */
    private String getWeatherText(int iconNum) {
        String text = "";

        switch (iconNum) {
            case 1:
                text = getResources().getString(R.string.sunny);
                break;
            case 2:
                text = getResources().getString(R.string.mostly_sunny);
                break;
            case 3:
                text = getResources().getString(R.string.partly_sunny);
                break;
            case 4:
                text = getResources().getString(R.string.intermittent_clouds);
                break;
            case 5:
                text = getResources().getString(R.string.hazy_sunshine);
                break;
            case 6:
                text = getResources().getString(R.string.mostly_cloudy);
                break;
            case 7:
                text = getResources().getString(R.string.cloudy);
                break;
            case 8:
                text = getResources().getString(R.string.dreary);
                break;
            case 11:
                text = getResources().getString(R.string.fog);
                break;
            case 12:
                text = getResources().getString(R.string.showers);
                break;
            case 13:
                text = getResources().getString(R.string.mostly_cloudy_with_showers);
                break;
            case 14:
                text = getResources().getString(R.string.partly_sunny_with_showers);
                break;
            case 15:
                text = getResources().getString(R.string.thunderstorms);
                break;
            case 16:
                text = getResources().getString(R.string.mostly_cloudy_with_thunder_showers);
                break;
            case 17:
                text = getResources().getString(R.string.partly_sunny_with_thunder_showers);
                break;
            case 18:
                text = getResources().getString(R.string.rain);
                break;
            case 19:
                text = getResources().getString(R.string.flurries);
                break;
            case 20:
                text = getResources().getString(R.string.mostly_cloudy_with_flurries);
                break;
            case 21:
                text = getResources().getString(R.string.partly_sunny_with_flurries);
                break;
            case 22:
                text = getResources().getString(R.string.snow);
                break;
            case 23:
                text = getResources().getString(R.string.mostly_cloudy_with_snow);
                break;
            case 24:
                text = getResources().getString(R.string.ice);
                break;
            case 25:
                text = getResources().getString(R.string.sleet);
                break;
            case 26:
                text = getResources().getString(R.string.freezing_rain);
                break;
            case 29:
                text = getResources().getString(R.string.rain_and_snow_mixed);
                break;
            case 30:
                text = getResources().getString(R.string.hot);
                break;
            case 31:
                text = getResources().getString(R.string.cold);
                break;
            case 32:
                text = getResources().getString(R.string.windy);
                break;
            case 33:
                text = getResources().getString(R.string.clear);
                break;
            case 34:
                text = getResources().getString(R.string.mostly_clear);
                break;
            case 35:
                text = getResources().getString(R.string.partly_cloudy);
                break;
            case 36:
                text = getResources().getString(R.string.intermittent_clouds);
                break;
            case 37:
                text = getResources().getString(R.string.hazy);
                break;
            case 38:
                text = getResources().getString(R.string.mostly_cloudy);
                break;
            case 39:
                text = getResources().getString(R.string.partly_cloudy_with_showers);
                break;
            case 40:
                text = getResources().getString(R.string.mostly_cloudy_with_showers);
                break;
            case 41:
                text = getResources().getString(R.string.partly_cloudy_with_thunder_showers);
                break;
            case 42:
                text = getResources().getString(R.string.mostly_cloudy_with_thunder_showers);
                break;
            case 43:
                text = getResources().getString(R.string.mostly_cloudy_with_flurries);
                break;
            case 44:
                text = getResources().getString(R.string.mostly_cloudy_with_snow);
                break;
        }

        return text;
    }

    /**
     * Attaches the remaining click handlers: the "more" link, the map, and one link per forecast
     * row.
     */
    private void setWebLink() {
        detailmorebtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Uri uri = setViewUri(WeatherClockSearchDetail.this, "DETAIL_MORE", 0);
                SLog.e("", "uri" + uri);
                Intent accuintent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(accuintent);
            }
        });

        detailmapbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // If the launching intent carried no "mapinfo" list, a one-entry list is built
                // from the current city, with zoom level 5 and the current temperature converted
                // to the user's scale.
                int tempScale = dbHelper.getTempScaleSetting();
                Intent intent = new Intent(WeatherClockSearchDetail.this, MapsActivity.class);
                ArrayList<MapCityInfo> mapinfolist = getIntent().getParcelableArrayListExtra("mapinfo");
                if (mapinfolist == null) {
                    mapinfolist = new ArrayList<MapCityInfo>();
                    MapCityInfo mapInfo = new MapCityInfo();
                    mapInfo.setCity(cityInfo.getCity());
                    mapInfo.setIcon(String.valueOf(todayInfo.getIconNum()));
                    mapInfo.setLatitude(cityInfo.getLatitude());
                    mapInfo.setLocation(cityInfo.getLocation());
                    mapInfo.setLongitude(cityInfo.getLongitude());
                    mapInfo.setProvider(cityInfo.getProvider());
                    mapInfo.setState(cityInfo.getState());
                    mapInfo.setTemp(Util.convertTemp(todayInfo.getTempScale(), tempScale, todayInfo.getCurrentTemp(),
                            false));
                    mapInfo.setZoomlevel(5);
                    mapinfolist.add(mapInfo);
                }

                SLog.e("", "cityInfo.getLatitude() - " + cityInfo.getLatitude());
                intent.putParcelableArrayListExtra("mapweather", mapinfolist);
                intent.putExtra("latitude", getIntent().getIntExtra("latitude", 0));
                intent.putExtra("longitude", getIntent().getIntExtra("longitude", 0));
                // The latitude and longitude strings of cityInfo are parsed here;
                // Double.parseDouble throws NumberFormatException on text that is not a number and
                // NullPointerException on null. The "latitude", "longitude" and "launcher" extras
                // are forwarded with 0 as their default.
                intent.putExtra("pre_lat", Double.parseDouble(cityInfo.getLatitude()));
                intent.putExtra("pre_lon", Double.parseDouble(cityInfo.getLongitude()));
                intent.putExtra("tempscale", tempScale);
                intent.putExtra("launcher", getIntent().getIntExtra("launcher", 0));
                intent.putExtra("flags", -53100);
                intent.putExtra("appWidgetId", mAppWidgetId);
                startActivity(intent);

            }
        });

        // Rows one to six request day values 2 to 7 from setViewUri.
        oneDaySelect.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Uri uri = setViewUri(WeatherClockSearchDetail.this, "DETAIL_DAY", 2);
                Intent accuintent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(accuintent);
            }
        });

        twoDaySelect.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Uri uri = setViewUri(WeatherClockSearchDetail.this, "DETAIL_DAY", 3);
                Intent accuintent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(accuintent);
            }
        });

        threeDaySelect.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Uri uri = setViewUri(WeatherClockSearchDetail.this, "DETAIL_DAY", 4);
                Intent accuintent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(accuintent);
            }
        });

        fourDaySelect.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Uri uri = setViewUri(WeatherClockSearchDetail.this, "DETAIL_DAY", 5);
                Intent accuintent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(accuintent);
            }
        });

        fiveDaySelect.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Uri uri = setViewUri(WeatherClockSearchDetail.this, "DETAIL_DAY", 6);
                Intent accuintent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(accuintent);
            }
        });

        sixDaySelect.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Uri uri = setViewUri(WeatherClockSearchDetail.this, "DETAIL_DAY", 7);
                Intent accuintent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(accuintent);
            }
        });
    }

    /**
     * Adds the shown city to the stored list together with its main and detail weather. Each write
     * goes through checkResultCode, and a 999 there finishes this screen with result 999. On
     * success it shows a toast, sets RESULT_OK with the launching intent, stores the location as
     * last selected and opens WeatherClockDetail; a full list only shows a toast.
     */
    private void insertSearchCityToDB() {

        boolean isMainDefault = false;

        if (!dbHelper.isMaxCityListAdded()) {

            // isMainDefault is true when no main default location exists yet, and it is passed to
            // insertCity.
            if (dbHelper.getMainDefaultLocation() == null)
                isMainDefault = true;

            String insertLocation = cityInfo.getLocation();

            // The || short-circuits, so insertCity runs only for a city not yet registered, and an
            // already registered city goes straight to writing its weather rows. If insertCity
            // reports failure, the outer else finishes with 999.
            if (dbHelper.isRegisteredToCityList(insertLocation)
                    || 999 != checkResultCode(dbHelper.insertCity(cityInfo, isMainDefault))) {

                // The main weather record is updated when present and inserted otherwise.
                if (dbHelper.isRegisterdToMainInfo(insertLocation)) {
                    if (999 == checkResultCode(dbHelper.updateWeatherMainInfo(insertLocation, info))) { // failed to update
                        setResult(999, null);
                        finish();
                        return;
                    }
                } else {
                    if (999 == checkResultCode(dbHelper.insertWeatherMainInfo(insertLocation, info))) { // failed to insert
                        setResult(999, null);
                        finish();
                        return;
                    }
                }

                String resultMessage = "";
                // The detail record is handled the same way; when it already exists, the plain
                // added message is used without checking the list limit.
                if (dbHelper.isRegisteredToDetailInfo(insertLocation)) {
                    if (999 == checkResultCode(dbHelper.updateDetailInfo(insertLocation, info))) { // failed to update
                        setResult(999, null);
                        finish();
                        return;
                    }

                    resultMessage = getResources().getString(R.string.message_added_to_my_city);
                } else {
                    if (999 == checkResultCode(dbHelper.insertDetailInfo(insertLocation, info))) { // failed to insert
                        setResult(999, null);
                        finish();
                        return;
                    }

                    // The limit is checked again after the insert, so filling the last free slot
                    // shows the full-list message.
                    if (dbHelper.isMaxCityListAdded()) {
                        resultMessage = String.format(getResources().getString(R.string.max_item_saved_message),
                                Integer.valueOf(DBHelper.MAX_CITY_COUNT));
                    } else {
                        resultMessage = getResources().getString(R.string.message_added_to_my_city);
                    }
                }

                Util.toast(this, resultMessage);
                setResult(RESULT_OK, getIntent());
                Intent intent = new Intent(this, WeatherClockDetail.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                Util.setLastSelectedLocation(this, insertLocation);
                intent.putExtra("flags", -66600);
                // 66600 matches none of the request codes in onActivityResult, so only a 999
                // result acts when it returns.
                startActivityForResult(intent, 66600);
            } else {
                setResult(999, null);
                finish();
            }
        } else {
            Util.toast(this, String.format(getResources().getString(R.string.max_item_saved_message),
                    Integer.valueOf(DBHelper.MAX_CITY_COUNT)));
        }
    }

    /**
     * Only logs; the new intent is not stored with setIntent, so getIntent keeps returning the one
     * that started this screen.
     */
    @Override
    protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        SLog.e("", "onNewIntent 2");

    }

    /**
     * The menu is rebuilt each time it opens, so visibility follows the current list size; the
     * item at index 0 of the inflated menu is hidden once the list is full.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        menu.clear();
        inflater.inflate(R.menu.weatherclocksearchdetailmenu, menu);

        cityInfo.getLocation();
        if (dbHelper.isMaxCityListAdded()) {
            menu.getItem(0).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item except add opens another screen under its own request code and passes the
        // widget id; onActivityResult acts on 20999, 21999 and 23999. Settings first stores the
        // current tag as last selected, so the 21999 branch reloads that city.
        boolean ret = false;
        switch (item.getItemId()) {
            case R.id.menu_Add:
                insertSearchCityToDB();
                ret = true;
                break;
            case R.id.menu_Delete:
                Intent intent1 = new Intent(this, MenuDelete.class);
                intent1.putExtra("appWidgetId", mAppWidgetId);
                intent1.putExtra("flags", 23999);
                startActivityForResult(intent1, 23999);
                ret = true;
                break;
            case R.id.menu_CityList:
                Intent intent2 = new Intent(this, WeatherClockList.class);
                intent2.putExtra("appWidgetId", mAppWidgetId);
                intent2.putExtra("flags", 20999);
                startActivityForResult(intent2, 20999);
                ret = true;
                break;
            case R.id.menu_Search:
                Intent intent3 = new Intent(this, MenuSearch.class);
                intent3.putExtra("appWidgetId", mAppWidgetId);
                intent3.putExtra("flags", 32999);
                startActivityForResult(intent3, 32999);
                ret = true;
                break;
            case R.id.menu_Settings:
                Intent intent4 = new Intent(this, MenuSettings.class);
                Util.setLastSelectedLocation(getApplicationContext(), citySelectText.getTag()
                        .toString());
                intent4.putExtra("appWidgetId", mAppWidgetId);
                intent4.putExtra("selCityName", citySelectText.getText().toString());
                startActivityForResult(intent4, 21999);
                ret = true;
                break;
        }

        return ret;
    }

    /**
     * A 999 result from any child finishes this screen with 999 as well, before any request code
     * is checked. 20999 finishes with RESULT_OK when no city remains and repaints otherwise; 21999
     * repaints; 22999 repaints only on RESULT_OK; 23999 finishes when the list is null or empty.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (999 == resultCode) {
            setResult(999, null);
            finish();
        }

        else if (requestCode == 20999) {
            if (dbHelper.getRegisteredCityCount() == 0) {
                setResult(RESULT_OK, null);
                finish();
            } else {
                setFlipper(null);
            }
        } else if (requestCode == 21999) {
            setFlipper(null);
        } else if (requestCode == 22999) {
            if (resultCode == RESULT_OK) {
                setFlipper(Util.getLastSelectedLocation(this));
            }
        } else if (requestCode == 23999) {
            ArrayList<CityListItem> remainingCities = dbHelper.getAllCityList();
            if (remainingCities != null && remainingCities.size() >= 1) {
                setFlipper(null);
            } else {
                finish();
            }
        }
    }

    /**
     * Parses the body with the current temperature scale. Success needs a result with at least one
     * forecast; it then replaces info and todayInfo, dismisses the dialog and repaints for
     * selLocation. An exception or an empty result returns false, which httpHandler treats as a
     * failure.
     */
    private boolean parseResponseAndShow(String cityName, String location, String responseBody) {
        boolean result = false;

        try {
            Util.getTimestamp();

            int tempScale = dbHelper.getTempScaleSetting();

            new InputSource(new StringReader(responseBody));

            DetailWeatherInfo forcastInfo = LiveWeatherSource.detailFromBodyStr(responseBody, tempScale);

            if (forcastInfo != null && forcastInfo.getForcastSize() > 0) {

                info = forcastInfo;
                todayInfo = new SearchWeatherInfo(forcastInfo.getTodayWeatherInfo());
                hideRefreshDialog();
                setUiWithDatabaseData(selLocation);
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns the upper-case day name for a Calendar weekday at the requested DateUtils length and
     * colours the view to match.
     */
    private String getDayOfWeek(TextView dayText, int dayOfWeek, int length) throws NullPointerException {
        String dayString = DateUtils.getDayOfWeekString(dayOfWeek, length);

        // White is set first so a reused view drops an earlier weekend colour.
        dayText.setTextColor(Color.rgb(255, 255, 255));
        // The default label sits between the cases but applies only to Monday through Friday,
        // which keep the white set above.
        switch (dayOfWeek) {
            case Calendar.SUNDAY:
                dayText.setTextColor(Color.rgb(255, 102, 51));
                break;
            default:
                break;
            case Calendar.SATURDAY:
                dayText.setTextColor(Color.rgb(102, 153, 204));
                break;
        }

        return dayString.toUpperCase();
    }

    // 999 marks a failed database operation, 0 a successful one
    private int checkResultCode(int resultCode) {
        // Any code other than -1 or 0 counts as success. Example: 5 gives 0, -1 gives 999, and 0
        // gives 999 only when dbHelper's result type is -1.
        int result = 0;

        if (-1 == resultCode) {

            result = 999;

        } else if (0 == resultCode) {

            if (-1 == dbHelper.getResultType())
                result = 999;
        }

        return result;
    }

    @Override
    public void overridePendingTransition(int enterAnim, int exitAnim) {

        // Passes the animations to the platform unchanged.
        super.overridePendingTransition(enterAnim, exitAnim);
    }
}
