/*
 * Base type for outgoing socket messages: subclasses set type and turn themselves into JSON
 * through makeJsonObject.
 */
package com.ba.mobile.android.primo.api.pps.messages;

import org.json.JSONObject;

public abstract class WebSocketMessage {
	
	protected String type;
	

	public abstract JSONObject makeJsonObject();
	
	
	public WebSocketMessage() {
	}

	public String getType() {
		return type;
	}

}
