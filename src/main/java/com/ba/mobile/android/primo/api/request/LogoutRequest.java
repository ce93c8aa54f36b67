/*
 * Adds the given login token to the base ApiRequest parameters for logout.
 */
package com.ba.mobile.android.primo.api.request;

import com.ba.mobile.android.primo.api.account2.AccountProfile;

import java.util.Map;

import org.json.JSONObject;

public class LogoutRequest extends ApiRequest {
	private static final String TAG = "aq";

	private String loginToken;

	public LogoutRequest(String loginToken) {
		super(TAG);
		this.loginToken = loginToken;
	}

	@Override
	public Map<String, String> getParameters(AccountProfile session) throws Throwable {
		Map<String, String> params = super.getParameters(session);

		params.put("login_token", loginToken);

		return params;
	}

	@Override
	public JSONObject getParameters(Object session) throws Throwable {
		JSONObject params = super.getParameters(session);
		
		// The token is put without a null check. For a null token, org.json removes the key rather
		// than storing a null value.
		params.put("login_token", loginToken);
		
		return params;
	}
}
