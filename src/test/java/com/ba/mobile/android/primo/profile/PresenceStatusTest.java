/*
 * Checks that choosing Away is sent as an XMPP presence and survives a restart. An XmppPeer logs
 * in as the same account beside the app and records every presence it receives. The test then
 * compares what the peer saw with the Home subtitle and UserPreferences. The first check requires
 * the app's resource and priority 4; after the restart only the status is matched.
 */
package com.ba.mobile.android.primo.profile;

import static org.junit.Assert.assertEquals;

import com.ba.mobile.android.primo.AppDriver;
import com.ba.mobile.android.primo.messaging.xmpp.connection.SmackConnection;
import com.ba.mobile.android.primo.prefs.UserPreferences;
import com.primo.mobile.android.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.Account;

@RunWith(RobolectricTestRunner.class)
public class PresenceStatusTest {

	private final AppDriver app = new AppDriver();

	@Test
	public void theChosenStatusIsSentOverXmppAndKept() throws Exception {
		Account account = app.logInAsNewUser("i11status", "status123");
		app.waitFor("the XMPP session", () -> SmackConnection.getInstance().isServiceConnected());
		XmppPeer peer = new XmppPeer(account);

		Nav.open(app, R.id.layout_status, "w");
		app.click(R.id.away_layout);
		app.waitFor("the main screen", app::onMainScreen);
		app.waitFor("the away presence", () -> peer.sawFromApp("away", 4));
		app.waitFor("Away on Home", () -> app.text(R.id.present_status_subtitle_txt).equals("Away"));
		assertEquals("away", UserPreferences.getInstance().getSipPresenceStatus());

		// Clearing the list means the wait after the restart can only be met by a presence sent
		// after the new start, not by the earlier one.
		peer.presences.clear();
		app.restart();
		app.waitFor("Away on Home after a new start", () -> app.text(R.id.present_status_subtitle_txt).equals("Away"));
		app.waitFor("the away presence after a new start", () -> peer.presences.stream().anyMatch(p -> "away".equals(p.getStatus())));
		peer.connection.disconnect();
	}
}
