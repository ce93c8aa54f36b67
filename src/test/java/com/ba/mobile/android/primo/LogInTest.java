/*
 * Checks that a wrong password is refused with a toast and keeps the user on the password step.
 * The right password then opens the main screen, starts the XMPP session and registers on the push
 * socket.
 */
package com.ba.mobile.android.primo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.primo.mobile.android.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.Account;
import standin.server.Ejabberd;

@RunWith(RobolectricTestRunner.class)
public class LogInTest {

	private final AppDriver app = new AppDriver();

	@Test
	public void aWrongPasswordIsRefusedAndTheRightOneOpensTheMainScreen() {
		Account account = app.server.state.createAccount("gracehopper", "cobol1959");
		app.launchToLogin();
		// The username differs in case from the stored "gracehopper". Only the password is typed
		// again later, so the later success shows that the case difference does not stop the
		// login.
		app.logIn("GraceHopper", "fortran57");
		app.waitFor("the refusal", () -> "The username or password is incorrect.".equals(app.toast()));
		assertNotNull(app.fragment("LoginPasswordFragment"));
		assertFalse(account.loggedIn());

		app.type(R.id.editTextPassword, "cobol1959");
		app.click(R.id.btn_sign_in);
		app.waitFor("the main screen", app::onMainScreen);
		// The first recorded login is expected to be flagged as coming from a new device.
		assertEquals("1", account.logins.get(0).get("new_device"));
		app.waitFor("the XMPP session on ejabberd", () -> Ejabberd.connectedUsers().contains("gracehopper@" + Ejabberd.DOMAIN));
		app.waitFor("the push socket registration", () -> app.server.pps.clients(account).stream().anyMatch(c -> c.registration != null));
	}
}
