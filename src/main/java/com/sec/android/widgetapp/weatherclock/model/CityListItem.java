/*
 * Holds one saved city as read from the database; every field is final and set only in the
 * constructor.
 */
package com.sec.android.widgetapp.weatherclock.model;

/**
 * One row of the saved-city list, in display order.
 */
public class CityListItem {

    private final String cityName;
    private final String state;
    private final String location;
    private final String latitude;
    private final String longitude;

    public CityListItem(String cityName, String state, String location, String latitude,
            String longitude) {
        this.cityName = cityName;
        this.state = state;
        this.location = location;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getCityName() {
        return cityName;
    }

    public String getState() {
        return state;
    }

    public String getLocation() {
        return location;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }
}
