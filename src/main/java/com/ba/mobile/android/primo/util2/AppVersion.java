/*
 * A single check that compares the running SDK level and is true on Jelly Bean (API 16) and later.
 */
package com.ba.mobile.android.primo.util2;

import android.os.Build;

/**
 * Checks of the Android version the app runs on.
 */
public class AppVersion {

    public static boolean isJellyBeanOrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }
}
