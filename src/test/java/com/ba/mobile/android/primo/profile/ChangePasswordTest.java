/*
 * Covers the change-password form from validation through to a new login. A confirmation that
 * differs from the new password keeps Save disabled. A wrong current password is refused by the
 * server and leaves the stored password unchanged. The correct one changes the password on the
 * server. After signing out, the old password is refused on the password screen and the new one
 * reaches the main screen.
 */
package com.ba.mobile.android.primo.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.ba.mobile.android.primo.AppDriver;
import com.primo.mobile.android.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.Account;

@RunWith(RobolectricTestRunner.class)
public class ChangePasswordTest {

	private final AppDriver app = new AppDriver();

	@Test
	public void theNewPasswordLogsInAndTheOldOneNoLongerDoes() {
		Account account = app.logInAsNewUser("i11passwd", "oldsecret1");
		Nav.fromMyAccount(app, R.id.change_password_layout, "n");

		// The new password and its confirmation differ, so Save must stay disabled and nothing is
		// sent.
		fill("oldsecret1", "secret12", "secret13");
		assertFalse(app.view(R.id.change_password_btn_save).isEnabled());
		// This time the new pair matches, so the request goes out and the server refuses it only
		// because the current password is wrong.
		fill("wrongpass1", "newsecret2", "newsecret2");
		app.click(R.id.change_password_btn_save);
		app.waitFor("the refusal", () -> "Your current password is incorrect.".equals(app.toast()));
		assertEquals("oldsecret1", account.password);

		fill("oldsecret1", "newsecret2", "newsecret2");
		app.click(R.id.change_password_btn_save);
		app.waitFor("the change", () -> "Your password has been changed.".equals(app.toast()));
		assertEquals("newsecret2", account.password);

		Nav.back(app, "MyAccountFragment");
		Nav.open(app, R.id.profile_layout, "ProfileFragment");
		app.click(R.id.sign_out_layout);
		app.waitFor("the login screen", () -> app.fragment("LoginSignUpFragment") != null);
		// The old password must fail and leave the app on the password screen, where the new one
		// is then typed.
		app.logIn("i11passwd", "oldsecret1");
		app.waitFor("the refusal", () -> "The username or password is incorrect.".equals(app.toast()));
		assertNotNull(app.fragment("LoginPasswordFragment"));
		app.type(R.id.editTextPassword, "newsecret2");
		app.click(R.id.btn_sign_in);
		app.waitFor("the main screen", app::onMainScreen);
	}

	/**
	 * Every call sets all three fields, so each case starts from a complete form.
	 */
	private void fill(String current, String password, String confirmation) {
		app.type(R.id.change_password_editText_current_pass, current);
		app.type(R.id.change_password_editText_new_pass, password);
		app.type(R.id.change_password_editText_confirm_new_pass, confirmation);
	}
}
