/*
 * A notification payload whose data is a single PpsMessage with sender, time and sdp, read through
 * getData.
 */
package com.ba.mobile.android.primo.api.pps.payload;

import com.ba.mobile.android.primo.api.gcm.notifications.NotificationPayload;

import org.json.JSONObject;

public class CallNotification extends NotificationPayload {
    private static final String TAG = "c";

    private PpsMessage data;

    public PpsMessage getData() {
        return data;
    }

    @Override
    public JSONObject makeJsonObject() {
        return null;
    }
}
