/*
 * Logs in a fresh user, waits for the XMPP session and opens My account. It then taps each row in
 * turn, waits until the expected fragment tag is on top of the container, and goes back to
 * MyAccountFragment before the next row, so every step starts from the same screen. The tutorial
 * row comes last and is checked by a visible view rather than by a fragment tag.
 */
package com.ba.mobile.android.primo.profile;

import static org.junit.Assert.assertTrue;

import com.ba.mobile.android.primo.AppDriver;
import com.ba.mobile.android.primo.messaging.xmpp.connection.SmackConnection;
import com.primo.mobile.android.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyAccountRowsTest {

	private final AppDriver app = new AppDriver();

	@Test
	public void eachRowOfMyAccountOpensItsScreen() {
		app.logInAsNewUser("i11rows", "rowsrows1");
		app.waitFor("the XMPP session", () -> SmackConnection.getInstance().isServiceConnected());
		Nav.open(app, R.id.my_account_button, "MyAccountFragment");
		// rows and tags are parallel arrays: rows[i] must open the fragment tagged tags[i], so
		// both need the same length and order.
		int[] rows = {R.id.status_layout, R.id.profile_layout, R.id.linked_social_accounts, R.id.change_password_layout,
				R.id.privacy_layout, R.id.international_rates_layout, R.id.billing_history_layout,
				R.id.call_sms_history_layout, R.id.settings_layout, R.id.chat_bot_layout, R.id.help_layout};
		String[] tags = {"w", "ProfileFragment", "SocialNetworksFragment", "n", "PrimoUserPrivacyFragment",
				"InternationalRatesFragment", "TransactionHistoryFragment", "CallingHistoryDialogFragment",
				"SettingsFragment", "WebPageViewerDialogFragment", "ZendeskFragment"};
		for (int i = 0; i < rows.length; i++) {
			Nav.open(app, rows[i], tags[i]);
			Nav.back(app, "MyAccountFragment");
		}
		app.click(R.id.tutorial_layout);
		app.waitFor("the tour", () -> app.view(R.id.tutorial_screen).isShown());
	}
}
