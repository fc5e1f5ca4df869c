/*
 * Holds one city's weather for today. It is built either from a GeneralWeatherInfo plus the
 * current readings, or field by field through setters, and it is parcelled in a fixed order. The
 * constructor that takes a GeneralWeatherInfo sets neither date nor updateDate, so both stay null
 * until setDate or setUpdateDate is called. SearchWeatherInfo reuses the protected Parcel
 * constructor and copies every field through the getters and setters.
 */
package com.sec.android.widgetapp.weatherclock.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Today's weather of one city. Temperatures are in tempScale (1 = Celsius, 0 = Fahrenheit);
 * date and updateDate are epoch milliseconds as decimal text; timeZone is a "GMT+hh:mm" id.
 */
public class TodayWeatherInfo implements Parcelable {

    private int tempScale;
    private float currentTemp;
    private float highTemp;
    private float lowTemp;
    private int iconNum;
    private String timeZone;
    private String weatherText;
    private String url;
    private String date;
    private String updateDate;

    /**
     * All fields start at 0 or null; SearchWeatherInfo's copy constructor starts from here and
     * fills them in.
     */
    public TodayWeatherInfo() {
    }

    /**
     * Takes today's high, low and icon from g.
     */
    public TodayWeatherInfo(int tempScale, GeneralWeatherInfo g, float currentTemp, String timeZone,
            String weatherText, String url) {
        // g must not be null, since its getters are called right away.
        this.tempScale = tempScale;
        this.highTemp = g.getHighTemp();
        this.lowTemp = g.getLowTemp();
        this.iconNum = g.getIconNum();
        this.currentTemp = currentTemp;
        this.timeZone = timeZone;
        this.weatherText = weatherText;
        this.url = url;
    }

    /**
     * Reads an int, three floats, an int and five strings, the same order writeToParcel writes; it
     * is protected so SearchWeatherInfo can reuse it.
     */
    protected TodayWeatherInfo(Parcel in) {
        tempScale = in.readInt();
        currentTemp = in.readFloat();
        highTemp = in.readFloat();
        lowTemp = in.readFloat();
        iconNum = in.readInt();
        timeZone = in.readString();
        weatherText = in.readString();
        url = in.readString();
        date = in.readString();
        updateDate = in.readString();
    }

    public int getTempScale() {
        return tempScale;
    }

    public void setTempScale(int tempScale) {
        this.tempScale = tempScale;
    }

    public float getCurrentTemp() {
        return currentTemp;
    }

    public void setCurrentTemp(float currentTemp) {
        this.currentTemp = currentTemp;
    }

    public float getHighTemp() {
        return highTemp;
    }

    public void setHighTemp(float highTemp) {
        this.highTemp = highTemp;
    }

    public float getLowTemp() {
        return lowTemp;
    }

    public void setLowTemp(float lowTemp) {
        this.lowTemp = lowTemp;
    }

    public int getIconNum() {
        return iconNum;
    }

    public void setIconNum(int iconNum) {
        this.iconNum = iconNum;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public String getWeatherText() {
        return weatherText;
    }

    public void setWeatherText(String weatherText) {
        this.weatherText = weatherText;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(String updateDate) {
        this.updateDate = updateDate;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Adding a field means adding it here and in the Parcel constructor at the same place, or
     * every later field is read wrongly.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(tempScale);
        dest.writeFloat(currentTemp);
        dest.writeFloat(highTemp);
        dest.writeFloat(lowTemp);
        dest.writeInt(iconNum);
        dest.writeString(timeZone);
        dest.writeString(weatherText);
        dest.writeString(url);
        dest.writeString(date);
        dest.writeString(updateDate);
    }

    /**
     * Subclasses declare their own CREATOR; otherwise unparcelling them would produce this base
     * type.
     */
    public static final Parcelable.Creator<TodayWeatherInfo> CREATOR =
            new Parcelable.Creator<TodayWeatherInfo>() {
        public TodayWeatherInfo createFromParcel(Parcel in) {
            return new TodayWeatherInfo(in);
        }

        public TodayWeatherInfo[] newArray(int size) {
            return new TodayWeatherInfo[size];
        }
    };
}
