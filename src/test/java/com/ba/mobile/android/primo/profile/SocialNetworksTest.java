package com.ba.mobile.android.primo.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Switch;

import com.ba.mobile.android.primo.AppDriver;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.primo.mobile.android.app.R;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import standin.server.Account;

@RunWith(RobolectricTestRunner.class)
public class SocialNetworksTest {

	private final AppDriver app = new AppDriver();

	@Test
	public void linkingEndsAsTheSignInServicesAnswerAndUnlinkingReachesTheServer() {
		Account account = app.logInAsNewUser("i11social", "social123");
		Nav.fromMyAccount(app, R.id.linked_social_accounts, "SocialNetworksFragment");

		Switch facebook = app.view(R.id.facebook_switch);
		facebook.performClick();
		app.waitFor("Facebook's answer", () -> "Facebook login is not available".equals(app.toast()));
		assertFalse(facebook.isChecked());
		assertTrue(facebook.isEnabled());

		app.view(R.id.google_switch).performClick();
		ShadowActivity screen = shadowOf(app.activity);
		Intent signIn = screen.getNextStartedActivityForResult().intent;
		assertEquals(GoogleSignInClient.ACTION_SIGN_IN, signIn.getAction());
		screen.receiveResult(signIn, Activity.RESULT_CANCELED, null);
		app.idle();
		assertNull(app.server.lastCall("CreateAndLoginSocialAccount"));
		assertNull(app.server.lastCall("UnlinkSocialAccount"));

		Map<String, Object> linked = new HashMap<>();
		linked.put("google", new HashMap<>());
		account.profile.put("social_providers", linked);
		app.restart();
		Nav.fromMyAccount(app, R.id.linked_social_accounts, "SocialNetworksFragment");
		Switch google = app.view(R.id.google_switch);
		assertTrue(google.isChecked());
		google.performClick();
		app.waitFor("the unlink", () -> app.server.lastCall("UnlinkSocialAccount") != null);
		assertEquals("google", app.server.lastCall("UnlinkSocialAccount").param("social_login_type"));
		assertTrue(linked.isEmpty());
		app.waitFor("the redrawn switch", () -> !google.isChecked() && google.isEnabled());
	}
}
