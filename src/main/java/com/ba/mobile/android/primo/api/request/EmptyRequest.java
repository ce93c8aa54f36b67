/*
 * Request with no fields of its own; it only passes its tag to the ApiRequest base.
 */
package com.ba.mobile.android.primo.api.request;

public class EmptyRequest extends ApiRequest {
	
	private static final String TAG = "az";
	
	public EmptyRequest() {
		super(TAG);
	}

}
