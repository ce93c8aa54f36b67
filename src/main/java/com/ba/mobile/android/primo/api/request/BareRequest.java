/*
 * Request type with no fields of its own; only passes its tag to ApiRequest.
 */
package com.ba.mobile.android.primo.api.request;

public class BareRequest extends ApiRequest
{
	private static final String TAG = "j";

	public BareRequest()
	{
		super(TAG);
	}
}
