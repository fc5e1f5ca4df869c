/*
 * Runs an HTTP GET on a new thread through HttpClientThread.get and stores the reply in the
 * caller's HttpResponseHandler. It then turns the reply into a status code, a status line and a
 * body string, and passes them to that handler's onReceive. The inThread flag picks how the result
 * is delivered: true calls processResult on the worker thread and adds stamp to each call, while
 * false posts a Message to messageHandler, which calls the onReceive form without stamp. Both
 * paths carry the list position in Message.arg1 and the handler in Message.obj, and both report
 * every failure as code -1 with an empty body.
 */
package com.sec.android.widgetapp.weatherclock.http;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.sec.android.widgetapp.weatherclock.common.Util;

import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.message.HeaderGroup;
import org.apache.http.util.EntityUtils;

/**
 * Advanced Http Client For Weather Widget
 *
 */
public class AdvancedHttpClient {

    // /////////////////////////////////////////////////////////////////////
    // Member Values

    // if you have use messagehandler, inThread variable must be false
    private boolean inThread = false;
    /**
     * Handed back unchanged to onReceive on the inThread path only; it stays zero when the
     * no-argument constructor is used.
     */
    private long stamp = 0;
    
    // /////////////////////////////////////////////////////////////////////
    // Constructors

    public AdvancedHttpClient() {
    	
    }
    
    /**
     * Passing true makes get deliver results on its own worker thread rather than through
     * messageHandler.
     */
    public AdvancedHttpClient(boolean inThread, long stamp) {
        this.inThread = inThread;
        this.stamp = stamp;
    }
    
    // /////////////////////////////////////////////////////////////////////
    // Public Functions

    public Thread get(final int position, final Context context, final URL url,
            final HeaderGroup headers, final HttpResponseHandler handler) {
        Thread t = new Thread() {
            public void run() {
                // The returned Thread lets the caller cancel: if it was interrupted while the
                // request ran, the one-millisecond sleep throws and run ends without the handler
                // ever being told.
                HttpResponse response = HttpClientThread.get(context, url,
                        headers);
                
                // check thread working state
                try { sleep(1); }
                catch (InterruptedException ie) { return; }
                
                
                // The response has to be stored first because processResult and messageHandler
                // both read it back from the handler, not from the message.
                handler.setResponse(response);
                // This Message has no target and is never sent; it only packs position and handler
                // in the same shape messageHandler receives.
                if (inThread) {
                    processResult(Message.obtain(null, 0, position,
                            0, handler));
                }
                else {
                    messageHandler.sendMessage(Message
                            .obtain(messageHandler, 0, position, 0, handler));
                }
            }
        };
        t.start();
        return t;
    }

    // /////////////////////////////////////////////////////////////////////
    // Private Functions

    private void processResult(Message msg) {
        // Same steps as messageHandler, but it runs on the worker thread, so onReceive is called
        // off the UI thread, and stamp is appended to each call.
        HttpResponseHandler httpResponseHandler = (HttpResponseHandler) msg.obj;
        HttpResponse httpResponse = httpResponseHandler.getResponse();
        if (httpResponse != null) {
            HttpEntity responseResultEntity = httpResponse.getEntity();
            if (responseResultEntity != null) {
                try {
                    int responseCode = httpResponse.getStatusLine()
                            .getStatusCode();
                    String responseMessage = httpResponse.getStatusLine()
                            .toString();
                    // Reads the whole body into memory; EntityUtils uses the charset the entity
                    // declares and falls back to UTF-8 only when none is given.
                    String responseResult = EntityUtils.toString(responseResultEntity, "UTF-8");
                    
                    httpResponseHandler.onReceive(msg.arg1,
                            responseCode, responseMessage,
                            responseResult, stamp);
                    
                } catch (ParseException e) {
                    Util.Debug("ADVHTTP ParseException : " + e);
                    httpResponseHandler.onReceive(msg.arg1, -1,
                            "HTTP parse error", "", stamp);
                    
                } catch (Exception e) {
                    Util.Debug("ADVHTTP Exception : " + e);
                    httpResponseHandler.onReceive(msg.arg1, -1,
                            "HTTP undefined error", "", stamp);
                } finally {
                    if (responseResultEntity != null) {
                        try {
                            // Runs after both success and failure so the body stream is released
                            // and the connection can be reused.
                            responseResultEntity.consumeContent();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                // A reply with no body is reported the same way as no reply at all: code -1 and
                // "HTTP Error".
                httpResponseHandler.onReceive(msg.arg1, -1, "HTTP Error", "", stamp);
            }
        } else {
            httpResponseHandler.onReceive(msg.arg1, -1, "HTTP Error", "", stamp);
        }
    }

    /**
     * A Handler built with no arguments binds to the Looper of the thread that creates this
     * client, so results arrive on that thread; building the client on a thread without a Looper
     * throws.
     */
    private Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            HttpResponseHandler httpResponseHandler = (HttpResponseHandler) msg.obj;
            HttpResponse httpResponse = httpResponseHandler.getResponse();
            if (httpResponse != null) {
                HttpEntity responseResultEntity = httpResponse.getEntity();
                if (responseResultEntity != null) {
                    try {
                        int responseCode = httpResponse.getStatusLine()
                        .getStatusCode();
                        String responseMessage = httpResponse.getStatusLine()
                        .toString();
                        
                        String responseResult = EntityUtils.toString(responseResultEntity, "UTF-8");
                        
                        // For a 200 reply this passes 200, the full status line text and the
                        // decoded body; unlike processResult, no stamp is passed.
                        httpResponseHandler.onReceive(msg.arg1, responseCode,
                                responseMessage, responseResult);
                        
                    } catch (ParseException e) {
                        Util.Debug("ADVHTTP ParseException : " + e);
                        httpResponseHandler.onReceive(msg.arg1, -1,
                                "HTTP parse error", "");
                    } catch (Exception e) {
                        Util.Debug("ADVHTTP Exception : " + e);
                        httpResponseHandler.onReceive(msg.arg1, -1,
                                "HTTP undefined error", "");
                    } finally {
                        if (responseResultEntity != null) {
                            try {
                                responseResultEntity.consumeContent();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    httpResponseHandler.onReceive(msg.arg1, -1, "HTTP Error", "");
                }
            } else {
                httpResponseHandler.onReceive(msg.arg1, -1, "HTTP Error", "");
            }
        }
    };
}
