/*
 * Checks that the home tab shows the balance, plan, dial-in number and online status held in the
 * account's server profile. The profile is changed after login, so each check restarts the app to
 * make it reload the account, and the second restart shows that a changed balance is picked up.
 */
package com.ba.mobile.android.primo.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ba.mobile.android.primo.AppDriver;
import com.primo.mobile.android.app.R;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.Account;

@RunWith(RobolectricTestRunner.class)
public class HomeTabTest {

	private final AppDriver app = new AppDriver();

	@Test
	public void homeShowsTheBalancePlanNumberAndStatusTheServerHolds() {
		Account account = app.logInAsNewUser("i11home", "balance12");
		// The expiry fields are in epoch seconds: the plan runs out in 30 days (30 × 86400 s) and
		// the number in 200.
		long now = System.currentTimeMillis() / 1000;
		Map<String, Object> plan = new LinkedHashMap<>();
		plan.put("short_title", "World 100");
		plan.put("product_type", "bundle");
		plan.put("bundle_credit", "5");
		plan.put("bundle_sms", "50");
		plan.put("minutes", "100");
		plan.put("bundle_minutes", "100");
		plan.put("expires", String.valueOf(now + 30 * 86400));
		account.profile.put("balance", 12.5);
		account.profile.put("current_plan", plan);
		account.profile.put("direct_dial_in", "12125550123");
		account.profile.put("did_expires", now + 200 * 86400);

		app.restart();
		// 12.5 is shown with a leading space and two decimals as " $12.50".
		app.waitFor("the balance", () -> app.text(R.id.primo_credit_value).equals(" $12.50"));
		assertEquals("World 100", app.text(R.id.primo_plus));
		assertEquals("50", app.text(R.id.plan_sms));
		// The stored digits 12125550123 are formatted as +1 (212) 555-0123.
		assertTrue(app.text(R.id.primo_did).contains("+1 (212) 555-0123"));
		assertTrue(app.text(R.id.primo_did_expire).startsWith("Expires on"));
		app.waitFor("the online status", () -> app.text(R.id.present_status_subtitle_txt).equals("Online"));

		account.profile.put("balance", 20.0);
		app.restart();
		app.waitFor("the new balance", () -> app.text(R.id.primo_credit_value).equals(" $20.00"));
	}
}
