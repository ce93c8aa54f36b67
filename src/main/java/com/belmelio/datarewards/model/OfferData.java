/*
 * Gson model of the list of offers in an answer, each entry an OfferState.
 */
package com.belmelio.datarewards.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.belmelio.datarewards.model.redeemed.OfferState;

import java.util.ArrayList;
import java.util.List;

/**
 * The offers the user can complete to earn data.
 */
public class OfferData {

    /**
     * The initializer keeps getOffers non-null when the answer has no "offers" key.
     */
    @Expose
    @SerializedName("offers")
    private List<OfferState> offers = new ArrayList<>();

    public List<OfferState> getOffers() {
        return offers;
    }
}
