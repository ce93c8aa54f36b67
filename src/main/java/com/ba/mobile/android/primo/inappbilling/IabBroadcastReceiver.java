/*
 * Lets callers react to a broadcast through a parameterless callback without seeing the Context or
 * Intent.
 */
package com.ba.mobile.android.primo.inappbilling;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Forwards every received broadcast to the given listener. */
public class IabBroadcastReceiver extends BroadcastReceiver {
    private final Callback listener;

    public IabBroadcastReceiver(final Callback listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null listener is allowed and makes each broadcast a no-op.
        if (listener != null) {
            listener.onBroadcast();
        }
    }

    public interface Callback {
        void onBroadcast();
    }

}
