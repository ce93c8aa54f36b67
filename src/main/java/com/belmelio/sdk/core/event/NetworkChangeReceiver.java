/*
 * Turns connectivity broadcasts into statistics work. onReceive reads the current network state,
 * logs it and hands it to reportNetworkChange, which queues a task on one background thread. That
 * task records the state with its timestamp in StatsManager, then requests connectivity
 * statistics. Their listener forwards each day's per-state figures to
 * SyncEventsReceiver.reportConnectivity to be saved as events.
 */
package com.belmelio.sdk.core.event;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belmelio.sdk.core.util.Clock;
import com.belmelio.sdk.core.util.Logger;
import com.belmelio.sdk.core.util.NetworkUtils;
import com.belmelio.sdk.core.util.NetworkUtils.NetworkState;
import com.belmelio.sdk.core.util.stats.StatsManager;
import com.belmelio.sdk.core.util.stats.StatsListener;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NetworkChangeReceiver extends BroadcastReceiver {
    /**
     * One static single-thread executor is shared by every receiver instance, so recordings run
     * one at a time, in the order they were submitted.
     */
    private final static ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public void onReceive(final Context context, Intent intent) {
        final NetworkState state = NetworkUtils.getNetworkState(context);
        Logger.debug("acme", "Network connectivity: " + state.getName());
        reportNetworkChange(state);
    }

    public static void reportNetworkChange(final NetworkState state) {
        executor.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // Recording and the statistics request happen on the executor thread, so onReceive
                // returns quickly.
                long time = Clock.now();
                StatsManager.getInstance().recordNetworkState(state, time);

                StatsManager.getInstance().requestConnectivityStats(new StatsListener() {
                    @Override
                    public void onConnectivityChanged(long day, Map<NetworkState, Long> stats) {
                        SyncEventsReceiver.reportConnectivity(day, stats);
                    }
                });

                return null;
            }
        });
    }
}
