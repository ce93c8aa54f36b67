// Stand-in for Play services' wallet cart (a plain value object).
package com.google.android.gms.wallet;

import java.util.ArrayList;
import java.util.List;

public class Cart {

    /**
     * This stub, unlike Play services' Cart, has no getters to read values back.
     */
    private String totalPrice;
    private String currencyCode;
    private final List<LineItem> lineItems = new ArrayList<>();

    public static Builder newBuilder() {
        return new Cart().new Builder();
    }

    public final class Builder {
        public Builder setTotalPrice(String value) {
            totalPrice = value;
            return this;
        }

        public Builder setCurrencyCode(String value) {
            currencyCode = value;
            return this;
        }

        public Builder addLineItem(LineItem item) {
            lineItems.add(item);
            return this;
        }

        public Cart build() {
            return Cart.this;
        }
    }
}
