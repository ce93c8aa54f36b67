/*
 * Schedules and handles two repeating alarms that feed SDK events. The sync alarm makes SdkCore
 * send stored events. The save-stats alarm requests daily connectivity and data-usage figures,
 * which come back through listeners to reportConnectivity and reportDataUsage and are stored
 * through saveEvent. scheduleSync and scheduleStats need SdkCore to hold a context already, and
 * the alarm action strings must match the ones onReceive tests.
 */
package com.belmelio.sdk.core.event;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import com.belmelio.sdk.core.SdkCore;
import com.belmelio.sdk.core.util.Clock;
import com.belmelio.sdk.core.util.Logger;
import com.belmelio.sdk.core.util.NetworkUtils.NetworkState;
import com.belmelio.sdk.core.util.stats.DataUsageListener;
import com.belmelio.sdk.core.util.stats.StatsListener;
import com.belmelio.sdk.core.util.stats.StatsManager;
import com.belmelio.sdk.core.util.stats.StatsCollector;
import com.belmelio.sdk.core.util.stats.StatsScheduler;

import java.util.Map;

public class SyncEventsReceiver extends BroadcastReceiver {
    public static void scheduleSync() {
        Context context = SdkCore.getInstance().getContext();
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, SyncEventsReceiver.class);

        intent.setAction("com.belmelio.core.SyncEventsReceiver.SYNC_EVENTS");
        // Request code 0 keeps this PendingIntent apart from the stats alarm, which uses request
        // code 1; both target this receiver, each with its own action.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);
        // Fires at once and then every 7200000 ms, which is two hours; RTC alarms do not wake the
        // device, so a firing may wait until it wakes.
        alarm.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), 7200000L, pi);
    }

    public static void scheduleStats() {
        Context context = SdkCore.getInstance().getContext();
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, SyncEventsReceiver.class);
        intent.setAction("com.belmelio.core.SyncEventsReceiver.SAVE_STATS");

        PendingIntent pi = PendingIntent.getBroadcast(context, 1, intent, 0);
        long now = Clock.now();
        StatsScheduler statsManager = StatsManager.getInstance();
        // The first firing is one day plus 60000 ms after the day start that getDayStart returns
        // for now: a day start of 0 gives a first firing at 86460000 ms, then one every
        // INTERVAL_DAY.
        long start = statsManager.getDayStart(now) + AlarmManager.INTERVAL_DAY + 60000L;
        alarm.setRepeating(AlarmManager.RTC, start, AlarmManager.INTERVAL_DAY, pi);
    }

    /**
     * Runs on each SAVE_STATS alarm; each request gets a fresh listener whose callback passes the
     * day and figures straight to the matching report method.
     */
    public static void registerListeners() {
        StatsManager.getInstance().requestConnectivityStats(new StatsListener() {
            @Override
            public void onConnectivityChanged(long day, Map<NetworkState, Long> stats) {
                SyncEventsReceiver.reportConnectivity(day, stats);
            }
        });

        StatsCollector.getInstance().requestDataUsage(new DataUsageListener() {
            @Override
            public void onDataUsage(long day, String directionKey, long receivedBytes, long sentBytes) {
                SyncEventsReceiver.reportDataUsage(day, directionKey, receivedBytes, sentBytes);
            }
        });
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("com.belmelio.core.SyncEventsReceiver.SYNC_EVENTS".equals(action)) {
            sendEvents();
        } else if ("com.belmelio.core.SyncEventsReceiver.SAVE_STATS".equals(action)){
            registerListeners();
        }
    }

    /**
     * A RemoteException from SdkCore is only logged; the next two-hour alarm tries again.
     */
    private void sendEvents() {
        try {
            SdkCore.getInstance().syncEvents();
        } catch (RemoteException e) {
            Logger.error("acme", "Can't send events", e);
        }
    }

    /*Report Events*/
    public static void reportConnectivity(long day, Map<NetworkState, Long> stats) {
        // StatsManager converts the raw figures to percentages first; one event is saved for each
        // network state in the returned map, with the state name as label and the percentage as
        // value.
        Map<NetworkState, Long> connectivity = StatsManager.getInstance().toPercentages(stats);

        for (NetworkState key : connectivity.keySet()) {
            long value = connectivity.get(key);

            SyncEventsReceiver.saveEvent("connectivity_per_day", key.getName(), "%",
                    value, day);

            Logger.debug("acme", "connectivity for " + key.getName() + ": " + value + "%");
        }
    }

    /**
     * Saves two events under the same direction key and day, one for received and one for sent
     * bytes, each count given both as text in info and as the numeric value.
     */
    public static void reportDataUsage(long day, String directionKey, long receivedBytes, long sentBytes) {
        SyncEventsReceiver.saveEvent("data_usage_received", directionKey,
                receivedBytes + " bytes", receivedBytes, day);

        SyncEventsReceiver.saveEvent("data_usage_sent", directionKey,
                sentBytes + " bytes", sentBytes, day);
    }

    private static void saveEvent(String action, String label, String info, long value, long time) {
        try {
            // The day from the report methods becomes the event time; on a RemoteException only
            // this event is lost, and the callers go on to their next event.
            SdkCore.getInstance().saveEvent("", action, label, info, "", value, time);
        } catch (RemoteException e) {
            Logger.error("acme", "Can't save event: " + action +
                    ", " + label + ", " + info, e);
        }
    }
}
