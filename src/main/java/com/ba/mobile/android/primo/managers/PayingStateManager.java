/*
 * paying is a Boolean, so null after reset is distinct from a stored false. The constructor is
 * private; the class is used only through its static methods.
 */
package com.ba.mobile.android.primo.managers;

import com.ba.mobile.android.primo.prefs.UserPreferences;

/**
 * Keeps the logged user's paying state as last read from UserPreferences. reset() forgets it, and
 * refresh() reads it again after a purchase changed it.
 */
public class PayingStateManager {

    private static Boolean paying;

    private PayingStateManager() {
    }

    public static synchronized void reset() {
        paying = null;
    }

    public static synchronized void refresh() {
        paying = UserPreferences.getInstance().isPayingUser();
    }
}
