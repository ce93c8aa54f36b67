// Stand-in for the belmelio SDK core's preference store (one SharedPreferences file of the host app).
package com.belmelio.sdk.core.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.belmelio.sdk.core.SdkCore;

public final class Preferences {

    private Preferences() {
    }

    private static SharedPreferences prefs() {
        return SdkCore.getInstance().getContext().getSharedPreferences("belmelio_sdk_prefs", Context.MODE_PRIVATE);
    }

    public static String getString(String key, String defaultValue) {
        return prefs().getString(key, defaultValue);
    }

    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static float getFloat(String key, float defaultValue) {
        return prefs().getFloat(key, defaultValue);
    }

    public static void putFloat(String key, float value) {
        prefs().edit().putFloat(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return prefs().getBoolean(key, defaultValue);
    }

    public static void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }
}
