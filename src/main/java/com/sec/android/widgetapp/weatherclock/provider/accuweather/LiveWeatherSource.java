/*
 * Converts JSON response bodies in two forecast shapes and a geocoding "results" shape into the
 * widget's city and weather model objects, and keeps a coordinate string for each location. Public
 * parsers accept either a string or an InputSource, which readInput turns into text first. Each
 * parser catches failures and returns an empty city, an empty list or null instead of throwing.
 * Coordinates flow from the parsers into CityInfo objects, are cached by putCoords and read back
 * by resolveCoords, which falls back to the saved city list from DBHelper. Weather codes become
 * icon numbers and texts through wmoIcon and wmoText, and every weather object built here carries
 * BASE_URL.
 */
package com.sec.android.widgetapp.weatherclock.provider.accuweather;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.sec.android.widgetapp.weatherclock.db.DBHelper;
import com.sec.android.widgetapp.weatherclock.model.CityInfo;
import com.sec.android.widgetapp.weatherclock.model.CityListItem;
import com.sec.android.widgetapp.weatherclock.model.DetailWeatherInfo;
import com.sec.android.widgetapp.weatherclock.model.GeneralWeatherInfo;
import com.sec.android.widgetapp.weatherclock.model.MapCityInfo;
import com.sec.android.widgetapp.weatherclock.model.TodayWeatherInfo;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.InputSource;

/**
 * Holds only static methods; the only state touched is each location's SharedPreferences file and
 * the saved city list read through DBHelper.
 */
public class LiveWeatherSource {

    private static final String TAG = "LiveWeather";
    /**
     * Passed as the link argument to every TodayWeatherInfo and GeneralWeatherInfo built below.
     */
    private static final String BASE_URL = "http://www.accuweather.com";

    /**
     * Returns "lat,lng" for a location, or null. A cached preference wins if it looks usable.
     * Otherwise the saved city list is scanned for an item whose location equals loc exactly and
     * whose latitude and longitude are both non-empty. Any exception, including a null loc or a
     * null item location, ends in null.
     */
    public static String resolveCoords(Context ctx, String loc) {
        try {
            // Each location gets its own preferences file named by the location string, and the
            // value sits under the same key that putCoords writes.
            SharedPreferences prefs = ctx.getSharedPreferences(loc, Context.MODE_PRIVATE);
            String cached = prefs.getString(loc, null);
            // A cached value is accepted only if it has at least four characters, no "null" text
            // and a comma after the first character; "1,2" is rejected for length while "12.5,3"
            // passes.
            if (cached != null && cached.length() >= 4 && !cached.contains("null") && cached.indexOf(',') > 0) {
                return cached;
            }
            DBHelper db = new DBHelper(ctx);
            ArrayList saved = db.getAllCityList();
            // The whole list is loaded before the helper is closed, so the scan below works on the
            // in-memory list.
            db.close();
            if (saved != null) {
                int n = saved.size();
                for (int i = 0; i < n; i++) {
                    CityListItem item = (CityListItem) saved.get(i);
                    // The first matching item with both coordinates wins; a match with an empty
                    // coordinate is skipped and the scan goes on.
                    if (item.getLocation().equals(loc)) {
                        String lat = item.getLatitude();
                        String lng = item.getLongitude();
                        if (lat != null && lng != null && lat.length() > 0 && lng.length() > 0) return lat + "," + lng;
                    }
                }
            }
        } catch (Throwable t) { }
        return null;
    }

    /**
     * Stores "lat,lng" for resolveCoords to read back. Null, empty or literal "null" coordinates
     * are ignored, so a bad value never replaces a cached one. commit writes synchronously, and
     * any failure is swallowed.
     */
    public static void putCoords(Context ctx, String loc, String lat, String lng) {
        if (lat == null || lng == null || lat.equals("null") || lng.equals("null") || lat.length() <= 0 || lng.length() <= 0) return;
        try {
            SharedPreferences prefs = ctx.getSharedPreferences(loc, Context.MODE_PRIVATE);
            prefs.edit().putString(loc, lat + "," + lng).commit();
        } catch (Throwable t) { }
    }

    /**
     * Builds a CityInfo for a stored location name by splitting the resolved string at its first
     * comma. With coordinates the state is null; without them state, latitude and longitude are
     * all empty strings, so callers can tell the two cases apart by the state.
     */
    public static CityInfo cityForLocation(Context ctx, String loc) {
        String coords = resolveCoords(ctx, loc);
        if (coords != null) {
            int c = coords.indexOf(',');
            if (c > 0) {
                String lat = coords.substring(0, c);
                String lng = coords.substring(c + 1);
                // A value such as "12.5," yields an empty longitude and falls through to the empty
                // city.
                if (lng.length() > 0) return mkCity(loc, null, loc, lat, lng);
            }
        }
        return mkCity(loc, "", loc, "", "");
    }

    public static CityInfo cityFromBodyInput(InputSource input, String lat, String lng) {
        return cityFromBodyStr(readInput(input), lat, lng);
    }

    /**
     * Reads the first nearest_area entry of a current_condition style body. Passed lat and lng
     * take priority when non-empty, so a caller's own coordinates survive; otherwise the area's
     * coordinates are used. lat and lng must be non-null. Any parse failure, including a missing
     * areaName, region or country array, gives a city whose fields are all empty strings.
     */
    public static CityInfo cityFromBodyStr(String body, String lat, String lng) {
        try {
            JSONObject root = new JSONObject(body);
            JSONArray areas = jArr(root, "nearest_area");
            if (areas != null) {
                JSONObject area = areas.optJSONObject(0);
                if (area != null) {
                    String city = arrVal(jArr(area, "areaName"), 0);
                    String region = arrVal(jArr(area, "region"), 0);
                    String country = arrVal(jArr(area, "country"), 0);
                    // Region "Ontario" and country "Canada" give the state "Ontario, Canada"; an
                    // empty region leaves just the country.
                    String state = region.length() > 0 ? region + ", " + country : country;
                    String outLat = lat.length() > 0 ? lat : jStr(area, "latitude");
                    String outLng = lng.length() > 0 ? lng : jStr(area, "longitude");
                    return mkCity(city, state, city, outLat, outLng);
                }
            }
        } catch (Throwable t) {
            Log.i(TAG, t.toString());
        }
        return mkCity("", "", "", "", "");
    }

    /**
     * Used when only coordinates are known: lat "48.1" and lng "11.6" give city and location
     * "48.1, 11.6" and the state ", ".
     */
    public static CityInfo cityFromCoordsStr(String lat, String lng) {
        String label = lat + ", " + lng;
        return mkCity(label, ", ", label, lat, lng);
    }

    /**
     * Handles two body shapes. A body with current_condition yields at most one city, built from
     * the first nearest_area entry. Otherwise each "results" entry with a non-empty name and
     * numeric latitude and longitude becomes a city. Entries that fail those checks are skipped
     * silently, and a parse error returns whatever was collected before it.
     */
    public static ArrayList cityListFromBody(String body) {
        ArrayList list = new ArrayList();
        try {
            JSONObject root = new JSONObject(body);
            JSONArray cc = jArr(root, "current_condition");
            if (cc != null) {
                JSONArray areas = jArr(root, "nearest_area");
                if (areas != null) {
                    JSONObject area = areas.optJSONObject(0);
                    if (area != null) {
                        String city = arrVal(jArr(area, "areaName"), 0);
                        String region = arrVal(jArr(area, "region"), 0);
                        String country = arrVal(jArr(area, "country"), 0);
                        String state = region.length() > 0 ? region + ", " + country : country;
                        list.add(mkCity(city, state, city, jStr(area, "latitude"), jStr(area, "longitude")));
                    }
                }
            } else {
                JSONArray res = jArr(root, "results");
                if (res != null) {
                    int n = res.length();
                    for (int i = 0; i < n; i++) {
                        JSONObject r = res.optJSONObject(i);
                        if (r != null) {
                            String name = jStr(r, "name");
                            if (name.length() > 0) {
                                String admin1 = jStr(r, "admin1");
                                String country = jStr(r, "country");
                                String state = admin1.length() > 0 ? admin1 + ", " + country : country;
                                double lat = jDbl(r, "latitude");
                                // optDouble yields NaN for a missing or non-numeric value, which
                                // is how incomplete results are dropped.
                                if (!Double.isNaN(lat)) {
                                    // Coordinates are re-formatted through Double, so "51.50"
                                    // becomes "51.5" and very small values use exponent notation.
                                    String latS = d2s(lat);
                                    double lng = jDbl(r, "longitude");
                                    if (!Double.isNaN(lng)) list.add(mkCity(name, state, name, latS, d2s(lng)));
                                }
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            Log.i(TAG, t.toString());
        }
        return list;
    }

    public static DetailWeatherInfo detailFromBodyInput(InputSource input, int unit) {
        return detailFromBodyStr(readInput(input), unit);
    }

    /**
     * Picks the parser by top-level key, checking "current" before "current_condition", so a body
     * with both keys is read as the first shape. Returns null when neither key exists, when
     * parsing fails or when the chosen parser finds required data missing.
     */
    public static DetailWeatherInfo detailFromBodyStr(String body, int unit) {
        try {
            JSONObject root = new JSONObject(body);
            if (root.has("current")) return omDetail(root, unit);
            if (root.has("current_condition")) return wttrDetail(root, unit);
        } catch (Throwable t) {
            Log.i(TAG, t.toString());
        }
        return null;
    }

    /**
     * Index 0 of the daily arrays is today. Its max, min and code, together with the current
     * temperature, form the today entry. Days 1 to 6 become forecast entries as far as the code
     * array reaches, so at most six are added.
     */
    private static DetailWeatherInfo omDetail(JSONObject root, int unit) {
        JSONObject cur = jObj(root, "current");
        if (cur == null) return null;
        JSONObject daily = jObj(root, "daily");
        if (daily == null) return null;
        JSONArray maxA = jArr(daily, "temperature_2m_max");
        if (maxA == null) return null;
        JSONArray minA = jArr(daily, "temperature_2m_min");
        if (minA == null) return null;
        JSONArray codeA = jArr(daily, "weather_code");
        if (codeA == null) return null;
        // All three arrays must hold a value for today. Later days go only by the code array's
        // length, so a shorter max or min array yields NaN for those days.
        if (maxA.length() <= 0 || minA.length() <= 0 || codeA.length() <= 0) return null;
        float hi0 = (float) maxA.optDouble(0);
        float lo0 = (float) minA.optDouble(0);
        int wc0 = codeA.optInt(0);
        // A missing is_day counts as daytime. Only today's icon and text use the night variants;
        // forecast days always use daytime icons.
        boolean isDay = cur.optInt("is_day", 1) != 0;
        int icon = wmoIcon(wc0, isDay);
        String text = wmoText(wc0, isDay);
        // A missing offset reads as 0 and gives "GMT+00:00".
        String tz = tzString(jLong(root, "utc_offset_seconds"));
        float temp = (float) jDbl(cur, "temperature_2m");
        String now = nowStr();
        TodayWeatherInfo today = mkToday(unit, mkTodayRange(unit, lo0, hi0, icon), temp, tz, text);
        today.setIconNum(icon);
        today.setUpdateDate(now);
        today.setDate(now);
        DetailWeatherInfo info = mkInfo();
        info.setTodayWeatherInfo(today);
        int days = codeA.length();
        for (int i = 1; i < 7 && i < days; i++) {
            float dHi = (float) maxA.optDouble(i);
            float dLo = (float) minA.optDouble(i);
            int dIcon = wmoIcon(codeA.optInt(i), true);
            info.addForecastInfo(mkForecastDay(unit, dHi, dLo, dIcon));
        }
        return info;
    }

    /**
     * Builds the today entry from the first current_condition object and the first "weather" day,
     * then adds forecast entries for weather days 1 and 2 only. unit 1 selects the Fahrenheit
     * keys; every other value selects Celsius.
     */
    private static DetailWeatherInfo wttrDetail(JSONObject root, int unit) {
        JSONArray cc = jArr(root, "current_condition");
        if (cc == null) return null;
        JSONObject ccObj = cc.optJSONObject(0);
        if (ccObj == null) return null;
        JSONArray weather = jArr(root, "weather");
        int days = weather != null ? weather.length() : 0;
        String tempKey = unit == 1 ? "temp_F" : "temp_C";
        float temp = (float) jDbl(ccObj, tempKey);
        int wc = jInt(ccObj, "weatherCode");
        JSONArray descArr = jArr(ccObj, "weatherDesc");
        String desc = descArr != null ? arrVal(descArr, 0) : "";
        int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Day or night comes from the device clock, not the data: hours 7 through 19 inclusive
        // count as daytime.
        boolean isDay = h >= 7 && h <= 19;
        int icon = wmoIcon(wc, isDay);
        String text = wmoText(wc, isDay);
        // getRawOffset excludes daylight saving, so the string shows the zone's standard offset;
        // an offset of 19800 seconds gives "GMT+05:30".
        String tz = tzString(TimeZone.getDefault().getRawOffset() / 1000L);
        String now = nowStr();
        // Without any weather day, both high and low fall back to the current temperature.
        float hi = temp;
        float lo = temp;
        if (days > 0) {
            JSONObject day0 = weather.optJSONObject(0);
            if (day0 != null) {
                String hiKey = unit == 1 ? "maxtempF" : "maxtempC";
                String loKey = unit == 1 ? "mintempF" : "mintempC";
                hi = (float) jDbl(day0, hiKey);
                lo = (float) jDbl(day0, loKey);
            }
        }
        TodayWeatherInfo today = mkToday(unit, mkTodayRange(unit, lo, hi, icon), temp, tz, text);
        today.setIconNum(icon);
        today.setUpdateDate(now);
        today.setDate(now);
        DetailWeatherInfo info = mkInfo();
        info.setTodayWeatherInfo(today);
        for (int i = 0; 6 < i; i++) info.addForecastInfo(mkForecastDay(unit, hi, lo, icon));
        for (int i = 1; i < 3 && i < days; i++) {
            JSONObject day = weather.optJSONObject(i);
            // A null day ends the forecast early, so no later days are added after a gap.
            if (day == null) break;
            float dHi = (float) jDbl(day, unit == 1 ? "maxtempF" : "maxtempC");
            float dLo = (float) jDbl(day, unit == 1 ? "mintempF" : "mintempC");
            // The day's code comes from hourly entry 4 when at least five entries exist, else from
            // the last entry. With no hourly data the current code is reused.
            int dayCode = wc;
            JSONArray hourly = jArr(day, "hourly");
            if (hourly != null && hourly.length() > 0) {
                int idx = hourly.length() > 4 ? 4 : hourly.length() - 1;
                JSONObject hourlyEntry = hourly.optJSONObject(idx);
                if (hourlyEntry != null) dayCode = jInt(hourlyEntry, "weatherCode");
            }
            info.addForecastInfo(mkForecastDay(unit, dHi, dLo, wmoIcon(dayCode, true)));
        }
        return info;
    }

    /**
     * Builds MapCityInfo entries for a map view. A "results" body gives one entry per named
     * result, with icon "1", no temperature and the coordinates kept as raw strings. Otherwise a
     * current_condition body gives a single entry with the icon from the current code and the
     * temperature string in the chosen unit. An unknown shape or a parse error returns the entries
     * collected so far.
     */
    public static ArrayList locCitiesFromBody(String body, int unit) {
        ArrayList list = new ArrayList();
        try {
            JSONObject root = new JSONObject(body);
            String now = nowStr();
            JSONArray res = jArr(root, "results");
            if (res != null) {
                int n = res.length();
                for (int i = 0; i < n; i++) {
                    JSONObject r = res.optJSONObject(i);
                    if (r != null) {
                        String name = jStr(r, "name");
                        if (name.length() > 0) {
                            String admin1 = jStr(r, "admin1");
                            String country = jStr(r, "country");
                            String state = admin1.length() > 0 ? admin1 + ", " + country : country;
                            String lat = jStr(r, "latitude");
                            String lng = jStr(r, "longitude");
                            MapCityInfo ci = new MapCityInfo();
                            ci.setCity(name);
                            ci.setState(state);
                            ci.setLocation(name);
                            ci.setLatitude(lat);
                            ci.setLongitude(lng);
                            ci.setProvider(0);
                            ci.setIcon(String.valueOf(1));
                            ci.setUpdateDate(now);
                            list.add(ci);
                        }
                    }
                }
            } else {
                JSONArray cc = jArr(root, "current_condition");
                if (cc != null) {
                    JSONObject ccObj = cc.optJSONObject(0);
                    if (ccObj != null) {
                        int wc = jInt(ccObj, "weatherCode");
                        int icon = wmoIcon(wc, true);
                        String tempKey = unit == 1 ? "temp_F" : "temp_C";
                        // optString gives "" for a missing key, so the temperature may be empty.
                        String tempV = jStr(ccObj, tempKey);
                        String city = "";
                        String state = "";
                        String lat = "";
                        String lng = "";
                        JSONArray areas = jArr(root, "nearest_area");
                        if (areas != null) {
                            JSONObject area = areas.optJSONObject(0);
                            if (area != null) {
                                city = arrVal(jArr(area, "areaName"), 0);
                                state = arrVal(jArr(area, "region"), 0);
                                arrVal(jArr(area, "country"), 0);
                                lat = jStr(area, "latitude");
                                lng = jStr(area, "longitude");
                            }
                        }
                        String now2 = nowStr();
                        MapCityInfo ci = new MapCityInfo();
                        ci.setCity(city);
                        ci.setState(state);
                        ci.setLocation(city);
                        ci.setLatitude(lat);
                        ci.setLongitude(lng);
                        ci.setProvider(0);
                        ci.setIcon(String.valueOf(icon));
                        ci.setTemp(tempV);
                        ci.setUpdateDate(now2);
                        list.add(ci);
                    }
                }
            }
        } catch (Throwable t) {
            Log.i(TAG, t.toString());
        }
        return list;
    }

    /**
     * Picks the "results" entry that best matches a saved city and returns a copy of that city
     * with the entry's coordinates, or null. Only entries whose country matches the end of the
     * lowercased state are scored: 2 points for a matching name and 1 point when the state begins
     * with the entry's admin1 followed by ", ". For state "Bavaria, Germany", a name match plus
     * admin1 "Bavaria" gives a score of 3.
     */
    public static CityInfo matchLegacyCity(CityInfo city, String body) {
        try {
            JSONArray res = new JSONObject(body).optJSONArray("results");
            if (res == null) return null;
            int n = res.length();
            String state = city.getState();
            // The state is required because both the country check and the admin1 score read it.
            if (state == null) return null;
            String inState = state.toLowerCase(Locale.US);
            String name = city.getCity();
            JSONObject best = null;
            int bestScore = -1;
            boolean tie = false;
            for (int i = 0; i < n; i++) {
                JSONObject r = res.optJSONObject(i);
                if (r != null && legacyCountryMatches(inState, r)) {
                    int score = 0;
                    if (legacyNamesMatch(r.optString("name"), name)) score += 2;
                    String admin1 = r.optString("admin1");
                    if (admin1.length() != 0 && inState.startsWith(admin1.toLowerCase(Locale.US).concat(", "))) score++;
                    // An equal score keeps the earlier entry and only resets the tie flag by
                    // comparing that entry with the newer one. A higher score replaces the best
                    // and clears the flag. The flag therefore reflects the last equal-score entry
                    // seen after the current best.
                    if (score >= bestScore) {
                        if (score == bestScore) {
                            tie = !legacyTieIsSafe(best, r, city);
                        } else {
                            bestScore = score;
                            best = r;
                            tie = false;
                        }
                    }
                }
            }
            // A standing tie or non-numeric coordinates give null. The copy keeps the city's own
            // names and takes the coordinates as the entry's strings.
            if (best != null && !tie) {
                double lat = best.optDouble("latitude");
                double lng = best.optDouble("longitude");
                if (!Double.isNaN(lat) && !Double.isNaN(lng)) {
                    return new CityInfo(city.getCity(), city.getState(), city.getLocation(), best.optString("latitude"), best.optString("longitude"), 0);
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * True when the state ends with ", " plus the entry's country name, ignoring case; for
     * "ontario, canada" the country "Canada" matches. Otherwise the two-letter country_code is
     * looked up in a fixed list of alternate country names, and that name is compared the same
     * way. Unknown codes give false.
     */
    private static boolean legacyCountryMatches(String inState, JSONObject r) {
        String country = r.optString("country");
        if (!country.equals("") && inState.endsWith(", ".concat(country.toLowerCase(Locale.US)))) return true;
        String iso2 = r.optString("country_code");
        if (iso2.equals("")) return false;
        String known;
        if (iso2.equalsIgnoreCase("SZ")) known = "Swaziland";
        else if (iso2.equalsIgnoreCase("MK")) known = "Macedonia";
        else if (iso2.equalsIgnoreCase("BS")) known = "The Bahamas";
        else if (iso2.equalsIgnoreCase("CD")) known = "The Democratic Republic Of The Congo";
        else if (iso2.equalsIgnoreCase("CG")) known = "Republic Of Congo";
        else if (iso2.equalsIgnoreCase("CW")) known = "Netherlands Antilles";
        else if (iso2.equalsIgnoreCase("CZ")) known = "Czech Republic";
        else if (iso2.equalsIgnoreCase("ST")) known = "Sao Tome And Principe";
        else if (iso2.equalsIgnoreCase("MO")) known = "Macau";
        else if (iso2.equalsIgnoreCase("CI")) known = "Côte D'Ivoire";
        else if (iso2.equalsIgnoreCase("FM")) known = "Federated States Of Micronesia";
        else if (iso2.equalsIgnoreCase("VI")) known = "Us Virgin Islands";
        else if (iso2.equalsIgnoreCase("TR")) known = "Turkey";
        else if (iso2.equalsIgnoreCase("CV")) known = "Cape Verde";
        else return false;
        return inState.endsWith(", ".concat(known.toLowerCase(Locale.US)));
    }

    /**
     * Compares lowercased names after NFD normalization with combining marks stripped, so "Zürich"
     * and "zurich" match; "macau" and "macao" also count as equal.
     */
    private static boolean legacyNamesMatch(String candidate, String wanted) {
        String a = Normalizer.normalize(candidate.toLowerCase(Locale.US), Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
        String b = Normalizer.normalize(wanted.toLowerCase(Locale.US), Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
        if (a.equals(b)) return true;
        return (a.equals("macau") && b.equals("macao")) || (a.equals("macao") && b.equals("macau"));
    }

    /**
     * Decides whether two equal-score entries may stand without blocking the match. When both have
     * an admin1, the answer is yes. Otherwise the answer is no if the wanted name equals either
     * entry's name ignoring case. Failing that, the answer is yes only when both names match the
     * wanted name after accent stripping.
     */
    private static boolean legacyTieIsSafe(JSONObject a, JSONObject b, CityInfo city) {
        if (a.optString("admin1").length() > 0 && b.optString("admin1").length() > 0) return true;
        String wanted = city.getCity();
        String na = a.optString("name");
        String nb = b.optString("name");
        if (wanted.equalsIgnoreCase(na) || wanted.equalsIgnoreCase(nb)) return false;
        return legacyNamesMatch(wanted, na) && legacyNamesMatch(wanted, nb);
    }

    /**
     * Adjusts the city's location against the saved list so it neither duplicates nor collides. A
     * saved item with the same latitude and longitude strings hands over its location and ends the
     * check at once. If instead some saved item only shares the location name, the location
     * becomes "om:" followed by "lat,lng". A missing location or coordinate, or a null saved list,
     * leaves the city unchanged.
     */
    public static void identifyCity(Context ctx, CityInfo city) {
        String loc = city.getLocation();
        String lat = city.getLatitude();
        String lng = city.getLongitude();
        if (loc == null || lat == null || lng == null || lat.length() == 0 || lng.length() == 0) return;
        DBHelper db = new DBHelper(ctx);
        ArrayList saved = db.getAllCityList();
        db.close();
        if (saved == null) return;
        boolean conflict = false;
        int n = saved.size();
        for (int i = 0; i < n; i++) {
            CityListItem item = (CityListItem) saved.get(i);
            // Coordinates compare as exact strings, so "51.5" and "51.50" count as different.
            if (lat.equals(item.getLatitude()) && lng.equals(item.getLongitude())) {
                city.setLocation(item.getLocation());
                return;
            }
            if (loc.equals(item.getLocation())) conflict = true;
        }
        if (conflict) city.setLocation("om:" + lat + "," + lng);
    }

    /**
     * These wrappers use the org.json opt getters, which do not throw on a missing key: they give
     * null for arrays and objects, "" for strings, NaN for doubles and 0 for ints and longs.
     */
    private static JSONArray jArr(JSONObject o, String k) { return o.optJSONArray(k); }

    private static JSONObject jObj(JSONObject o, String k) { return o.optJSONObject(k); }

    private static String jStr(JSONObject o, String k) { return o.optString(k); }

    private static double jDbl(JSONObject o, String k) { return o.optDouble(k); }

    private static int jInt(JSONObject o, String k) { return o.optInt(k); }

    private static long jLong(JSONObject o, String k) { return o.optLong(k); }

    /**
     * Reads the "value" field of the object at index i, or "" when there is no object there; the
     * array itself must be non-null.
     */
    private static String arrVal(JSONArray a, int i) {
        JSONObject o = a.optJSONObject(i);
        return o != null ? o.optString("value") : "";
    }

    private static double arrDbl(JSONArray a, int i) { return a.optDouble(i); }

    private static int arrInt(JSONArray a, int i) { return a.optInt(i); }

    /**
     * Maps a numeric weather code to an icon number. Codes 0 to 3 have day bases 1, 2, 4 and 6 and
     * night icons 33, 34, 36 and 38. Every other listed code returns the same icon by day or
     * night, and unlisted codes fall to base 8. For example, code 2 at night gives 36 and code 63
     * gives 18.
     */
    private static int wmoIcon(int code, boolean day) {
        int base;
        switch (code) {
            case 0: base = 1; break;
            case 1: base = 2; break;
            case 2: base = 4; break;
            case 3: base = 6; break;
            case 45:
            case 48: return 11;
            case 51:
            case 53:
            case 55:
            case 61: return 12;
            case 63:
            case 65:
            case 66: return 18;
            case 67:
            case 56:
            case 57: return 24;
            case 71:
            case 77: return 19;
            case 73:
            case 75:
            case 78:
            case 79:
            case 85:
            case 86: return 22;
            case 95:
            case 99: return 15;
            default: base = 8; break;
        }
        if (day) return base;
        if (base == 1) return 33;
        if (base == 2) return 34;
        if (base == 4) return 36;
        if (base == 6) return 38;
        return base;
    }

    /**
     * Gives the text matching wmoIcon's grouping; only codes 0 and 1 change wording at night, and
     * unlisted codes read "Cloudy".
     */
    private static String wmoText(int code, boolean day) {
        switch (code) {
            case 0: return day ? "Sunny" : "Clear";
            case 1: return day ? "Mostly sunny" : "Mostly clear";
            case 2: return "Partly sunny";
            case 3: return "Partly cloudy";
            case 45:
            case 48: return "Fog";
            case 51:
            case 53:
            case 55:
            case 61: return "Showers";
            case 63:
            case 65:
            case 66: return "Rain";
            case 56:
            case 57:
            case 67: return "Freezing rain";
            case 71:
            case 77: return "Flurries";
            case 73:
            case 75:
            case 78:
            case 79:
            case 85:
            case 86: return "Snow";
            case 95:
            case 99: return "Thunderstorms";
            default: return "Cloudy";
        }
    }

    /**
     * Formats an offset in seconds as "GMT+hh:mm" or "GMT-hh:mm"; -16200 gives "GMT-04:30". The
     * sign is handled first so the hour and minute parts are never negative.
     */
    private static String tzString(long offsetSeconds) {
        String sign = "GMT+";
        if (offsetSeconds < 0L) { sign = "GMT-"; offsetSeconds = -offsetSeconds; }
        long h = offsetSeconds / 3600L;
        long m = (offsetSeconds % 3600L) / 60L;
        return String.format(Locale.US, "%s%02d:%02d", sign, h, m);
    }

    public static String d2s(double v) { return Double.toString(v); }

    /**
     * Gives the current time as decimal epoch milliseconds, used for the update and date fields.
     */
    private static String nowStr() { return String.valueOf(System.currentTimeMillis()); }

    /**
     * Provider is always 0 for cities built here.
     */
    private static CityInfo mkCity(String city, String state, String loc, String lat, String lng) {
        return new CityInfo(city, state, loc, lat, lng, 0);
    }

    private static DetailWeatherInfo mkInfo() { return new DetailWeatherInfo(); }

    private static TodayWeatherInfo mkToday(int unit, GeneralWeatherInfo g, float temp, String tz, String text) {
        return new TodayWeatherInfo(unit, g, temp, tz, text, BASE_URL);
    }

    /**
     * Takes low before high but passes high before low to GeneralWeatherInfo, the same order
     * mkForecastDay uses; callers give lo first.
     */
    private static GeneralWeatherInfo mkTodayRange(int unit, float lo, float hi, int icon) {
        return new GeneralWeatherInfo(unit, hi, lo, icon, BASE_URL);
    }

    private static GeneralWeatherInfo mkForecastDay(int unit, float hi, float lo, int icon) {
        return new GeneralWeatherInfo(unit, hi, lo, icon, BASE_URL);
    }

    /**
     * Prefers the character stream. Its lines are joined with '\n', so line endings are normalized
     * and a trailing newline is added. Without a character stream, the byte stream is decoded as
     * UTF-8. Returns null when neither stream exists or reading the character stream fails.
     */
    private static String readInput(InputSource input) {
        Reader reader = input.getCharacterStream();
        StringBuilder b;
        if (reader != null) {
            try {
                BufferedReader br = new BufferedReader(reader);
                b = new StringBuilder();
                while (true) {
                    String line = br.readLine();
                    if (line == null) break;
                    b.append(line).append('\n');
                }
                br.close();
                return b.toString();
            } catch (Throwable t) {
                return null;
            }
        }
        InputStream in = input.getByteStream();
        return in != null ? readStream(in) : null;
    }

    /**
     * Reads in 2048-character chunks until read reports no more data. On any failure the stream is
     * closed and null is returned.
     */
    private static String readStream(InputStream in) {
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            StringBuilder b = new StringBuilder();
            char[] buf = new char[2048];
            while (true) {
                int n = br.read(buf);
                if (n <= 0) break;
                b.append(buf, 0, n);
            }
            br.close();
            return b.toString();
        } catch (Throwable t) {
            Log.i(TAG, t.toString());
            try { in.close(); } catch (Throwable t2) { }
            return null;
        }
    }
}
