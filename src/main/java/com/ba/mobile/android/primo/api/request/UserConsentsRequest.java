/*
 * Adds no parameters of its own and only passes TAG to ApiRequest.
 */
package com.ba.mobile.android.primo.api.request;

public class UserConsentsRequest extends ApiRequest {
	private static final String TAG = "ak";

	public UserConsentsRequest() {
		super(TAG);
	}
}
