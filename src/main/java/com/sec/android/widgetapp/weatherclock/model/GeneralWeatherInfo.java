/*
 * Holds one day's high, low, icon number and link. Once constructed it has no setters.
 * TodayWeatherInfo's constructor copies its high, low and icon, and it is parcelled in a fixed
 * order.
 */
package com.sec.android.widgetapp.weatherclock.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * High, low and icon of one day. Temperatures are in the scale given by tempScale (1 = Celsius,
 * 0 = Fahrenheit).
 */
public class GeneralWeatherInfo implements Parcelable {

    /**
     * Has no getter; it is only carried across the parcel along with the temperatures.
     */
    private int tempScale;
    private float highTemp;
    private float lowTemp;
    private int iconNum;
    private String url;

    public GeneralWeatherInfo(int tempScale, float highTemp, float lowTemp, int iconNum,
            String url) {
        this.tempScale = tempScale;
        this.highTemp = highTemp;
        this.lowTemp = lowTemp;
        this.iconNum = iconNum;
        this.url = url;
    }

    /**
     * Private, so only CREATOR builds from a Parcel; the left-to-right reads of int, float, float,
     * int, string match writeToParcel.
     */
    private GeneralWeatherInfo(Parcel in) {
        this(in.readInt(), in.readFloat(), in.readFloat(), in.readInt(), in.readString());
    }

    public float getHighTemp() {
        return highTemp;
    }

    public float getLowTemp() {
        return lowTemp;
    }

    public int getIconNum() {
        return iconNum;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This order must stay in step with the private Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(tempScale);
        dest.writeFloat(highTemp);
        dest.writeFloat(lowTemp);
        dest.writeInt(iconNum);
        dest.writeString(url);
    }

    public static final Parcelable.Creator<GeneralWeatherInfo> CREATOR =
            new Parcelable.Creator<GeneralWeatherInfo>() {
        public GeneralWeatherInfo createFromParcel(Parcel in) {
            return new GeneralWeatherInfo(in);
        }

        public GeneralWeatherInfo[] newArray(int size) {
            return new GeneralWeatherInfo[size];
        }
    };
}
