/*
 * Request type with no fields of its own; only its tag reaches ApiRequest.
 */
package com.ba.mobile.android.primo.api.request;

public class PlainRequest extends ApiRequest {

    private static final String TAG = "m";

    public PlainRequest() {
        super(TAG);
    }
}
