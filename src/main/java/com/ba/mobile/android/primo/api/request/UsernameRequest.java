/*
 * Sends a username plus an optional language and the InstanceID value held in aiid, as a string
 * map or a JSONObject, starting from an empty container rather than superclass parameters.
 */
package com.ba.mobile.android.primo.api.request;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.api.account2.AccountProfile;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UsernameRequest extends ApiRequest
{
	private static final String TAG = "cf";
	private String username, language, aiid;
	
	public UsernameRequest(String username, String language)
	{
		super(TAG);
		this.username = username;
		this.language = language;
		// The value is fetched once at construction from Google Play services InstanceID, so every
		// getParameters call on this object sends the same aiid.
		this.aiid = com.google.android.gms.iid.InstanceID.getInstance(PrimoApplication.getInstance()).getId();
	}
	
	@Override
	public Map<String, String> getParameters(AccountProfile ap) throws Throwable
	{
		Map<String, String> params = new HashMap<>();
		
		if ( this.username != null ){
			params.put("username", this.username);
		}else{
			logDAndTrow("Username need to be entered!");
		}
		if ( this.language != null ){
			params.put("language", this.language);
		}
		// A null or empty aiid and a null language are simply left out; only a null username
		// fails.
		if ( this.aiid != null && !this.aiid.isEmpty() ){
			params.put("aiid", this.aiid);
		}
		return params;
	}
	
	@Override
	public JSONObject getParameters(Object ap) throws Throwable
	{
		JSONObject params = new JSONObject();
		
		if ( this.username != null ){
			params.put("username", this.username);
		}else{
			logDAndTrow("Username need to be entered!");
		}
		if ( this.language != null ){
			params.put("language", this.language);
		}
		if ( this.aiid != null && !this.aiid.isEmpty() ){
			params.put("aiid", this.aiid);
		}
		return params;
	}
}
