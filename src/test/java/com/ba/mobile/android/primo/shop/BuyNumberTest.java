/*
 * Opens the number shop twice. First the free trial row attaches a number built from the user id,
 * the h fragment closes, and Home shows the number formatted between left-to-right marks. On the
 * second visit the trial is gone and the current number is shown. Tapping the paid US number then
 * offers to extend that number by 30 days. openBuyNumber goes through tab 5 and waits for the list
 * inside h to have an adapter.
 */
package com.ba.mobile.android.primo.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import com.ba.mobile.android.primo.AppDriver;
import com.primo.mobile.android.app.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.Account;

@RunWith(RobolectricTestRunner.class)
public class BuyNumberTest {

	private final AppDriver app = new AppDriver();

	@Test
	public void theFreeTrialAttachesANumberThatHomeShowsAndThePaidNumberExtendsIt() {
		Account account = app.logInAsNewUser("trialnumber", "secret12");
		openBuyNumber();
		assertEquals(Arrays.asList("Free trial", "US number, 30 days", "Voicemail, 30 days"), app.texts(numbers(), R.id.did_title));

		app.row(numbers(), 0).findViewById(R.id.did_layout).performClick();
		app.waitFor("the number attached", () -> app.fragment("h") == null);
		String number = (String) account.profile.get("direct_dial_in");
		// The stored number is 1201555 followed by the user id, which Home formats as +1 (201)
		// 555- and the id.
		assertEquals("1201555" + account.userId, number);
		assertEquals(false, account.profile.get("did_trial_available"));
		// Expiry is in epoch seconds and must lie more than 29 days (29 × 86400 seconds) after
		// now.
		assertTrue((Long) account.profile.get("did_expires") > System.currentTimeMillis() / 1000 + 29 * 86400);
		app.waitFor("the main screen", app::onMainScreen);
		app.tab(0);
		assertEquals("\u200E+1 (201) 555-" + account.userId + "\u200E", app.text(R.id.primo_did));

		openBuyNumber();
		assertEquals("\u200e+1 (201) 555-" + account.userId + "\u200e", Shop.text(app, "h", R.id.edittext_did));
		// Once the trial is used, the list no longer offers it.
		assertEquals(Arrays.asList("US number, 30 days", "Voicemail, 30 days"), app.texts(numbers(), R.id.did_title));
		app.row(numbers(), 0).findViewById(R.id.did_layout).performClick();
		Shop.waitForDialog(app, "");
		assertEquals("Your number " + number + " will be extended by 30 days.", Shop.text(app, "", R.id.warring_message));
	}

	private void openBuyNumber() {
		app.tab(5);
		app.click(R.id.btn_buy_did);
		app.waitFor("the numbers", () -> app.fragment("h") != null && numbers().getAdapter() != null);
	}

	private RecyclerView numbers() {
		return Shop.in(app, "h", R.id.recycler_view_dids);
	}
}
