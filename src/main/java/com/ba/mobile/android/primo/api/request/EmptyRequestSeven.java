/*
 * Adds no parameters of its own and only passes TAG to ApiRequest.
 */
package com.ba.mobile.android.primo.api.request;

public class EmptyRequestSeven extends ApiRequest{
	private static final String TAG = "ao";

	public EmptyRequestSeven() {
		super(TAG);
	}
}
