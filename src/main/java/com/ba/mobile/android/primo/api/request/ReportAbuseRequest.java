/*
 * Adds a contact login name and a reason to the base request parameters, in map and JSON form. The
 * login name is checked first, then the reason. Each is rejected only when null.
 */
package com.ba.mobile.android.primo.api.request;

import java.util.Map;

import org.json.JSONObject;

import com.ba.mobile.android.primo.api.account2.AccountProfile;

public class ReportAbuseRequest extends ApiRequest {

	private static final String TAG = "ax";
	// mandatory args
	private String contact_login_name;
	private String reason;

	protected ReportAbuseRequest() {
		super(null);
	}

	@Override
	public Map<String, String> getParameters( AccountProfile accountProfile) throws Throwable {
		Map<String,String> params = super.getParameters(accountProfile);
		if ( contact_login_name != null ){
			params.put("contact_login_name", contact_login_name);				
		}else{
			logDAndTrow("Contact login name  need to be entered!");
		}	
		
		// Only null is rejected, so an empty string is sent as an empty reason.
		if ( reason != null ){
			params.put("reason", reason);				
		}else {
			logDAndTrow("Reason  need to be entered!");
		}		
		
		return params;
	}
	
	@Override
	public JSONObject getParameters(Object disposable) throws Throwable {
		JSONObject params = super.getParameters(disposable);
		if ( contact_login_name != null ){
			params.put("contact_login_name", contact_login_name);					
		}else{
			logDAndTrow("Contact login name  need to be entered!");
		}
				
		if ( reason != null ){
			params.put("reason", reason);					
		}else {
			logDAndTrow("Reason  need to be entered!");
		}		
		
		return params;
	}
}
