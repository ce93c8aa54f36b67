/*
 * Adds a product and an optional plan country code to the parameters ApiRequest builds, with one
 * overload for a string map and one for a JSONObject, both following the same rules.
 */
package com.ba.mobile.android.primo.api.request;

import com.ba.mobile.android.primo.api.account2.AccountProfile;

import java.util.Map;

import org.json.JSONObject;

public class ProductRequest extends ApiRequest
{
	private static final String TAG = "g";
	private String product, plan_country_code;
	
	public ProductRequest(String product, String plan_country_code)
	{
		super(TAG);
		this.product = product;
		this.plan_country_code = plan_country_code;
	}

	@Override
	public Map<String, String> getParameters(AccountProfile ap) throws Throwable
	{
		Map<String, String> params = super.getParameters(ap);
		
		// product is required but only checked for null, so an empty string is still sent.
		if ( this.product != null ){
			params.put("product", this.product);
		}else{
			logDAndTrow("Product need to be entered!");
		}
		// The country code is optional: null or empty leaves the key out instead of failing.
		if ( this.plan_country_code != null && !this.plan_country_code.isEmpty() ){
			params.put("plan_country_code", this.plan_country_code);
		}
		return params;
	}
	
	@Override
	public JSONObject getParameters(Object ap) throws Throwable
	{
		JSONObject params = super.getParameters(ap);
		
		if ( this.product != null ){
			params.put("product", this.product);
		}else{
			logDAndTrow("Product need to be entered!");
		}
		if ( this.plan_country_code != null && !this.plan_country_code.isEmpty() ){
			params.put("plan_country_code", this.plan_country_code);
		}
		return params;
	}
}
