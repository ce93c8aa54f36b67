/*
 * Wraps a single token string that is only read; no member assigns it.
 */
package com.ba.mobile.android.primo.api.account2;

public class AuthToken {

    private String token;

    public String getToken() {
        return token;
    }

}
