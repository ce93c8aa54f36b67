/*
 * Wraps a single Integer greeting id; getParameters returns null rather than a JSON body.
 */
package com.ba.mobile.android.primo.api.request2;

import org.json.JSONObject;

public class GreetingIdParams {
    private Integer id;

    public GreetingIdParams(Integer id) {
        this.id = id;
    }

    public JSONObject getParameters() {
        return null;
    }
}
