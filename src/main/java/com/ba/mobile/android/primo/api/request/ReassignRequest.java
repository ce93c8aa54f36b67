/*
 * Adds a required reassign flag, encoded as the string "1" or "0", to the ApiRequest parameters in
 * both the map form and the JSON form.
 */
package com.ba.mobile.android.primo.api.request;

import java.util.Map;

import org.json.JSONObject;

import com.ba.mobile.android.primo.api.account2.AccountProfile;

public class ReassignRequest extends ApiRequest {

    private static final String TAG = "n";

    private boolean reassign;

    public ReassignRequest(boolean reassign) {
        super(TAG);
        this.reassign = reassign;
    }

    @Override
    public Map<String, String> getParameters(AccountProfile accountProfile) throws Throwable {

        Map<String, String> map = super.getParameters(accountProfile);
        // The flag is always sent, so false yields "0" rather than a missing key.
        map.put("reassign", reassign ? "1" : "0");
        return map;
    }

    @Override
    public JSONObject getParameters(Object param) throws Throwable {

        JSONObject jsonObject = super.getParameters(param);
        jsonObject.put("reassign", reassign ? "1" : "0");
        return jsonObject;
    }
}
