/*
 * Adds an optional size to the base ApiRequest parameters, as a map or as JSON.
 */
package com.ba.mobile.android.primo.api.request;

import com.ba.mobile.android.primo.api.account2.AccountProfile;

import java.util.Map;

import org.json.JSONObject;

public class GetProfileImageRequest extends ApiRequest{
	private static final String TAG = "aa";

	private int size;

	public GetProfileImageRequest() {
		super(TAG);
	}

	@Override
	public Map<String, String> getParameters(AccountProfile session)
			throws Throwable {
		Map<String, String> params = super.getParameters(session);

		// Only the values 0 and 1 are sent. For example, a size of 2 leaves the key out, so only
		// the base parameters go out.
		if (size == 0 || size == 1)
			params.put("size", ""+size);

		return params;
	}

	@Override
	public JSONObject getParameters(Object session) throws Throwable {
		JSONObject params = super.getParameters(session);

		if (size == 0 || size == 1)
			params.put("size", size);

		return params;
	}

}
