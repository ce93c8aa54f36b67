/*
 * Gson-mapped offer response carrying balances, offer data and an error message. parseJson also
 * remembers the last parsed result in a static field and caches its raw JSON in Preferences.
 */
package com.belmelio.datarewards.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import simplifii.framework.utility.JsonUtil;
import simplifii.framework.utility.Preferences;

public class BaseOfferModel extends BaseModel {

    @Expose
    @SerializedName("balance")
    private long balance;

    @Expose
    @SerializedName("balance_float")
    private float balance_float;

    @Expose
    @SerializedName("data")
    private OfferData data;

    @Expose
    @SerializedName("error_message")
    private String error_message;

    private static BaseOfferModel runningInstance;

    public long getBalance() {
        return balance;
    }

    public float getBalanceFloat() {
        return balance_float;
    }

    public OfferData getData() {
        return data;
    }

    public String getErrorMessage() {
        return error_message;
    }

    /**
     * Returns a newly parsed object rather than this. The raw JSON is saved under keyOffersData
     * only when parsing yields an object, so a failed parse keeps the earlier cache, while
     * runningInstance becomes null.
     */
    public BaseOfferModel parseJson(String jsonStr) {
        runningInstance = (BaseOfferModel) JsonUtil.parseJson(jsonStr, BaseOfferModel.class);
        if (runningInstance != null) {
            Preferences.saveData("keyOffersData", jsonStr);
        }
        return runningInstance;
    }

    public void setBalance(long balance) {
        this.balance = balance;
    }


    public void setBalanceFloat(float balanceFloat) {
        this.balance_float = balanceFloat;
    }


    public void setData(OfferData data) {
        this.data = data;
    }


    public void setErrorMessage(String error_message) {
        this.error_message = error_message;
    }
}
