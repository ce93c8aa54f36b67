/*
 * Gson model of a help link, holding its title and its URL as plain strings.
 */
package com.belmelio.datarewards.model.redeemed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A help page offered next to the redeemed offers.
 */
public class SupportUrl {

    @Expose
    @SerializedName("title")
    private String title;

    @Expose
    @SerializedName("url")
    private String url;

    public String getTitle() {
        return title;
    }

    /**
     * Returned as sent; nothing here checks that it is a valid URL.
     */
    public String getUrl() {
        return url;
    }
}
