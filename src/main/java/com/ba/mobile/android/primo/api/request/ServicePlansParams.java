/*
 * Adds optional type and subtype filters to the base ApiRequest parameters, as a map or as JSON.
 */
package com.ba.mobile.android.primo.api.request;

import com.ba.mobile.android.primo.api.account2.AccountProfile;

import java.util.Map;

import org.json.JSONObject;

public class ServicePlansParams extends ApiRequest {
	private static final String TAG = "ag";

	private String type;
	private String subtype;

	public ServicePlansParams(String type, String subtype) {
		super(TAG);
		this.type = type;
		this.subtype = subtype;
	}

	@Override
	public Map<String, String> getParameters(AccountProfile session) throws Throwable {
		Map<String, String> params = super.getParameters(session);
		
		// Each filter is independent and only null is skipped. An empty string is still sent, and
		// no combination is reported as an error.
		if (type != null)
			params.put("type", type);
		
		if (subtype != null)
			params.put("subtype", subtype);
		
		return params;
	}

	@Override
	public JSONObject getParameters(Object session) throws Throwable {
		JSONObject params = super.getParameters(session);
		
		if (type != null)
			params.put("type", type);
		
		if (subtype != null)
			params.put("subtype", subtype);
		
		return params;
	}

}
