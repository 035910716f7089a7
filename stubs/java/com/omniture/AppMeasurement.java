// Stand-in for the Omniture AppMeasurement analytics SDK, which no registry serves: it holds the
// fields the app sets and track() logs what would be sent. Nothing is sent anywhere.
package com.omniture;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Field;

public class AppMeasurement {

    public String account;
    public boolean ssl;
    public String currencyCode;
    public boolean debugTracking;
    public String trackingServer;
    public String trackingServerSecure;
    public boolean trackOffline;
    public int offlineThrottleDelay;
    public int offlineLimit;
    public String pageName;
    public String channel;
    public String prop1, prop2, prop3, prop4, prop5, prop6, prop7, prop8, prop9;
    public String prop10, prop11, prop12, prop13, prop14, prop15, prop16, prop17;

    public AppMeasurement(Context context) {
    }

    /** Logs the page view that would be sent: page name, channel and every prop that is set. */
    public void track() {
        StringBuilder sent = new StringBuilder("track pageName=" + pageName + " channel=" + channel);
        for (int i = 1; i <= 17; i++) {
            try {
                Field prop = AppMeasurement.class.getField("prop" + i);
                if (prop.get(this) != null) {
                    sent.append(" prop").append(i).append('=').append(prop.get(this));
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        Log.i("AppMeasurement", sent.toString());
    }
}
