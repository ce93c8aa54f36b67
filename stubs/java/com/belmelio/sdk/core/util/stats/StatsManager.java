// Stand-in for the belmelio SDK core's connectivity statistics: time spent per network state per day.
package com.belmelio.sdk.core.util.stats;

import com.belmelio.sdk.core.util.Clock;
import com.belmelio.sdk.core.util.NetworkUtils.NetworkState;

import java.util.Calendar;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

public class StatsManager implements StatsScheduler {

    private static StatsManager sInstance;

    private NetworkState currentState;
    private long currentSince;
    private final Map<Long, Map<NetworkState, Long>> perDay = new HashMap<>();

    public static synchronized StatsManager getInstance() {
        if (sInstance == null) {
            sInstance = new StatsManager();
        }
        return sInstance;
    }

    @Override
    public long getDayStart(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    private void account(long until) {
        if (currentState == null) return;
        long from = currentSince;
        while (from < until) {
            long day = getDayStart(from);
            long end = Math.min(until, day + 86400000L);
            Map<NetworkState, Long> stats = perDay.get(day);
            if (stats == null) {
                stats = new EnumMap<>(NetworkState.class);
                perDay.put(day, stats);
            }
            Long spent = stats.get(currentState);
            stats.put(currentState, (spent != null ? spent : 0L) + (end - from));
            from = end;
        }
        currentSince = until;
    }

    public synchronized void recordNetworkState(NetworkState state, long time) {
        account(time);
        currentState = state;
        currentSince = time;
    }

    /**
     * Reports the time per state for every finished day and drops those days.
     */
    public void requestConnectivityStats(StatsListener listener) {
        Map<Long, Map<NetworkState, Long>> finished = new HashMap<>();
        synchronized (this) {
            long now = Clock.now();
            account(now);
            long today = getDayStart(now);
            for (Long day : perDay.keySet().toArray(new Long[0])) {
                if (day < today) {
                    finished.put(day, perDay.remove(day));
                }
            }
        }
        for (Map.Entry<Long, Map<NetworkState, Long>> entry : finished.entrySet()) {
            listener.onConnectivityChanged(entry.getKey(), entry.getValue());
        }
    }

    public Map<NetworkState, Long> toPercentages(Map<NetworkState, Long> stats) {
        long total = 0;
        for (Long value : stats.values()) {
            total += value;
        }
        Map<NetworkState, Long> result = new EnumMap<>(NetworkState.class);
        for (Map.Entry<NetworkState, Long> entry : stats.entrySet()) {
            result.put(entry.getKey(), total == 0 ? 0L : Math.round(entry.getValue() * 100.0 / total));
        }
        return result;
    }
}
