/*
 * A notification payload holding a list of PpsMessage entries, each with sender, time and sdp,
 * handed back as is by getData.
 */
package com.ba.mobile.android.primo.api.pps.payload;

import com.ba.mobile.android.primo.api.gcm.notifications.NotificationPayload;

import java.util.List;

import org.json.JSONObject;

public class MissedCallNotification extends NotificationPayload {
    private static final String TAG = "f";

    private List<PpsMessage> data;

    public List<PpsMessage> getData() {
        return data;
    }

    @Override
    public JSONObject makeJsonObject() {
        return null;
    }
}
