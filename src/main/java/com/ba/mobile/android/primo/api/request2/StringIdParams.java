/*
 * Holds one String id; getParameters returns null rather than a JSON body.
 */
package com.ba.mobile.android.primo.api.request2;

import org.json.JSONObject;

public class StringIdParams {
    private String id;

    public StringIdParams(String id) {
        this.id = id;
    }

    public JSONObject getParameters() {
        return null;
    }
}
