/*
 * Adds a referral token to the superclass parameters in map or JSONObject form.
 */
package com.ba.mobile.android.primo.api.request;

import com.ba.mobile.android.primo.api.account2.AccountProfile;

import java.util.Map;

import org.json.JSONObject;

public class ReferralRequest extends ApiRequest
{
	private static final String TAG = "i";
	private String referral_token;
	
	public ReferralRequest(String referral_token)
	{
		super(TAG);
		this.referral_token = referral_token;
	}

	@Override
	public Map<String, String> getParameters(AccountProfile ap) throws Throwable
	{
		Map<String, String> params = super.getParameters(ap);
		
		// The token is put without any check, so whatever the caller passed is forwarded.
		params.put("referral_token", referral_token);
		return params;
	}

	@Override
	public JSONObject getParameters(Object ap) throws Throwable
	{
		JSONObject params = super.getParameters(ap);
		
		// With a null token no key results here, since JSONObject.put with a null value removes
		// the mapping.
		params.put("referral_token", referral_token);
		return params;
	}
}
