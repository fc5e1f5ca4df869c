package com.sec.android.widgetapp.weatherclock.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.sec.android.widgetapp.weatherclock.R;

import java.util.Date;

/**
 * Static helpers shared by the screens, the widget and the database: toasts, network state,
 * temperature and date formatting, and small settings kept in the preferences file
 * "weatherclock_util" (never in the database, because some are written while the database is
 * being created).
 */
public class Util {

    private static final String TAG = "WeatherClock";
    private static final String PREFS = "weatherclock_util";
    private static final String KEY_LAST_SELECTED = "last_selected_location";
    private static final String KEY_DEFAULT_CITY = "default_city";
    private static final String KEY_DEFAULT_STATE = "default_state";
    private static final String KEY_DEFAULT_LOCATION = "default_location";
    private static final String KEY_DATE_FORMAT = "date_format";
    private static final String KEY_NEED_LOCATE = "need_locate";
    private static final String KEY_AUTOREFRESH = "autorefresh";
    private static final String KEY_NEXT_TIME = "next_time";

    /** Refresh interval in hours per auto-refresh index, as offered by the settings screen. */
    private static final int[] REFRESH_HOURS = { 0, 1, 3, 6, 12, 24 };

    /** Duration of Toast.LENGTH_SHORT. */
    private static final long TOAST_SHORT_MS = 2000;

    /** Condition text per icon number; 0 = no text. */
    private static final int[] WEATHER_TEXT = {
            0, R.string.sunny, R.string.mostly_sunny, R.string.partly_sunny,
            R.string.intermittent_clouds, R.string.hazy_sunshine, R.string.mostly_cloudy,
            R.string.cloudy, R.string.dreary, 0, 0, R.string.fog, R.string.showers,
            R.string.mostly_cloudy_with_showers, R.string.partly_sunny_with_showers,
            R.string.thunderstorms, R.string.mostly_cloudy_with_thunder_showers,
            R.string.partly_sunny_with_thunder_showers, R.string.rain, R.string.flurries,
            R.string.mostly_cloudy_with_flurries, R.string.partly_sunny_with_flurries,
            R.string.snow, R.string.mostly_cloudy_with_snow, R.string.ice, R.string.sleet,
            R.string.freezing_rain, 0, 0, R.string.rain_and_snow_mixed, R.string.hot,
            R.string.cold, R.string.windy, R.string.clear, R.string.mostly_clear,
            R.string.partly_cloudy, R.string.intermittent_clouds, R.string.hazy,
            R.string.mostly_cloudy, R.string.partly_cloudy_with_showers,
            R.string.mostly_cloudy_with_showers, R.string.partly_cloudy_with_thunder_showers,
            R.string.mostly_cloudy_with_thunder_showers, R.string.mostly_cloudy_with_flurries,
            R.string.mostly_cloudy_with_snow };

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void Debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void toast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void toast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the text, then sends an empty message to done once the toast has gone.
     */
    public static void toast(Context context, String text, Handler done) {
        toast(context, text);
        done.sendEmptyMessageDelayed(0, TOAST_SHORT_MS);
    }

    /**
     * True when the active network is connected.
     */
    public static boolean checkNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * True while Wi-Fi is connecting, i.e. a refresh now would fail but the network will come.
     */
    public static boolean isWifiConnecting(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifi != null && wifi.getState() == NetworkInfo.State.CONNECTING;
    }

    public static boolean simEnabled(Context context) {
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    /**
     * Screen size as width times height in pixels, e.g. 1024000 for 1280x800.
     */
    public static int getSystemResolution(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels * dm.heightPixels;
    }

    public static Display getWindowDisplay(Context context) {
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
    }

    /**
     * Converts a temperature between scales (1 = Celsius, 0 = Fahrenheit) and returns it as
     * rounded integer text, e.g. (1, 0, 21.6f) gives "71". The flag is not used.
     */
    public static String convertTemp(int fromScale, int toScale, float temp, boolean flag) {
        if (fromScale != toScale) {
            temp = (toScale == 0) ? temp * 9f / 5f + 32f : (temp - 32f) * 5f / 9f;
        }
        return String.valueOf(Math.round(temp));
    }

    /**
     * The current time in epoch milliseconds as decimal text, the form of every stored date.
     */
    public static String getTimestamp() {
        return String.valueOf(System.currentTimeMillis());
    }

    /**
     * Date and time of an epoch-milliseconds text in the system formats.
     */
    public static String getDateTimeString(Context context, String millis) {
        Date date = new Date(Long.parseLong(millis));
        return DateFormat.getDateFormat(context).format(date) + " "
                + DateFormat.getTimeFormat(context).format(date);
    }

    /**
     * Update time for the narrow widgets: the time only, in the system format.
     */
    public static String getDateStringShort2x(Context context, String millis) {
        return DateFormat.getTimeFormat(context).format(new Date(Long.parseLong(millis)));
    }

    /**
     * Update time for the wide widgets: date and time in the system formats.
     */
    public static String getDateStringShort4x(Context context, String millis) {
        return getDateTimeString(context, millis);
    }

    /**
     * "Date format applied" flag; false after the system date format changed, until a screen has
     * redrawn with the new format. Defaults to true.
     */
    public static boolean getDateFormatApplied(Context context) {
        return prefs(context).getBoolean(KEY_DATE_FORMAT, true);
    }

    public static void setDateFormatApplied(Context context, boolean applied) {
        prefs(context).edit().putBoolean(KEY_DATE_FORMAT, applied).commit();
    }

    /**
     * Localized condition text for an icon number; "" for numbers without one.
     */
    public static String getWeatherText(Context context, int iconNum) {
        if (iconNum < 0 || iconNum >= WEATHER_TEXT.length || WEATHER_TEXT[iconNum] == 0) {
            return "";
        }
        return context.getString(WEATHER_TEXT[iconNum]);
    }

    /**
     * Whether the widget should locate the device on its first update with no city. Defaults to
     * true; cleared once a lookup has started.
     */
    public static boolean isNeedLocate(Context context) {
        return prefs(context).getBoolean(KEY_NEED_LOCATE, true);
    }

    public static void setNeedLocate(Context context, boolean need) {
        prefs(context).edit().putBoolean(KEY_NEED_LOCATE, need).commit();
    }

    /**
     * Auto-refresh index 0..5 (0 = off), see REFRESH_HOURS.
     */
    public static int getAutorefreshSetting(Context context) {
        return prefs(context).getInt(KEY_AUTOREFRESH, 0);
    }

    public static void setAutorefreshSetting(Context context, int index) {
        prefs(context).edit().putInt(KEY_AUTOREFRESH, index).commit();
    }

    /**
     * The stored due time of the next auto refresh in epoch milliseconds (0 if never set).
     */
    public static long getLastTime(Context context) {
        return prefs(context).getLong(KEY_NEXT_TIME, 0);
    }

    /**
     * With reset (the interval was changed) or advance (a due refresh runs now), stores and
     * returns now plus the current interval; otherwise returns the stored due time unchanged.
     */
    public static long getNextTime(Context context, boolean reset, boolean advance) {
        if (!reset && !advance) {
            return getLastTime(context);
        }
        long next = System.currentTimeMillis()
                + REFRESH_HOURS[getAutorefreshSetting(context)] * 3600000L;
        prefs(context).edit().putLong(KEY_NEXT_TIME, next).commit();
        return next;
    }

    /**
     * Stores the location last shown or picked; null clears it.
     */
    public static void setLastSelectedLocation(Context context, String location) {
        prefs(context).edit().putString(KEY_LAST_SELECTED, location).commit();
    }

    /**
     * The location last shown or picked, or null when unset.
     */
    public static String getLastSelectedLocation(Context context) {
        return prefs(context).getString(KEY_LAST_SELECTED, null);
    }

    public static void setDefaultCity(Context context, String city, String state) {
        prefs(context).edit().putString(KEY_DEFAULT_CITY, city).putString(KEY_DEFAULT_STATE, state)
                .commit();
    }

    public static void setDefaultLocation(Context context, String location) {
        prefs(context).edit().putString(KEY_DEFAULT_LOCATION, location).commit();
    }
}
