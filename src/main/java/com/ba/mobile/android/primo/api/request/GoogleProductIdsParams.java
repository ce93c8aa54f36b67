/*
 * Request that sends only the base ApiRequest parameters under its tag.
 */
package com.ba.mobile.android.primo.api.request;

public class GoogleProductIdsParams extends ApiRequest {

    private static final String TAG = "w";

    public GoogleProductIdsParams() {
        super(TAG);
    }
}
