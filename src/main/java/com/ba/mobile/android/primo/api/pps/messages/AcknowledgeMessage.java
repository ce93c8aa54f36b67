/*
 * Holds the fields of an acknowledgement sent over the web socket: an id, an ack value and an
 * optional srand ack, with accessors for the latter two.
 */
package com.ba.mobile.android.primo.api.pps.messages;

import org.json.JSONObject;

public class AcknowledgeMessage extends WebSocketMessage {

	/**
	 * Set only through a constructor; the class has no getter or setter for it.
	 */
	private String wcw_id;
	private String wcw_ack;
	private String wcw_srand_ack;

	public AcknowledgeMessage(String wcw_id, String wcw_ack, String wcw_srand_ack) {
		this.wcw_id = wcw_id;
		this.wcw_ack = wcw_ack;
		this.wcw_srand_ack = wcw_srand_ack;
	}
	
	/**
	 * Leaves wcw_srand_ack null; use the three-argument constructor or setWcw_srand_ack when that
	 * value is needed.
	 */
	public AcknowledgeMessage(String wcw_id, String wcw_ack) {
	   	 super();
	   	 this.wcw_id = wcw_id;
	   	 this.wcw_ack = wcw_ack;
    }

	public String getWcw_ack() {
		return wcw_ack;
	}
	public void setWcw_ack(String wcw_ack) {
		this.wcw_ack = wcw_ack;
	}
	public String getWcw_srand_ack() {
		return wcw_srand_ack;
	}
	public void setWcw_srand_ack(String wcw_srand_ack) {
		this.wcw_srand_ack = wcw_srand_ack;
	}

	@Override
	public JSONObject makeJsonObject() {
        return null;
	}
}
