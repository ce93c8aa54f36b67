/*
 * Builds the parameters for a search by term in two forms, a string map and a JSON object. Each
 * form starts from what the ApiRequest base produces and adds the same keys. The search term is
 * required. Page size and page order are optional and are sent only when positive.
 */
package com.ba.mobile.android.primo.api.request;

import java.util.Map;

import org.json.JSONObject;

import com.ba.mobile.android.primo.api.account2.AccountProfile;

public class ContactInfoParams extends ApiRequest {

	private static final String TAG = "be";
	// mandatory args
	private String search_term;
	// optional args
	private int page_size = 0;
	private int page_ord = 0;

	/**
	 * Values are stored as given and checked only when getParameters runs, so passing 0 for either
	 * paging value leaves that key out.
	 */
	public ContactInfoParams(String search_term,  int page_size, int page_ord) {
		super(TAG);		
		this.search_term = search_term;
		this.page_size = page_size;
		this.page_ord = page_ord;
	}

	@Override
	public Map<String, String> getParameters( AccountProfile accountProfile) throws Throwable {
		Map<String,String> params = super.getParameters(accountProfile);
		
		if (search_term != null && search_term.isEmpty() == false ){
			params.put("search_term", search_term);				
		} else {
			logDAndTrow("Not enough search criterias provided!");
		}
		
		// Numbers are sent as strings: a page_size of 20 becomes "20", and 0 or below adds
		// nothing.
		if (page_size > 0){
			params.put("page_size", "" +page_size);				
		}
		
		if (page_ord > 0 ){
			params.put("page_ord", ""+ page_ord);							
		}
		
		return params;
	}
	
	@Override
	public JSONObject getParameters(Object disposable) throws Throwable {
		JSONObject params = super.getParameters(disposable);
		if (search_term != null && search_term.isEmpty() == false ){
			params.put("search_term", search_term);				
		} else {
			logDAndTrow("Not enough search criterias provided!");
		}
		
		if (page_size > 0){
			params.put("page_size", "" +page_size);				
		}
		
		if (page_ord > 0 ){
			params.put("page_ord", ""+ page_ord);							
		}		
		
		return params;
	}
}
