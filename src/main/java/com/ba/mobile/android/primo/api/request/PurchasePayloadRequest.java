/*
 * Adds purchase data to the ApiRequest base parameters in map or JSONObject form. product_id and
 * payload are required and checked in that order, with logDAndTrow called for a null one, while
 * the plan country code is optional.
 */
package com.ba.mobile.android.primo.api.request;

import com.ba.mobile.android.primo.api.account2.AccountProfile;

import java.util.Map;

import org.json.JSONObject;

public class PurchasePayloadRequest extends ApiRequest {
	private static final String TAG = "cc";
	/**
	 * planCountryCode comes from the constructor's country_code argument and is sent under the key
	 * plan_country_code.
	 */
	private String payload, product_id, planCountryCode;

	public PurchasePayloadRequest(String payload, String product_id,
			String country_code) {
		super(TAG);
		this.payload = payload;
		this.product_id = product_id;
		this.planCountryCode = country_code;
	}

	@Override
	public Map<String, String> getParameters(AccountProfile accountProfile)
			throws Throwable {
		Map<String, String> params = super.getParameters(accountProfile);

		if (product_id != null)
			params.put("product_id", product_id);
		else
			logDAndTrow("Product id  must be entered!");
		if (payload != null)
			params.put("payload", payload);
		else
			logDAndTrow("Payment payload must be entered!");
		// Both null and empty leave plan_country_code out entirely, so the server sees no key
		// rather than an empty value.
		if (planCountryCode != null && !planCountryCode.isEmpty())
			params.put("plan_country_code", planCountryCode);

		return params;
	}

	@Override
	public JSONObject getParameters(Object params) throws Throwable {
		JSONObject p = super.getParameters(params);

		if (product_id != null)
			p.put("product_id", product_id);
		else
			logDAndTrow("Product id  must be entered!");
		if (payload != null)
			p.put("payload", payload);
		else
			logDAndTrow("Payment payload must be entered!");
		if (planCountryCode != null && !planCountryCode.isEmpty())
			p.put("plan_country_code", planCountryCode);

		return p;
	}
}
