/*
 * Adds a tag filter to the base request parameters, as a map or as JSON. A null or empty list of
 * tags is reported through logDAndTrow instead.
 */
package com.ba.mobile.android.primo.api.request;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import com.ba.mobile.android.primo.api.account2.AccountProfile;

public class GetAddressBookContactsRequest extends ApiRequest {
	private static final String TAG = "aw";
	private List<String> tags;

	public GetAddressBookContactsRequest(List<String> tags) {
		super(TAG);
		this.tags = tags;
	}

	@Override
	public Map<String, String> getParameters( AccountProfile accountProfile) throws Throwable {
		Map<String,String> params = super.getParameters(accountProfile);
		// Only the first tag is sent, under the single key "tags[]". For ["a","b"] just "a" goes
		// out, because one key holds one value in both the map and the JSON form.
		if ( tags != null && tags.isEmpty() == false ){
			params.put("tags[]", tags.get(0));				
		}else {
			logDAndTrow("List of tags  need to be entered!");
		}
		return params;
	}
	
	@Override
	public JSONObject getParameters(Object disposable) throws Throwable {
		JSONObject params = super.getParameters(disposable);
		if ( tags != null && tags.isEmpty() == false ){
			params.put("tags[]", tags.get(0));					
		}else {
			logDAndTrow("List of tags  need to be entered!");
		}
		return params;
	}
}
