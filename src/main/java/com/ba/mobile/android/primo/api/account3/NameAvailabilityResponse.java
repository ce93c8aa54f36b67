/*
 * Name-availability answer with a flag and a message.
 */
package com.ba.mobile.android.primo.api.account3;

public class NameAvailabilityResponse extends ApiResponse {
	/**
	 * It is explicitly false, so an unset flag reports the name as unavailable.
	 */
	private boolean available=false;
	private String message;
	
	public boolean isAvailable() {
		return available;
	}
	public void setMessage(String msg){		this.message = msg;	}
}
