/*
 * Builds the parameters for a request that carries one Contact, as a string map or a JSONObject.
 * Each builder starts from the base ApiRequest parameters and adds the contact, turned into a JSON
 * string by Gson, under the key contact. A null contact is passed to logDAndTrow instead.
 */
package com.ba.mobile.android.primo.api.request;

import com.ba.mobile.android.primo.api.account2.AccountProfile;
import com.ba.mobile.android.primo.api.account2.Contact;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Map;

import org.json.JSONObject;

public class AddAddressBookContactRequest extends ApiRequest{
	private static final String TAG = "a";

	private Contact contact;

	/**
	 * Passes null to the superclass instead of TAG and leaves contact null.
	 */
	protected AddAddressBookContactRequest() {
		super(null);
	}

	public AddAddressBookContactRequest(Contact contact) {
		super(TAG);
		this.contact = contact;
	}

	@Override
	public Map<String, String> getParameters(AccountProfile session) throws Throwable {
		Map<String, String> params = super.getParameters(session);

		if (contact != null) {
			Gson gson = new GsonBuilder().create();
			params.put("contact", gson.toJson(contact));
		} else
			logDAndTrow("Contacts need to be entered!");

		return params;
	}

	@Override
	public JSONObject getParameters(Object session) throws Throwable {
		JSONObject params = super.getParameters(session);
		
		if (contact != null) {
			Gson gson = new GsonBuilder().create();
			// Even here the contact is stored as a string, so it arrives as escaped JSON text
			// inside the object, not as a nested object.
			params.put("contact", gson.toJson(contact));
		} else
			logDAndTrow("Contacts need to be entered!");
		
		return params;
	}

}
