/*
 * Signs up a new user as if they had opened a friend's invite link, and checks that the referral
 * is confirmed with the friend's token and that both accounts get free minutes. The link data is
 * written straight into Branch's shared preferences before sign-up, and the test server records
 * who referred whom.
 */
package com.ba.mobile.android.primo.shop;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.ba.mobile.android.primo.AppDriver;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.server.Account;

@RunWith(RobolectricTestRunner.class)
public class ReferralSignUpTest {

	private final AppDriver app = new AppDriver();

	@Test
	public void signingUpFromAFriendsInviteLinkCreditsBothOnce() throws Exception {
		Account friend = app.server.state.createAccount("invitingfriend", "secret12");
		String token = app.server.shop.referralToken(friend);
		app.launchToLogin();
		// The invite link was opened: Branch keeps the link's data as the latest referring params.
		JSONObject link = new JSONObject().put("+clicked_branch_link", true).put("+is_first_session", true)
				.put("username", "invitingfriend").put("referral_token", token);
		// commit() writes synchronously, so the referring params are stored before the sign-up
		// flow starts reading them.
		RuntimeEnvironment.getApplication().getSharedPreferences("branch_referral_shared_pref", Context.MODE_PRIVATE)
				.edit().putString("bnc_session_params", link.toString()).commit();
		app.signUp("invitedfriend", "secret12", "invited@example.test");
		app.waitFor("the import-contacts step", () -> app.fragment("ImportContactsFragment") != null);
		// Skipping the import-contacts step is the only way to reach the main screen shown here.
		app.click(com.primo.mobile.android.app.R.id.txt_skip);
		app.waitFor("the main screen", app::onMainScreen);

		Account invited = app.server.state.byUsername("invitedfriend");
		assertEquals(token, app.server.lastCall("ConfirmReferral").param("referral_token"));
		assertEquals("invitedfriend", app.server.lastCall("ConfirmReferral").param("username"));
		assertEquals(friend.userId, app.server.shop.referredBy.get(invited.userId));
		// The invited user ends with 15 free minutes and the friend with 25, the amount the invite
		// screen promises per friend.
		assertEquals(15.0, invited.profile.get("free_minutes"));
		assertEquals(25.0, friend.profile.get("free_minutes"));
	}
}
