/*
 * Stores both flags as the strings "true" or "false" under fixed keys and parses them again on
 * every read.
 */
package com.belmelio.datarewards;

import com.belmelio.sdk.core.util.Preferences;

/**
 * DataRewards settings kept in the SDK preferences, so every instance sees the same values.
 */
public class DataRewardsImpl implements DataRewards {

    private static final String COMPACT_LAYOUT = "mgen_compact_layout";
    private static final String NOTIFICATIONS = "mgen_show_notifications";

    @Override
    public DataRewards enableCompactLayout(boolean enableCompactLayout) {
        Preferences.putString(COMPACT_LAYOUT, String.valueOf(enableCompactLayout));
        return this;
    }

    @Override
    public boolean showNotifications() {
        // Only a stored "false" turns notifications off; a missing value, or any other value,
        // keeps them on.
        return !"false".equals(Preferences.getString(NOTIFICATIONS, "true"));
    }

    @Override
    public DataRewards notifications(boolean show) {
        Preferences.putString(NOTIFICATIONS, String.valueOf(show));
        return this;
    }

    @Override
    public Boolean isCompactLayoutEnabled() {
        String value = Preferences.getString(COMPACT_LAYOUT, "");
        // Empty means the flag was never set and gives null, so callers can apply their own
        // default; other values are parsed the way Boolean.valueOf parses them.
        return value.isEmpty() ? null : Boolean.valueOf(value);
    }
}
