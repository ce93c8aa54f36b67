/*
 * Turns a float amount into display text.
 */
package com.belmelio.datarewards.util;

import java.text.DecimalFormat;

/**
 * Formats reward amounts with at most two decimals, for example 1.5 as "1.5" and 2.0 as "2".
 */
public final class AmountFormatter {

    private AmountFormatter() {
    }

    public static String format(float amount) {
        // A new DecimalFormat is built on each call, so no instance is shared; the default locale
        // picks the decimal separator, and 0.25 gives "0.25".
        return new DecimalFormat("0.##").format(amount);
    }
}
