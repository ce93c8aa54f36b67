// Stand-in for the Amplitude Android SDK revenue event (com.amplitude.api.Revenue).
package com.amplitude.api;

import org.json.JSONObject;

/**
 * The setters here only store their values and nothing reads them, unlike the SDK's Revenue.
 */
public class Revenue {

    private String productId;
    private int quantity = 1;
    private Double price;
    private JSONObject eventProperties;

    public Revenue setProductId(String productId) {
        this.productId = productId;
        return this;
    }

    public Revenue setQuantity(int quantity) {
        this.quantity = quantity;
        return this;
    }

    public Revenue setPrice(double price) {
        this.price = price;
        return this;
    }

    public Revenue setEventProperties(JSONObject eventProperties) {
        this.eventProperties = eventProperties;
        return this;
    }

}
