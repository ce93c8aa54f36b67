/*
 * Purchase outcome with no fields of its own; all its data sits in ApiResponse.
 */
package com.ba.mobile.android.primo.api.account3;

public class PurchaseResponse extends ApiResponse {

	@SuppressWarnings("unused")
    private static final String TAG = "j";
	

	public PurchaseResponse() {
		
	}
	
	
}
