/*
 * Response to detaching a direct-dial number; it echoes that number in direct_dial_in on top of
 * the base fields.
 */
package com.ba.mobile.android.primo.api.account3;

public class DetachUserDIDResponse extends ApiResponse {
    private static final String TAG = "m";
    private String direct_dial_in;
    
	public DetachUserDIDResponse() {
		
	}

	public String getDirect_dial_in() {
		return direct_dial_in;
	}
	
	
}
