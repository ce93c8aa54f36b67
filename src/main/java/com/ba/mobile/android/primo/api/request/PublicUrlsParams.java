/*
 * Sends no parameters. Both builders ignore the session and return empty containers, without
 * calling the superclass for the base ApiRequest parameters.
 */
package com.ba.mobile.android.primo.api.request;

import com.ba.mobile.android.primo.api.account2.AccountProfile;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PublicUrlsParams extends ApiRequest{

	private static final String TAG = "ab";

	public PublicUrlsParams() {
		super(TAG);
	}

	@Override
	public Map<String, String> getParameters(AccountProfile session) {
		Map<String, String> params = new HashMap<String, String>();

		return params;
	}

	@Override
	public JSONObject getParameters(Object session) {
		JSONObject params = new JSONObject();
		
		return params;
	}

}
