package com.sec.android.widgetapp.weatherclock.provider.accuweather;

import com.sec.android.widgetapp.weatherclock.model.MapCityInfo;

import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;

import org.xml.sax.InputSource;

/**
 * Reads a multi-city weather body for the map; the parsing itself is LiveWeatherSource's.
 */
public class AccuWeatherResponseParser {

    /**
     * The body is taken from the character stream, else from the byte stream as UTF-8. The
     * timestamp is not used: each row carries LiveWeatherSource's own. An unreadable body gives an
     * empty list.
     */
    @SuppressWarnings("unchecked")
    public ArrayList<MapCityInfo> parseDetailWeather_LocCities(int tempScale, String timestamp, InputSource body) {
        StringBuilder text = new StringBuilder();
        try {
            Reader reader = body.getCharacterStream();
            if (reader == null) {
                reader = new InputStreamReader(body.getByteStream(), "UTF-8");
            }
            char[] buf = new char[2048];
            int n;
            while ((n = reader.read(buf)) > 0) {
                text.append(buf, 0, n);
            }
            reader.close();
        } catch (Exception e) {
            return new ArrayList<MapCityInfo>();
        }
        return LiveWeatherSource.locCitiesFromBody(text.toString(), tempScale);
    }
}
