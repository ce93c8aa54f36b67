/*
 * Builds a lookup of public user info. The lookup can use a single username, a single phone number
 * with its country code, or a list of phone numbers or of usernames. The map and JSON forms add
 * the same keys in the same order: the single msisdn with its country, the single username, then
 * the indexed lists. Neither constructor sets the single msisdn or its country code.
 */
package com.ba.mobile.android.primo.api.request;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import com.ba.mobile.android.primo.api.account2.AccountProfile;
import com.ba.mobile.android.primo.util2.CountryRegistry;

public class RetrievePublicInfoRequest extends ApiRequest {
	private final static String TAG = "bd";
	
	/**
	 * Each single-value field is optional and is sent only if it passes its own check.
	 */
	protected String search_msisdn;
	protected String search_msisdn_country_code;
	protected String search_username;
	
	//for multiple requests
	protected List<String> search_msisdns;
	protected List<String> search_usernames;
	
	public RetrievePublicInfoRequest(String search_username) {
		super(TAG);
		this.search_username = search_username;
	}
	
	//used when we want to pass more msisdns or usernames
	public RetrievePublicInfoRequest(List<String> usernameMsisdnList, boolean isUsernameRequest) {
		super(TAG);
		// The flag picks the target list. For example, (["a","b"], true) fills search_usernames
		// and leaves search_msisdns null.
		if (isUsernameRequest) {
			search_usernames = usernameMsisdnList;
		} else {
			search_msisdns = usernameMsisdnList;
		}
	}
	
	@Override
	public Map<String, String> getParameters(AccountProfile accountProfile) throws Throwable {
		Map<String, String> params = super.getParameters(accountProfile);		
		
		// A msisdn shorter than 8 characters is skipped without any report. Once a msisdn is sent,
		// its country code is required: it must trim to 2 characters and pass
		// CountryRegistry.isValidCountryCode, or logDAndTrow is called. The length check uses the
		// trimmed code, but the raw code is what gets sent.
		if (search_msisdn != null && search_msisdn.length() >= 8) {
			params.put("search_msisdn", search_msisdn);
			if (search_msisdn_country_code != null && search_msisdn_country_code.trim().length() == 2) {
				if (CountryRegistry.getInstance().isValidCountryCode(search_msisdn_country_code)) {
					params.put("search_msisdn_country_code", search_msisdn_country_code);	
				} else {
					logDAndTrow("Country validation error!");
				}
			} else {
				logDAndTrow("Country validation error!");
			}
		}
		
		if (search_username != null && search_username.trim().equalsIgnoreCase("") == false) {
			params.put("search_username", search_username);			
		}
		
		//used when we have multiple msisdns or usernames
		if (search_msisdns != null && search_msisdns.isEmpty() == false) {
			// Each item gets its own indexed key, so ["111","222"] becomes search_msisdns[0]=111
			// and search_msisdns[1]=222. The items themselves are not validated.
			for (int i = 0; i < search_msisdns.size(); i++) {
				params.put("search_msisdns[" + i + "]", search_msisdns.get(i));
			}
		}
		
		if (search_usernames != null && search_usernames.isEmpty() == false) {
			for (int i = 0; i < search_usernames.size(); i++) {
				params.put("search_usernames[" + i + "]", search_usernames.get(i));
			}
		}
		
		return params;
	}

	@Override
	public JSONObject getParameters(Object disposable) throws Throwable {
		JSONObject jsonParams = super.getParameters(disposable); 
					
		// Same checks and key order as the map version.
		if (search_msisdn != null && search_msisdn.length() >= 8) {
			jsonParams.put("search_msisdn", search_msisdn);
			if (search_msisdn_country_code != null && search_msisdn_country_code.trim().length() == 2) {
				if (CountryRegistry.getInstance().isValidCountryCode(search_msisdn_country_code)) {
					jsonParams.put("search_msisdn_country_code", search_msisdn_country_code);	
				} else {
					logDAndTrow("Country validation error!");
				}
			} else {
				logDAndTrow("Country validation error!");
			}
		}
		
		if (search_username != null && search_username.trim().equalsIgnoreCase("") == false) {
			jsonParams.put("search_username", search_username);			
		}
		
		//used when we have multiple msisdns or usernames
		if (search_msisdns != null && search_msisdns.isEmpty() == false) {
			for (int i = 0; i < search_msisdns.size(); i++) {
				jsonParams.put("search_msisdns[" +i+"]", search_msisdns.get(i));
			}
		}
		
		if (search_usernames != null && search_usernames.isEmpty() == false) {
			for (int i = 0; i < search_usernames.size(); i++) {
				jsonParams.put("search_usernames[" + i + "]", search_usernames.get(i));
			}
		}
				
		return jsonParams;
	}


}
