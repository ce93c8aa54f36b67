/*
 * Answers runtime questions from Build.VERSION.SDK_INT, the application context's configuration
 * and the package manager. Feature checks delegate to a few version predicates, so each minimum
 * level lives in one place. Several differently named pairs return the same result. The locale and
 * tablet checks read the current configuration, so they follow configuration changes.
 */
package com.ba.mobile.android.primo.util2;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.text.InputType;

import com.ba.mobile.android.primo.PrimoApplication;

import java.util.Locale;

/**
 * What the device and its Android version support.
 */
public class DeviceUtils {

    public static boolean isJellyBeanOrLater() {
        // True from API 16.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean isJellyBeanMr1OrHigher() {
        // True from API 17.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    public static boolean isJellyBeanMr2OrLater() {
        // True from API 18.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    public static boolean isLollipopOrHigher() {
        // True from API 21.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isLollipopOrAbove() {
        // Always gives the same result as isLollipopOrHigher.
        return isLollipopOrHigher();
    }

    public static boolean isMarshmallowOrAbove() {
        // True from API 23.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isAtLeastNougat() {
        // True from API 24.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /** SQLiteOpenHelper.setWriteAheadLoggingEnabled exists from Jelly Bean. */
    public static boolean supportsWriteAheadLogging() {
        return isJellyBeanOrLater();
    }

    /** PowerManager.isWakeLockLevelSupported (for the proximity wake lock) exists from Lollipop. */
    public static boolean isProximityLockSupported() {
        return isLollipopOrHigher();
    }

    /** ScriptIntrinsicBlur exists from Jelly Bean MR1. */
    public static boolean isBlurSupported() {
        return isJellyBeanMr1OrHigher();
    }

    /** TelephonyManager.getAllCellInfo exists from Jelly Bean MR1. */
    public static boolean isCellInfoSupported() {
        return isJellyBeanMr1OrHigher();
    }

    /** SignalStrength.getLevel exists from Marshmallow. */
    public static boolean isSignalLevelSupported() {
        return isMarshmallowOrAbove();
    }

    /** BluetoothManager exists from Jelly Bean MR2. */
    public static boolean hasBluetoothManager() {
        return isJellyBeanMr2OrLater();
    }

    /** ContactsContract's CONTACT_LAST_UPDATED_TIMESTAMP exists from Jelly Bean MR2. */
    public static boolean usesLastUpdatedTimestamp() {
        return isJellyBeanMr2OrLater();
    }

    /** JobScheduler exists from Lollipop. */
    public static boolean isJobSchedulerSupported() {
        return isLollipopOrHigher();
    }

    /** WebView.evaluateJavascript exists from KitKat. */
    public static boolean canEvaluateJavascript() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean isTablet() {
        // Masks out the screen-size bits of screenLayout. Large and xlarge both count as a tablet,
        // while normal, small and undefined (0) do not.
        int size = PrimoApplication.getInstance().getApplicationContext().getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static Locale getLocale() {
        return getLocale(PrimoApplication.getInstance().getApplicationContext().getResources().getConfiguration());
    }

    @SuppressWarnings("deprecation")
    public static Locale getLocale(Configuration configuration) {
        // From Nougat a configuration holds a locale list whose first entry is the preferred
        // locale. Earlier versions have only the single deprecated locale field.
        if (isAtLeastNougat()) {
            return configuration.getLocales().get(0);
        }
        return configuration.locale;
    }

    /** The installed version code, or 0 when the package cannot be read. */
    @SuppressWarnings("deprecation")
    public static int getAppVersionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // The suppression covers the deprecated int versionCode field read here.
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /** Plain text without suggestions or auto-correction, as usernames are typed. */
    public static int getUsernameInputType() {
        // The text class plus the no-suggestions flag. No auto-correct flag is set.
        return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
    }

    public static int getInputType() {
        // Always gives the same value as getUsernameInputType.
        return getUsernameInputType();
    }
}
