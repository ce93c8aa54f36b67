/*
 * Maps a configured currency name to one of two units, each with a fixed label and symbol.
 */
package com.belmelio.datarewards;

import android.content.Context;

/**
 * The unit rewards are counted in, named by the configuration's currency display name.
 */
public enum CurrencyType {
    MB("MB", "MB"),
    CENTS("Cents", "¢");

    private final String label;
    private final String unit;

    CurrencyType(String label, String unit) {
        this.label = label;
        this.unit = unit;
    }

    /** @return the type whose label matches the name, ignoring case; MB when none does */
    public static CurrencyType from(Context context, String name) {
        for (CurrencyType type : values()) {
            // Matches either the label or the constant name, so "cents", "Cents" and "CENTS" all
            // give CENTS. A null or unknown name matches nothing and falls through to MB.
            if (type.label.equalsIgnoreCase(name) || type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return MB;
    }

    public String getLabel(Context context) {
        return label;
    }

    public String getUnit(Context context) {
        return unit;
    }
}
