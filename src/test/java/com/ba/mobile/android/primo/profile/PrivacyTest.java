/*
 * Drives the privacy screen end to end. Three consent rows are set through their buttons and
 * compared with the map the server stores, then read back after a restart. A view-data request
 * must show a dialog and produce a mail to the profile email, and forget-me must record a request
 * and end the session. The helpers row, tap, dialog and dialogText read the live views on each
 * call, so every wait re-queries them rather than holding a reference.
 */
package com.ba.mobile.android.primo.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ba.mobile.android.primo.AppDriver;
import com.primo.mobile.android.app.R;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.server.Account;
import standin.server.State;

/** On a tall screen, where the three consents fit without scrolling. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class PrivacyTest {

	private final AppDriver app = new AppDriver();

	@Test
	public void consentsAreKeptOnTheServerAndTheDataAndForgetMeRequestsAreAnswered() {
		Account account = app.logInAsNewUser("i11privacy", "privacy12");
		// The view-data dialog text and the mail address checked later both expect this email.
		account.profile.put("email", "privacy@mail.example");
		Nav.fromMyAccount(app, R.id.privacy_layout, "PrimoUserPrivacyFragment");

		Nav.open(app, R.id.consents_layout, "ConsentsFragment");
		tap("Analytics", R.id.accept_btn);
		tap("Advertising", R.id.reject_btn);
		tap("Marketing", R.id.accept_btn);
		// Once accepted, the row shows text_reject where accept_btn was; tapping it sets Marketing
		// back to rejected, which is why the expected map has marketing 0 despite the earlier
		// accept.
		app.waitFor("the accepted row", () -> row("Marketing").findViewById(R.id.text_reject).isShown());
		tap("Marketing", R.id.text_reject);
		app.waitFor("the rejected row", () -> row("Marketing").findViewById(R.id.accept_btn).isShown());
		Map<String, Integer> consents = app.server.profiles.consents.get(account.userId);
		// Accepted is stored as 1, and both a plain reject and an accept followed by a reject end
		// as 0.
		assertEquals(Map.of("analytics", 1, "advertising", 0, "marketing", 0), consents);

		app.restart();
		Nav.fromMyAccount(app, R.id.privacy_layout, "PrimoUserPrivacyFragment");
		Nav.open(app, R.id.consents_layout, "ConsentsFragment");
		// row("Analytics") can be null until the list shows it, so it is tested before
		// findViewById to keep the poll from throwing.
		app.waitFor("the kept consent", () -> row("Analytics") != null && row("Analytics").findViewById(R.id.text_reject).isShown());
		assertFalse(row("Advertising").findViewById(R.id.text_reject).isShown());
		Nav.back(app, "PrimoUserPrivacyFragment");

		app.click(R.id.view_data_layout);
		app.waitFor("the answer", () -> dialog() != null);
		assertEquals("A copy of your data will be sent to privacy@mail.example.", dialogText());
		// Takes the last mail in the list, so this relies on the view-data request having added
		// the newest one.
		State.Mail mail = app.server.state.mails.get(app.server.state.mails.size() - 1);
		assertEquals("view-data", mail.kind);
		assertEquals("privacy@mail.example", mail.to);
		dialog().getView().findViewById(R.id.custom_close_dialog_layout).performClick();
		app.waitFor("the dialog's end", () -> dialog() == null);

		app.click(R.id.forget_me_layout);
		// Forget-me first asks through a platform AlertDialog; its positive button confirms, and
		// only then does the custom answer dialog appear.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		app.waitFor("the answer", () -> dialog() != null);
		assertEquals("Your account and data will be deleted within 30 days.", dialogText());
		assertTrue(app.server.profiles.forgetRequests.containsKey(account.userId));
		dialog().getView().findViewById(R.id.custom_btn_1).performClick();
		app.waitFor("the login screen", () -> app.fragment("LoginSignUpFragment") != null);
		// Beyond the login screen, the account itself must report that its session has ended.
		app.waitFor("the session's end", () -> !account.loggedIn());
	}

	/** The consent row with this title, once the list shows it. */
	private View row(String title) {
		// Scans only the rows currently attached to the RecyclerView, so a row that is not laid
		// out yields null; the tall screen in @Config keeps all three attached.
		RecyclerView list = app.view(R.id.consents_list);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (title.equals(((TextView) row.findViewById(R.id.text_title_consent)).getText().toString())) {
				return row;
			}
		}
		return null;
	}

	/** Taps a button of a consent row and waits until the server's answer is shown (the row is enabled again). */
	private void tap(String title, int button) {
		app.waitFor(title, () -> row(title) != null);
		row(title).findViewById(button).performClick();
		app.waitFor("the answer to " + title, () -> row(title) != null && row(title).findViewById(button).isEnabled());
	}

	/**
	 * Null while no CustomDialogFragment exists; the waits use this to tell when the dialog opens
	 * and closes.
	 */
	private Fragment dialog() {
		return app.fragment("CustomDialogFragment");
	}

	private String dialogText() {
		// Assumes the dialog is showing; it is only called after a wait for dialog() != null.
		return ((TextView) dialog().getView().findViewById(R.id.custom_txt_1)).getText().toString();
	}
}
