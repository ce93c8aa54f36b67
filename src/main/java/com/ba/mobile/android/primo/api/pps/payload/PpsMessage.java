/*
 * Plain holder for a message's sender, time and sdp strings; nothing in it sets them, and it
 * offers only getters.
 */
package com.ba.mobile.android.primo.api.pps.payload;

public class PpsMessage {
    private static final String TAG = "b";

    private String from;
    private String time;
    private String sdp;

    public String getFrom() {
        return from;
    }

    public String getTime() {
        return time;
    }

    public String getSdp() {
        return sdp;
    }
}
