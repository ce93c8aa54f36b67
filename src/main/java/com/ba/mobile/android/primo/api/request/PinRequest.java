/*
 * Adds a single required pin value to the ApiRequest base parameters, in map or JSONObject form. A
 * null pin leads to logDAndTrow instead of an entry.
 */
package com.ba.mobile.android.primo.api.request;

import com.ba.mobile.android.primo.api.account2.AccountProfile;

import java.util.Map;

import org.json.JSONObject;

public class PinRequest extends ApiRequest {
    private static final String TAG = "ce";
    private String pin;


    public PinRequest(String pin) {
        super(TAG);
        this.pin = pin;
    }

    @Override
    public Map<String, String> getParameters(AccountProfile accountProfile) throws Throwable {
        Map<String, String> params = super.getParameters(accountProfile);
        // Only null is checked, so an empty string is still sent as the pin.
        if (pin != null)
            params.put("pin", pin);
        else
            logDAndTrow("PIN must be entered!");
        return params;
    }

    @Override
    public JSONObject getParameters(Object params) throws Throwable {
        JSONObject p = super.getParameters(params);
        if (pin != null)
            p.put("pin", pin);
        else
            logDAndTrow("PIN must be entered!");
        return p;
    }
}
