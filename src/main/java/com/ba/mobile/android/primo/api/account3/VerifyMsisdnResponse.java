/*
 * Phone-number verification result that likewise adds nothing beyond ApiResponse2 and its
 * access_number.
 */
package com.ba.mobile.android.primo.api.account3;

public class VerifyMsisdnResponse extends ApiResponse2 {

    private static final String TAG = VerifyEmailResponse.class.getSimpleName();

    public VerifyMsisdnResponse() {
    }
}
