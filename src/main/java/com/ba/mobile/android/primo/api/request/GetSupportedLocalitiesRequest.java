/*
 * Sends only a preferred language, taken from the user profile or else from the device locale.
 */
package com.ba.mobile.android.primo.api.request;

import com.ba.mobile.android.primo.api.account2.AccountProfile;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GetSupportedLocalitiesRequest extends ApiRequest {
	private static final String TAG = "ai";

    public GetSupportedLocalitiesRequest() {
		super(TAG);
    }

	@Override
	public Map<String, String> getParameters(AccountProfile session) {
		// Starts from an empty map rather than the superclass parameters, so no base ApiRequest
		// fields are sent.
		Map<String, String> params = new HashMap<String, String>();

        // A null session, user or stored language leads to the locale fallback, so de becomes DE.
        if(session != null && session.getUser() != null && session.getUser().getPreferred_language() !=null)
            params.put("preferred_language",session.getUser().getPreferred_language());
        else
            params.put("preferred_language",Locale.getDefault().getLanguage().toUpperCase());

		return params;
	}

	@Override
	public JSONObject getParameters(Object session) throws JSONException {
        // Also starts empty and skips the base parameters.
        JSONObject params = new JSONObject();
        // A session of any other type throws ClassCastException; null passes through and gives the
        // locale fallback.
        AccountProfile session1 = (AccountProfile)session;

        if(session1 != null && session1.getUser() != null && session1.getUser().getPreferred_language() !=null)
            params.put("preferred_language",session1.getUser().getPreferred_language());
        else
            params.put("preferred_language",Locale.getDefault().getLanguage().toUpperCase());

        return params;
	}
}
