/*
 * Base type for notification payloads: subclasses set the type and wcw_id fields and build their
 * own JSON through makeJsonObject.
 */
package com.ba.mobile.android.primo.api.gcm.notifications;

import org.json.JSONObject;

/**
 *
 * Base class for notification payload
 */
public abstract class NotificationPayload {
    private static final String TAG = "";
    public String type;
    protected String wcw_id;

    public String getType() {
        return type;
    }

    public abstract JSONObject makeJsonObject();

    public String getWcw_id() {
        return wcw_id;
    }
}
