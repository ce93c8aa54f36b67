/*
 * Builds the parameters for a password reset from a single username. It starts from a new empty
 * map or JSON object, not the base parameters, so only the username key is sent.
 */
package com.ba.mobile.android.primo.api.request;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import com.ba.mobile.android.primo.api.account2.AccountProfile;

public class ResetPasswordRequest extends ApiRequest {

	private String username;

	private final static String TAG = "bb";
	
	public ResetPasswordRequest(String username) {
		super(TAG);			
		this.username = username;
	}

	@Override
	public Map<String, String> getParameters(AccountProfile accountProfile) throws Throwable {
		HashMap<String, String> hm = new HashMap<String, String>(); 
		// Only null and the exact empty string are rejected. A value made only of spaces passes
		// and is sent untrimmed.
		if (username != null && username.equals("") == false){
			hm.put("username", username);		
		}else{
			logDAndTrow("Username or Msisdn need to be entered!");
		}
				
		return hm;
	}

	@Override
	public JSONObject getParameters(Object disposable) throws Throwable {
		AccountProfile accountProfile = (AccountProfile)disposable;
		JSONObject jsonBody = new JSONObject(); 
		if (username != null && username.equals("") == false ){
			jsonBody.put("username", username);		
		}else{
			logDAndTrow("Username or Msisdn need to be entered!");
		}			
		return jsonBody;				
	}

}
