/*
 * Groups two AuthToken values, each returned by its own getter; no member assigns them.
 */
package com.ba.mobile.android.primo.api.account2;

public class PaymentTokens {

    private AuthToken braintree;
    private AuthToken youmail;

    public AuthToken getBraintree() {
        return braintree;
    }

    public AuthToken getYoumail() {
        return youmail;
    }

}
