/*
 * Walks through the rewards that fill in the profile. First come the lock-screen reward's birthday
 * and gender dialogs, then the gender screen under profile, then an anniversary reward opened by
 * app link. Free minutes are checked after each step: 10 for the birthday alone, 15 once the
 * gender is set, and 45 after the anniversary's 30. The server's set of applied rewards ends as
 * BIRTHDAY, GENDER and ANNIVERSARY, compared as a set, so order does not count.
 */
package com.ba.mobile.android.primo.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.DatePicker;

import com.ba.mobile.android.primo.AppDriver;
import com.primo.mobile.android.app.R;

import java.util.Arrays;
import java.util.LinkedHashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.Account;

@RunWith(RobolectricTestRunner.class)
public class RewardsTest {

	private final AppDriver app = new AppDriver();

	@Test
	public void theRewardsGenderDialogSendsABlankGenderAndTheProfilesGenderScreenEarnsTheReward() {
		Account account = app.logInAsNewUser("rewardsuser", "secret12");
		app.tab(4);
		app.click(R.id.reward_lock_screen);
		Shop.waitForDialog(app, "a");
		((DatePicker) Shop.in(app, "a", R.id.dlgDatePicker)).updateDate(1990, 0, 5);
		Shop.in(app, "a", R.id.submit_date).performClick();
		Shop.waitForDialog(app, "");
		Shop.in(app, "", R.id.female_radio_btn).performClick();
		Shop.in(app, "", R.id.edit_gender_btn_save).performClick();
		// The dialog's genders are hidden strings (""): it sends a blank one, which the server refuses.
		app.waitFor("the dialog to close", () -> app.fragment("") == null);
		assertEquals("", app.server.lastCall("SetPinlessAccountFields").param("gender"));
		assertEquals("1990-01-05", account.profile.get("birthday"));
		assertNull(account.profile.get("gender"));
		// Only the birthday has earned minutes so far, because the blank gender left the profile's
		// gender unset.
		assertEquals(10.0, account.profile.get("free_minutes"));
		// The rewards dialogs do not lead on to the lock screen settings. Once both rewards are
		// applied, the same tap opens those settings, as checked further down.
		assertNull(app.fragment("LockScreenSettingsDialogFragment"));

		// Home → My account → Profile → Gender
		app.tab(0);
		app.click(R.id.my_account_button);
		app.waitFor("my account", () -> app.fragment("MyAccountFragment") != null);
		app.click(R.id.profile_layout);
		app.waitFor("the profile", () -> app.fragment("ProfileFragment") != null);
		app.click(R.id.your_gender);
		app.waitFor("the gender screen", () -> app.fragment("GenderDialogFragment") != null);
		app.view(R.id.female_radio_btn).performClick();
		app.click(R.id.edit_gender_btn_save);
		app.waitFor("the gender", () -> "F".equals(account.profile.get("gender")));
		// Saving the gender through the profile earns the 5 minutes the blank gender did not: 10
		// becomes 15.
		assertEquals(15.0, account.profile.get("free_minutes"));

		app.activity.onBackPressed();
		app.activity.onBackPressed();
		app.waitFor("the main screen", app::onMainScreen);
		app.tab(4);
		app.click(R.id.reward_lock_screen);
		app.waitFor("the lock screen settings", () -> app.fragment("LockScreenSettingsDialogFragment") != null);
		// Reaching the lock screen settings adds no minutes; the balance stays at 15.
		assertEquals(15.0, account.profile.get("free_minutes"));

		app.openLink("primo://invokeAPI_ANNIVERSARY");
		Shop.waitForDialog(app, "CustomDialogFragment");
		assertEquals("30 free minutes were added to your account.", Shop.text(app, "CustomDialogFragment", R.id.custom_txt_1));
		Shop.in(app, "CustomDialogFragment", R.id.custom_btn_1).performClick();
		app.openLink("primo://invokeAPI_ANNIVERSARY");
		// A second anniversary link is refused with a toast and adds nothing, so the total stays
		// at 15 + 30 = 45.
		app.waitFor("the refusal", () -> "Reward already applied".equals(app.toast()));
		assertEquals(45.0, account.profile.get("free_minutes"));
		assertEquals(new LinkedHashSet<>(Arrays.asList("BIRTHDAY", "GENDER", "ANNIVERSARY")), app.server.shop.applied(account));
	}
}
