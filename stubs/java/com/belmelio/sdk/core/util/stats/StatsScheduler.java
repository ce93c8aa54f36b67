// Stand-in for the belmelio SDK core's statistics day scheduling.
package com.belmelio.sdk.core.util.stats;

public interface StatsScheduler {

    long getDayStart(long time);
}
