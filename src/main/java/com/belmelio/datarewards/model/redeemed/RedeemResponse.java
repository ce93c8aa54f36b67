/*
 * Gson-mapped redeem result holding offer data, an integer and a float balance, and support URLs.
 * getOfferStatusList merges the pending and incomplete offers from data into one display list,
 * pending first. Each entry gets a state label, and the first entry of each group is flagged so a
 * header can be drawn above it.
 */
package com.belmelio.datarewards.model.redeemed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.belmelio.datarewards.model.BaseModel;

import java.util.ArrayList;
import java.util.List;

public class RedeemResponse extends BaseModel {


    @SerializedName("data")
    @Expose
    private Data data;
    @SerializedName("balance")
    @Expose
    private long balance;
    @SerializedName("balance_float")
    @Expose
    private float balance_float;
    /**
     * Starts as an empty list; setSupporturls replaces the whole list rather than adding to it.
     */
    @SerializedName("supporturls")
    @Expose
    private List<SupportUrl> supporturls = new ArrayList<SupportUrl>();


    public long getBalance() {
        return balance;
    }

    public float getBalanceFloat() {
        return balance_float;
    }

    public Data getData() {
        return data;
    }

    /**
     * Builds a new list on each call but labels the OfferState objects held in data itself.
     * Example: 2 pending and 1 incomplete give 3 entries, with entries 1 and 3 flagged first. A
     * null data gives an empty list.
     */
    public List<OfferState> getOfferStatusList() {
        List<OfferState> offerStatusList = new ArrayList<>();

        if (data != null) {
            int verifyingIndex = 0;
            for (OfferState state: data.getPending()) {
                // The counter only marks the first entry; once it is 1 it never changes.
                if (verifyingIndex == 0) {
                    state.setFirst(true);
                    verifyingIndex++;
                }
                state.setState("Verifying");
                offerStatusList.add(state);
            }

            int incompleteIndex = 0;
            for (OfferState state: data.getIncomplete()) {
                if (incompleteIndex == 0) {
                    state.setFirst(true);
                    incompleteIndex++;
                }
                state.setState("incomplete");
                offerStatusList.add(state);
            }
        }

        return offerStatusList;
    }

    public List<SupportUrl> getSupporturls() {
        return supporturls;
    }

    public void setBalance(long balance) {
        this.balance = balance;
    }

    public void setBalanceFloat(float balance_float) {
        this.balance_float = balance_float;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public void setSupporturls(List<SupportUrl> supporturls) {
        this.supporturls = supporturls;
    }
}
