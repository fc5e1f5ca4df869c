package com.sec.android.widgetapp.weatherclock.common;

/**
 * Button callback of {@link CommonDialog}: 10 = positive (OK, Retry), 11 = negative (Cancel).
 */
public interface DialogInteraction {

    void click(int buttonType);
}
