/*
 * Adds nothing to ApiResponse2, so its only extra data is the inherited access_number.
 */
package com.ba.mobile.android.primo.api.account3;

public class PinlessFieldsResponse extends ApiResponse2 {

    private static final String TAG = "bn";

    public PinlessFieldsResponse() {

    }
}
