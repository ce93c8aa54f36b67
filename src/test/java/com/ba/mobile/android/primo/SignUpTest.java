/*
 * Drives sign-up from start to finish against the test server. A username already held by an
 * account is marked unavailable and blocks submission. A free username then creates the account,
 * logs it in and registers it with the Android account manager. After the contact-import step is
 * skipped, the test waits for the main screen, an XMPP session on ejabberd and a push-socket
 * registration, so the new account ends up reachable on each channel the app opens.
 */
package com.ba.mobile.android.primo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.widget.ImageView;

import com.primo.mobile.android.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import standin.server.Account;
import standin.server.Ejabberd;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignUpTest {

	private final AppDriver app = new AppDriver();

	@Test
	public void aTakenUsernameIsRefusedAndAFreeOneCreatesTheAccount() throws Exception {
		// Creating this account first makes the availability check fail for the first username
		// typed below.
		app.server.state.createAccount("takenname", "secret99");
		app.launchToLogin();
		app.fillSignUpForm("takenname", "another1", "other@example.org");
		ImageView icon = app.view(R.id.username_available);
		assertEquals(R.drawable.registration_username_not_available, Shadows.shadowOf(icon.getDrawable()).getCreatedFromResId());
		assertFalse(app.view(R.id.buttonSingUp).isEnabled());
		// While the name is refused, no account-creation request may reach the server.
		assertNull(app.server.lastCall("CreatePinlessAccount"));

		app.type(R.id.editTextUsername, "AdaLovelace");
		// Leaving the field runs the availability check again for the new name; the button becomes
		// enabled only once that check passes.
		app.blur(R.id.editTextUsername);
		app.waitFor("the sign-up button", () -> app.view(R.id.buttonSingUp).isEnabled());
		app.click(R.id.buttonSingUp);
		app.waitFor("the import-contacts step", () -> app.fragment("ImportContactsFragment") != null);
		// The name was typed in mixed case but is looked up in lower case.
		Account account = app.server.state.byUsername("adalovelace");
		assertTrue(account.loggedIn());
		assertEquals("other@example.org", account.email());
		assertEquals("Ada", account.profile.get("first_name"));
		// The refused attempt must leave the existing account's e-mail empty.
		assertNull(app.server.state.byUsername("takenname").email());
		assertEquals("adalovelace", AccountManager.get(RuntimeEnvironment.getApplication()).getAccountsByType("com.primo.mobile.android.app")[0].name);

		app.click(R.id.txt_skip);
		app.waitFor("the main screen", app::onMainScreen);
		app.picture("screen-main-after-sign-up");
		app.waitFor("the XMPP session on ejabberd", () -> Ejabberd.connectedUsers().contains(account.xmppUsername + "@" + Ejabberd.DOMAIN));
		app.waitFor("the push socket registration", () -> app.server.pps.clients(account).stream().anyMatch(c -> c.registration != null));
	}
}
