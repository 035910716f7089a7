// Stand-in for the microlog4android logging library, which no registry serves: a thin Logger that
// hands each message on to android.util.Log under the logging class's simple name.
package com.google.code.microlog4android;

import android.util.Log;

public class Logger {

    private final String tag;

    Logger(String tag) {
        this.tag = tag;
    }

    public void trace(Object message) {
        Log.v(tag, String.valueOf(message));
    }

    public void trace(Object message, Throwable t) {
        Log.v(tag, String.valueOf(message), t);
    }

    public void debug(Object message) {
        Log.d(tag, String.valueOf(message));
    }

    public void debug(Object message, Throwable t) {
        Log.d(tag, String.valueOf(message), t);
    }

    public void info(Object message) {
        Log.i(tag, String.valueOf(message));
    }

    public void info(Object message, Throwable t) {
        Log.i(tag, String.valueOf(message), t);
    }

    public void warn(Object message) {
        Log.w(tag, String.valueOf(message));
    }

    public void warn(Object message, Throwable t) {
        Log.w(tag, String.valueOf(message), t);
    }

    public void error(Object message) {
        Log.e(tag, String.valueOf(message));
    }

    public void error(Object message, Throwable t) {
        Log.e(tag, String.valueOf(message), t);
    }
}
