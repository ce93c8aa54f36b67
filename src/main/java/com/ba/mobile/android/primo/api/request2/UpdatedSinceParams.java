/*
 * Holds an updatedSince long given at construction; getParameters returns null, so no JSON is
 * built from it.
 */
package com.ba.mobile.android.primo.api.request2;

import org.json.JSONObject;

public class UpdatedSinceParams {
    private long updatedSince;

    public UpdatedSinceParams(long updatedSince) {
        this.updatedSince = updatedSince;
    }

    public JSONObject getParameters() {
        return null;
    }
}
