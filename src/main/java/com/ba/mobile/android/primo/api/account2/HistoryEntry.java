/*
 * One history entry mapped from JSON by Gson. Each @SerializedName gives the JSON key for its
 * field, and @Expose keeps the field in play when Gson is set to handle only exposed fields.
 */
package com.ba.mobile.android.primo.api.account2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class HistoryEntry {

    @Expose
    @SerializedName("history_epoch")
    private int historyEpoch;
    @Expose
    @SerializedName("order_id")
    private int orderId;
    @Expose
    @SerializedName("type")
    private String type;
    /**
     * The JSON key is the upper-case AMOUNT, and the value stays a String rather than a number.
     */
    @Expose
    @SerializedName("AMOUNT")
    private String AMOUNT;
    @Expose
    @SerializedName("description")
    private String description;
    @Expose
    @SerializedName("type_code")
    private int typeCode;

    public int getHistoryEpoch() {
        return historyEpoch;
    }

    public int getOrderId() {
        return orderId;
    }

    public String getType() {
        return type;
    }

    public String getAMOUNT() {
        return AMOUNT;
    }

    public String getDescription() {
        return description;
    }

    public int getTypeCode() {
        return typeCode;
    }

}
