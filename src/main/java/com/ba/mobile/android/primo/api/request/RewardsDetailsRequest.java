/*
 * Adds a required reward name to the base ApiRequest parameters, as a map or as JSON.
 */
package com.ba.mobile.android.primo.api.request;

import com.ba.mobile.android.primo.api.account2.AccountProfile;

import java.util.Map;

import org.json.JSONObject;

public class RewardsDetailsRequest extends ApiRequest {
	private static final String TAG = "ad";

	private String reward_name;

	public RewardsDetailsRequest(String reward_name) {
		super(TAG);
		this.reward_name = reward_name;
	}

	@Override
	public Map<String, String> getParameters(AccountProfile session)
			throws Throwable {
		Map<String, String> params = super.getParameters(session);

		// The name must contain at least one non-whitespace character. It is sent untrimmed, so "
		// gold " keeps its spaces, while "   " goes to logDAndTrow.
		if (reward_name != null
				&& !reward_name.trim().equalsIgnoreCase(""))
			params.put("reward_name", reward_name);
		else
			logDAndTrow("Reward name need to be entered!");

		return params;
	}

	@Override
	public JSONObject getParameters(Object session) throws Throwable {
		JSONObject params = super.getParameters(session);
		
		if (reward_name != null
				&& !reward_name.trim().equalsIgnoreCase(""))
			params.put("reward_name", reward_name);
		else
			logDAndTrow("Reward name need to be entered!");
		
		return params;
	}


}
