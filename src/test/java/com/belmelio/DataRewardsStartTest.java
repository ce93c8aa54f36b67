/*
 * Registers an app on the test server with a price and a newer release, runs the host's start
 * through SdkFlows.startRewards, then checks what that start left behind. It looks for the device
 * subscribed under the app's package, the config's price and currency held by DataRewardsModule,
 * the device id and an advertising id in SessionPreferences, a Kiip instance, and one download
 * request for the release.
 */
package com.belmelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;

import com.belmelio.datarewards.DataRewardsModule;

import me.kiip.sdk.Kiip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

import simplifii.framework.utility.SessionPreferences;
import standin.server.SdkApi;

/** The host starts data rewards: alive check, subscription, config, advertising id and update check. */
@RunWith(RobolectricTestRunner.class)
public class DataRewardsStartTest {

    @Test
    public void theStartSubscribesTheDeviceAndLoadsTheAppsConfig() {
        SdkFlows flows = new SdkFlows();
        SdkApi.App registered = flows.sdk.app("start-app");
        // Set before the start, so the config fetched during it carries 0.05 and the check below
        // reads that value back.
        registered.pricePerMb = 0.05f;
        registered.latestVersionCode = 2;
        // The URL is on the test server, so the download request checked at the end can be matched
        // by its exact URI.
        registered.apkUrl = flows.server.baseUrl() + "/releases/2.apk";
        flows.startRewards("start-app");

        SdkApi.Device device = flows.sdk.device("start-app");
        assertEquals(flows.app.getPackageName(), device.packageName);
        assertTrue(device.subscribed);
        assertTrue(DataRewardsModule.hasConfig());
        assertEquals(0.05f, DataRewardsModule.getPricePerMB(), 0f);
        assertEquals("MB", DataRewardsModule.getCurrency());
        // The session keeps the server's device id as the user id until a user signs in.
        assertEquals(device.id, SessionPreferences.getString("user_id", ""));
        assertNotEquals("", SessionPreferences.getString("keyGoogleAdvertisemtnId", ""));
        assertNotNull(Kiip.getInstance());
        // the server holds a newer release: its download is asked for
        ShadowDownloadManager downloads = shadowOf((DownloadManager) flows.app.getSystemService(Context.DOWNLOAD_SERVICE));
        // Exactly one request: startRewards builds with appUpdate(true), and the start asks for
        // the newer release once.
        assertEquals(1, downloads.getRequestCount());
        assertEquals(registered.apkUrl, String.valueOf(shadowOf(downloads.getRequest(0)).getUri()));
    }
}
