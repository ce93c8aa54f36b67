/*
 * Checks that a user who logged in once opens straight on the main screen after the activity is
 * destroyed and launched again. No login screen appears and there is no second login at the
 * server.
 */
package com.ba.mobile.android.primo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.Account;

@RunWith(RobolectricTestRunner.class)
public class LaterStartTest {

	private final AppDriver app = new AppDriver();

	@Test
	public void aLaterStartOfALoggedInUserOpensTheMainScreen() {
		Account account = app.logInAsNewUser("alanturing", "enigma1912");
		app.controller.pause().stop().destroy();

		app.launch();
		assertTrue(app.onMainScreen());
		assertNull(app.fragment("LoginSignUpFragment"));
		assertEquals(1, account.logins.size());
	}
}
