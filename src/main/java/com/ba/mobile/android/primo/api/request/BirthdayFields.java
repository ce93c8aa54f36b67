/*
 * Adds an optional birthday, given at construction, to the identity parameters built by
 * ApiRequest.
 */
package com.ba.mobile.android.primo.api.request;

import com.ba.mobile.android.primo.api.account2.AccountProfile;

import java.util.Map;

import org.json.JSONObject;

public class BirthdayFields extends ApiRequest {
    private static final String TAG = BirthdayFields.class.getSimpleName();

    /**Parameter Descriptions
     @birthday: User's birthday
     */
    private String birthday;

    public BirthdayFields(String birthday) {
        super(TAG);

        this.birthday = birthday;
    }

    @Override
    public Map<String, String> getParameters(AccountProfile accountProfile) throws Throwable {
        // The base identity checks run first and can throw before the birthday is looked at.
        Map<String, String> map = super.getParameters(accountProfile);

        // Only null is left out. No format or length is checked, so any other string, even an
        // empty one, is sent as is.
        if(birthday!=null)
            map.put("birthday",birthday);

        return map;
    }

    @Override
    public JSONObject getParameters(Object object) throws Throwable {
        JSONObject json = super.getParameters(object);

        if(birthday!=null)
            json.put("birthday",birthday);

        return json;
    }
}
