/*
 * Gson model of the two lists of unpaid offers in an answer, pending and incomplete.
 */
package com.belmelio.datarewards.model.redeemed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Offers the user has done that are not paid out yet: pending verification, or left incomplete.
 */
public class Data {

    /**
     * Both lists start empty, so a missing key leaves an empty list rather than null.
     */
    @Expose
    @SerializedName("pending")
    private List<OfferState> pending = new ArrayList<>();

    @Expose
    @SerializedName("incomplete")
    private List<OfferState> incomplete = new ArrayList<>();

    public List<OfferState> getPending() {
        return pending;
    }

    public List<OfferState> getIncomplete() {
        return incomplete;
    }
}
