/*
 * Base for responses that also carry an access_number string; PinlessFieldsResponse and the verify
 * responses extend it.
 */
package com.ba.mobile.android.primo.api.account3;

public class ApiResponse2  extends ApiResponse {
	@SuppressWarnings("unused")
    private static final String TAG = "k";
	private String access_number;
	
	public String getAccess_number() {
		return access_number;
	}
}
