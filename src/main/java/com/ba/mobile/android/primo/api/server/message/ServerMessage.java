/*
 * Wraps a ContactUpdateRequest as a NotificationPayload and writes the whole message to JSON with
 * Gson. Each constructor builds the request for one case: an existing request, a contact reference
 * under the header login_contacts, an in-app purchase under inapp_purchase, or a list of contact
 * ids under a header the caller gives. Each constructed request gets a header through setH and a
 * ContactUpdateBody through setB. The processing and notification flags are mutable state held
 * beside the data.
 */
package com.ba.mobile.android.primo.api.server.message;

import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.api.gcm.notifications.NotificationPayload;
import com.ba.mobile.android.primo.api.account2.ContactRef;
import com.ba.mobile.android.primo.util.PurchaseInfo;
import com.google.gson.Gson;

import java.util.List;

import org.json.JSONObject;

public class ServerMessage extends NotificationPayload {

    private static final String TAG="a";

	private ContactUpdateRequest data;
	private boolean notification=false;

	/**
	 * Marked transient, so Gson leaves it out of writeString's output. notification is not
	 * transient and is included.
	 */
	private transient boolean processing = false;

    public ServerMessage(ContactUpdateRequest data) {
		super();
		this.data = data;
	}

    public ServerMessage(ContactRef cr) {
        super();
        this.data = new ContactUpdateRequest();
        data.setH("login_contacts");
        ContactUpdateBody body = new ContactUpdateBody();
        body.setCo(cr.getContact_id());
        body.setCn(cr.getContact_login_name());
        // A contact without an id is marked to be sent to the server.
        body.setSendToServer(cr.getContact_id()==null);

        data.setB(body);
    }

    public ServerMessage(PurchaseInfo pi, String userName, String countryCodeIso3) {
        super();
        this.data = new ContactUpdateRequest();
        data.setH("inapp_purchase");
        ContactUpdateBody body = new ContactUpdateBody();
        body.setTxt(pi.getTxt());
        body.setBal(pi.getBal());
        body.setToken(pi.getToken());
        // The user name goes into the body's product field.
        body.setProduct(userName);
        body.setPlanCountryCode(countryCodeIso3);

        data.setB(body);
    }

	public ServerMessage(List<String> sel_contacts, String shareLine) {
        super();

        this.data = new ContactUpdateRequest();
        // The header is whatever shareLine the caller passes, unchecked.
        data.setH(shareLine);
        ContactUpdateBody body = new ContactUpdateBody();
        body.setContact_ids(sel_contacts);

        data.setB(body);
    }
    public ContactUpdateRequest getData() {
        return data;
    }

	@Override
	public JSONObject makeJsonObject() {
		return null;
	}

    public boolean isProcessing() {
        return processing;
    }

    public void setProcessing(boolean processing) {
        this.processing = processing;
    }

    public boolean isNotification() {
        return notification;
    }

    public void setNotification(boolean notification) {
        this.notification = notification;
    }

    /**
     * If Gson throws an exception, this logs it at level 3 and returns a fixed error text, so the
     * result is not always valid JSON.
     */
    public String writeString() {
        try{
            Gson gson = new Gson();
            return gson.toJson(this, ServerMessage.class);
        }catch(Exception pe){
            LogManager.getInstance().logWithError(3, TAG, "writeString", pe);
            return "Error making json PrimoServerMessage!!!!";
        }
    }
}
