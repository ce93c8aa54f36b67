// Stand-in for the belmelio SDK core's data usage collector (device traffic counters per day).
package com.belmelio.sdk.core.util.stats;

import android.net.TrafficStats;

import com.belmelio.sdk.core.util.Clock;

public class StatsCollector {

    private static StatsCollector sInstance;

    private long lastMobileRx = -1;
    private long lastMobileTx = -1;
    private long lastTotalRx = -1;
    private long lastTotalTx = -1;

    public static synchronized StatsCollector getInstance() {
        if (sInstance == null) {
            sInstance = new StatsCollector();
        }
        return sInstance;
    }

    private static long delta(long now, long last) {
        return last < 0 || now < last ? 0 : now - last;
    }

    /**
     * Reports the bytes received and sent since the previous request, for mobile and for all networks.
     */
    public void requestDataUsage(DataUsageListener listener) {
        long day = StatsManager.getInstance().getDayStart(Clock.now());
        long mobileRx = TrafficStats.getMobileRxBytes();
        long mobileTx = TrafficStats.getMobileTxBytes();
        long totalRx = TrafficStats.getTotalRxBytes();
        long totalTx = TrafficStats.getTotalTxBytes();
        long[] usage;
        synchronized (this) {
            usage = new long[]{delta(mobileRx, lastMobileRx), delta(mobileTx, lastMobileTx),
                    delta(totalRx, lastTotalRx), delta(totalTx, lastTotalTx)};
            lastMobileRx = mobileRx;
            lastMobileTx = mobileTx;
            lastTotalRx = totalRx;
            lastTotalTx = totalTx;
        }
        listener.onDataUsage(day, "mobile", usage[0], usage[1]);
        listener.onDataUsage(day, "total", usage[2], usage[3]);
    }
}
