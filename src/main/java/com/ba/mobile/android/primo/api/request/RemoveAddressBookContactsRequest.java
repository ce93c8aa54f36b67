/*
 * Adds a list of contact ids to the base request parameters under the single key contact_ids, as a
 * map or as JSON.
 */
package com.ba.mobile.android.primo.api.request;

import com.google.gson.GsonBuilder;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import com.ba.mobile.android.primo.api.account2.AccountProfile;

public class RemoveAddressBookContactsRequest extends ApiRequest {

	private static final String TAG = "av";
	// mandatory args
	private List<String> contact_ids;

	public RemoveAddressBookContactsRequest(List<String> contact_ids) {
		super(TAG);
		this.contact_ids = contact_ids;
	}

	@Override
	public Map<String, String> getParameters( AccountProfile accountProfile) throws Throwable {
		Map<String,String> params = super.getParameters(accountProfile);
		// A null or empty list is reported through logDAndTrow and no contact_ids key is added.
		if ( contact_ids != null && contact_ids.isEmpty() == false ){
			// Gson serializes the whole list into one JSON array string, so ["12","34"] becomes
			// the text ["12","34"].
			params.put("contact_ids",  new GsonBuilder().create().toJson(contact_ids));				
		}else {
			logDAndTrow("Contact ids need to be entered!");
		}
		return params;
	}
	
	@Override
	public JSONObject getParameters(Object disposable) throws Throwable {
		JSONObject params = super.getParameters(disposable);
		if ( contact_ids != null && contact_ids.isEmpty() == false ){
			// The array is put as a string, not as a nested JSON array, so both forms carry the
			// same text.
			params.put("contact_ids",  new GsonBuilder().create().toJson(contact_ids));					
		}else {
			logDAndTrow("Contact ids need to be entered!");
		}
		return params;
	}
}
