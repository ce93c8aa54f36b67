/*
 * Checks that a first Google sign-in creates the account on the server and that a later launch
 * opens straight on the main screen. SignInActivity is given the identity before the Google button
 * is clicked. The account is then found on the server by that social identity rather than by
 * username.
 */
package com.ba.mobile.android.primo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.auth.api.signin.SignInActivity;
import com.primo.mobile.android.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.Account;
import standin.server.Ejabberd;

@RunWith(RobolectricTestRunner.class)
public class GoogleLogInTest {

	private final AppDriver app = new AppDriver();

	@Test
	public void aNewGoogleIdentityCreatesTheAccountAndALaterStartOpensOnIt() throws Exception {
		app.launchToLogin();
		app.click(R.id.checkBoxTermsOfUse);
		SignInActivity.pick("g-108-grace", "grace@example.org", "Grace Hopper");
		app.click(R.id.google_login);
		app.answerSignIn();
		app.waitFor("the import-contacts step", () -> app.fragment("ImportContactsFragment") != null);
		Account account = app.server.state.bySocialIdentity("google", "g-108-grace");
		assertTrue(account.loggedIn());

		app.click(R.id.txt_skip);
		app.waitFor("the main screen", app::onMainScreen);
		app.waitFor("the XMPP session on ejabberd", () -> Ejabberd.connectedUsers().contains(account.xmppUsername + "@" + Ejabberd.DOMAIN));

		// The activity is torn down fully and launched again. A single recorded login afterwards
		// shows that the second start reused the saved session and did not sign in a second time.
		app.controller.pause().stop().destroy();
		app.launch();
		assertTrue(app.onMainScreen());
		assertNull(app.fragment("LoginSignUpFragment"));
		assertEquals(1, account.logins.size());
	}
}
