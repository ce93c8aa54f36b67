// Stand-in for the belmelio SDK core's logger (util package): tagged output to Logcat, switchable.
package com.belmelio.sdk.core.util;

import android.util.Log;

public final class Logger {

    private static volatile boolean sEnabled;

    private Logger() {
    }

    public static boolean isEnabled() {
        return sEnabled;
    }

    public static void setEnabled(boolean enabled) {
        sEnabled = enabled;
    }

    public static void debug(String tag, String message) {
        if (sEnabled) Log.d(tag, message);
    }

    public static void debug(String tag, String message, Throwable t) {
        if (sEnabled) Log.d(tag, message, t);
    }

    public static void debug(String tag, Object source, String message) {
        if (sEnabled) Log.d(tag, (source != null ? source.getClass().getSimpleName() + ": " : "") + message);
    }

    public static void info(String tag, String message) {
        if (sEnabled) Log.i(tag, message);
    }

    public static void info(String tag, String message, Throwable t) {
        if (sEnabled) Log.i(tag, message, t);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void error(String tag, String message, Throwable t) {
        Log.e(tag, message, t);
    }
}
