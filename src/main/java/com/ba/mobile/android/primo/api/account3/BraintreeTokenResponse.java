/*
 * Carries payment tokens and a PUID string alongside the ApiResponse base fields.
 */
package com.ba.mobile.android.primo.api.account3;

import com.ba.mobile.android.primo.api.account2.PaymentTokens;

public class BraintreeTokenResponse extends ApiResponse {

    private PaymentTokens tokens;
    private String PUID;

	public BraintreeTokenResponse() {
	}

	public PaymentTokens getTokens() {
		return tokens;
	}

	/**
	 * Returns null when no PUID was supplied.
	 */
	public String getPUID() {
		return PUID;
	}
}
