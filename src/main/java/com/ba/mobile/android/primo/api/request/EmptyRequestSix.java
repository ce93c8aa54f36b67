/*
 * Adds no parameters of its own and only passes TAG to ApiRequest.
 */
package com.ba.mobile.android.primo.api.request;

public class EmptyRequestSix extends ApiRequest
{

	private static final String TAG = "al";

	public EmptyRequestSix() {
		super(TAG);
    }
	
}
