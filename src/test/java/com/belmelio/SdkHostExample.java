/*
 * Runs the calls a host app makes to start each module: data rewards with its splash screen, the
 * lock screen with its service, and the VPN preparation screen. With the host's part done, the
 * test plays Android. It opens the splash and login screens, then creates the started lock screen
 * service and checks that its receiver is registered. Last, it opens PrepareVpnActivity and finds
 * its dialog showing, and each stage prints a line.
 */
package com.belmelio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.belmelio.datarewards.DataRewardsBuilder;
import com.belmelio.datarewards.DataRewardsModule;
import com.belmelio.datarewards.activity.LoginActivity;
import com.belmelio.datarewards.activity.SplashActivity;
import com.belmelio.lockscreen.LockScreenBuilder;
import com.belmelio.lockscreen.LockScreenModule;
import com.belmelio.lockscreen.receiver.LockScreenReceiver;
import com.belmelio.lockscreen.service.LockScreenService;
import com.belmelio.zero.activities.PrepareVpnActivity;
import com.belmelio.zero.events.ConnectionReason;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The host app's part: the few lines with which an app starts each SDK module, run under Robolectric against
 * the stand-in server (`mvn -B -q test -Dtest=SdkHostExample`). Robolectric plays Android: it creates what the
 * modules start. Prints the first screen of each.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkHostExample {

    @Test
    public void aHostAppStartsEachModule() {
        SdkFlows android = new SdkFlows(); // the stand-in server, with the two apps registered on it
        // Both apps are registered before the host's calls, so each module's start finds its app
        // on the server.
        android.sdk.app("rewards-app-uuid");
        android.sdk.app("lockscreen-app-uuid");
        Application application = RuntimeEnvironment.getApplication();
        Activity hostActivity = Robolectric.buildActivity(Activity.class).setup().get();
        Activity hostActivity2 = Robolectric.buildActivity(Activity.class).setup().get();

        // --- the host's part ---
        DataRewardsModule.init(application, false);
        new DataRewardsBuilder("rewards-app-uuid").mdn("15555550100").build();
        SplashActivity.start(hostActivity, null);

        LockScreenModule.init(application, "lockscreen-app-uuid", false);
        new LockScreenBuilder("lockscreen-app-uuid").build();

        hostActivity2.startActivity(PrepareVpnActivity.createIntent(ConnectionReason.USER_REQUEST, hostActivity2));
        // --- end of the host's part ---

        android.open(SplashActivity.class);
        android.open(LoginActivity.class);
        System.out.println("data rewards: the sign-in screen (" + LoginActivity.class.getSimpleName() + ")");

        // Robolectric queues the service start instead of running it, so the service is built from
        // that intent and created here.
        Intent service = shadowOf(application).getNextStartedService();
        Robolectric.buildService(LockScreenService.class, service).create();
        android.waitFor("the lock screen's start", LockScreenModule::isInitialized);
        assertTrue(shadowOf(application).getRegisteredReceivers().stream()
                .anyMatch(r -> r.getBroadcastReceiver() instanceof LockScreenReceiver));
        System.out.println("lock screen: service started, screen receivers registered");

        // Opened last, so the latest alert dialog checked next is the VPN screen's.
        android.open(PrepareVpnActivity.class);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        System.out.println("zero: the VPN permission dialog");
    }
}
