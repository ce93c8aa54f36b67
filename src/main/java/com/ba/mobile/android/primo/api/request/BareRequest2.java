/*
 * Parameterless request that only passes its tag to the ApiRequest constructor.
 */
package com.ba.mobile.android.primo.api.request;

public class BareRequest2 extends ApiRequest {

    private static final String TAG = "o";

    public BareRequest2() {
        super(TAG);
    }
}
