package com.ba.mobile.android.primo.call;

import com.ba.mobile.android.primo.util2.DateTimeUtils;

/**
 * simple class to hold the creation time
 */
public class CallTimer {
    private static final String logTag = "c" ;
    private long creationTime ;

    /**
     * Stamps the UTC time in milliseconds at construction.
     */
    public CallTimer() {
        this.creationTime = DateTimeUtils.utcTimeMillis();
    }

}
