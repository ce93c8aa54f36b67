/*
 * Pairs a product string with an expiration held as a long; both are only read.
 */
package com.ba.mobile.android.primo.api.account2;

public class ProductExpiry {

    private String product;
    private long expiration;

    public String getProduct() {
        return product;
    }

    public long getExpiration() {
        return expiration;
    }

}
