/*
 * Gson model of one offer's name and payout; state and first are not read from the answer but set
 * in code after parsing.
 */
package com.belmelio.datarewards.model.redeemed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One offer with its payout; RedeemResponse marks its state and the first entry of each group.
 */
public class OfferState {

    @Expose
    @SerializedName("name")
    private String name;

    /**
     * Kept as the string the server sends; convert it before doing arithmetic.
     */
    @Expose
    @SerializedName("amount")
    private String amount;

    private String state;
    private boolean first;

    public String getName() {
        return name;
    }

    public String getAmount() {
        return amount;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setFirst(boolean first) {
        this.first = first;
    }
}
