package com.sec.android.widgetapp.weatherclock.provider.accuweather;

import android.content.Context;
import android.net.Uri;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.message.BasicHeader;
import org.apache.http.message.HeaderGroup;

public class AccuWeatherUrlManager {

    String[] lang = {        
            "", "en", "es", "fr", "da", "pt", "nl", "no", 
            "it", "de", "sv", "fi", "HKUTF", "SIMUTF", 
            "TAIUTF", "es-ar", "LATIN SPANISH", "sk", "ro", "cs", 
            "hu", "pl", "ca", "pt-br", "hi", "ru", "ar", 
            "el", "en-gb", "ja", "ko", "tr", "fr-ca", "he"
    };

    /**
     * Only makeUrlForGetDetailData reads this; it is passed to LiveWeatherSource.resolveCoords.
     */
    private Context context;

    public AccuWeatherUrlManager(Context context) {
        this.context = context;
    }
    
    /**
     * A fresh group is built on every call, so a caller that adds headers to it does not affect
     * later requests.
     */
    public HeaderGroup makeHeader() {
        HeaderGroup hg = new HeaderGroup();
        hg.addHeader(new BasicHeader("User-Agent", "SAMSUNG-Android"));
        hg.addHeader(new BasicHeader("Accept", "*,*/*"));
        hg.addHeader(new BasicHeader("Content-Type", "text/xml"));        
        return hg;
    }
    
    /**
     * locale is inserted as given, while loc goes through Uri.encode so spaces or '&' in it stay
     * inside the loc parameter.
     */
    public Uri makeQuickViewUri(String locale, String loc) {
        return Uri.parse(
                "http://" + "www.accuweather.com" 
                + String.format("/m/Quick-Look.aspx?p=samand&lang=%s&loc=%s", 
                        locale, Uri.encode(loc)));
        
    }
    
    /**
     * dayNum becomes part of the page name, so dayNum 3 gives /m/details3.aspx.
     */
    public Uri makeDetailViewUri(String locale, String loc, int dayNum) {
        return Uri.parse("http://" + "www.accuweather.com" 
                + "/m/details" + String.valueOf(dayNum) 
                + String.format(".aspx?p=samand&lang=%s&loc=%s", 
                        locale, Uri.encode(loc)));
    }
    
    public Uri makeMoreViewUri(String locale, String loc) {
        return Uri.parse(
                "http://" + "www.accuweather.com" 
                + String.format("/m/current.aspx?p=samand&lang=%s&loc=%s", 
                        locale, Uri.encode(loc)));
        
    }
    
    /**
     * Requests up to 10 English JSON matches. LegacyCityResolver rewrites the literal "&count=10&"
     * to raise the limit, so reordering or renaming these parameters silently disables that
     * rewrite.
     */
    public URL makeUrlForGetCityList(String city) {
        try {
            String prefix;
            String postfix;

            prefix = "http://geocoding-api.open-meteo.com/v1/search?";
            postfix = "name=" + Uri.encode(city) + "&count=10&language=en&format=json";
            
            return new URL(prefix + postfix);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }
    }
    
    public URL makeUrlForGetDetailData(String loc, int tempScale) {
        try {
            String coords = LiveWeatherSource.resolveCoords(context, loc);

            String prefix = "http://" + "api.open-meteo.com";

            if (coords != null) {
                // The first comma splits the pair: "52.5,13.4" gives latitude 52.5 and longitude
                // 13.4. A string with no comma, or one starting with a comma, skips to the name
                // search below.
                int separator = coords.indexOf(',');
                if (separator > 0) {
                    String latitude = coords.substring(0, separator);
                    String longitude = coords.substring(separator + 1);

                    String postfix = "/v1/forecast?latitude=" + latitude
                            + "&longitude=" + longitude
                            + "&current=temperature_2m,is_day,weather_code"
                            + "&daily=temperature_2m_max,temperature_2m_min,weather_code"
                            + "&forecast_days=7&timezone=auto";
                    // tempScale 1 leaves the API's default unit; any other value asks for
                    // Fahrenheit.
                    postfix += (tempScale == 1 ? "" : "&temperature_unit=fahrenheit");
                    return new URL(prefix + postfix);
                }
            }

            // No coordinates known: fall back to a geocoding search for the location name
            String postfix = "/v1/search?name=" + Uri.encode(loc) + "&count=10&language=en&format=json";
            return new URL("http://" + "geocoding-api.open-meteo.com" + postfix);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * loc is searched as a place name, and only the single best match is requested.
     */
    public URL makeUrlForGetMultiData(String loc, int tempScale) {
        try {

            String prefix = "http://" + "geocoding-api.open-meteo.com";
            String postfix = "/v1/search?name=" + Uri.encode(loc) + "&count=1&language=en&format=json";
            return new URL(prefix + postfix);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The coordinates are inserted unencoded and no temperature_unit is added, so the API's
     * default unit applies.
     */
    public URL makeUrlForLocGetData(String latitude, String longitude) {
        try {
            String prefix = "http://";
            String baseUri = "api.open-meteo.com";
            String postfix = "/v1/forecast?latitude=" + latitude + "&longitude=" + longitude
                    + "&current=temperature_2m,is_day,weather_code"
                    + "&daily=temperature_2m_max,temperature_2m_min,weather_code"
                    + "&forecast_days=7&timezone=auto";
            return new URL(prefix + baseUri + postfix);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }
    }
}
