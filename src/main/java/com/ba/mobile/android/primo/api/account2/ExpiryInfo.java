/*
 * Wraps one expires value, kept as an unparsed string with no member that assigns it.
 */
package com.ba.mobile.android.primo.api.account2;

public class ExpiryInfo {

    private String expires;

    public String getExpires() {
        return expires;
    }

}
