/*
 * Adds a payment token, an integer amount and a product id to the ApiRequest base parameters. Both
 * the map form and the JSONObject form follow identical rules.
 */
package com.ba.mobile.android.primo.api.request;

import com.ba.mobile.android.primo.api.account2.AccountProfile;

import java.util.Map;

import org.json.JSONObject;

public class PaymentRequest extends ApiRequest {
	private static final String TAG = "c";
	private String token;
	private int amount;
	private String product_id;

	public PaymentRequest(String token, int amount, String product_id) {
		super(TAG);
		this.token = token;
		this.amount = amount;
		this.product_id = product_id;
	}

	@Override
	public Map<String, String> getParameters(AccountProfile accountProfile)
			throws Throwable {
		Map<String, String> params = super.getParameters(accountProfile);

		// A token that is null or only whitespace counts as missing; for example "  " trims to
		// empty and goes to logDAndTrow.
		if (token != null && !token.trim().equalsIgnoreCase(""))
			params.put("token", token);
		else
			logDAndTrow("Token need to be entered!");

		// The accepted range is 1 to 5000 inclusive, so 5000 passes while 0 and 5001 do not. The
		// value is sent as its decimal string, for example 250 becomes "250".
		if (amount > 0 && amount <= 5000)
			params.put("amount", amount + "");
		else
			logDAndTrow("Amount need to be bigger then 0 and smaller then 5000!");

		params.put("product_id", product_id);
		return params;
	}

	@Override
	public JSONObject getParameters(Object params) throws Throwable {
		JSONObject p = super.getParameters(params);
		if (token != null && !token.trim().equalsIgnoreCase(""))
			p.put("token", token);
		else
			logDAndTrow("Token need to be entered!");
		if (amount > 0 && amount <= 5000)
			p.put("amount", amount + "");
		else
			logDAndTrow("Amount need to be bigger then 0 and smaller then 5000!");
		p.put("product_id", product_id);

		return p;
	}

}
