/*
 * Static helpers the rewards screens call for alert dialogs, device identity (Android ID, SIM
 * number, SIM country) and a connectivity check. Each helper reads a system service or setting
 * afresh on every call and keeps no state. A missing service or permission gives null, "" or false
 * instead of an exception.
 */
package com.belmelio.datarewards.util;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import simplifii.framework.utility.Util;

/**
 * Dialog, device and connectivity helpers of the rewards screens.
 */
public final class AppUtil {

    /**
     * Adds nothing to Util.DialogListener; callers implement this type and createDialog passes it
     * through unchanged.
     */
    public interface DialogListener extends Util.DialogListener {
    }

    private AppUtil() {
    }

    public static Dialog createDialog(Context context, String message, String title, boolean cancelable,
                                      String positiveText, String negativeText, final DialogListener listener) {
        return Util.createAlertDialog(context, message, title, cancelable, positiveText, negativeText, listener);
    }

    @SuppressLint("HardwareIds")
    public static String getAndroidId(Context context) {
        // Read from the secure settings on every call; nothing here caches it.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** @return the SIM's phone number, or null when unknown or not permitted */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getPhoneNumber(Context context) {
        // Null-checked because getSystemService may return null.
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            return tm != null ? tm.getLine1Number() : null;
        } catch (SecurityException e) {
            return null;
        }
    }

    /** @return the SIM's country as upper-case ISO code, or "" when unknown */
    public static String getCountryIso(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String iso = tm != null ? tm.getSimCountryIso() : null;
        // Upper-cases the SIM's lowercase code, so "us" becomes "US", the region form that
        // PhoneField.setDefaultCountry expects.
        return iso != null ? iso.toUpperCase() : "";
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network gives null and so false; a network that is present but not connected
        // also gives false.
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
