/*
 * Field-less request that only hands its tag to ApiRequest, adding nothing.
 */
package com.ba.mobile.android.primo.api.request;

public class EmptyRequest2 extends ApiRequest
{
	private static final String TAG = "e";

	public EmptyRequest2()
	{
		super(TAG);
	}

}
