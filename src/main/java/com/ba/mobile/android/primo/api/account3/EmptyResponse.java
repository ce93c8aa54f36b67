package com.ba.mobile.android.primo.api.account3;

/**
 * Declares no fields; everything it holds comes from ApiResponse.
 */
public class EmptyResponse extends ApiResponse {
    private static final String TAG = "a";

}
