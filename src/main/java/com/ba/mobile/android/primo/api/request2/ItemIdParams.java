/*
 * Holds one Integer item id; getParameters returns null instead of building a JSON body.
 */
package com.ba.mobile.android.primo.api.request2;

import org.json.JSONObject;

public class ItemIdParams {
    private Integer id;

    public ItemIdParams(Integer id) {
        this.id = id;
    }

    public JSONObject getParameters() {
        return null;
    }
}
