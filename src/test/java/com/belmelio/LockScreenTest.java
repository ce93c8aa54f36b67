/*
 * Drives the lock screen module through one sitting. init and build start LockScreenService, and
 * its creation subscribes the device, stores the ads config and registers the screen receivers.
 * The settings screen then turns the lock on and sets a PIN, where a mismatched pair must leave no
 * PIN set. A screen-off broadcast makes the app start the service again with a show extra.
 * Delivering that command adds an overlay, which stays after a wrong PIN and goes after the right
 * one.
 */
package com.belmelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belmelio.lockscreen.AppResources;
import com.belmelio.lockscreen.LockScreenBuilder;
import com.belmelio.lockscreen.LockScreenModule;
import com.belmelio.lockscreen.ScreenState;
import com.belmelio.lockscreen.SettingsActivity;
import com.belmelio.lockscreen.receiver.LockScreenReceiver;
import com.belmelio.lockscreen.receiver.StateChangedReceiver;
import com.belmelio.lockscreen.service.LockScreenService;
import com.belmelio.sdk.core.util.Preferences;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The lock screen: the service's receivers, the settings (a mismatched PIN is refused), the lock on screen off, unlocking with the PIN. */
@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {

    @Test
    public void theScreenGoingOffLocksItUntilThePinIsEntered() {
        SdkFlows flows = new SdkFlows();
        flows.sdk.app("lock-app");
        LockScreenModule.init(flows.app, "lock-app", false);
        new LockScreenBuilder("lock-app").build();
        // Robolectric queues started services instead of creating them, so the intent that build
        // queued is taken here and the service is created by hand.
        ServiceController<LockScreenService> service = Robolectric.buildService(LockScreenService.class,
                shadowOf(flows.app).getNextStartedService()).create();
        flows.waitFor("the lock screen's start", LockScreenModule::isInitialized);
        assertTrue(flows.sdk.device("lock-app").subscribed);
        // The stored config is JSON text; only the user_id prefix is matched, so whatever follows
        // the id does not matter.
        assertTrue(Preferences.getString("ads_waterfall_config", "").contains("\"user_id\":\"" + flows.sdk.device("lock-app").id));
        assertTrue(shadowOf(flows.app).getRegisteredReceivers().stream().anyMatch(r -> r.getBroadcastReceiver() instanceof LockScreenReceiver));
        assertTrue(shadowOf(flows.app).getRegisteredReceivers().stream().anyMatch(r -> r.getBroadcastReceiver() instanceof StateChangedReceiver));

        shadowOf(flows.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        // Built after the grant, so the settings activity finds these permissions already held.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.getPreferenceScreen().onItemClick(settings.getListView(), null, 0, 0); // "Lock screen" on
        setPin(settings, "1234", "1243");
        assertFalse(SettingsActivity.isPinLockSet());
        setPin(settings, "1234", "1234");
        assertTrue(SettingsActivity.isPinLockSet());

        flows.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Intent[] show = new Intent[1];
        // Other service starts may sit in the queue; each poll takes the next one and keeps the
        // first whose show extra is true, so show[0] survives polls that find nothing.
        flows.waitFor("the service's start to lock", () -> {
            Intent i = shadowOf(flows.app).getNextStartedService();
            show[0] = i != null && i.getBooleanExtra("show", false) ? i : show[0];
            return show[0] != null;
        });
        // Hands the show intent to the service created above, as Android would, with flags 0 and
        // start id 2.
        service.withIntent(show[0]).startCommand(0, 2);
        flows.waitFor("the lock", () -> overlays(flows).size() == 1);
        assertTrue(ScreenState.locked);

        View lock = overlays(flows).get(0);
        // A wrong PIN: after the driver idles, the single overlay must still be there.
        SdkFlows.field(lock).setText("0000");
        SdkFlows.find(lock, Button.class, "OK").performClick();
        flows.driver.idle();
        assertEquals(1, overlays(flows).size());
        SdkFlows.field(lock).setText("1234");
        SdkFlows.find(lock, Button.class, "OK").performClick();
        flows.waitFor("the unlock", () -> overlays(flows).isEmpty());
        assertFalse(ScreenState.locked);
    }

    /** The views shown over other apps. */
    private static List<View> overlays(SdkFlows flows) {
        // Only TYPE_APPLICATION_OVERLAY views count, so other windows in the window manager do not
        // change the sizes the test waits for.
        return ((ShadowWindowManagerImpl) Shadow.extract(flows.app.getSystemService(Context.WINDOW_SERVICE))).getViews()
                .stream().filter(v -> ((WindowManager.LayoutParams) v.getLayoutParams()).type
                        == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY).collect(Collectors.toList());
    }

    /** Turns the PIN on in the settings and enters it twice. */
    private static void setPin(SettingsActivity settings, String pin, String again) {
        // Position 3 of the preference list opens the PIN dialog, which is then read as the latest
        // dialog.
        settings.getPreferenceScreen().onItemClick(settings.getListView(), null, 3, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(AppResources.id.pin)).setText(pin);
        ((EditText) dialog.findViewById(AppResources.id.pin_confirm)).setText(again);
        // The positive button checks the two entries; idling the main looper lets the outcome land
        // before isPinLockSet is read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }
}
