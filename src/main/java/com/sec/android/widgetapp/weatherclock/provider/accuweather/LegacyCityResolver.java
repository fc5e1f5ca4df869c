/*
 * resolveIfNeeded is the entry point. It starts the task and returns true only when latitude or
 * longitude is null or empty, and returns false when both are present. onPreExecute shows a
 * progress dialog. doInBackground runs a name search with the result limit raised to 100 and
 * passes the response body to LiveWeatherSource.matchLegacyCity. onPostExecute copies the matched
 * coordinates onto the same CityInfo, or shows a toast when nothing matched.
 */
package com.sec.android.widgetapp.weatherclock.provider.accuweather;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.Toast;

import com.sec.android.widgetapp.weatherclock.http.HttpClientThread;
import com.sec.android.widgetapp.weatherclock.model.CityInfo;

import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;

/**
 * Looks up coordinates for a saved city that has none, then re-clicks its list item.
 */
public class LegacyCityResolver extends AsyncTask<Object, Integer, Object> {

    private ListActivity activity;
    private ProgressDialog progress;
    private int position;
    private CityInfo city;

    private LegacyCityResolver(ListActivity activity, int position, CityInfo city) {
        this.activity = activity;
        this.position = position;
        this.city = city;
    }

    public static boolean resolveIfNeeded(ListActivity activity, int position, CityInfo city) {
        String latitude = city.getLatitude();
        if ((latitude == null || latitude.length() == 0)
                || (city.getLongitude() == null || city.getLongitude().length() == 0)) {
            new LegacyCityResolver(activity, position, city).execute();
            return true;
        }
        return false;
    }

    @Override
    protected void onPreExecute() {
        progress = ProgressDialog.show(activity, "", "Looking up city...", true);
    }

    @Override
    protected Object doInBackground(Object... params) {
        CityInfo resolvedCity = null;
        try {
            ListActivity context = activity;
            AccuWeatherUrlManager urlManager = new AccuWeatherUrlManager(context);
            URL url = urlManager.makeUrlForGetCityList(city.getCity());
            // The replace depends on the exact "&count=10&" text produced by
            // makeUrlForGetCityList; if that text is absent, the URL is used unchanged.
            String cityListUrl = url.toString().replace("&count=10&", "&count=100&");

            // A null response or any status other than 200 leaves resolvedCity null, which
            // onPostExecute reports with the toast.
            HttpResponse response = HttpClientThread.get(context, new URL(cityListUrl), null);
            if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String result = EntityUtils.toString(response.getEntity(), org.apache.http.protocol.HTTP.UTF_8);
                resolvedCity = LiveWeatherSource.matchLegacyCity(city, result);
            }
        } catch (Exception e) {
            Log.w("LegacyCityResolver", "City lookup failed", e);
        }
        return resolvedCity;
    }

    @Override
    protected void onPostExecute(Object obj) {
        try {
            // dismiss can throw IllegalArgumentException if the dialog's window is no longer
            // attached, which is why it is caught.
            progress.dismiss();
        } catch (IllegalArgumentException e) {
            // ignore
        }

        ListActivity activity = this.activity;
        if (!activity.isFinishing()) {
            ListView listView = activity.getListView();
            Adapter adapter = listView.getAdapter();
            // The identity check applies the result only if the list still shows this same
            // CityInfo at the same position. A list that was refreshed or reordered meanwhile is
            // left alone.
            if (adapter != null && position < adapter.getCount() && adapter.getItem(position) == city) {
                if (obj != null) {
                    CityInfo resolvedCity = (CityInfo) obj;
                    city.setLatitude(resolvedCity.getLatitude());
                    city.setLongitude(resolvedCity.getLongitude());
                    listView.performItemClick(null, position, position);
                } else {
                    Toast.makeText(activity,
                            "Could not identify this city. Tap Search for live results.",
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
