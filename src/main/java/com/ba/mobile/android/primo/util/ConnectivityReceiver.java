/*
 * Forwards each broadcast it receives to one listener without reading the intent, so which events
 * arrive depends only on the filter it is registered with.
 */
package com.ba.mobile.android.primo.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ConnectivityReceiver extends BroadcastReceiver {
    public interface ConnectivityListener {
        void onConnectivityChanged();
    }

    private final ConnectivityListener listener;
    public ConnectivityReceiver(ConnectivityListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null) listener.onConnectivityChanged();
    }
}
