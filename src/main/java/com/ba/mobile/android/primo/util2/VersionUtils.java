/*
 * Three independent checks against Build.VERSION.SDK_INT. Each is true from the API level that
 * added the notification feature named in its comment: Oreo (26), KitKat (19) and Nougat (24). No
 * state is kept, so the results depend only on the running device.
 */
package com.ba.mobile.android.primo.util2;

import android.os.Build;

/**
 * Notification features by the Android version the app runs on.
 */
public class VersionUtils {

    /** NotificationChannel exists from Oreo. */
    public static boolean supportsNotificationChannels() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /** AppOpsManager (checkOpNoThrow, OP_POST_NOTIFICATION) exists from KitKat. */
    public static boolean supportsAppOps() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /** RemoteInput direct reply in notifications exists from Nougat. */
    public static boolean supportsDirectReply() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }
}
