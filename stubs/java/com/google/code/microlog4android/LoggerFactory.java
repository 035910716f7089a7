// Stand-in for the microlog4android logging library: hands out Loggers that write to android.util.Log.
package com.google.code.microlog4android;

public final class LoggerFactory {

    private LoggerFactory() {
    }

    public static Logger getLogger(Class<?> owner) {
        return new Logger(owner.getSimpleName());
    }
}
