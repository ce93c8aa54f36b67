package com.ba.mobile.android.primo.service;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.activity.UserActionActivity;

/**
 * Marks the current activity as having had its notification dismissed.
 */
public class NotificationDismissedReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Activity activity = PrimoApplication.getInstance().getCurrentActivity();
		LogManager.getInstance().logWithCodeError(1, -6, NotificationDismissedReceiver.class.getSimpleName(), "onReceive", null);
		// The current activity must be a UserActionActivity for the cast to succeed. With no
		// current UserActionActivity, the dismissal is only logged.
		if (activity instanceof UserActionActivity) {
			((UserActionActivity) activity).setNotificationDismissed(true);
		}
	}
	
}
