/*
 * Builds the identifiers the app reports about itself and the device: a pipe-separated user agent,
 * an app identifier string, a client id, and UUID strings made from hashes of device values.
 * getUserAgent gets its fields from getClientId, getDeviceModel and the package version.
 * getClientId and generateDeviceUuid both start from getAndroidId, which reads the secure-settings
 * Android ID through the application context. checkPlayServicesAndLoadAdId checks Google Play
 * services and, only when they are available, fetches the advertising id in the background and
 * stores it on the application. Most methods read the context from PrimoApplication.getInstance(),
 * so they assume the application object exists.
 */
package com.ba.mobile.android.primo.api.push;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.ThreadManager;
import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.prefs.UserPreferences;
import com.ba.mobile.android.primo.util2.DateTimeUtils;
import com.ba.mobile.android.primo.util2.EmulatorDetector;
import com.ba.mobile.android.primo.util2.NetworkUtils;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.zendesk.sdk.R;

import java.io.IOException;
import java.util.Random;
import java.util.UUID;

public class DeviceInfo {

    /**
     * Creates User Agent
     */
    public static String getUserAgent() {

        PrimoApplication application = PrimoApplication.getInstance();
        Context context = application.getApplicationContext();

        String appVersionString = "1";
        String clientId = "";

        // The result has six fields separated by '|': "Primo", app version, client id, Android
        // release, device model and "Android", as in Primo|<versionName>|<client
        // id>|<release>|<model>|Android.
        String userAgent = "Primo|";
        try {
            PackageInfo appPackageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersionString = appPackageInfo.versionName;

            userAgent += appVersionString +"|";
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the version field falls back to "1", so the number of
            // fields stays the same.
            userAgent += appVersionString +"|";
        }

        clientId = getClientId();

        userAgent += clientId + "|";

        userAgent += "" + Build.VERSION.RELEASE + "|";

        userAgent += "" + getDeviceModel() + "|";

        userAgent += "Android";

        return userAgent;
    }

    /**
     * Joins the app_name string, the Android ID and the Android release into
     * <app_name>_<androidId>_Android_<release>. A null Android ID appears as the text "null"
     * through string concatenation.
     */
    public static String getAppIdentifier(){
        return PrimoApplication.getInstance().getApplicationContext().getString(R.string.app_name)
                 + "_" + getAndroidId() + "_Android_" + Build.VERSION.RELEASE;
    }

    /**
     * Provides device model/product name.
     *
     * @return Device Model name/Product name.
     */
    public static String getDeviceModel() {
        // Fixed model name only for debug builds on an emulator
        if (EmulatorDetector.isEmulator() && "release".equals("debug")) {
            return "Nexus Em";
        }
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The prefix test is case-sensitive. With manufacturer "acme", model "acme x1" gives "Acme
        // x1", while model "X1" gives "Acme X1".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Appends first letter with capital case.
     *
     * @param s String to be capitalized.
     * @return Capitalized String.
     */
    private static String capitalize(String s) {
        // Null or empty input returns an empty string rather than throwing. Only the first
        // character is ever changed.
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Returns the client id: the Android ID, or a generated and stored id
     * for qa/dev debug builds.
     */
    public static String getClientId() {
        // The Android ID is the default. A stored or generated id replaces it only inside the
        // build-type branch below, and a generated id is saved so that later calls return the same
        // value.
        String clientId = getAndroidId();
        if (("prod".equals("qa") || "prod".equals("dev")) && "release".equals("debug")) {
            clientId = UserPreferences.getInstance().getDeviceId();
            if ((clientId == null) || (clientId.isEmpty())) {
                clientId = DeviceInfo.generateDeviceUuid(PrimoApplication.getInstance().getApplicationContext());
                logDebug("getUserAgent: Device ID:" + getAndroidId()+ " Generated ID:"+ clientId);
                UserPreferences.getInstance().setDeviceId(clientId);
            }
        }
        return clientId;
    }

    /**
     * Returns unique identifier for device (if possible).
     *
     * @return Android ID.
     */
    public static String getAndroidId() {
        // Settings.Secure.getString can return null. generateDeviceUuid and getHardwareDeviceUuid
        // prefix the result with "" so that a null becomes the text "null" before hashing.
        return Settings.Secure.getString(PrimoApplication.getInstance()
                .getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }


    /**
     * This method will check if Google play service exist.  This method will
     * present a dialog if the Play Services are not available or outdated.
     *
     * @param activity Current activity in context
     * @return true if Google Play Services are available
     */
    public static boolean checkPlayServicesAndLoadAdId(final Activity activity,
                                                       String tag) {
        int result;
        GoogleApiAvailability googleApiAvailability;

        googleApiAvailability = GoogleApiAvailability.getInstance();
        result = googleApiAvailability.isGooglePlayServicesAvailable(activity);

        // On failure the method returns false without starting the advertising-id lookup. A
        // user-resolvable problem shows the Play services error dialog on the given activity, with
        // 9000 passed as its request code. Any other result is logged under the caller's tag and
        // reported to Crashlytics.
        if (result != ConnectionResult.SUCCESS) {
            if (googleApiAvailability.isUserResolvableError(result)) {
                googleApiAvailability.getErrorDialog(activity, result,
                        9000).show();
            } else {
                String errorText = activity.getString(com.primo.mobile.android.app.R.string.login_toast_device_not_supported)
                        + " Play service result is = " + result;

                LogManager.getInstance().logEntry(Log.DEBUG, -1, tag, errorText);
                String message = LogManager.getInstance().buildLogHeader(errorText);
                Crashlytics.logException(new Throwable(message));
            }
            return false;
        }

        // The lookup is posted to the statistics handler because
        // AdvertisingIdClient.getAdvertisingIdInfo blocks. The method returns true straight away,
        // so the advertising id may not be set on the application yet when the caller continues.
        ThreadManager.getInstance().getStatisticsHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The advertising-id info is fetched once for the null check and a second time
                    // to read the id.
                    if (AdvertisingIdClient.getAdvertisingIdInfo(PrimoApplication.getInstance()
                            .getApplicationContext()) != null) {
                        PrimoApplication.getInstance()
                                .setAaId(AdvertisingIdClient.getAdvertisingIdInfo(PrimoApplication.getInstance()
                                        .getApplicationContext()).getId());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (GooglePlayServicesNotAvailableException e) {
                    e.printStackTrace();
                } catch (GooglePlayServicesRepairableException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.log("GetAdvertisingIdInfo failed: " + e.getLocalizedMessage());
                    Crashlytics.logException(new Throwable(e));
                }
            }
        });
        return true;
    }

    /**
     * Return pseudo unique ID
     *
     * @return ID
     */
    public static String generateDeviceUuid(Context context) {
        // Using the timestamp reduces the chances to have 2 users/devices
        // with the same UUID
        long timestamp = DateTimeUtils.utcTimeMillis();
        // This is the string we retrieve from device
        String deviceId = "" + getAndroidId();
        Random random = new Random();

        // The most significant half is the Android ID hash shifted left 8 bits in int arithmetic
        // and then ORed with a random int. The least significant half is the current UTC time in
        // milliseconds, so repeated calls give different ids.
        UUID deviceUuid = new UUID((long) (deviceId.hashCode() << 8) | random.nextInt(), timestamp);

        return deviceUuid.toString();
    }

    /**
     * Return pseudo unique ID
     *
     * @return ID
     */
    public static String getHardwareDeviceUuid(Context context) {
        String deviceId = "";
        String simId = "";

        // Without a TelephonyManager, the device and SIM strings stay empty. When it exists, null
        // values become the text "null" through the "" prefix.
        TelephonyManager tm = NetworkUtils.getTelephonyManager();
        if (tm != null) {
            deviceId += "" + tm.getDeviceId();
            simId += "" + tm.getSimSerialNumber();
        }

        // This is the string we retrieve from device
        String androidId = "" + getAndroidId();

        // The most significant half is the Android ID hash. The least significant half ORs the
        // device-id hash shifted left 32 bits with the SIM serial hash. There is no random or time
        // part, so the same inputs always give the same UUID.
        UUID deviceUuid = new UUID(androidId.hashCode(),
                ((long) deviceId.hashCode() << 32) | simId.hashCode());

        return deviceUuid.toString();
    }

    private static void logDebug(String message) {
        LogManager.getInstance().logEntry(Log.DEBUG, -1, "SystemProperties", message);
    }
}
