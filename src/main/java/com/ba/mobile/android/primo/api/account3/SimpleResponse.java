/*
 * Plain ApiResponse under another name, with no extra fields.
 */
package com.ba.mobile.android.primo.api.account3;

public class SimpleResponse extends ApiResponse {
	@SuppressWarnings("unused")
    private static final String TAG = "p";
	

	public SimpleResponse() {
		
	}
	
	
}
