/*
 * Sends a list of contact entries on top of the ApiRequest base parameters. Gson serializes the
 * list into one JSON string stored under updated_contacts, in map or JSONObject form.
 */
package com.ba.mobile.android.primo.api.request;

import com.google.gson.GsonBuilder;

import com.ba.mobile.android.primo.api.account2.AccountProfile;
import com.ba.mobile.android.primo.contacts.ContactEntry;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class UpdateContactsRequest extends ApiRequest {
    private static final String TAG = "ca";
    private List<ContactEntry> updated_contacts;

    /**
     * Leaves updated_contacts null, so both getParameters overloads reach logDAndTrow unless a
     * list is supplied through the other constructor.
     */
    public UpdateContactsRequest() {
        super(TAG);
    }

    /**
     * An empty list is accepted and sent as "[]"; only null counts as missing.
     */
    public UpdateContactsRequest(List<ContactEntry> updated_contacts) {
        super(TAG);
        this.updated_contacts = updated_contacts;
    }

    @Override
    public Map<String, String> getParameters(AccountProfile accountProfile) throws Throwable {
        Map<String, String> params = super.getParameters(accountProfile);
        //Add updated contacts
        if (updated_contacts != null)
            params.put("updated_contacts", new GsonBuilder().create().toJson(updated_contacts));
        else
            logDAndTrow("Updated contacts  need to be entered!");
        return params;
    }

    @Override
    public JSONObject getParameters(Object params) throws Throwable {
        JSONObject p = super.getParameters(params);
        //Add updated contacts
        if (updated_contacts != null)
            p.put("updated_contacts", new GsonBuilder().create().toJson(updated_contacts));
        else
            logDAndTrow("Updated contacts  need to be entered!");
        return p;
    }
}
