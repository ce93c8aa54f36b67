/*
 * Adds no parameters of its own and only passes TAG to ApiRequest.
 */
package com.ba.mobile.android.primo.api.request;

public class RatePlansParams extends ApiRequest {
	private static final String TAG = "ac";

	public RatePlansParams() {
		super(TAG);
	}
}
