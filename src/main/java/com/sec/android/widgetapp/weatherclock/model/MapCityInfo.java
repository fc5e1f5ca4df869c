package com.sec.android.widgetapp.weatherclock.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A city shown as a marker on the weather map. icon is the icon number as text; temp is the
 * shown temperature text and is "" until set; zoomlevel is the lowest map zoom the marker
 * shows at.
 */
public class MapCityInfo implements Parcelable {

    private String city;
    private String state;
    private String location;
    private String latitude;
    private String longitude;
    private int provider;
    private String icon;
    private String temp = "";
    private String updateDate;
    private int zoomlevel;

    public MapCityInfo() {
    }

    private MapCityInfo(Parcel in) {
        city = in.readString();
        state = in.readString();
        location = in.readString();
        latitude = in.readString();
        longitude = in.readString();
        provider = in.readInt();
        icon = in.readString();
        temp = in.readString();
        updateDate = in.readString();
        zoomlevel = in.readInt();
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

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getTemp() {
        return temp;
    }

    public void setTemp(String temp) {
        this.temp = temp;
    }

    public void setUpdateDate(String updateDate) {
        this.updateDate = updateDate;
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

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(city);
        dest.writeString(state);
        dest.writeString(location);
        dest.writeString(latitude);
        dest.writeString(longitude);
        dest.writeInt(provider);
        dest.writeString(icon);
        dest.writeString(temp);
        dest.writeString(updateDate);
        dest.writeInt(zoomlevel);
    }

    public static final Parcelable.Creator<MapCityInfo> CREATOR =
            new Parcelable.Creator<MapCityInfo>() {
        public MapCityInfo createFromParcel(Parcel in) {
            return new MapCityInfo(in);
        }

        public MapCityInfo[] newArray(int size) {
            return new MapCityInfo[size];
        }
    };
}
