/*
 * Holds a purchase's order id, raw purchase data and signature. They are set once in the
 * constructor and exposed only through getters. LoadingIndicator builds it from the store result.
 */
package com.ba.mobile.android.primo.util;

/**
 * A completed Google Play purchase as it travels in an "inapp_purchase" server message: txt holds
 * the order id, bal the purchase data as the store returned it, token the store's signature.
 */
public class PurchaseInfo {

	private String txt;
	private String bal;
	private String token;

	public PurchaseInfo(String txt, String bal, String token) {
		this.txt = txt;
		this.bal = bal;
		this.token = token;
	}

	public String getTxt() {
		return txt;
	}

	public String getBal() {
		return bal;
	}

	public String getToken() {
		return token;
	}
}
