/*
 * Collects registration details through setters after construction with a login token, then
 * validates and packs them as a string map or a JSONObject. Unlike most requests here, both
 * overloads start from an empty container instead of the superclass parameters, so only the keys
 * added below are present. Setters must be called before getParameters, since every field except
 * login_token starts null and each null field fails its check.
 */
package com.ba.mobile.android.primo.api.request;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.api.account2.AccountProfile;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RegisterRequest extends ApiRequest
{
	private static final String TAG = "h";
	/**
	 * All but login_token stay null until their setter runs; login_token must be non-null because
	 * getParameters calls replace on it.
	 */
	private String login_token, username, new_username, new_password, first_name, last_name, email;
	
	public RegisterRequest(String login_token)
	{
		super(TAG);
		this.login_token = login_token;
	}
	
	public void setUsername(String username)
	{
		this.username = username;
	}
	
	public void setNew_username(String new_username)
	{
		this.new_username = new_username;
	}
	
	public void setNew_password(String new_password)
	{
		this.new_password = new_password;
	}
	
	public void setFirst_name(String first_name)
	{
		this.first_name = first_name;
	}
	
	public void setLast_name(String last_name)
	{
		this.last_name = last_name;
	}
	
	public void setEmail(String email)
	{
		this.email = email;
	}

	@Override
	public Map<String, String> getParameters(AccountProfile ap) throws Throwable
	{
		// Each check below is independent; on failure logDAndTrow is called in place of that key's
		// put.
		Map<String, String> params = new HashMap<>();
		
		if ( this.username != null ){
			params.put("username", this.username);
		}else{
			logDAndTrow("Username need to be entered!");
		}
		// Length bounds are inclusive: a 4-character name fails, 5 and 20 pass, 21 fails; unlike
		// ChangePasswordRequest no trimming is done, so spaces count.
		if ( this.new_username != null && this.new_username.length() >= 5 && this.new_username.length() <= 20 ){
			params.put("new_username", this.new_username);
		}else{
			logDAndTrow("new_username need to be entered!");
		}
		// The password must be 6 to 24 characters inclusive, counted untrimmed.
		if ( this.new_password != null && this.new_password.length() >= 6 && this.new_password.length() <= 24 ){
			params.put("new_password", this.new_password);
		}else{
			logDAndTrow("new_password need to be entered!");
		}
		// First and last names need at least 2 characters and have no upper limit.
		if ( this.first_name != null && this.first_name.length() >= 2 ){
			params.put("first_name", this.first_name);
		}else{
			logDAndTrow("first_name need to be entered!");
		}
		if ( this.last_name != null && this.last_name.length() >= 2 ){
			params.put("last_name", this.last_name);
		}else{
			logDAndTrow("last_name need to be entered!");
		}
		if ( this.email != null ){
			params.put("email", this.email);
		}else{
			logDAndTrow("email need to be entered!");
		}
		// The language comes from the application singleton, not from a setter.
		params.put("preferred_language", PrimoApplication.getInstance().getLanguage());
		// unescape JSON-escaped slashes in the token
		params.put("login_token", this.login_token.replace("\\/", "/"));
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
		if ( this.new_username != null && this.new_username.length() >= 5 && this.new_username.length() <= 20 ){
			params.put("new_username", this.new_username);
		}else{
			logDAndTrow("new_username need to be entered!");
		}
		// the password is only validated here, not sent
		if ( this.new_password == null || this.new_password.length() < 6 || this.new_password.length() > 24 ){
			logDAndTrow("new_password need to be entered!");
		}
		if ( this.first_name != null && this.first_name.length() >= 2 ){
			params.put("first_name", this.first_name);
		}else{
			logDAndTrow("first_name need to be entered!");
		}
		if ( this.last_name != null && this.last_name.length() >= 2 ){
			params.put("last_name", this.last_name);
		}else{
			logDAndTrow("last_name need to be entered!");
		}
		if ( this.email != null ){
			params.put("email", this.email);
		}else{
			logDAndTrow("email need to be entered!");
		}
		params.put("preferred_language", PrimoApplication.getInstance().getLanguage());
		params.put("login_token", this.login_token.replace("\\/", "/"));
		return params;
	}
}
