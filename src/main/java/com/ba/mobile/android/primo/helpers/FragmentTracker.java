/*
 * Static counter shared by all screens; both methods are synchronized on the class, so concurrent
 * calls from different screens never lose an update.
 */
package com.ba.mobile.android.primo.helpers;

import com.ba.mobile.android.primo.account.LogManager;

/**
 * Counts the shop screens whose views are bound and not yet destroyed, and logs the count on each
 * change, so a screen that is never released shows up in the log.
 */
public class FragmentTracker {

    private static final String TAG = "FragmentTracker";

    /**
     * Changed only through the two methods below and never reset, so it lasts as long as the class
     * stays loaded.
     */
    private static int boundFragments = 0;

    public static synchronized void onViewsBound() {
        boundFragments++;
        LogManager.getInstance().logEntry(3, -1, TAG, "views bound, live fragments = " + boundFragments);
    }

    /**
     * The count never goes below zero, since some screens report destruction without binding.
     */
    public static synchronized void onFragmentDestroyed() {
        if (boundFragments > 0) {
            boundFragments--;
        }
        LogManager.getInstance().logEntry(3, -1, TAG, "fragment destroyed, live fragments = " + boundFragments);
    }
}
