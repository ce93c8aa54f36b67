/*
 * Forwards connectivity broadcasts to PrimoApplication.onNetworkChange, except when the
 * application reports a scheduled job or the intent carries no extras; in those cases it only
 * logs.
 */
package com.ba.mobile.android.primo.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.account.LogManager;

public class NetworkStateReceiver extends BroadcastReceiver {
    private static final String TAG = "c";

    @Override
    public void onReceive(Context context, Intent intent) {
        // While isJobScheduled is true, network changes are handled elsewhere, so this receiver
        // returns before doing anything.
        if (PrimoApplication.getInstance().isJobScheduled()) {
            logMessage("We are looking networks state on different way for Lollipop or above ");
            return;
        }
        if ((intent == null || intent.getExtras() == null)) {
            logMessage("INTERNET intent is null or those not have extras ");
            return;
        }


        // The NetworkInfo extra is read only for logging, e.g. "Network WIFI connected"; a missing
        // or disconnected network still reaches onNetworkChange.
        if (intent != null && intent.getExtras() != null) {
            NetworkInfo ni = (NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
            if (ni != null && ni.getState() == NetworkInfo.State.CONNECTED) {
                logMessage("Network " + ni.getTypeName() + " connected");
            }
        }

        // The whole intent is passed on, not just the NetworkInfo.
        PrimoApplication.getInstance().onNetworkChange(intent);

    }

    private void logMessage(String message) {
        LogManager.getInstance().logEntry(3, -1, TAG, message);
    }
}
