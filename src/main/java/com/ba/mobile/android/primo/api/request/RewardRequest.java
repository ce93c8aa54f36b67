/*
 * Adds a required reward value to the superclass parameters in either a string map or a
 * JSONObject.
 */
package com.ba.mobile.android.primo.api.request;

import com.ba.mobile.android.primo.api.account2.AccountProfile;

import java.util.Map;

import org.json.JSONObject;

public class RewardRequest extends ApiRequest
{
	private static final String TAG = "d";
	private String reward;
	
	public RewardRequest(String reward)
	{
		super(TAG);
		this.reward = reward;
	}

	@Override
	public Map<String, String> getParameters(AccountProfile ap) throws Throwable
	{
		Map<String, String> params = super.getParameters(ap);
		
		// Both null and the empty string count as missing; for example "" calls logDAndTrow and no
		// reward key is added.
		if ( this.reward != null && !this.reward.isEmpty() ){
			params.put("reward", this.reward);
		}else{
			logDAndTrow("Reward need to be entered!");
		}
		return params;
	}
	
	@Override
	public JSONObject getParameters(Object ap) throws Throwable
	{
		JSONObject params = super.getParameters(ap);
		
		if ( this.reward != null && !this.reward.isEmpty() ){
			params.put("reward", this.reward);
		}else{
			logDAndTrow("Reward need to be entered!");
		}
		return params;
	}
}
