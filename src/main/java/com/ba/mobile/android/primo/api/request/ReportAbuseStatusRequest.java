/*
 * Stores a favorite flag beside its tag but adds no parameters of its own, and this class never
 * reads the flag.
 */
package com.ba.mobile.android.primo.api.request;

public class ReportAbuseStatusRequest extends ApiRequest {

	private static final String TAG = "ay";
	// mandatory args
	@SuppressWarnings("unused")
	private boolean favorite;	 

	public ReportAbuseStatusRequest(boolean favorite) {
		super(TAG);
		this.favorite = favorite;
	}

}
