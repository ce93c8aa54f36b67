package com.ba.mobile.android.primo.api.account3;

/**
 * Declares no fields; everything it holds comes from ApiResponse.
 * Adds no fields. Only the inherited success and error lists are available.
 */
public class EmptyResponse extends ApiResponse {
    @SuppressWarnings("unused")
    private static final String TAG = "a";

    public EmptyResponse() {

    }
}
