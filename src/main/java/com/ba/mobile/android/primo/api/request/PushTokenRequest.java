/*
 * Sends the ApiRequest base parameters plus, when one is available, the registration id held by
 * the GcmRegistrationManager singleton under the key pnt. The class keeps no state of its own, so
 * the id is read when parameters are built, not when the request object is created.
 */
package com.ba.mobile.android.primo.api.request;

import com.ba.mobile.android.primo.api.account2.AccountProfile;
import com.ba.mobile.android.primo.api.gcm.GcmRegistrationManager;

import java.util.Map;

import org.json.JSONObject;

public class PushTokenRequest extends ApiRequest {

    private static final String TAG = "bx";

    public PushTokenRequest() {
        super(TAG);
    }


    @Override
    public Map<String, String> getParameters(AccountProfile accountProfile) throws Throwable {
        Map<String, String> params = super.getParameters(accountProfile);
        // Add push token
        if (GcmRegistrationManager.getInstance().getRegistrationId() != null && !GcmRegistrationManager.getInstance().getRegistrationId().isEmpty())
            params.put("pnt", GcmRegistrationManager.getInstance().getRegistrationId());
        return params;
    }


    @Override
    public JSONObject getParameters(Object params) throws Throwable {
        JSONObject p = super.getParameters(params);
        // Add push token
        if (GcmRegistrationManager.getInstance().getRegistrationId() != null && !GcmRegistrationManager.getInstance().getRegistrationId().isEmpty())
            p.put("pnt", GcmRegistrationManager.getInstance().getRegistrationId());
        return p;
    }
}
