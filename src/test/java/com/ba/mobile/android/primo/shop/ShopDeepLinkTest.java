/*
 * Opens the shop's app links one after another for a logged-in user and checks where each one
 * lands. The shop and rewards links select tabs 5 and 4. The two purchase links open the screens
 * tagged "g" and "h". The country and bolt-on links open the plans screen "i" with the country's
 * name in its title, and the bolt-on link also shows a dialog that mentions the country.
 */
package com.ba.mobile.android.primo.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;

import com.ba.mobile.android.primo.AppDriver;
import com.primo.mobile.android.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShopDeepLinkTest {

	private final AppDriver app = new AppDriver();

	@Test
	public void appLinksIntoTheShopOpenTheirScreens() {
		app.logInAsNewUser("shoplinks", "secret12");
		TabLayout tabs = app.view(R.id.tab_layout);
		app.openLink("primo://shop");
		assertEquals(5, tabs.getSelectedTabPosition());
		app.openLink("primo://rewards");
		assertEquals(4, tabs.getSelectedTabPosition());

		app.openLink("primo://purchaseCredit");
		app.waitFor("buy credit", () -> app.fragment("g") != null);
		app.openLink("primo://purchaseDID");
		app.waitFor("buy a number", () -> app.fragment("h") != null);
		app.openLink("primo://country_DE");
		app.waitFor("Germany's plans", () -> app.fragment("i") != null && Shop.text(app, "i", R.id.plan_title).contains("Germany"));

		app.openLink("primo://bolton_FR");
		// The plans screen may still be present from the Germany link, so the wait also checks
		// that the title has changed to France.
		app.waitFor("France's plans", () -> app.fragment("i") != null && Shop.text(app, "i", R.id.plan_title).contains("France"));
		Shop.waitForDialog(app, "CustomDialogFragment");
		String text = Shop.text(app, "CustomDialogFragment", R.id.custom_txt_1);
		assertTrue(text, text.contains("France"));
	}
}
