/*
 * Holds two SocialAccount references in public fields, which callers can read directly or through
 * the getters.
 */
package com.ba.mobile.android.primo.api.account2;

public class SocialAccounts {

    public SocialAccount facebook;
    public SocialAccount google;

    public SocialAccount getFacebook() {
        return facebook;
    }

    public SocialAccount getGoogle() {
        return google;
    }
}
