/*
 * Carries one access_number_string value; getAccess_number_string returns null if none was
 * supplied.
 */
package com.ba.mobile.android.primo.api.account3;

public class EasyDialAccessNumberResponse extends ApiResponse {

	@SuppressWarnings("unused")
    private static final String TAG = "v";
	private String access_number_string;
	
	public String getAccess_number_string() {
		return access_number_string;
	}
}
