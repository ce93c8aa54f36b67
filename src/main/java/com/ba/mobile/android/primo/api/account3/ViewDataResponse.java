/*
 * Carries one text field, view_response, beside the inherited status fields.
 */
package com.ba.mobile.android.primo.api.account3;

public class ViewDataResponse extends ApiResponse {

	private String view_response;

    private static final String TAG = "bb";

	public String getView_response() {
		return view_response;
	}
}
