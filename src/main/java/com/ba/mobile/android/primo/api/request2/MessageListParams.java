/*
 * Builds a query naming the message fields to return, including source, data URL, length, status,
 * caller name, timestamps and transcript.
 */
package com.ba.mobile.android.primo.api.request2;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageListParams {

    public MessageListParams() {}

    public JSONObject getParameters() throws JSONException {
        JSONObject params = new JSONObject();

        params.put("fields", "source,id,messageDataUrl,length,created,status,callerName,updated,transcript");

        return params;
    }

}
