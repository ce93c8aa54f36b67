/*
 * Response type that adds a single access_string value to the shared ApiResponse base.
 */
package com.ba.mobile.android.primo.api.account3;

public class AccessStringResponse extends ApiResponse{

    private static final String TAG = "o";
	
	private String access_string;

	public String getAccess_string() {
		return access_string;
	}
	
}
