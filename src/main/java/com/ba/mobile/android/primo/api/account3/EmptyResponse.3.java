package com.ba.mobile.android.primo.api.account3;

/**
 * Adds no fields or behaviour beyond ApiResponse.
 */
public class EmptyResponse extends ApiResponse {

	@SuppressWarnings("unused")
    private static final String TAG = "q";
	
	public EmptyResponse() {	
		
	}
}
