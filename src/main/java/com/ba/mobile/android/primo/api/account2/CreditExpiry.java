/*
 * Carries the product, amount, expiry, country and flag of a credit entry as plain strings read
 * through getters. Nothing in the class sets them, so they stay null until filled reflectively.
 */
package com.ba.mobile.android.primo.api.account2;

public class CreditExpiry {
    private String product;
    private String amount;
    private String expires;
    private String country;
    private String flag;

    public String getProduct() {
        return product;
    }

    public String getAmount() {
        return amount;
    }

    public String getExpires() {
        return expires;
    }

    public String getCountry() {
        return country;
    }

    public String getFlag() {
        return flag;
    }
}
