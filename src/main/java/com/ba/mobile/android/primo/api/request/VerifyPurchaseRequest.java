/*
 * Adds the data needed to verify a purchase to the ApiRequest base parameters, as a map or a
 * JSONObject. product_id, token and transaction are required and checked in that order, each null
 * one leading to logDAndTrow. product and the plan country code are added only when present.
 */
package com.ba.mobile.android.primo.api.request;

import com.ba.mobile.android.primo.api.account2.AccountProfile;

import java.util.Map;

import org.json.JSONObject;

public class VerifyPurchaseRequest extends ApiRequest {
	private static final String TAG = "cb";
	/**
	 * The constructor takes product_id before token, the reverse of the field order here, so
	 * callers must follow the constructor's parameter order.
	 */
	private String token, product_id, transaction, product, planCountryCode;

	public VerifyPurchaseRequest(String product_id, String token,
			String transaction, String product, String country_code) {
		super(TAG);
		this.product_id = product_id;
		this.token = token;
		this.transaction = transaction;
		this.product = product;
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
		if (token != null)
			params.put("token", token);
		else
			logDAndTrow("Payment token must be entered!");
		if (transaction != null)
			params.put("transaction", transaction);
		else
			logDAndTrow("Order id must be entered!");
		// product is only null-checked, so an empty string is still sent, whereas
		// plan_country_code is also dropped when empty.
		if (product != null)
			params.put("product", product);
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
		if (token != null)
			p.put("token", token);
		else
			logDAndTrow("Payment token must be entered!");
		if (transaction != null)
			p.put("transaction", transaction);
		else
			logDAndTrow("Order id must be entered!");
		if (product != null)
			p.put("product", product);
		if (planCountryCode != null && !planCountryCode.isEmpty())
			p.put("plan_country_code", planCountryCode);
		return p;
	}
}
