package com.sec.android.widgetapp.weatherclock.common;

/**
 * Build-time switches and shared action names.
 */
public class Constants {

    /** Japanese search hint and smaller text in the search fields. */
    public static final boolean ENABLE_JAPAN_PROTOCOL = false;

    /** A new database starts in Fahrenheit instead of Celsius. */
    public static final boolean USE_FAHRENHEIT = false;

    /** A new database starts with auto refresh at index 1 instead of off. */
    public static final boolean USE_THREE_HOURS_AUTO_REFRESH = false;

    public static final String CONNECTION_CHANGED = "android.net.conn.CONNECTIVITY_CHANGE";
}
