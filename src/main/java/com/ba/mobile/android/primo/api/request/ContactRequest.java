/*
 * Builds the parameters of a request about a single contact in two forms, a string map for an
 * account profile and a JSON object for an arbitrary parameter. Both start from the ApiRequest
 * result, add the required contact_login_name, and add size only when it is 0 or 1.
 */
package com.ba.mobile.android.primo.api.request;

import java.util.Map;

import org.json.JSONObject;

import com.ba.mobile.android.primo.api.account2.AccountProfile;

public class ContactRequest extends ApiRequest {
    private static final String TAG = "t";

    private String contact_login_name;
    private int size;


    public ContactRequest(int size, String contact_login_name) {
        super(TAG);
        this.size = size;
        this.contact_login_name = contact_login_name;
    }

    @Override
    public Map<String, String> getParameters(AccountProfile accountProfile) throws Throwable {
        Map<String, String> map = super.getParameters(accountProfile);

        // A null or empty name is handed to logDAndTrow instead of being added.
        if(this.contact_login_name != null && ! this.contact_login_name.isEmpty()){
            map.put("contact_login_name", this.contact_login_name);
        } else {
            logDAndTrow("Contact login name need to be entered!");
        }

        // size works as a flag. 0 or 1 is sent as text, e.g. "1", while any other value such as 5
        // is left out.
        if(this.size == 0 || this.size == 1) {
            map.put("size", ""+this.size);
        }

        return map;
    }

    @Override
    public JSONObject getParameters(Object param) throws Throwable {
        JSONObject jsonObject = super.getParameters(param);

        if(this.contact_login_name != null && ! this.contact_login_name.isEmpty()){
            jsonObject.put("contact_login_name", this.contact_login_name);
        } else {
            logDAndTrow("Contact login name need to be entered!");
        }

        if(this.size == 0 || this.size == 1) {
            // The JSON form stores size as a number rather than as text.
            jsonObject.put("size", this.size);
        }

        return jsonObject;
    }
}
