/*
 * Groups today's weather with the later days. Forecasts are kept in the order they are added.
 */
package com.sec.android.widgetapp.weatherclock.model;

import java.util.ArrayList;

/**
 * Today's weather plus the following days in order: forecast 0 is tomorrow.
 */
public class DetailWeatherInfo {

    private TodayWeatherInfo today;
    /**
     * Starts empty and is never replaced, only appended to.
     */
    private final ArrayList<GeneralWeatherInfo> forecasts = new ArrayList<GeneralWeatherInfo>();

    public TodayWeatherInfo getTodayWeatherInfo() {
        return today;
    }

    public void setTodayWeatherInfo(TodayWeatherInfo today) {
        this.today = today;
    }

    public void addForecastInfo(GeneralWeatherInfo info) {
        forecasts.add(info);
    }

    /**
     * Throws IndexOutOfBoundsException for an index of getForcastSize() or more.
     */
    public GeneralWeatherInfo getForecastInfo(int index) {
        return forecasts.get(index);
    }

    public int getForcastSize() {
        return forecasts.size();
    }
}
