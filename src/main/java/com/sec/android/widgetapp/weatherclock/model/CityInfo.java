/*
 * Holds one city's identity and coordinates, set through constructors or setters, and passes
 * between screens as a Parcelable. writeToParcel writes five strings followed by provider and
 * zoomlevel, and the Parcel constructor reads them back in that same order. MapCityInfo extends
 * the class; its own Parcel constructor first calls this one and then reads its extra fields, so
 * both sides depend on this base order.
 */
package com.sec.android.widgetapp.weatherclock.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A city found by a search, the map or the current location. location is the key the city is
 * saved and fetched under; latitude and longitude are decimal text or null when unknown;
 * provider 1 means the city came from the device location.
 */
public class CityInfo implements Parcelable {

    private String city;
    private String state;
    private String location;
    private String latitude;
    private String longitude;
    private int provider;
    /**
     * Stays 0 when the six-argument constructor is used.
     */
    private int zoomlevel;

    /**
     * Leaves every string null and both ints 0, for callers that fill the fields through setters.
     */
    public CityInfo() {
    }

    public CityInfo(String city, String state, String location, String latitude, String longitude,
            int provider) {
        this(city, state, location, latitude, longitude, provider, 0);
    }

    public CityInfo(String city, String state, String location, String latitude, String longitude,
            int provider, int zoomlevel) {
        this.city = city;
        this.state = state;
        this.location = location;
        this.latitude = latitude;
        this.longitude = longitude;
        this.provider = provider;
        this.zoomlevel = zoomlevel;
    }

    /**
     * Java evaluates arguments left to right, so the reads line up with the writes in
     * writeToParcel; it is protected so MapCityInfo can read the base fields first.
     */
    protected CityInfo(Parcel in) {
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
                in.readInt(), in.readInt());
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public int getProvider() {
        return provider;
    }

    public void setProvider(int provider) {
        this.provider = provider;
    }

    public int getZoomlevel() {
        return zoomlevel;
    }

    public void setZoomlevel(int zoomlevel) {
        this.zoomlevel = zoomlevel;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Any field added here needs the matching read, at the same place, in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(city);
        dest.writeString(state);
        dest.writeString(location);
        dest.writeString(latitude);
        dest.writeString(longitude);
        dest.writeInt(provider);
        dest.writeInt(zoomlevel);
    }

    public static final Parcelable.Creator<CityInfo> CREATOR =
            new Parcelable.Creator<CityInfo>() {
        public CityInfo createFromParcel(Parcel in) {
            return new CityInfo(in);
        }

        public CityInfo[] newArray(int size) {
            return new CityInfo[size];
        }
    };
}
