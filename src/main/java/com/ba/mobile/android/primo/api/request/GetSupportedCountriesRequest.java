package com.ba.mobile.android.primo.api.request;

/**
 * Overrides nothing, so its parameters are exactly what ApiRequest builds.
 */
public class GetSupportedCountriesRequest extends ApiRequest {

	private static final String TAG = "aj";

    public GetSupportedCountriesRequest() {
		super(TAG);
    }
}
