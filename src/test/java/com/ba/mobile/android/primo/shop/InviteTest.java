package com.ba.mobile.android.primo.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;

import com.ba.mobile.android.primo.AppDriver;
import com.primo.mobile.android.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InviteTest {

	private final AppDriver app = new AppDriver();

	@Test
	public void theInviteScreenShowsTheServersReferralRewardAndWithoutTrackingConsentSendsNoInvite() {
		app.logInAsNewUser("inviteuser", "secret12");
		app.tab(4);
		app.click(R.id.reward_invite_friends);
		app.waitFor("the reward triggers", () -> app.fragment("InviteRewardFragment") != null
				&& Shop.in(app, "InviteRewardFragment", R.id.invite_you_message).getVisibility() == View.VISIBLE);
		assertEquals("You receive 25 minutes for each friend who joins", Shop.text(app, "InviteRewardFragment", R.id.invite_you_message));

		Shop.in(app, "InviteRewardFragment", R.id.invite_button).performClick();
		Shop.waitForDialog(app, "CustomDialogFragment");
		assertEquals("Tracking disabled", Shop.text(app, "CustomDialogFragment", R.id.custom_dialog_title));
		assertNull(app.server.lastCall("InitiateReferral"));
	}
}
