/*
 * Robolectric tests of the forgotten-username and password-reset flows, checked against the
 * server's account store and its list of sent mails. Each test first submits an unknown address
 * and checks the refusal and that no mail went out. It then submits the account's address in
 * different letter case and checks the mail text and the screen that follows. mailsTo filters
 * recorded mails by exact recipient, and dialogSays reads the latest alert dialog.
 */
package com.ba.mobile.android.primo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import java.util.List;
import java.util.stream.Collectors;

import com.primo.mobile.android.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.server.Account;
import standin.server.State;

@RunWith(RobolectricTestRunner.class)
public class AccountRecoveryTest {

	private final AppDriver app = new AppDriver();

	@Test
	public void aForgottenUsernameIsSentToTheAccountsEmailOnly() {
		Account account = app.server.state.createAccount("marycurie", "radium1898");
		account.profile.put("email", "marie@example.org");
		app.launchToLogin();
		app.click(R.id.textView_forget_username);
		app.waitFor("the forgotten-username screen", () -> app.fragment("ForgotUsernameFragment") != null);

		app.type(R.id.editTextEmail, "nobody@example.org");
		app.click(R.id.buttonSubmit);
		app.waitFor("the refusal", () -> dialogSays("There is no account with this e-mail address."));
		assertTrue(mailsTo("nobody@example.org").isEmpty());

		// Mixed case on purpose: the lookup must match the stored address regardless of case,
		// while the reply names the address as stored.
		app.type(R.id.editTextEmail, "Marie@Example.org");
		app.click(R.id.buttonSubmit);
		app.waitFor("the answer", () -> dialogSays("Your username was sent to marie@example.org."));
		assertEquals("Your username is marycurie", mailsTo("marie@example.org").get(0).text);
	}

	@Test
	public void aPasswordResetGoesToTheMatchingAccount() {
		Account account = app.server.state.createAccount("rosalindf", "helix1952");
		account.profile.put("email", "rosalind@example.org");
		app.launchToLogin();
		app.type(R.id.edit_text_username, "rosalindf");
		app.click(R.id.btn_sign_in);
		app.waitFor("the password screen", () -> app.fragment("LoginPasswordFragment") != null);
		app.click(R.id.forgotPassword);
		app.waitFor("the reset screen", () -> app.fragment("ForgotPasswordFragment") != null);

		// The reset screen's username field also takes an e-mail address.
		app.type(R.id.editTextUsername, "nobody@example.org");
		app.click(R.id.buttonSubmit);
		app.waitFor("the refusal", () -> "There is no account with this username or e-mail address.".equals(app.toast()));
		assertTrue(mailsTo("nobody@example.org").isEmpty());

		app.type(R.id.editTextUsername, "Rosalind@example.org");
		app.click(R.id.buttonSubmit);
		// Success means the reset screen is gone and the password screen is on top again.
		app.waitFor("the password screen", () -> app.fragment("LoginPasswordFragment") != null && app.fragment("ForgotPasswordFragment") == null);
		assertEquals(app.activity.getString(R.string.forgot_password_txt_send_to_email), app.text(R.id.textView_message));
		// The reset link carries the username that the e-mail address led to.
		assertTrue(mailsTo("rosalind@example.org").get(0).text.contains("/reset/rosalindf/"));
	}

	private List<State.Mail> mailsTo(String address) {
		// Exact, case-sensitive match on recipient, so mail is counted under the address as
		// stored.
		return app.server.state.mails.stream().filter(m -> m.to.equals(address)).collect(Collectors.toList());
	}

	private static boolean dialogSays(String message) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// String.valueOf turns a missing message into "null", so a dialog without a message never
		// matches.
		return dialog != null && dialog.isShowing() && message.equals(String.valueOf(Shadows.shadowOf(dialog).getMessage()));
	}
}
