/*
 * Adds an optional gender, fixed at construction, to the identity parameters built by ApiRequest.
 */
package com.ba.mobile.android.primo.api.request;

import com.ba.mobile.android.primo.api.account2.AccountProfile;

import java.util.Map;

import org.json.JSONObject;

public class GenderFields extends ApiRequest {
    private static final String TAG = GenderFields.class.getSimpleName();

    /**Parameter Descriptions
     @gender: User's gender
     */
    private String gender;

    public GenderFields(String gender) {
        super(TAG);

        this.gender = gender;
    }

    @Override
    public Map<String, String> getParameters(AccountProfile accountProfile) throws Throwable {
        Map<String, String> map = super.getParameters(accountProfile);

        // Only null is skipped. Any other string, including an empty one, is sent unchecked, and
        // with no setter the constructor value cannot change.
        if(gender!=null)
            map.put("gender",gender);

        return map;
    }

    @Override
    public JSONObject getParameters(Object object) throws Throwable {
        JSONObject json = super.getParameters(object);

        if(gender!=null)
            json.put("gender",gender);

        return json;
    }
}
