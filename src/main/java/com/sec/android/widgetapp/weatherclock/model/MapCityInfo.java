package com.sec.android.widgetapp.weatherclock.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A city shown as a marker on the weather map. icon is the icon number as text; temp is the
 * shown temperature text and is "" until set; zoomlevel is the lowest map zoom the marker
 * shows at.
 */
public class MapCityInfo extends CityInfo {

    private String icon;
    private String temp = "";
    private String updateDate;

    public MapCityInfo() {
    }

    private MapCityInfo(Parcel in) {
        super(in);
        icon = in.readString();
        temp = in.readString();
        updateDate = in.readString();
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

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(icon);
        dest.writeString(temp);
        dest.writeString(updateDate);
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
