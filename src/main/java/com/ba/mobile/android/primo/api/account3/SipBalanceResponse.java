/*
 * Holds balance data: account balance, gift credit, international, plan and free minutes, the
 * current plan, subscription expiry and bolt-on data. Only getters exist and nothing in the class
 * assigns the fields. The Double getters return the boxed value, so each can be null, and callers
 * must check before unboxing.
 */
package com.ba.mobile.android.primo.api.account3;

import com.ba.mobile.android.primo.api.account2.CreditExpiry;
import com.ba.mobile.android.primo.api.account2.ExpiryInfo;
import com.ba.mobile.android.primo.api.account2.ProductInfo;

public class SipBalanceResponse extends ApiResponse {

    private Double balance;
    private CreditExpiry SMS_Bolton_data;
    private Double gift_credit;
    private Double intl_minutes;
    private ProductInfo current_plan;
    private Double plan_minutes;
    private Double free_minutes;
    private ExpiryInfo subscription_plan;




    public Double getBalance() {
        return balance;
    }

    public Double getGift_credit() {
        return gift_credit;
    }

    public Double getIntl_minutes() {
        return intl_minutes;
    }

    public ProductInfo getCurrent_plan() {
        return current_plan;
    }

    public ExpiryInfo getSubscription_plan() {
        return subscription_plan;
    }

    public Double getFree_minutes() {
        return free_minutes;
    }

    public Double getPlan_minutes() {
        return plan_minutes;
    }

    public CreditExpiry getSMS_Bolton_data() {
        return SMS_Bolton_data;
    }

    private static final String TAG = "ak";

}
