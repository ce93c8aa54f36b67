/*
 * Feeds PushMessagingService topic and notification messages while a signed-in home screen is
 * open, and counts the app's config requests the server has seen. A config topic while the
 * sign-in's full config is held must cause no request, which shows in an unchanged count and the
 * old price. An update topic leads to one download request, and a notification refreshes the
 * balance and shows its body in a dialog. After DataRewardsModule.logout drops the config, a
 * config topic brings exactly one more request.
 */
package com.belmelio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.widget.TextView;

import com.belmelio.datarewards.AppResources;
import com.belmelio.datarewards.DataRewardsModule;
import com.belmelio.datarewards.activity.HomeActivity;
import com.belmelio.datarewards.firebase.PushMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.server.SdkApi;

/**
 * Push messages: a config message fetches the config only while no complete one is held, an update message checks
 * for a release, a notification shows.
 */
@RunWith(RobolectricTestRunner.class)
public class RewardsPushTest {

    private static final String PHONE = "+13105550199";

    private static RemoteMessage topic(String topic) {
        // A topic message: the sender is the topic's path, and the data holds only firebase_topic
        // with the topic's name.
        return new RemoteMessage("/topics/" + topic, topic, 0, Map.of("firebase_topic", topic), null);
    }

    /**
     * Counts every request on this app's config path so far; the test compares counts before and
     * after, not absolute numbers.
     */
    private static long configRequests(SdkFlows flows) {
        return flows.server.received().stream().filter(r -> r.path.equals("/v1/apps/push-app/config")).count();
    }

    @Test
    public void aConfigPushFetchesOnlyWhileNoCompleteConfigIsHeldAndUpdateAndNotificationPushesShow() throws Exception {
        SdkFlows flows = new SdkFlows();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, flows.signIn("push-app", "3105550199", PHONE))
                .setup().get();
        PushMessagingService push = Robolectric.setupService(PushMessagingService.class);
        SdkApi.App registered = flows.sdk.app("push-app");
        long fetched = configRequests(flows);

        // the sign-in's start fetched a complete config: a config push does nothing
        registered.pricePerMb = 0.05f;
        push.onMessageReceived(topic("datarewards_config"));

        registered.latestVersionCode = 2;
        registered.apkUrl = flows.server.baseUrl() + "/releases/2.apk";
        push.onMessageReceived(topic("datarewards_update"));
        DownloadManager downloads = (DownloadManager) flows.app.getSystemService(Context.DOWNLOAD_SERVICE);
        flows.waitFor("the update's download", () -> shadowOf(downloads).getRequestCount() == 1);
        // Checked after the update's download, so the earlier config push has had time to act if
        // it was going to.
        assertEquals(fetched, configRequests(flows));
        assertEquals(0.02f, DataRewardsModule.getPricePerMB(), 0f);

        flows.sdk.creditOffer(PHONE, "Bonus", 15);
        // Carries no data, only a notification, so it is handled as neither topic; the balance it
        // leads to is the 15 MB just credited.
        push.onMessageReceived(new RemoteMessage("1234567890", "m3", 0, null,
                new RemoteMessage.Notification("Reward", "You earned 15 MB")));
        TextView balance = home.findViewById(AppResources.id.tv_mb);
        flows.waitFor("the new balance", () -> balance.getText().toString().equals("15 MB"));
        assertEquals("You earned 15 MB", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // the logout drops the config: a config push fetches it again
        DataRewardsModule.logout(flows.app);
        push.onMessageReceived(topic("datarewards_config"));
        flows.waitFor("the config's fetch", () -> configRequests(flows) == fetched + 1);
    }
}
