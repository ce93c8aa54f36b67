/*
 * Records the details of one call request together with its creation time in UTC milliseconds, so
 * the holder can tell when it is more than four seconds old.
 */
package com.ba.mobile.android.primo.account.cache;

import com.ba.mobile.android.primo.util2.DateTimeUtils;

public class CacheEntry
{
    private String username;
    private String number;
    private boolean showErrors;
    private int callType;
    private long createdAt;
    private String initiatedFrom;

    public CacheEntry(final String username, final String number, final boolean showErrors, final int callType, final String initiatedFrom)
    {
        this.username = username;
        this.number = number;
        this.showErrors = showErrors;
        this.callType = callType;
        // Set once at construction with no setter, so age is always measured from creation.
        this.createdAt = DateTimeUtils.utcTimeMillis();
        this.initiatedFrom = initiatedFrom;
    }

    public String getNumber()
    {
        return this.number;
    }

    public boolean isShowErrors()
    {
        return this.showErrors;
    }

    public int getCallType()
    {
        return this.callType;
    }

    /**
     * Strict comparison: created at t, the entry is still valid at t + 4000 ms and expired from t
     * + 4001 ms.
     */
    public boolean isExpired()
    {
        long now = DateTimeUtils.utcTimeMillis();
        return (now - this.createdAt) > 4000L;
    }

    public String getInitiatedFrom()
    {
        return this.initiatedFrom;
    }
}
