/*
 * Adds the user's preferred language, set through setPreferred_language, to the identity
 * parameters.
 */
package com.ba.mobile.android.primo.api.request;

import com.ba.mobile.android.primo.api.account2.AccountProfile;

import java.util.Map;

import org.json.JSONObject;

public class LanguageUpdateRequest extends ApiRequest {
    private static final String TAG = LanguageUpdateRequest.class.getSimpleName();

    /**Parameter Descriptions
     @preferred_language: The user's preferred language.
     */

    private String preferred_language;

    public LanguageUpdateRequest() {
        super(TAG);

    }

    @Override
    public Map<String, String> getParameters(AccountProfile accountProfile) throws Throwable {
        Map<String, String> map = super.getParameters(accountProfile);

        // A value shorter than two characters, such as "e", is left out without error. Any string
        // of two or more characters is sent as is, with no further check.
        if(preferred_language!=null && preferred_language.length()>=2)
            map.put("preferred_language",preferred_language);

        return map;
    }

    @Override
    public JSONObject getParameters(Object object) throws Throwable {
        JSONObject json = super.getParameters(object);

        if(preferred_language!=null && preferred_language.length()>=2)
            json.put("preferred_language",preferred_language);

        return json;
    }

    /**
     * The value is read only when parameters are built, so this must be called before
     * getParameters.
     */
    public void setPreferred_language(String preferred_language) {
        this.preferred_language = preferred_language;
    }
}
