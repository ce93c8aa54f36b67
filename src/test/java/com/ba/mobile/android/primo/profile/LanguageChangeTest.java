/*
 * Checks that the app reports the phone's language to the server as an upper-case code. English is
 * expected after login; the test then feeds the application a French configuration and waits for
 * FR both in the server profile and in the user the app has cached.
 */
package com.ba.mobile.android.primo.profile;

import android.content.res.Configuration;

import com.ba.mobile.android.primo.AppDriver;
import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.account.AccountManager2;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.Account;

@RunWith(RobolectricTestRunner.class)
public class LanguageChangeTest {

	private final AppDriver app = new AppDriver();

	@Test
	public void theServerKeepsTheLanguageThePhoneChangesTo() {
		Account account = app.logInAsNewUser("i11language", "language1");
		app.waitFor("the app's language on the server", () -> "EN".equals(account.profile.get("preferred_language")));
		app.waitFor("the app's language in the app", () -> "EN".equals(AccountManager2.getInstance().getResponse().getUser().getPreferred_language()));

		PrimoApplication application = PrimoApplication.getInstance();
		// A copy of the current configuration with only the locale changed is passed straight to
		// onConfigurationChanged, which makes the app react as if the phone's language had
		// changed.
		Configuration french = new Configuration(application.getResources().getConfiguration());
		french.setLocale(Locale.FRENCH);
		application.onConfigurationChanged(french);
		app.waitFor("the new language on the server", () -> "FR".equals(account.profile.get("preferred_language")));
		app.waitFor("the new language in the app", () -> "FR".equals(AccountManager2.getInstance().getResponse().getUser().getPreferred_language()));
	}
}
