package com.sec.android.widgetapp.weatherclock.http;

import org.apache.http.HttpResponse;

/**
 * Callback of AdvancedHttpClient. Callers override one of the onReceive forms; both are no-ops
 * here, and the stamped form hands over to the plain one.
 */
public class HttpResponseHandler {

    private HttpResponse response;

    public void setResponse(HttpResponse response) {
        this.response = response;
    }

    public HttpResponse getResponse() {
        return response;
    }

    public void onReceive(int index, int code, String status, String body) {
    }

    public void onReceive(int index, int code, String status, String body, long stamp) {
        onReceive(index, code, status, body);
    }
}
