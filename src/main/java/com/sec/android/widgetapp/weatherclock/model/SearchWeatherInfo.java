/*
 * Adds no fields to TodayWeatherInfo, so it parcels exactly like it. Its own CREATOR makes
 * unparcelling give back this type.
 */
package com.sec.android.widgetapp.weatherclock.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Today's weather of a searched (not necessarily saved) city, as passed to the search detail
 * screen.
 */
public class SearchWeatherInfo extends TodayWeatherInfo {

    public SearchWeatherInfo() {
    }

    /**
     * Copies all ten fields through the setters, date and updateDate included; t must not be null.
     */
    public SearchWeatherInfo(TodayWeatherInfo t) {
        setTempScale(t.getTempScale());
        setCurrentTemp(t.getCurrentTemp());
        setHighTemp(t.getHighTemp());
        setLowTemp(t.getLowTemp());
        setIconNum(t.getIconNum());
        setTimeZone(t.getTimeZone());
        setWeatherText(t.getWeatherText());
        setUrl(t.getUrl());
        setDate(t.getDate());
        setUpdateDate(t.getUpdateDate());
    }

    /**
     * Relies entirely on the parent's read order.
     */
    private SearchWeatherInfo(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<SearchWeatherInfo> CREATOR =
            new Parcelable.Creator<SearchWeatherInfo>() {
        public SearchWeatherInfo createFromParcel(Parcel in) {
            return new SearchWeatherInfo(in);
        }

        public SearchWeatherInfo[] newArray(int size) {
            return new SearchWeatherInfo[size];
        }
    };
}
