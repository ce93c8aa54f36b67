/*
 * Adds the identifier of one Contact, read from its getCo value, to the base request parameters
 * under contact_id. The map and JSON forms apply the same null checks.
 */
package com.ba.mobile.android.primo.api.request;

import java.util.Map;

import org.json.JSONObject;

import com.ba.mobile.android.primo.api.account2.AccountProfile;
import com.ba.mobile.android.primo.api.account2.Contact;

public class RemoveAddressBookContactRequest extends ApiRequest {
	private static final String TAG = "au";
	private Contact contact;
	
	protected RemoveAddressBookContactRequest() {
		super(null);
	}
	
	@Override
	public Map<String, String> getParameters(AccountProfile accountProfile) throws Throwable {
		Map<String,String> params = super.getParameters(accountProfile);
		// Both the contact and its getCo value must be non-null. An empty string still passes and
		// is sent.
		if ( contact != null && contact.getCo() != null ){
			params.put("contact_id", contact.getCo());				
		} else {
			logDAndTrow("Contacts need to be entered!");
		}
		return params;
	}
	
	@Override
	public JSONObject getParameters(Object disposable) throws Throwable {
		JSONObject params = super.getParameters(disposable);
		if ( contact != null && contact.getCo() != null){
			params.put("contact_id", contact.getCo());					
		} else {
			logDAndTrow("Contacts need to be entered!");
		}
		return params;
	}

}
