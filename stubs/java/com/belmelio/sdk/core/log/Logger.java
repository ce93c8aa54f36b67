// Stand-in for the belmelio SDK core's logger (log package, older API): tagged output to Logcat.
package com.belmelio.sdk.core.log;

import android.util.Log;

public final class Logger {

    private Logger() {
    }

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }

    public static void logWithSource(String tag, Object source, String message) {
        Log.d(tag, (source != null ? source.getClass().getSimpleName() + ": " : "") + message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }
}
