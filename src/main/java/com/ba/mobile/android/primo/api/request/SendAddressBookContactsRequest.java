/*
 * Adds an address book contact list and an overwrite flag to the identity parameters. Gson
 * serializes the whole list into one JSON string.
 */
package com.ba.mobile.android.primo.api.request;

import com.ba.mobile.android.primo.api.account2.AccountProfile;
import com.ba.mobile.android.primo.api.account2.Contact;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SendAddressBookContactsRequest extends ApiRequest {

    private static final String TAG = SendAddressBookContactsRequest.class.getSimpleName();

    private boolean                     overwrite;
    private List<Contact> contacts;

    /**
     * Passes null as the log tag, and leaves contacts null, so getParameters on such an instance
     * throws.
     */
    protected SendAddressBookContactsRequest (){super(null);}

    public SendAddressBookContactsRequest(List<Contact> contacts, boolean overwrite) {
        super(TAG);
        this.contacts = contacts;
        this.overwrite = overwrite;
    }

    @Override
    public Map<String, String> getParameters(AccountProfile profile) throws Throwable {
        Map<String, String> map = super.getParameters(profile);

        // A null or empty list throws. Otherwise the whole list becomes one JSON array string
        // under contacts. In the JSONObject form it is a string value, not a nested array.
        if (contacts != null && !contacts.isEmpty()) {
            Gson gson = new GsonBuilder().create();
            map.put("contacts",gson.toJson(contacts));

        } else logDAndTrow("Contacts need to be entered!");

        // The overwrite flag is always sent, as "1" or "0".
        map.put("overwrite",overwrite?"1":"0");

        return map;
    }

    @Override
    public JSONObject getParameters(Object object) throws Throwable {
        JSONObject json = super.getParameters(object);

        if (contacts != null && !contacts.isEmpty()) {
            Gson gson = new GsonBuilder().create();
            json.put("contacts",gson.toJson(contacts));

        } else logDAndTrow("Contacts need to be entered!");

        json.put("overwrite",overwrite?"1":"0");

        return json;
    }
}
