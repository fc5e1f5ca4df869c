package com.sec.android.widgetapp.weatherclock.model;

/**
 * Implemented by screens whose asynchronous callbacks act only while the screen is in front.
 */
public interface IActivityVisibleState {

    boolean isActivityVisible();

    void setActivityVisibleState(boolean visible);
}
