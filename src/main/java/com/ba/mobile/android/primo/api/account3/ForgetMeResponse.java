/*
 * Carries one text field, forget_response, beside ApiResponse's status and error lists.
 */
package com.ba.mobile.android.primo.api.account3;

public class ForgetMeResponse extends ApiResponse {

	private String forget_response;

    private static final String TAG = "ba";

	public String getForget_response() {
		return forget_response;
	}
}
