/*
 * A notification payload type with no fields of its own beyond a log tag.
 */
package com.ba.mobile.android.primo.api.pps.payload;

import com.ba.mobile.android.primo.api.gcm.notifications.NotificationPayload;

import org.json.JSONObject;

public class PpsStatusEvent extends NotificationPayload {

    private static final String TAG = "a";

    @Override
    public JSONObject makeJsonObject() {
        return null;
    }

}
