/*
 * Starts the ad SDK's lock screen module and then drives two activities through Robolectric. A
 * Kiip moment intent without app key and secret finishes at once. The same intent with those
 * extras runs until it finishes on its own. Each moment's outcome is then read back as an event in
 * the SDK's shared preferences, told apart by its unique id. LaunchUriActivity forwards its data
 * URI as an ACTION_VIEW intent and finishes.
 */
package com.belmelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.belmelio.ads.handler.kiip.KiipMomentActivity;
import com.belmelio.ads.util.LaunchUriActivity;
import com.belmelio.lockscreen.LockScreenModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The ads activities: a Kiip moment (no reward comes: reported and closed; missing extras refused) and opening a URI. */
@RunWith(RobolectricTestRunner.class)
public class AdActivitiesTest {

    @Test
    public void aKiipMomentWithoutRewardClosesAndAUriOpens() {
        SdkFlows flows = new SdkFlows();
        // Initialises the module before any activity runs, with the same app id the moment intents
        // carry.
        LockScreenModule.init(flows.app, "ads-app", false);

        Intent moment = new Intent(flows.app, KiipMomentActivity.class).putExtra("kiip_unique_id", "moment-1")
                .putExtra("kiip_app_uuid", "ads-app").putExtra("kiip_moment_tag", "unlock");
        assertTrue(Robolectric.buildActivity(KiipMomentActivity.class, moment).setup().get().isFinishing());
        // Reuses the same intent but changes the unique id, so the two logged events can be told
        // apart by their labels.
        moment.putExtra("kiip_unique_id", "moment-2").putExtra("kiip_app_key", "key").putExtra("kiip_app_secret", "secret");
        KiipMomentActivity kiip = Robolectric.buildActivity(KiipMomentActivity.class, moment).setup().get();
        // Unlike the first moment, this one does not finish during setup, so the test waits for
        // it.
        flows.waitFor("the moment's end", kiip::isFinishing);
        // All events are kept in one JSON text under "events". The contains checks look for each
        // moment's label together with its info message.
        String events = flows.app.getSharedPreferences("belmelio_sdk_core", Context.MODE_PRIVATE).getString("events", "");
        assertTrue(events.contains("\"label\":\"moment-1\",\"info\":\"KiipMomentActivity missing extra parameters -> closing\""));
        assertTrue(events.contains("\"label\":\"moment-2\",\"info\":\"Kiip - Successful moment but no reward to give.\""));

        Intent open = new Intent(flows.app, LaunchUriActivity.class).setData(Uri.parse("https://example.org/offer"));
        LaunchUriActivity launcher = Robolectric.buildActivity(LaunchUriActivity.class, open).setup().get();
        // The launcher's started intent is taken from the application's shadow and checked for its
        // action and data.
        Intent view = shadowOf(flows.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/offer", view.getDataString());
        assertTrue(launcher.isFinishing());
    }
}
