/*
 * At start, opens the VPN preparation activity with APP_START only when the library is packaged,
 * the user's connect preference is on, and the tunnel flag is off.
 */
package com.belmelio.zero;

import android.content.Context;

import com.belmelio.sdk.core.SdkCore;
import com.belmelio.sdk.core.util.Preferences;
import com.belmelio.zero.activities.PrepareVpnActivity;
import com.belmelio.zero.events.ConnectionReason;

/**
 * Brings the zero-rating VPN back when the app starts, if the user had it connected.
 */
public final class ZeroManager {

    /**
     * MainFragment uses the same key strings: it writes the first as the user's choice and reads
     * the second to learn whether the tunnel is up.
     */
    static final String IS_CONNECTED_PREF = "com.belmelio.zero.IS_CONNECTED_PREF";
    static final String IS_VPN_CONNECTED = "com.belmelio.zero.IS_VPN_CONNECTED";

    private ZeroManager() {
    }

    public static void start() {
        if (ZeroConfig.isEnabled() && Preferences.getBoolean(IS_CONNECTED_PREF, false)
                && !Preferences.getBoolean(IS_VPN_CONNECTED, false)) {
            Context context = SdkCore.getInstance().getContext();
            context.startActivity(PrepareVpnActivity.createIntent(ConnectionReason.APP_START, context));
        }
    }
}
