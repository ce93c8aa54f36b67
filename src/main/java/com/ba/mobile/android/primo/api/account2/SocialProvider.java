/*
 * Enumerates three providers with lowercase constant names, which name() and valueOf use exactly
 * as written.
 */
package com.ba.mobile.android.primo.api.account2;

public enum SocialProvider {
    facebook,google,twitter
}
