/*
 * Builds a fixed contact list query asking only for the id, greetingId and displayName fields of
 * contacts with contactType 3.
 */
package com.ba.mobile.android.primo.api.request2;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactListParams {

    public ContactListParams() {}

    public JSONObject getParameters() throws JSONException {
        JSONObject params = new JSONObject();

        params.put("fieldList", "id,greetingId,displayName");
        params.put("contactType", 3);

        return params;
    }
}
