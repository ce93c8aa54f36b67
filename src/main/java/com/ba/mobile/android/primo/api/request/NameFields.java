/*
 * Adds optional first and last names, set through setters, to the identity parameters built by
 * ApiRequest.
 */
package com.ba.mobile.android.primo.api.request;

import com.ba.mobile.android.primo.api.account2.AccountProfile;

import java.util.Map;

import org.json.JSONObject;

public class NameFields extends ApiRequest {
    private static final String TAG = NameFields.class.getSimpleName();

    /**Parameter Descriptions
     @first_name: User's first name
     @last_name: User's last name
     */
    private String first_name, last_name;

    public NameFields() {super(TAG);}

    @Override
    public Map<String, String> getParameters(AccountProfile accountProfile) throws Throwable {
        Map<String, String> map = super.getParameters(accountProfile);

        // Each name is checked on its own, and one with fewer than two characters is dropped
        // silently. For example, "Al" with "B" sends only first_name.
        if(first_name!=null && first_name.length()>=2)
            map.put("first_name",first_name);
        if(last_name!=null && last_name.length()>=2)
            map.put("last_name",last_name);

        return map;
    }

    @Override
    public JSONObject getParameters(Object object) throws Throwable {
        JSONObject json = super.getParameters(object);

        if(first_name!=null && first_name.length()>=2)
            json.put("first_name",first_name);
        if(last_name!=null && last_name.length()>=2)
            json.put("last_name",last_name);

        return json;
    }

    /**
     * Setters store values unchecked. Length is tested only when parameters are built, so the
     * setters must be called before getParameters.
     */
    public void setFirst_name(String first_name) {
        this.first_name = first_name;
    }

    public void setLast_name(String last_name) {
        this.last_name = last_name;
    }
}
