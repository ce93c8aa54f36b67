/*
 * Email verification result whose only extra data is the access_number from ApiResponse2.
 */
package com.ba.mobile.android.primo.api.account3;

public class VerifyEmailResponse extends ApiResponse2 {
    @SuppressWarnings("unused")
    private final static String TAG = "bv";

    public VerifyEmailResponse() {
        
    }
}
