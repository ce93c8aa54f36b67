/*
 * Builds the parameters for recovering a username from a phone number, an email, or both. Unlike
 * most requests here, it starts from a new empty map or JSON object instead of the base
 * parameters, so the result holds only these keys.
 */
package com.ba.mobile.android.primo.api.request;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.ba.mobile.android.primo.api.account2.AccountProfile;

public class RecoverUsernameRequest extends ApiRequest {

	private String msisdn;
	private String email;

	private final static String TAG = "as";
	
	public RecoverUsernameRequest(String msisdn, String email) {
		super(TAG);			
		this.msisdn = msisdn;
		this.email = email;
	}

	@Override
	public Map<String, String> getParameters(AccountProfile accountProfile) {
		HashMap<String, String> hm = new HashMap<String, String>(); 
		// The msisdn is sent only if it is 1 to 16 characters long after trimming. For example, "
		// +123  " trims to 4 characters and is sent with its spaces. Longer or blank values are
		// left out silently. Neither field is required, so the method can return an empty map or
		// object.
		if (msisdn != null && msisdn.trim().length()>= 1 && msisdn.trim().length()<=16){
			hm.put("msisdn", msisdn);		
		}	
		if (email != null && email.isEmpty() == false){
			hm.put("email", email);					
		}	
		return hm;
	}

	@Override
	public JSONObject getParameters(Object disposable) throws JSONException {
		JSONObject jsonBody = new JSONObject(); 	
		if (msisdn != null && msisdn.trim().length()>= 1 && msisdn.trim().length()<=16){
			jsonBody.put("msisdn", msisdn);		
		}	
		if (email != null && email.isEmpty() == false){
			jsonBody.put("email", email);					
		}	
		
		return jsonBody;	
	}

}
