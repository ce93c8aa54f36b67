/*
 * Gson model of one history entry; all three fields stay strings, so any parsing of amounts or
 * dates is left to the caller.
 */
package com.belmelio.datarewards.model.transactions;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One entry of the transaction history: amount, kind ("offer", "recharge", "survey", "video") and
 * date.
 */
public class TransactionData {

    @Expose
    @SerializedName("amount")
    private String amount;

    @Expose
    @SerializedName("type")
    private String type;

    @Expose
    @SerializedName("date")
    private String date;

    public String getAmount() {
        return amount;
    }

    /**
     * Values other than the kinds named above pass through unchanged.
     */
    public String getType() {
        return type;
    }

    public String getDate() {
        return date;
    }
}
