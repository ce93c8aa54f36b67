/*
 * Returns true when any one marker matches the build fingerprint, hardware, model, manufacturer or
 * product, or when brand and device both start with "generic". A single match is enough. All tests
 * are case-sensitive prefix, substring or equality checks on the Build fields.
 */
package com.ba.mobile.android.primo.util2;

import android.os.Build;

/**
 * Tells an Android emulator from a device by the build properties the emulator images report.
 */
public class EmulatorDetector {

    public static boolean isEmulator() {
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || Build.PRODUCT.startsWith("sdk")
                || Build.PRODUCT.equals("google_sdk")
                || Build.PRODUCT.contains("vbox86p");
    }
}
