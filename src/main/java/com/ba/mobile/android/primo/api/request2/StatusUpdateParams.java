/*
 * Holds a status and an id plus a silent flag that starts as true; getParameters returns null, so
 * none of them reach JSON here.
 */
package com.ba.mobile.android.primo.api.request2;

import org.json.JSONObject;

public class StatusUpdateParams {
    private Integer status;
    private Integer id;
    private Boolean silent = true;

    public StatusUpdateParams(Integer status, Integer id) {
        this.status = status;
        this.id = id;
    }

    public JSONObject getParameters() {
        return null;
    }
}
