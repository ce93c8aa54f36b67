// Stand-in for Crashlytics crash reporting (not rebuilt here): keeps the last user name and writes log lines and exceptions to logcat.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    private static final String TAG = "Crashlytics";
    private static volatile String userName;

    public static void log(String msg) {
        // Only written to logcat here, whereas Crashlytics keeps the line for the next crash
        // report.
        Log.i(TAG, String.valueOf(msg));
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, "non-fatal exception", throwable);
    }

    public static void setUserName(String name) {
        userName = name;
    }
}
