/*
 * Logs the user out of the rewards module and sends the activity back to the splash screen.
 */
package com.belmelio.datarewards.util;

import android.app.Activity;

import com.belmelio.datarewards.DataRewardsModule;
import com.belmelio.datarewards.activity.SplashActivity;

/**
 * Ends the rewards session when the backend reports it gone (error 1006): logs out and restarts
 * at the splash screen, which leads to login.
 */
public final class SessionUtil {

    private SessionUtil() {
    }

    public static void logout(Activity activity) {
        // Runs before the splash screen starts, so the restart begins with the module already
        // logged out.
        DataRewardsModule.logout(activity);
        SplashActivity.start(activity, null);
    }

    /**
     * Takes no error code and always logs out, doing exactly what logout does.
     */
    public static void handleError(Activity activity) {
        logout(activity);
    }
}
