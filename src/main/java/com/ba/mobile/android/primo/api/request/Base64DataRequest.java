/*
 * Sends the base parameters from ApiRequest plus an optional base64_data entry. The same entry can
 * be built as a string map or as a JSONObject.
 */
package com.ba.mobile.android.primo.api.request;

import com.ba.mobile.android.primo.api.account2.AccountProfile;

import java.util.Map;

import org.json.JSONObject;

public class Base64DataRequest extends ApiRequest {
	private static final String TAG = "bw";
	private String base64_data;

	public Base64DataRequest(String base64_data) {
		super(TAG);
		this.base64_data = base64_data;
	}

	@Override
	public Map<String, String> getParameters(AccountProfile accountProfile)
			throws Throwable {
		Map<String, String> params = super.getParameters(accountProfile);
		// A null payload is left out rather than rejected, so the request still goes out with only
		// the base parameters.
		if (base64_data != null)
			params.put("base64_data", base64_data);
		return params;
	}

	@Override
	public JSONObject getParameters(Object params) throws Throwable {
		JSONObject p = super.getParameters(params);
		if (base64_data != null)
			p.put("base64_data", base64_data);
		return p;
	}

}
