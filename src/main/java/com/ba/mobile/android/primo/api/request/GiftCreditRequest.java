/*
 * Builds the parameters for gifting credit to another login name: the recipient and an amount in
 * cents, added to the base ApiRequest parameters. Both values are checked before they go in, the
 * name first and then the amount.
 */
package com.ba.mobile.android.primo.api.request;

import com.ba.mobile.android.primo.api.account2.AccountProfile;

import java.util.Map;

import org.json.JSONObject;

public class GiftCreditRequest extends ApiRequest {
	private static final String TAG = "am";
	
	private String to_login_name;
	private Integer amount_in_cents;
	
	protected GiftCreditRequest() {
		super(null);
	}

	/**
	 * Goes through the protected constructor, so the superclass receives null rather than TAG.
	 */
	public GiftCreditRequest(String to_login_name, Integer amount_in_cents) {
		this();
		this.to_login_name = to_login_name;
		this.amount_in_cents = amount_in_cents;
	}

	@Override
	public Map<String, String> getParameters(AccountProfile session) throws Throwable {
		Map<String, String> params = super.getParameters(session);

		// The recipient name must be 5 to 20 characters long, inclusive. A name of 4 or 21
		// characters goes to logDAndTrow instead of being sent.
		if (to_login_name != null
				&& !to_login_name.isEmpty()
				&& to_login_name.length() >= 5
				&& to_login_name.length() <= 20)
			params.put("to_login_name", to_login_name);
		else
			logDAndTrow("Login name of user to send to need to be entered!");

		// Any non-null amount is accepted, including zero or a negative value. It is sent as text,
		// so 250 becomes "250".
		if(amount_in_cents != null)
			params.put("amount_in_cents", String.valueOf(amount_in_cents));			
		else
			logDAndTrow("Amount in cents need to be entered!");
		
		return params;
	}

	@Override
	public JSONObject getParameters(Object session) throws Throwable {
		JSONObject params = super.getParameters(session);

		if (to_login_name != null
				&& !to_login_name.isEmpty()
				&& to_login_name.length() >= 5
				&& to_login_name.length() <= 20)
			params.put("to_login_name", to_login_name);
		else
			logDAndTrow("Login name of user to send to need to be entered!");

		// In the JSON form the amount is also a string value, not a number.
		if(amount_in_cents != null)
			params.put("amount_in_cents", String.valueOf(amount_in_cents));			
		else
			logDAndTrow("Amount in cents need to be entered!");
		
		return params;
	}

}
