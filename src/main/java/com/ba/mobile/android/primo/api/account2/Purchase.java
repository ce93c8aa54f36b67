/*
 * Records a completed purchase as product, title, rate, currency and transaction strings plus its
 * MinuteRates. Nothing in the class assigns the fields, so the getters return null until the
 * fields are filled reflectively.
 */
package com.ba.mobile.android.primo.api.account2;

public class Purchase {
    private String product;
    private String title;
    private String rate;
    private String currency;
    private String transaction;
    private MinuteRates minutes;


    public String getProduct() {
        return product;
    }

    public String getTitle() {
        return title;
    }

    public String getRate() {
        return rate;
    }

    public String getCurrency() {
        return currency;
    }

    public String getTransaction() {
        return transaction;
    }

    public MinuteRates getMinutes() {
        return minutes;
    }
}
