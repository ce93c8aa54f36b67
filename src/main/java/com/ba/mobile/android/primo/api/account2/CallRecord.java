/*
 * Read-only record of one call or message entry. No member assigns its fields, so the getters
 * return the defaults (null, false, 0) unless the fields are filled reflectively.
 */
package com.ba.mobile.android.primo.api.account2;

public class CallRecord {

    /**
     * Kept as a String, so callers receive the amount unparsed and must convert it before any
     * arithmetic.
     */
    private String amount;
    private boolean is_charged;
    private boolean is_included;
    private boolean is_free;
    private boolean is_sms;
    /**
     * Held as a String rather than a number, so callers parse it themselves.
     */
    private String history_epoch_pst;
    private String destination;
    private String destination_number;
    private int minutes;
    private float rate;

    public String getHistory_epoch_pst() {
        return history_epoch_pst;
    }

    public String getDestination() {
        return destination;
    }

    public String getDestination_number() {
        return destination_number;
    }

    public int getMinutes() {
        return minutes;
    }

    public float getRate() {
        return rate;
    }

    public boolean isIs_charged() {
        return is_charged;
    }

    public boolean isIs_included() {
        return is_included;
    }

    public boolean isIs_sms() {
        return is_sms;
    }

    public String getAmount() {
        return amount;
    }

    public boolean isIs_free() {
        return is_free;
    }

}
