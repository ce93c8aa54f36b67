/*
 * Builds the parameters for a product list request: an optional group filter and a preferred
 * language, added to the base ApiRequest parameters as a map or as JSON. The language comes from
 * the session's user when one is set, otherwise from the device locale.
 */
package com.ba.mobile.android.primo.api.request;

import com.ba.mobile.android.primo.api.account2.AccountProfile;

import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class GetServiceProductsRequest extends ApiRequest {
	private static final String TAG = "ah";

    private String group;

	/**
	 * The type argument is stored as the group filter.
	 */
	public GetServiceProductsRequest(String type) {
		super(TAG);
        this.group=type;
    }

	@Override
	public Map<String, String> getParameters(AccountProfile session) throws Throwable {
		Map<String, String> params = super.getParameters(session);

        // A null or empty group leaves the key out.
        if (group != null && !group.isEmpty())
            params.put("group", group);

        // A null session, user or stored language falls back to the locale's language code in
        // upper case, so a device set to en sends EN.
        if(session != null && session.getUser() != null && session.getUser().getPreferred_language() !=null)
            params.put("preferred_language",session.getUser().getPreferred_language());
        else
            params.put("preferred_language",Locale.getDefault().getLanguage().toUpperCase());

        return params;
	}

	@Override
	public JSONObject getParameters(Object session) throws Throwable {
		JSONObject params = super.getParameters(session);
		// A non-null session of another type throws ClassCastException. A null session casts
		// without error and takes the locale fallback.
		AccountProfile session1 = (AccountProfile)session;

        if (group != null && !group.isEmpty())
            params.put("group", group);

        if(session1 != null && session1.getUser() != null && session1.getUser().getPreferred_language() !=null)
            params.put("preferred_language",session1.getUser().getPreferred_language());
        else
            params.put("preferred_language",Locale.getDefault().getLanguage().toUpperCase());

        return params;
	}
}
