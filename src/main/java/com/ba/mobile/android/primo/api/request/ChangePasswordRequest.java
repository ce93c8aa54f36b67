/*
 * Carries an old and a new password and adds them to the parameters ApiRequest builds, in either a
 * string map or a JSONObject form. Both getParameters overloads start from the superclass result
 * and apply the same check to each password before adding it.
 */
package com.ba.mobile.android.primo.api.request;

import com.ba.mobile.android.primo.api.account2.AccountProfile;

import java.util.Map;

import org.json.JSONObject;

public class ChangePasswordRequest extends ApiRequest
{
	private static final String TAG = "f";
	private String old_password, new_password;
	
	public ChangePasswordRequest(String old_password, String new_password)
	{
		super(TAG);
		this.old_password = old_password;
		this.new_password = new_password;
	}

	@Override
	public Map<String, String> getParameters(AccountProfile ap) throws Throwable
	{
		Map<String, String> params = super.getParameters(ap);
		
		// A password passes when its trimmed length is at least 6, yet the untrimmed value is what
		// gets sent: " abc12 " trims to 5 characters and fails, while "abc123 " passes and is sent
		// with its trailing space.
		if ( this.old_password != null && this.old_password.trim().length() >= 6 ){
			params.put("old_password", this.old_password);
		}else{
			logDAndTrow("Old password need to be entered!");
		}
		if ( this.new_password != null && this.new_password.trim().length() >= 6 ){
			params.put("new_password", this.new_password);
		}else{
			logDAndTrow("New password need to be entered!");
		}
		return params;
	}
	
	@Override
	public JSONObject getParameters(Object ap) throws Throwable
	{
		JSONObject params = super.getParameters(ap);
		
		if ( this.old_password != null && this.old_password.trim().length() >= 6 ){
			params.put("old_password", this.old_password);
		}else{
			logDAndTrow("Old password need to be entered!");
		}
		if ( this.new_password != null && this.new_password.trim().length() >= 6 ){
			params.put("new_password", this.new_password);
		}else{
			logDAndTrow("New password need to be entered!");
		}
		return params;
	}
}
