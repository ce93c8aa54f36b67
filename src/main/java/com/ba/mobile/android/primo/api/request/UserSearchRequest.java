/*
 * Builds a user search from optional criteria: phone number, first and last name, residence city
 * and country, home city and country, username and tag. Each field is added to the base parameters
 * only if it passes its own check. Then checkSearchCriteria tests whether what was added forms at
 * least one complete criterion, with one overload for the map form and one for the JSON form. The
 * only constructor sets none of the fields.
 */
package com.ba.mobile.android.primo.api.request;

import java.util.Map;

import org.json.JSONObject;

import com.ba.mobile.android.primo.api.account2.AccountProfile;
import com.ba.mobile.android.primo.util2.CountryRegistry;

public class UserSearchRequest extends ApiRequest {
	private final static String TAG = "bf";
	
	/**
	 * Some field names differ from the keys sent: city and country go out as residence_city and
	 * residence_country, and tags goes out as "tags[]".
	 */
	protected String msisdn;
	protected String first_name;
	protected String last_name;
	protected String city;
	protected String country;
	protected String home_city;
	protected String home_country;
	protected String search_username;
	protected String tags;
	
	public UserSearchRequest() {
		super(TAG);
	}
	
	@Override
	public Map<String, String> getParameters(AccountProfile accountProfile) throws Throwable {
		Map<String, String> params = super.getParameters(accountProfile);			
						 
		// The length checks apply to the raw, untrimmed value. A value that fails is left out
		// without any report.
		if (msisdn != null && msisdn.length() >= 8) {
			params.put("msisdn", msisdn);
		}
		
		if (first_name != null && first_name.length() >= 2) {
			params.put("first_name", first_name);
		}
		
		if (last_name != null && last_name.length() >= 2) {
			params.put("last_name", last_name);
		}
		
		if (city != null && isValidCity(city)) {
			params.put("residence_city", city);
		}
		
		// A country code must trim to 2 characters to be considered, and other lengths are skipped
		// without any report. A 2-character code that CountryRegistry rejects goes to logDAndTrow.
		if (country != null && country.trim().length() == 2) {
			if (CountryRegistry.getInstance().isValidCountryCode(country)) {
				params.put("residence_country", country);	
			} else {
				logDAndTrow("Country validation error!");
			}		
		}
		
		if (home_city != null && isValidCity(home_city)) {
			params.put("home_city", home_city);
		}
		
		if (home_country != null && home_country.trim().length() == 2) {
			if (CountryRegistry.getInstance().isValidCountryCode(home_country)) {
				params.put("home_country", home_country);			
			} else {
				logDAndTrow("Country validation error!");
			}
		}
		
		if (search_username != null && search_username.trim().equalsIgnoreCase("") == false) {
			params.put("search_username", search_username);			
		}

        if (tags != null && tags.trim().equalsIgnoreCase("") == false) {
            params.put("tags[]", tags);
        }
		
		// Criteria are judged on the keys actually added, so a one-letter first_name counts as
		// absent even though the field was set.
		if (checkSearchCriteria(params)) {
			return params;
		} else {
            logDAndTrow("Not enough search criterias provided!");
		}
		
		return params;
	}

	//at least one complete search criterion must be present
	private boolean checkSearchCriteria(Map<String, String> params) {
		if (params != null) {
			if (params.get("msisdn") != null) {
				return true;
			}				
			if (params.get("first_name") != null && params.get("last_name") != null) {
				return true;
			}				
			if (params.get("residence_country") != null && params.get("residence_city") != null) {
				return true;
			}				
			if (params.get("home_city") != null && params.get("home_country") != null) {
				return true;
			}
			if (params.get("search_username") != null) {
				return true;
			}
            if (params.get("tags[]") != null) {
                return true;
            }
		}
		
		return false;
	}

	/**
	 * Same rules as the map overload. isNull is true both for a missing key and for a key holding
	 * JSON null.
	 */
	private boolean checkSearchCriteria(JSONObject params) {
		if (params != null) {
			if (params.isNull("msisdn") == false){
				return true;
			}
			if (params.isNull("first_name") == false && params.isNull("last_name") == false){
				return true;
			}
			if (params.isNull("residence_country") == false && params.isNull("residence_city") == false){
				return true;
			}
			if (params.isNull("home_city") == false && params.isNull("home_country") == false ){
				return true;
			}
			if (params.isNull("search_username") == false){
				return true;
			}
            if (params.isNull("tags[]") == false){
                return true;
            }
		}
		
		return false;
	}
	
	@Override
	public JSONObject getParameters(Object disposable) throws Throwable {
		JSONObject jsonParams = super.getParameters(disposable); 
					
		if (msisdn != null && msisdn.length() >= 8) {
			jsonParams.put("msisdn", msisdn);
		}
		
		if (first_name != null && first_name.length() >= 2) {
			jsonParams.put("first_name", first_name);
		}
		
		if (last_name != null && last_name.length() >= 2) {
			jsonParams.put("last_name", last_name);
		}
		
		if (city != null && isValidCity(city)) {
			jsonParams.put("residence_city", city);
		}
		
		if (country != null && country.trim().length() == 2) {
			if (CountryRegistry.getInstance().isValidCountryCode(country)) {
				jsonParams.put("residence_country", country);	
			} else {
				logDAndTrow("Country validation error!");
			}			
		}
		
		if (home_city != null && isValidCity(home_city)) {
			jsonParams.put("home_city", home_city);
		}
		
		if (home_country != null && home_country.trim().length() == 2) {
			if (CountryRegistry.getInstance().isValidCountryCode(home_country)) {
				jsonParams.put("home_country", home_country);			
			} else {
				logDAndTrow("Country validation error!");
			}			
		}
		
		if (search_username != null && search_username.trim().equalsIgnoreCase("") == false) {
			jsonParams.put("search_username", search_username);			
		}

        if (tags != null && tags.trim().equalsIgnoreCase("") == false) {
            jsonParams.put("tags[]", tags);
        }
		
		if (checkSearchCriteria(jsonParams)) {
			return jsonParams;
		} else {
            logDAndTrow("Not enough search criterias provided!");
		}				
		
		return jsonParams;
	}

	/**
	 * Accepts an untrimmed length from 2 to 25 inclusive, so "NY" passes and a 26-character name
	 * fails. It calls length directly, so callers check for null before calling it.
	 */
	public boolean isValidCity(String city) {
		return city.length() >= 2 && city.length() <= 25;
	}


}
