/*
 * Callback that reports only whether a notification operation succeeded or failed.
 */
package com.ba.mobile.android.primo.api.gcm.notifications;

public interface NotificationCallback {
    public void onSuccess();

    public void onError();
}
