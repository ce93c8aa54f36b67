// Stand-in for the belmelio SDK core's data usage listener.
package com.belmelio.sdk.core.util.stats;

public interface DataUsageListener {

    void onDataUsage(long day, String directionKey, long value, long elapsedTime);
}
