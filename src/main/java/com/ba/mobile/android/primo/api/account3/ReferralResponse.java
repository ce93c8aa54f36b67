/*
 * Carries one referral token string beside the inherited status fields.
 */
package com.ba.mobile.android.primo.api.account3;

public class ReferralResponse extends ApiResponse {

    private String referral_token;

    public String getReferral_token() {
        return referral_token;
    }

}
