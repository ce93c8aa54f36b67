package com.ba.mobile.android.primo.account.cache;

import com.ba.mobile.android.primo.util2.DateTimeUtils;

/**
 * A labelled cache record stamped with its UTC creation time. It counts as expired 4 seconds after
 * construction.
 */
public class CacheEntry
{
    private String name;
    private String url;
    private boolean saved;
    private int size;
    private long createdAt;
    private String label;

    public CacheEntry(final String name, final String url, final boolean saved, final int size, final String label)
    {
        this.name = name;
        this.url = url;
        this.saved = saved;
        this.size = size;
        this.createdAt = DateTimeUtils.utcTimeMillis();
        this.label = label;
    }

    public String getUrl()
    {
        return this.url;
    }

    public boolean isSaved()
    {
        return this.saved;
    }

    public int getSize()
    {
        return this.size;
    }

    public boolean isExpired()
    {
        long now = DateTimeUtils.utcTimeMillis();
        // The check is strictly greater: created at t, it is still fresh at t+4000 ms and expired
        // from t+4001.
        return (now - this.createdAt) > 4000L;
    }

    public String getLabel()
    {
        return this.label;
    }
}
