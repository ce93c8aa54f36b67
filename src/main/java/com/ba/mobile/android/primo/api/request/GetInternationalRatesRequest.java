/*
 * Builds a single preferred_language parameter for a rates request, taken from the profile's user
 * when it is set and from the application's language otherwise. Neither form calls the base
 * getParameters, so no base parameters are added.
 */
package com.ba.mobile.android.primo.api.request;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.api.account2.AccountProfile;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GetInternationalRatesRequest extends ApiRequest {

    private static final String TAG = "x";

    public GetInternationalRatesRequest() {
        super(TAG);
    }

    @Override
    public Map<String, String> getParameters(AccountProfile accountProfile) {
        // Starts from an empty map instead of the base parameters.
        Map<String,String> params = new HashMap<>();
        // Falls back when the profile, its user or the user's language is null.
        if(accountProfile != null && accountProfile.getUser() != null && accountProfile.getUser().getPreferred_language() != null)
            params.put("preferred_language", accountProfile.getUser().getPreferred_language());
        else
            params.put("preferred_language", PrimoApplication.getInstance().getLanguage().toUpperCase());
        return params;
    }

    @Override
    public JSONObject getParameters(Object accountProfile) throws JSONException {
        JSONObject params = new JSONObject();
        // The argument must be an AccountProfile or null, otherwise this cast fails.
        AccountProfile profile = (AccountProfile)accountProfile;
        if(profile != null && profile.getUser() != null && profile.getUser().getPreferred_language() != null)
            params.put("preferred_language", profile.getUser().getPreferred_language());
        else
            params.put("preferred_language", PrimoApplication.getInstance().getLanguage().toUpperCase());
        return params;
    }
}
