package com.sec.android.widgetapp.weatherclock.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Remembers, per widget id, the layout it was placed with and the location it shows, and the
 * set of known widget ids. Kept in preferences so it survives the process.
 */
public class WidgetIdManager {

    private static final String PREFS = "weatherclock_widgets";
    private static final String KEY_IDS = "ids";
    private static final String KEY_LAYOUT = "layout_";
    private static final String KEY_LOCATION = "index_";

    private static boolean sRefresh = false;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored layout resource id, or 0 for an unknown widget id.
     */
    public static int getWidgetLayout(Context context, int appWidgetId) {
        return prefs(context).getInt(KEY_LAYOUT + appWidgetId, 0);
    }

    public static void setWidgetLayout(Context context, int appWidgetId, int layout) {
        prefs(context).edit().putInt(KEY_LAYOUT + appWidgetId, layout).commit();
    }

    /**
     * Returns the location the widget shows, or null if none was stored.
     */
    public static String getWidgetLocation(Context context, int appWidgetId) {
        return prefs(context).getString(KEY_LOCATION + appWidgetId, null);
    }

    public static void setWidgetLocation(Context context, int appWidgetId, String location) {
        prefs(context).edit().putString(KEY_LOCATION + appWidgetId, location).commit();
    }

    public static void addWidgetIds(Context context, int appWidgetId) {
        Set<String> ids = new HashSet<String>(
                prefs(context).getStringSet(KEY_IDS, new HashSet<String>()));
        ids.add(String.valueOf(appWidgetId));
        prefs(context).edit().putStringSet(KEY_IDS, ids).commit();
    }

    /**
     * Forgets the id together with its layout and location.
     */
    public static void removeWidgetIds(Context context, int appWidgetId) {
        Set<String> ids = new HashSet<String>(
                prefs(context).getStringSet(KEY_IDS, new HashSet<String>()));
        ids.remove(String.valueOf(appWidgetId));
        prefs(context).edit().putStringSet(KEY_IDS, ids).remove(KEY_LAYOUT + appWidgetId)
                .remove(KEY_LOCATION + appWidgetId).commit();
    }

    public static void removeAllWidgetIds(Context context) {
        prefs(context).edit().clear().commit();
    }

    /**
     * Returns the known widget ids in ascending order; an empty array when there are none.
     */
    public static int[] getPrefIDs(Context context) {
        Set<String> ids = prefs(context).getStringSet(KEY_IDS, new HashSet<String>());
        int[] result = new int[ids.size()];
        int i = 0;
        for (String id : ids) {
            result[i++] = Integer.parseInt(id);
        }
        Arrays.sort(result);
        return result;
    }

    /**
     * Process-wide flag, in memory only: true while a city picked in the list is being sent to
     * the widgets.
     */
    public static boolean needRefresh() {
        return sRefresh;
    }

    public static void setRefresh(boolean refresh) {
        sRefresh = refresh;
    }
}
