/*
 * Adds the user's email, set through setEmail, to the identity parameters when it matches
 * Android's email pattern.
 */
package com.ba.mobile.android.primo.api.request;

import android.util.Patterns;

import com.ba.mobile.android.primo.api.account2.AccountProfile;

import java.util.Map;

import org.json.JSONObject;

public class EmailFields extends ApiRequest {
    private static final String TAG = EmailFields.class.getSimpleName();

    /**Parameter Descriptions
     @email: User's email
     */
    private String email;

    public EmailFields() {
        super(TAG);
    }

    @Override
    public Map<String, String> getParameters(AccountProfile accountProfile) throws Throwable {
        Map<String, String> map = super.getParameters(accountProfile);

        // An email that is null or fails Patterns.EMAIL_ADDRESS is silently left out rather than
        // rejected, so the result holds only the identity fields. For example, "name@" is dropped.
        if (email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            map.put("email", email);
        }
        return map;
    }

    @Override
    public JSONObject getParameters(Object object) throws Throwable {
        JSONObject json = super.getParameters(object);

        if (email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            json.put("email", email);
        }
        return json;
    }

    public void setEmail(String email){
        this.email = email;
    }
}
