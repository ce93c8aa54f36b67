/*
 * Edits name, email, gender and birthday from the profile screen and checks each save against the
 * Account's profile. It then restarts and checks that the values come back, with gender and
 * birthday now read-only. save clicks a button and waits for ProfileFragment on top, so each edit
 * returns to the profile before the next row opens. select sets a spinner position and idles so
 * the spinner's callbacks run before the next step.
 */
package com.ba.mobile.android.primo.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.ba.mobile.android.primo.AppDriver;
import com.primo.mobile.android.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.Account;

@RunWith(RobolectricTestRunner.class)
public class ProfileEditTest {

	private final AppDriver app = new AppDriver();

	@Test
	public void nameEmailGenderAndBirthdayAreKeptOnTheServerAndShownAfterANewStart() {
		Account account = app.logInAsNewUser("i11profile", "profile12");
		// A second account already owns this email, which makes the server refuse it in the email
		// step below.
		app.server.state.createAccount("i11other", "otherpw1").profile.put("email", "taken@mail.example");
		Nav.fromMyAccount(app, R.id.profile_layout, "ProfileFragment");

		Nav.open(app, R.id.name_layout, "EditFirstLastNameFragment");
		app.type(R.id.edit_name_editText_first_name, "A");
		// With a single letter the save button stays disabled; "Ada" and "Lovelace" enable it.
		assertFalse(app.view(R.id.edit_name_btn_save).isEnabled());
		app.type(R.id.edit_name_editText_first_name, "Ada");
		app.type(R.id.edit_name_editText_last_name, "Lovelace");
		save(R.id.edit_name_btn_save);
		assertEquals("Ada", account.profile.get("first_name"));
		assertEquals("Lovelace", account.profile.get("last_name"));

		Nav.open(app, R.id.email_layout, "EditEmailFragment");
		app.type(R.id.edit_email_editText_email, "ada@");
		// "ada@" leaves save disabled, so no request is made for it.
		assertFalse(app.view(R.id.edit_email_btn_save).isEnabled());
		app.type(R.id.edit_email_editText_email, "taken@mail.example");
		// Clicks directly rather than through save, because the refused request leaves the email
		// screen open. The test waits for the toast instead and checks that the account still has
		// no email.
		app.click(R.id.edit_email_btn_save);
		app.waitFor("the refusal", () -> "This email address is already in use.".equals(app.toast()));
		assertNull(account.email());
		app.type(R.id.edit_email_editText_email, "ada@mail.example");
		save(R.id.edit_email_btn_save);
		assertEquals("ada@mail.example", account.email());

		Nav.open(app, R.id.your_gender, "GenderDialogFragment");
		app.view(R.id.female_radio_btn).performClick();
		save(R.id.edit_gender_btn_save);
		assertEquals("F", account.profile.get("gender"));

		Nav.open(app, R.id.your_birthday, "BirthdayDialogFragment");
		select(R.id.spinner_month, 3);
		select(R.id.spinner_year, 46);
		select(R.id.spinner_day, 7);
		save(R.id.edit_birthday_btn_save);
		// The month, year and day positions chosen above must produce this stored date; a change
		// in the spinners' contents would shift them.
		assertEquals("1985-03-07", account.profile.get("birthday"));

		app.restart();
		app.waitFor("the name on Home", () -> app.text(R.id.primo_first_last).equals("Ada Lovelace"));
		Nav.fromMyAccount(app, R.id.profile_layout, "ProfileFragment");
		Nav.open(app, R.id.name_layout, "EditFirstLastNameFragment");
		assertEquals("Lovelace", app.text(R.id.edit_name_editText_last_name));
		Nav.back(app, "ProfileFragment");
		Nav.open(app, R.id.email_layout, "EditEmailFragment");
		assertEquals("ada@mail.example", app.text(R.id.edit_email_editText_email));
		Nav.back(app, "ProfileFragment");
		Nav.open(app, R.id.your_gender, "GenderDialogFragment");
		assertTrue(((RadioButton) app.view(R.id.female_radio_btn)).isChecked());
		// After a new start the gender is locked: the other radio button is disabled and save is
		// hidden. The birthday below is locked the same way.
		assertFalse(app.view(R.id.male_radio_btn).isEnabled());
		assertEquals(View.GONE, app.view(R.id.edit_gender_btn_save).getVisibility());
		Nav.back(app, "ProfileFragment");
		Nav.open(app, R.id.your_birthday, "BirthdayDialogFragment");
		Spinner year = app.view(R.id.spinner_year);
		assertEquals("1985", year.getSelectedItem());
		assertFalse(year.isEnabled());
		assertEquals(View.GONE, app.view(R.id.edit_birthday_btn_save).getVisibility());
	}

	private void save(int button) {
		app.click(button);
		// Waits for the tag directly instead of calling Nav.back, because saving itself closes the
		// edit screen.
		app.waitFor("the profile", () -> "ProfileFragment".equals(Nav.top(app)));
	}

	/** Picks a spinner row as a user does. */
	private void select(int spinner, int position) {
		((Spinner) app.view(spinner)).setSelection(position);
		// Runs the queued main-looper work so the spinner's selection callback has fired before
		// the next spinner is set.
		app.idle();
	}
}
