/*
 * Builds parameters for moving one contact onto another. The source contact is sent by its getCo()
 * value under contact_id, and the target is sent as a Gson-serialized JSON string under
 * contact_to. Both the map and JSONObject overloads start from the ApiRequest base parameters and
 * apply the same checks, calling logDAndTrow when either contact or the source's getCo() is
 * missing.
 */
package com.ba.mobile.android.primo.api.request;

import com.google.gson.GsonBuilder;

import com.ba.mobile.android.primo.api.account2.AccountProfile;
import com.ba.mobile.android.primo.api.account2.Contact;

import java.util.Map;

import org.json.JSONObject;

public class ContactTransferRequest extends ApiRequest {
	private static final String TAG = "bz";
	private Contact contact_from;
	private Contact contact_to;

	public ContactTransferRequest(Contact contact_from, Contact contact_to) {
		super(TAG);
		this.contact_from = contact_from;
		this.contact_to = contact_to;
	}

	@Override
	public Map<String, String> getParameters(AccountProfile accountProfile)
			throws Throwable {
		Map<String, String> params = super.getParameters(accountProfile);
		// Without braces, the first else pairs with the inner getCo() check and the second with
		// the null check on contact_from.
		if (contact_from != null)
			if (contact_from.getCo() != null)
				params.put("contact_id", contact_from.getCo());
			else
				logDAndTrow("Contacts need to be entered! ");
		else
			logDAndTrow("Contacts from need to be entered!");
		// contact_to carries the whole Contact serialized by Gson, not just an id, so in the JSON
		// overload it arrives as a string value rather than a nested object.
		if (contact_to != null)
			params.put(
					"contact_to",
					new GsonBuilder().create().toJson(contact_to));
		else
			logDAndTrow("Contacts to need to be entered!");
		return params;
	}

	@Override
	public JSONObject getParameters(Object params) throws Throwable {
		JSONObject p = super.getParameters(params);

		if (contact_from != null)
			if (contact_from.getCo() != null)
				p.put("contact_id", contact_from.getCo());
			else
				logDAndTrow("Contacts need to be entered!");
		else
			logDAndTrow("Contacts from need to be entered!");

		if (contact_to != null)
			p.put("contact_to",
					new GsonBuilder().create().toJson(contact_to));
		else
			logDAndTrow("Contacts to need to be entered!");
		return p;
	}
}
