/*
 * Adds a refresh token to the base request parameters under the key refresh_token, as a map or as
 * JSON.
 */
package com.ba.mobile.android.primo.api.request;

import java.util.Map;

import org.json.JSONObject;

import com.ba.mobile.android.primo.api.account2.AccountProfile;

public class RefreshTokenRequest extends ApiRequest {
	
	private static final String TAG = "at";
	private String refresh_token;
	
	public RefreshTokenRequest(String token) {
		super(TAG);
		this.refresh_token = token;
	}
	
	/**
	 * The argument is named disposable here, but it is the account profile and is passed on to the
	 * base unchanged.
	 */
	@Override
	public Map<String, String> getParameters(AccountProfile disposable) throws Throwable {
		Map<String,String> params = super.getParameters(disposable);
		if ( refresh_token != null && refresh_token.trim().length()>=0){
			params.put("refresh_token", refresh_token);				
		} else {
			logDAndTrow("Refresh token need to be entered!");
		}
		return params;
	}
	
	@Override
	public JSONObject getParameters(Object disposable) throws Throwable {
        JSONObject params = super.getParameters(disposable);
		if ( refresh_token != null && refresh_token.trim().length()>=0){
			params.put("refresh_token", refresh_token);
		} else {
			logDAndTrow("Refresh token need to be entered!");
		}
        return params;
	}

}
