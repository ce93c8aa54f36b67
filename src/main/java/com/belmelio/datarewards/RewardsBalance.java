/*
 * Reads and writes one float preference; the formatting helpers combine it with the unit stored in
 * the framework's preferences.
 */
package com.belmelio.datarewards;

import com.belmelio.datarewards.util.AmountFormatter;
import com.belmelio.sdk.core.util.Preferences;

import simplifii.framework.util.Prefs;

/**
 * The user's reward balance as last reported by the backend, kept in the SDK preferences.
 */
public final class RewardsBalance {

    private static final String BALANCE = "mgen_balance";

    private RewardsBalance() {
    }

    public static float get() {
        // Gives 0 before any balance has been saved, and after a logout has cleared it.
        return Preferences.getFloat(BALANCE, 0f);
    }

    public static void save(float balance) {
        Preferences.putFloat(BALANCE, balance);
    }

    /**
     * Same as save; both names write the same key.
     */
    public static void setBalance(float balance) {
        save(balance);
    }

    /** @return the balance with the currency unit, for example "12.5 MB" */
    public static String getFormatted() {
        return AmountFormatter.format(get()) + " " + Prefs.getCurrencyUnit();
    }

    public static String getDisplayBalance() {
        return getFormatted();
    }
}
