/*
 * Checks that inviting a friend is refused while tracking consent is missing and goes through once
 * consent is given. The first tap shows a "Tracking disabled" dialog and sends no
 * InitiateReferral. The test then goes home, to my account, privacy and consents, answers the
 * three consent rows, and waits for the server to store analytics as 1. A second tap then sends
 * InitiateReferral with the username, shows the sent dialog, and the invite screen closes itself.
 */
package com.ba.mobile.android.primo.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ba.mobile.android.primo.AppDriver;
import com.primo.mobile.android.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.Account;

@RunWith(RobolectricTestRunner.class)
public class InviteTest {

	private final AppDriver app = new AppDriver();

	@Test
	public void anInviteNeedsTheTrackingConsentAndThenHandsOutTheAccountsReferral() {
		Account account = app.logInAsNewUser("inviteuser", "secret12");
		openInvite();
		assertEquals("You receive 25 minutes for each friend who joins", Shop.text(app, "InviteRewardFragment", R.id.invite_you_message));
		Shop.in(app, "InviteRewardFragment", R.id.invite_button).performClick();
		Shop.waitForDialog(app, "CustomDialogFragment");
		assertEquals("Tracking disabled", Shop.text(app, "CustomDialogFragment", R.id.custom_dialog_title));
		assertNull(app.server.lastCall("InitiateReferral"));
		Shop.in(app, "CustomDialogFragment", R.id.custom_close_dialog_layout).performClick();
		// Closing the dialog leaves the invite screen showing, so a back press is still needed to
		// reach the main screen.
		app.activity.onBackPressed();
		app.waitFor("the main screen", app::onMainScreen);

		app.tab(0);
		open(R.id.my_account_button, "MyAccountFragment");
		open(R.id.privacy_layout, "PrimoUserPrivacyFragment");
		open(R.id.consents_layout, "ConsentsFragment");
		RecyclerView consents = app.view(R.id.consents_list);
		app.waitFor("the consents", () -> consents.getAdapter() != null && consents.getAdapter().getItemCount() == 3);
		answer(consents, "Analytics", R.id.accept_btn);
		answer(consents, "Advertising", R.id.reject_btn);
		answer(consents, "Marketing", R.id.reject_btn);
		// Each answer was already awaited row by row; this final wait confirms that the accepted
		// analytics consent reached the server's profile store for this user.
		app.waitFor("the consents kept", () -> Integer.valueOf(1).equals(app.server.profiles.consents.get(account.userId).get("analytics")));
		app.activity.onBackPressed();
		// One back press for each of the three screens opened above: consents, privacy and my
		// account.
		app.activity.onBackPressed();
		app.activity.onBackPressed();
		app.waitFor("the main screen", app::onMainScreen);

		openInvite();
		Shop.in(app, "InviteRewardFragment", R.id.invite_button).performClick();
		Shop.waitForDialog(app, "CustomDialogFragment");
		assertEquals("Invitation sent", Shop.text(app, "CustomDialogFragment", R.id.custom_dialog_title));
		assertEquals("You will get 25 minutes when your friend joins.", Shop.text(app, "CustomDialogFragment", R.id.custom_txt_1));
		assertEquals("inviteuser", app.server.lastCall("InitiateReferral").param("username"));
		app.waitFor("the invite screen closed", () -> app.fragment("InviteRewardFragment") == null);
	}

	private void openInvite() {
		app.tab(4);
		app.click(R.id.reward_invite_friends);
		// The fragment is added before its message becomes visible, so waiting for visibility
		// keeps the next assertion from reading a message not yet filled in.
		app.waitFor("the reward triggers", () -> app.fragment("InviteRewardFragment") != null
				&& Shop.in(app, "InviteRewardFragment", R.id.invite_you_message).getVisibility() == View.VISIBLE);
	}

	private void open(int id, String tag) {
		app.click(id);
		app.waitFor(tag, () -> app.fragment(tag) != null);
	}

	/** Taps a consent row's button and waits for the server's answer (the row redrawn). */
	private void answer(RecyclerView consents, String title, int button) {
		// The row is found by its title rather than a fixed position, so the order in which the
		// server lists the consents does not matter.
		int row = app.texts(consents, R.id.text_title_consent).indexOf(title);
		// Counting the requests before the tap lets the wait look only at requests sent after it,
		// so an earlier row's SetConsentStatus cannot satisfy this one.
		int answered = app.server.received().size();
		app.row(consents, row).findViewById(button).performClick();
		app.waitFor("the answer to " + title, () -> app.server.received().stream().skip(answered)
				.anyMatch(r -> "SetConsentStatus".equals(r.apiMethod)) && app.row(consents, row).findViewById(button).isEnabled());
	}
}
