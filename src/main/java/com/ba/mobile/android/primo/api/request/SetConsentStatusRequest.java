/*
 * Adds a consent name and its status to the identity parameters. The consent is required, and the
 * status is always sent.
 */
package com.ba.mobile.android.primo.api.request;

import com.ba.mobile.android.primo.api.account2.AccountProfile;

import java.util.Map;

import org.json.JSONObject;

public class SetConsentStatusRequest extends ApiRequest {
    private static final String TAG = SetConsentStatusRequest.class.getSimpleName();
    private String consent;
    private boolean status;

    /**
     * Both values are fixed here, and there are no setters to change them.
     */
    public SetConsentStatusRequest(String consent, boolean status) {
        super(TAG);

        this.consent = consent;
        this.status = status;
    }

    @Override
    public Map<String, String> getParameters(AccountProfile accountProfile) throws Throwable {
        Map<String, String> map = super.getParameters(accountProfile);

        // A null or empty consent throws after the identity fields were built, so nothing is
        // returned.
        if (consent != null && !consent.isEmpty())
            map.put("consent", consent);
        else
            logDAndTrow("Consent need to be entered!");

        // The boolean becomes the string "1" or "0", the same encoding the other flag requests in
        // this package use.
        if (status) {
            map.put("status", "1");
        } else {
            map.put("status", "0");
        }
        return map;
    }

    @Override
    public JSONObject getParameters(Object object) throws Throwable {
        JSONObject json = super.getParameters(object);

        if (consent != null && !consent.isEmpty())
            json.put("consent", consent);
        else
            logDAndTrow("Consent need to be entered!");

        if (status) {
            json.put("status", "1");
        } else {
            json.put("status", "0");
        }

        return json;
    }
}
