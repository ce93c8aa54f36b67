/*
 * Read-only product description: name, type, subscription flag, expiry and bundle amounts.
 * Everything except subscription is a string, and no member assigns the fields.
 */
package com.ba.mobile.android.primo.api.account2;

public class ProductInfo {

    private String short_name;
    private String product;
    private String product_type;
    private boolean subscription;
    private String expires;
    private String minutes;
    private String bundle_credit;
    private String bundle_minutes;
    private String bundle_sms;
    private String plan_country_code;
    private String plan_country_flag;

    public String getShort_name() {
        return short_name;
    }
    /**
     * Returns short_title, a field declared further down among the methods.
     */
    public String getShort_title() {
        return short_title;
    }
    public String getMinutes() {
        return minutes;
    }
    public String getExpires() {
        return expires;
    }
    private String short_title;


    public boolean isSubscription() {
        return subscription;
    }

    public String getProduct() {
        return product;
    }
    public String getProduct_type() {
        return product_type;
    }

    /**
     * The bundle values are strings, so callers must parse them before doing arithmetic with them.
     */
    public String getBundle_credit() {
        return bundle_credit;
    }

    public String getBundle_minutes() {
        return bundle_minutes;
    }
    public String getBundle_sms() {
        return bundle_sms;
    }

    public String getPlan_country_code() {
        return plan_country_code;
    }

    public String getPlan_country_flag() {
        return plan_country_flag;
    }

}
