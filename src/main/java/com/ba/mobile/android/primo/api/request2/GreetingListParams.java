/*
 * Builds the greeting list query for greetingType 3 with a fixed field list. If setId was given a
 * non-null value, an ids entry is added with it; for example, setId(7L) yields ids 7.
 */
package com.ba.mobile.android.primo.api.request2;

import org.json.JSONException;
import org.json.JSONObject;

public class GreetingListParams {
    private Long id;

    public GreetingListParams() {}

    public void setId(Long id) {
        this.id = id;
    }

    public JSONObject getParameters() throws JSONException {
        JSONObject params = new JSONObject();

        params.put("fields", "id,name,dataUrl,duration,lastUpdateTime");
        params.put("greetingType", 3);
        if (id != null) {
            params.put("ids", id);
        }

        return params;
    }
}
