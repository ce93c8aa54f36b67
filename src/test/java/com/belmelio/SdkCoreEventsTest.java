/*
 * Starts the SDK core through DataRewardsModule and records that the network has been Wi-Fi since
 * yesterday noon. It then delivers a connectivity change to mobile by hand. The change makes the
 * core store a per-day connectivity event in its shared preferences. Firing the scheduled sync
 * alarm's intent uploads the stored events and empties the list. The uploaded event is then
 * checked for the Wi-Fi action, its value, yesterday's day start as its time, and the package.
 */
package com.belmelio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.belmelio.datarewards.DataRewardsModule;
import com.belmelio.sdk.core.event.NetworkChangeReceiver;
import com.belmelio.sdk.core.event.SyncEventsReceiver;
import com.belmelio.sdk.core.util.NetworkUtils.NetworkState;
import com.belmelio.sdk.core.util.stats.StatsManager;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The SDK core's receivers: a connectivity change is recorded; the event sync sends what was recorded to the server. */
@RunWith(RobolectricTestRunner.class)
public class SdkCoreEventsTest {

    @Test
    public void theSyncSendsTheRecordedConnectivityToTheServer() {
        SdkFlows flows = new SdkFlows();
        DataRewardsModule.init(flows.app, false); // the SDK core starts with a module
        long today = StatsManager.getInstance().getDayStart(System.currentTimeMillis());
        // One millisecond before today's start falls in yesterday, so its day start is yesterday's
        // start.
        long yesterday = StatsManager.getInstance().getDayStart(today - 1);
        // the device has been on Wi-Fi since yesterday noon (a change that the receiver recorded then)
        StatsManager.getInstance().recordNetworkState(NetworkState.WIFI, yesterday + 12 * 3600000L);

        ConnectivityManager connectivity = (ConnectivityManager) flows.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // Robolectric registers no manifest receivers here: Android's delivery is the receiver's creation and onReceive
        new NetworkChangeReceiver().onReceive(flows.app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The wait polls the stored JSON text until the event's category appears in it.
        flows.waitFor("the day's connectivity event", () -> events(flows).contains("connectivity_per_day"));

        AlarmManager alarms = (AlarmManager) flows.app.getSystemService(Context.ALARM_SERVICE);
        // The sync alarm is picked out by the action of the intent its pending intent holds; get
        // fails the test if none was scheduled.
        ShadowAlarmManager.ScheduledAlarm sync = shadowOf(alarms).getScheduledAlarms().stream().filter(a ->
                "com.belmelio.core.SyncEventsReceiver.SYNC_EVENTS".equals(shadowOf(a.operation).getSavedIntent().getAction()))
                .findFirst().get();
        new SyncEventsReceiver().onReceive(flows.app, shadowOf(sync.operation).getSavedIntent()); // the alarm goes off
        flows.waitFor("the upload", () -> events(flows).equals("[]"));
        Map<String, Object> event = flows.sdk.events().stream().filter(e -> "connectivity_per_day".equals(e.get("category")))
                .findFirst().get();
        assertEquals("wifi", event.get("action"));
        assertEquals(100, ((Number) event.get("value")).intValue());
        assertEquals(yesterday, ((Number) event.get("time")).longValue());
        assertEquals(flows.app.getPackageName(), event.get("package"));
    }

    /** The events that the SDK core holds until the next sync. */
    private static String events(SdkFlows flows) {
        // The events are JSON text under the events key of belmelio_sdk_core; a missing entry
        // reads as [], the same as an empty list after upload.
        return flows.app.getSharedPreferences("belmelio_sdk_core", Context.MODE_PRIVATE).getString("events", "[]");
    }
}
