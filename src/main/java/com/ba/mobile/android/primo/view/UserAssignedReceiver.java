/*
 * Lets subclasses react to the local "user assigned" broadcast by calling onUserAssigned.
 * Registration goes through the application context's LocalBroadcastManager and is held in one
 * field, so registering twice is a no-op and unregister must be called to stop delivery.
 */
package com.ba.mobile.android.primo.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.ba.mobile.android.primo.PrimoApplication;

public abstract class UserAssignedReceiver {

    private UserAssignedBroadcastReceiver receiver;

    /**
     * Returns early when a receiver is already registered, so each object has at most one active
     * receiver.
     */
    protected void registerUserAssignedReceiver(){

        if (receiver != null){
            return;
        }
        receiver = new UserAssignedBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("com.primo.mobile.android.app.onUserDidAssigned");

        LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).registerReceiver(receiver, intentFilter);

    }

    public void unregisterUserAssignedReceiver(){
        if (receiver == null){
            return;
        }
        LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).unregisterReceiver(receiver);
        // Clearing the field lets a later registerUserAssignedReceiver call register again.
        receiver = null;
    }

    protected abstract void onUserAssigned();

    private class UserAssignedBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Re-checks the action before calling the subclass hook.
            if (intent.getAction().equals("com.primo.mobile.android.app.onUserDidAssigned")) {
                onUserAssigned();
            }
        }
    }
}
