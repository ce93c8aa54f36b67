/*
 * Adds the social login provider to the ApiRequest base parameters under social_login_type, using
 * the enum constant's name(). Both the map and JSONObject forms are supported.
 */
package com.ba.mobile.android.primo.api.request;

import com.ba.mobile.android.primo.api.account2.AccountProfile;
import com.ba.mobile.android.primo.api.account2.SocialProvider;

import java.util.Map;

import org.json.JSONObject;

/**
 * This is a request that is for social login ONLY!!
 */
public class SocialLoginRequest extends ApiRequest {
	private static final String TAG = "by";
	/**
	 * Must be non-null by the time parameters are built, since name() is called on it directly in
	 * both overloads.
	 */
	private SocialProvider socialLoginType;

	public SocialLoginRequest(SocialProvider socialLoginType) {
		super(TAG);
		this.socialLoginType = socialLoginType;
	}

	@Override
	public Map<String, String> getParameters(AccountProfile accountProfile)
			throws Throwable {
		Map<String, String> params = super.getParameters(accountProfile);
		params.put("social_login_type", socialLoginType.name());

		return params;
	}

	@Override
	public JSONObject getParameters(Object params) throws Throwable {
		JSONObject p = super.getParameters(params);
		p.put("social_login_type", socialLoginType.name());
		return p;
	}

}
