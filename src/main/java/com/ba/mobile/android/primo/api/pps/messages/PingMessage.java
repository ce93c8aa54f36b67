/*
 * Holds the id, sequence and ping values of a ping message, all kept as strings and set together
 * by the constructor.
 */
package com.ba.mobile.android.primo.api.pps.messages;

import org.json.JSONObject;

public class PingMessage extends WebSocketMessage {

	/**
	 * Written only by the constructor; no accessor reads it back.
	 */
	private String wcw_id;
	private String wcw_seq;
	private String wcw_ping;



    public PingMessage(String wcw_id, String wcw_seq, String wcw_ping) {
        this.wcw_id = wcw_id;
        this.wcw_seq = wcw_seq;
        this.wcw_ping = wcw_ping;
    }

	public String getWcw_seq() {
		return wcw_seq;
	}

	public void setWcw_seq(String wcw_seq) {
		this.wcw_seq = wcw_seq;
	}

	public String getWcw_ping() {
		return wcw_ping;
	}

	public void setWcw_ping(String wcw_ping) {
		this.wcw_ping = wcw_ping;
	}

	@Override
	public JSONObject makeJsonObject() {
		return null;
	}

}
