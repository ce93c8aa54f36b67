/*
 * Checks that a Facebook sign-in with an identity already linked to an account opens that account
 * instead of making a new one. The test links the identity on the server and preselects it for
 * LoginActivity. It then drives the login screen, skips the contacts import, and checks the server
 * and the XMPP session.
 */
package com.ba.mobile.android.primo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.login.LoginActivity;
import com.primo.mobile.android.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.Account;
import standin.server.Ejabberd;

@RunWith(RobolectricTestRunner.class)
public class FacebookLogInTest {

	private final AppDriver app = new AppDriver();

	@Test
	public void aFacebookIdentityThatAnAccountHoldsOpensThatAccount() throws Exception {
		Account account = app.server.state.createAccount("katherinej", "orbit1962");
		account.linkSocial("facebook", "fb-10-katherine");
		app.launchToLogin();
		app.click(R.id.checkBoxTermsOfUse);
		LoginActivity.pick("fb-10-katherine");
		app.click(R.id.facebook_login);
		app.answerSignIn();
		app.waitFor("the import-contacts step", () -> app.fragment("ImportContactsFragment") != null);
		app.click(R.id.txt_skip);
		app.waitFor("the main screen", app::onMainScreen);
		assertTrue(account.loggedIn());
		// Only one account on the server shows that the sign-in used the linked account and did
		// not sign up a second one.
		assertEquals(1, app.server.state.accounts().size());
		app.waitFor("the account's XMPP session", () -> Ejabberd.connectedUsers().contains("katherinej@" + Ejabberd.DOMAIN));
	}
}
