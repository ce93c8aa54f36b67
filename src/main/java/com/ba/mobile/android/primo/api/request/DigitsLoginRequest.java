/*
 * Holds two required values, digits_oauth and digits_url, and writes them out in four ways. The
 * getParameters overloads add them to the ApiRequest base parameters as a map or a JSONObject,
 * while the create-account methods put them alone into a fresh map or JSONObject. Every path
 * applies the same null checks in the same order, oauth first, calling logDAndTrow for whichever
 * value is missing.
 */
package com.ba.mobile.android.primo.api.request;

import com.ba.mobile.android.primo.api.account2.AccountProfile;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DigitsLoginRequest extends ApiRequest {
    private static final String TAG = "cd";
    private String digits_oauth;
    private String digits_url;


    public DigitsLoginRequest(String oauth, String url) {
        super(TAG);
        this.digits_oauth = oauth;
        this.digits_url = url;
    }

    @Override
    public Map<String, String> getParameters(AccountProfile accountProfile) throws Throwable {
        Map<String, String> params = super.getParameters(accountProfile);
        if (digits_oauth != null)
            params.put("digits_oauth", digits_oauth);
        else
            logDAndTrow("Digits oauth must be entered!");

        if (digits_url != null)
            params.put("digits_url", digits_url);
        else
            logDAndTrow("Digits url must be entered!");
        return params;
    }

    @Override
    public JSONObject getParameters(Object params) throws Throwable {
        JSONObject p = super.getParameters(params);
        if (digits_oauth != null)
            p.put("digits_oauth", digits_oauth);
        else
            logDAndTrow("Digits oauth must be entered!");

        if (digits_url != null)
            p.put("digits_url", digits_url);
        else
            logDAndTrow("Digits url must be entered!");
        return p;
    }

    /**
     * Unlike getParameters, this starts from an empty HashMap, so no base parameters or
     * AccountProfile data are included and only the two digits values are sent.
     */
    public Map<String, String> getCreateAccountParameters() throws Throwable {
        Map<String, String> params = new HashMap<String, String>();
        if (digits_oauth != null)
            params.put("digits_oauth", digits_oauth);
        else
            logDAndTrow("Digits oauth must be entered!");

        if (digits_url != null)
            params.put("digits_url", digits_url);
        else
            logDAndTrow("Digits url must be entered!");
        return params;
    }

    /**
     * JSON counterpart of getCreateAccountParameters: a new JSONObject holding only digits_oauth
     * and digits_url, without the ApiRequest base fields.
     */
    public JSONObject getCreateAccountJson() throws Throwable {
        JSONObject p = new JSONObject();
        if (digits_oauth != null)
            p.put("digits_oauth", digits_oauth);
        else
            logDAndTrow("Digits oauth must be entered!");

        if (digits_url != null)
            p.put("digits_url", digits_url);
        else
            logDAndTrow("Digits url must be entered!");
        return p;
    }
}
