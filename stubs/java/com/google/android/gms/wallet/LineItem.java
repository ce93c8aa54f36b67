// Stand-in for Play services' wallet line item (a plain value object).
package com.google.android.gms.wallet;

public class LineItem {

    /**
     * This stub, unlike Play services' LineItem, has no getters, so values set here are never read
     * back.
     */
    private String description;
    private String quantity;
    private String unitPrice;
    private String totalPrice;
    private String currencyCode;

    public static Builder newBuilder() {
        return new LineItem().new Builder();
    }

    public final class Builder {
        public Builder setDescription(String value) {
            description = value;
            return this;
        }

        public Builder setQuantity(String value) {
            quantity = value;
            return this;
        }

        public Builder setUnitPrice(String value) {
            unitPrice = value;
            return this;
        }

        public Builder setTotalPrice(String value) {
            totalPrice = value;
            return this;
        }

        public Builder setCurrencyCode(String value) {
            currencyCode = value;
            return this;
        }

        public LineItem build() {
            return LineItem.this;
        }
    }
}
