/*
 * Checks that signing out from the profile screen ends everything the login started. That means
 * the server session, the XMPP connection and the push socket, and also the stored login token and
 * username. The test first waits for the XMPP session and push socket to exist, so their later
 * absence shows that the sign-out removed them.
 */
package com.ba.mobile.android.primo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.ba.mobile.android.primo.prefs.UserPreferences;
import com.primo.mobile.android.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.Account;
import standin.server.Ejabberd;

@RunWith(RobolectricTestRunner.class)
public class LogOutTest {

	private final AppDriver app = new AppDriver();

	@Test
	public void signingOutEndsTheSessionAndShowsTheLoginScreen() {
		Account account = app.logInAsNewUser("hedylamarr", "frequency42");
		String jid = "hedylamarr@" + Ejabberd.DOMAIN;
		app.waitFor("the XMPP session", () -> Ejabberd.connectedUsers().contains(jid));
		app.waitFor("the push socket", () -> !app.server.pps.clients(account).isEmpty());

		// Sign-out is reached through My Account and then the profile. Each screen is awaited
		// before the next click.
		app.click(R.id.my_account_button);
		app.waitFor("my account", () -> app.fragment("MyAccountFragment") != null);
		app.click(R.id.profile_layout);
		app.waitFor("the profile", () -> app.fragment("ProfileFragment") != null);
		app.click(R.id.sign_out_layout);

		app.waitFor("the login screen", () -> app.fragment("LoginSignUpFragment") != null);
		app.waitFor("the session's end on the server", () -> !account.loggedIn());
		app.waitFor("the XMPP session's end", () -> !Ejabberd.connectedUsers().contains(jid));
		app.waitFor("the push socket's end", () -> app.server.pps.clients(account).isEmpty());
		// After sign-out the preferences hold empty strings, not null.
		assertEquals("", UserPreferences.getInstance().getLoginToken());
		assertEquals("", UserPreferences.getInstance().getUserName());
		assertFalse(app.onMainScreen());
	}
}
