/*
 * Builds parameters that carry an msisdn and a country code, with the country checked against
 * CountryRegistry. Both getParameters forms add the two values to the base ApiRequest parameters.
 * getCreateAccountParameters and getCreateAccountJson put the same two values into new, empty
 * containers with no base parameters. Every builder runs the same checks in the same order: msisdn
 * first, then country.
 */
package com.ba.mobile.android.primo.api.request;

import com.ba.mobile.android.primo.api.account2.AccountProfile;
import com.ba.mobile.android.primo.util2.CountryRegistry;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class InitiateMsisdnRequest extends ApiRequest {
	private static final String TAG = "an";

	private String msisdn;
	private String country;	

	public InitiateMsisdnRequest(String msisdn, String country) {
		super(TAG);
		this.msisdn = msisdn;
		this.country = country;
	}

	@Override
	public Map<String, String> getParameters(AccountProfile session)
			throws Throwable {
		Map<String, String> params = super.getParameters(session);

		// Only null is rejected; an empty msisdn is still sent.
		if (msisdn != null)
			params.put("msisdn", msisdn);
		else
			logDAndTrow("Msisdn must be entered!");

		// The country must be non-null and must pass CountryRegistry's isValidCountryCode. An
		// unknown code is reported with the same message as a missing one.
		if (country != null && CountryRegistry.getInstance().isValidCountryCode(country)) 
			params.put("country", country);
		else
			logDAndTrow("Country must be entered!");

		return params;
	}

	@Override
	public JSONObject getParameters(Object session) throws Throwable {
		JSONObject params = super.getParameters(session);
		
		if (msisdn != null)
			params.put("msisdn", msisdn);
		else
			logDAndTrow("Msisdn must be entered!");

		if (country != null && CountryRegistry.getInstance().isValidCountryCode(country)) 
			params.put("country", country);
		else
			logDAndTrow("Country must be entered!");

		return params;
	}

	public Map<String, String> getCreateAccountParameters()
			throws Throwable {
		// Starts from a new map, so unlike getParameters no base parameters are included.
		Map<String, String> params = new HashMap<String, String>();

		if (msisdn != null)
			params.put("msisdn", msisdn);
		else
			logDAndTrow("Msisdn must be entered!");

		if (country != null && CountryRegistry.getInstance().isValidCountryCode(country)) 
			params.put("country", country);
		else
			logDAndTrow("Country must be entered!");
		
		return params;
	}

	public JSONObject getCreateAccountJson() throws Throwable {
		// Starts from a new JSONObject without base parameters, like getCreateAccountParameters.
		JSONObject params = new JSONObject();
		
		if (msisdn != null)
			params.put("msisdn", msisdn);
		else
			logDAndTrow("Msisdn must be entered!");

		if (country != null && CountryRegistry.getInstance().isValidCountryCode(country)) 
			params.put("country", country);
		else
			logDAndTrow("Country must be entered!");

		return params;
	}

}
