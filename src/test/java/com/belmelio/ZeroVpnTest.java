/*
 * Walks the Zero VPN start in order under Robolectric. A plain host activity asks for the prepare
 * screen for a user request, and the test accepts the app's dialog. It then returns an OK for the
 * system consent intent and expects the VPN service to be started and the prepare screen to be
 * finishing. Creating that service must fail with UnsatisfiedLinkError, and Zero must be left
 * disabled.
 */
package com.belmelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;

import com.belmelio.datarewards.DataRewardsModule;
import com.belmelio.zero.R;
import com.belmelio.zero.ZeroConfig;
import com.belmelio.zero.activities.PrepareVpnActivity;
import com.belmelio.zero.events.ConnectionReason;
import com.belmelio.zero.services.AFZeroVpnService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Zero: the VPN is prepared and its service started; the service needs a native library that can't be had here. */
@RunWith(RobolectricTestRunner.class)
public class ZeroVpnTest {

    @Test
    public void theVpnServiceStartsUpToItsNativeLibrary() {
        SdkFlows flows = new SdkFlows();
        DataRewardsModule.init(flows.app, false);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        host.startActivity(PrepareVpnActivity.createIntent(ConnectionReason.USER_REQUEST, host));

        PrepareVpnActivity prepare = flows.open(PrepareVpnActivity.class).get();
        // Accepting this dialog has to launch the system consent intent for a result.
        // Robolectric's receiveResult below throws when no started activity matches the intent it
        // is given.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.vpn_dial_ok).performClick();
        // the user allows the VPN in the system's dialog
        shadowOf(prepare).receiveResult(VpnService.prepare(flows.app), Activity.RESULT_OK, null);
        // Robolectric records services started by the application in order; the first one taken
        // here has to be the VPN service that the OK result led to.
        Intent service = shadowOf(flows.app).getNextStartedService();
        assertEquals(AFZeroVpnService.class.getName(), service.getComponent().getClassName());
        assertTrue(prepare.isFinishing());
        // create() runs the service's creation with the recorded intent, and the expected
        // UnsatisfiedLinkError is raised there.
        assertThrows(UnsatisfiedLinkError.class, () -> Robolectric.buildService(AFZeroVpnService.class, service).create());
        // The failed start must not leave Zero marked as enabled.
        assertFalse(ZeroConfig.isEnabled());
    }
}
