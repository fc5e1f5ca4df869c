package com.sec.android.widgetapp.weatherclock.http;

import android.content.Context;

import com.sec.android.widgetapp.weatherclock.common.Util;

import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.message.HeaderGroup;

/**
 * Blocking HTTP GET for the worker threads of AdvancedHttpClient and LegacyCityResolver.
 */
public class HttpClientThread {

    private static final int TIMEOUT_MS = 30000;

    /**
     * Goes through the JVM proxy settings (http.proxyHost / http.proxyPort) when they are set.
     * The body is buffered, so the returned entity stays readable after the connection is closed.
     * Returns null on any failure.
     * <p>
     * Only plain http is registered (the app's URLs are all http): the platform jar carries its
     * own older copies of a few org.apache.http.conn classes, which break the initialisation of
     * HttpClient's TLS socket factory and its connect-timeout exception (a LinkageError).
     */
    public static HttpResponse get(Context context, URL url, HeaderGroup headers) {
        RequestConfig config = RequestConfig.custom().setConnectTimeout(TIMEOUT_MS)
                .setConnectionRequestTimeout(TIMEOUT_MS).setSocketTimeout(TIMEOUT_MS).build();
        CloseableHttpClient client = HttpClients.custom().useSystemProperties()
                .setConnectionManager(new BasicHttpClientConnectionManager(RegistryBuilder
                        .<ConnectionSocketFactory>create()
                        .register("http", PlainConnectionSocketFactory.getSocketFactory()).build()))
                .setDefaultRequestConfig(config).build();
        try {
            HttpGet request = new HttpGet(url.toURI());
            if (headers != null) {
                request.setHeaders(headers.getAllHeaders());
            }
            CloseableHttpResponse response = client.execute(request);
            try {
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    response.setEntity(new BufferedHttpEntity(entity));
                }
                return response;
            } finally {
                response.close();
            }
        } catch (Exception | LinkageError e) {
            Util.Debug("HttpClientThread.get() " + e);
            return null;
        } finally {
            try {
                client.close();
            } catch (Exception e) {
                Util.Debug("HttpClientThread.get() " + e);
            }
        }
    }
}
