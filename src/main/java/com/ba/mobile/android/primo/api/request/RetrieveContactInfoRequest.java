/*
 * Identifies one contact for lookup, either by login name or by contact id. It adds that single
 * key to the base request parameters, as a map or as JSON.
 */
package com.ba.mobile.android.primo.api.request;

import java.util.Map;

import org.json.JSONObject;

import com.ba.mobile.android.primo.api.account2.AccountProfile;

public class RetrieveContactInfoRequest extends ApiRequest {
	private static final String TAG = "bc";
	
	private String contact_login_name;
	private String contact_id;
	
	/**
	 * Either argument may be null or empty as long as the other one is set.
	 */
	public RetrieveContactInfoRequest(String login_name, String contact_id) {
		super(TAG);
		this.contact_login_name = login_name;
		this.contact_id = contact_id;
	}

	@Override
	public Map<String, String> getParameters(AccountProfile accountProfile)  throws Throwable {
		Map<String,String> params = super.getParameters(accountProfile);
		
		// The login name takes priority. With ("bob","42") only contact_login_name is sent and the
		// id is dropped. The id is used only when the login name is null or empty. logDAndTrow is
		// reached only when both are missing.
		if ( contact_login_name != null  && contact_login_name.isEmpty() == false){
			params.put("contact_login_name", contact_login_name);				
		}else if ( contact_id != null  && contact_id.isEmpty() == false) {
			params.put("contact_id", contact_id);
		} else {
			logDAndTrow("Contact login name  or contact id need to be entered!");
		}			
		return params;
	}
	
	@Override
	public JSONObject getParameters(Object disposable) throws Throwable {
		JSONObject params = super.getParameters(disposable);
		
		if ( contact_login_name != null  && contact_login_name.isEmpty() == false){
			params.put("contact_login_name", contact_login_name);					
		}else if ( contact_id != null  && contact_id.isEmpty() == false) {
			params.put("contact_id", contact_id);
		} else {
			logDAndTrow("Contact login name  or contact id need to be entered!");
		}					
		return params;
	}

}
