package com.ba.mobile.android.primo.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.Switch;

import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

import com.ba.mobile.android.primo.AppDriver;
import com.ba.mobile.android.primo.account.AccountManager2;
import com.google.android.gms.auth.api.signin.SignInActivity;
import com.primo.mobile.android.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.server.Account;

@RunWith(RobolectricTestRunner.class)
public class SocialNetworksTest {

	private final AppDriver app = new AppDriver();

	@Test
	public void googleIsLinkedAndUnlinkedAndAnIdentityOfAnotherAccountIsRefused() throws Exception {
		Account account = app.logInAsNewUser("i11social", "social123");
		Account other = app.server.state.createAccount("i11socialother", "other123");
		other.linkSocial("google", "g-108-other");
		Nav.fromMyAccount(app, R.id.linked_social_accounts, "SocialNetworksFragment");
		Switch google = app.view(R.id.google_switch);

		// Sets the identity that the next sign-in answers with.
		SignInActivity.pick("g-108-other", "other@example.org", "Other");
		google.performClick();
		app.answerSignIn();
		app.waitFor("the refusal", () -> ShadowToast.showedToast("This Google account is already linked to another account."));
		app.waitFor("the redrawn switch", () -> !google.isChecked() && google.isEnabled());
		assertFalse(account.socialProviders().containsKey("google"));
		// The other account's link must be left untouched by the refusal.
		assertEquals("g-108-other", other.socialProviders().get("google").get("user_id"));
		// the refusal unlinks Google again and reloads the account; a reload sent before the next link would redraw it
		app.waitFor("the reload after the refusal", () -> methods().lastIndexOf("GetPinlessAccountInfo") > methods().lastIndexOf("UnlinkSocialAccount") && !reloading());

		SignInActivity.pick("g-108-social", "social@example.org", "Social");
		google.performClick();
		app.answerSignIn();
		app.waitFor("the link", () -> google.isChecked() && google.isEnabled());
		assertEquals("g-108-social", account.socialProviders().get("google").get("user_id"));
		// Waited on before the unlink tap, so no late reload redraws the switch in the middle of
		// the unlink.
		app.waitFor("no reload in flight", () -> !reloading());

		google.performClick();
		app.waitFor("the unlink", () -> !account.socialProviders().containsKey("google"));
		app.waitFor("the redrawn switch", () -> !google.isChecked() && google.isEnabled());
	}

	private List<String> methods() {
		// String.valueOf turns a request without a method into "null" rather than failing.
		return app.server.received().stream().map(r -> String.valueOf(r.apiMethod)).collect(Collectors.toList());
	}

	/** Whether the app's account reload is in flight (a later reload joins it and gets its older answer). */
	private static boolean reloading() {
		try {
			// Looked up by name, so if the field is renamed the test fails with an AssertionError.
			Field loading = AccountManager2.class.getDeclaredField("accountInfoLoading");
			loading.setAccessible(true);
			return loading.getBoolean(AccountManager2.getInstance());
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
