/*
 * Adds a required tag filter to the base request parameters, as a map or as JSON.
 */
package com.ba.mobile.android.primo.api.request;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import com.ba.mobile.android.primo.api.account2.AccountProfile;

public class TagListRequest extends ApiRequest {

	private static final String TAG = "b";
	
	//mandatory
	private List<String> tags;

	public TagListRequest(List<String> tags) {
		super(TAG);	
		this.tags = tags;
		
	}
	
	@Override
	public Map<String, String> getParameters(AccountProfile accountProfile) throws Throwable {
		Map<String, String> params = super.getParameters(accountProfile);		
		
		//mandatory values
		if (tags == null || tags.isEmpty()) {
			logDAndTrow("List of tags  need to be entered!");
		} else {
			params.put("tags[]", tags.get(0));
		}
		
		return params;
	}	
	
	@Override
	public JSONObject getParameters(Object disposable) throws Throwable {
		JSONObject jsonParams = super.getParameters(disposable); 
		
		if (tags == null || tags.isEmpty()) {
			logDAndTrow("List of tags  need to be entered!");
		} else {
			jsonParams.put("tags[]", tags.get(0));
		}
				
		return jsonParams;
	}
	

}
