/*
 * Sets up an account that already holds mx_unlimited, logs in and searches for Germany. The lists
 * of the i fragment are checked against the server's catalogue. A second unlimited plan is tried
 * through Play and must end at the confirmation with no billing request. The test then opens plan
 * details in j, follows the countries link to r and cancels the payment options. After the server
 * credits de_bundle, buy_plan must refuse it as already owned. Finally a search for a country no
 * plan serves opens k.
 */
package com.ba.mobile.android.primo.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import com.ba.mobile.android.primo.AppDriver;
import com.primo.mobile.android.app.R;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.server.Account;

@RunWith(RobolectricTestRunner.class)
public class CountryPlansTest {

	private final AppDriver app = new AppDriver();

	@Test
	public void aCountrysPlansLeadToAPlansDetailsItsCountriesAndItsPaymentOptionsOrLimit() {
		Account account = app.server.state.createAccount("countryplans", "secret12");
		// Credited before login so the replacement warning later has a current plan to name.
		app.server.shop.credit(account, app.server.shop.product("mx_unlimited"), "Google Play");
		app.launchToLogin();
		app.logIn("countryplans", "secret12");
		app.waitFor("the main screen", app::onMainScreen);
		Shop.searchAndPick(app, "Germ");
		app.waitFor("the country's plans", () -> app.fragment("i") != null);

		RecyclerView plans = Shop.in(app, "i", R.id.recycler_view_plans);
		// Expected rows are the DE products of type BUNDLE or UNLIMITED in catalogue order, so
		// rows 0 and 1 used below follow that order.
		assertEquals(titles("DE", "BUNDLE", "UNLIMITED"), app.texts(plans, R.id.country_name));
		assertEquals(titles("DE", "CREDIT"), app.texts(Shop.in(app, "i", R.id.recycler_view_credits), R.id.credit_title));
		assertEquals(List.of("100 messages"), app.texts(Shop.in(app, "i", R.id.recycler_view_sms), R.id.number_of_message_title));

		// Another unlimited plan while one is running: Play asks first, then finds no billing service.
		app.row(plans, 1).findViewById(R.id.plan_layout).performClick();
		Shop.waitForDialog(app, "");
		assertEquals("This plan replaces your current plan Mexico Unlimited.", Shop.text(app, "", R.id.warring_message));
		Shop.in(app, "", R.id.google_play_layout).performClick();
		app.idle();
		android.app.Dialog confirmation = ShadowDialog.getLatestDialog();
		assertEquals("Confirm purchase", ((TextView) confirmation.findViewById(R.id.textViewSettingTitle)).getText().toString());
		confirmation.findViewById(R.id.buttonSettingOk).performClick();
		app.idle();
		assertNull(org.robolectric.Shadows.shadowOf(app.activity).getLastIntentSenderRequest());
		// The current plan is unchanged because no purchase went through.
		assertEquals("mx_unlimited", ((Map<?, ?>) account.profile.get("current_plan")).get("product"));

		app.row(plans, 0).findViewById(R.id.plan_layout).performClick();
		app.waitFor("the plan's details", () -> app.fragment("j") != null);
		assertEquals("Germany Bundle", Shop.text(app, "j", R.id.plan_name));
		assertEquals("$9.99", Shop.text(app, "j", R.id.plan_cost_value));

		tapLink(Shop.in(app, "j", R.id.country_desc));
		app.waitFor("the countries included", () -> app.fragment("r") != null);
		RecyclerView included = Shop.in(app, "r", R.id.countries_included_list);
		app.waitFor("the countries", () -> included.getAdapter() != null);
		assertEquals(Arrays.asList("France", "Germany", "Mexico"), app.texts(included, R.id.country_adapter_text_view));

		app.activity.onBackPressed();
		// A single back removes only r and leaves j showing.
		app.waitFor("the plan's details again", () -> app.fragment("j") != null && app.fragment("r") == null);
		Shop.in(app, "j", R.id.buy_plan).performClick();
		Shop.waitForDialog(app, "");
		Shop.in(app, "", R.id.payment_cancel_btn).performClick();
		// Cancelling closes the options without a purchase; the server is then credited directly
		// to reach the already-owned case.
		app.waitFor("the options closed", () -> app.fragment("") == null);

		app.server.shop.credit(account, app.server.shop.product("de_bundle"), "Google Play");
		Shop.in(app, "j", R.id.buy_plan).performClick();
		Shop.waitForDialog(app, "CustomDialogFragment");
		assertEquals("You already have Germany Bundle.", Shop.text(app, "CustomDialogFragment", R.id.custom_txt_1));
		// No options dialog opens; the refusal comes after a CheckProductAvailability call for
		// de_bundle.
		assertNull(app.fragment(""));
		assertEquals("de_bundle", app.server.lastCall("CheckProductAvailability").param("product"));

		Shop.in(app, "CustomDialogFragment", R.id.custom_btn_1).performClick();
		app.activity.onBackPressed();
		// Two backs are needed to leave both j and i.
		app.activity.onBackPressed();
		app.waitFor("the shop", () -> app.fragment("i") == null);
		Shop.searchAndPick(app, "Gh");
		app.waitFor("the country that no plan serves", () -> app.fragment("k") != null);
	}

	private List<String> titles(String country, String... types) {
		// get() throws if no catalogue country has this code.
		Map<String, Object> c = app.server.shop.countries.stream().filter(m -> country.equals(m.get("code"))).findFirst().get();
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> products = (List<Map<String, Object>>) c.get("products");
		// Keeps the titles of the given product types in catalogue order, which is the order the
		// lists are compared in.
		return products.stream().filter(p -> Arrays.asList(types).contains(p.get("type")))
				.map(p -> (String) p.get("title")).collect(Collectors.toList());
	}

	/** Taps the text's first link where it is drawn. */
	private void tapLink(TextView text) {
		// Lays out first so getLayout returns a measured layout for the position maths below.
		app.layout();
		Spanned spanned = (Spanned) text.getText();
		// One past the first link's start lies inside the link, so the touch lands on its text;
		// the [0] throws if the text has no URLSpan.
		int offset = spanned.getSpanStart(spanned.getSpans(0, spanned.length(), URLSpan.class)[0]) + 1;
		Layout layout = text.getLayout();
		int line = layout.getLineForOffset(offset);
		float x = layout.getPrimaryHorizontal(offset) + text.getTotalPaddingLeft();
		// The y value is the middle of that line. Both coordinates add the total padding because
		// Layout positions are relative to the text area.
		float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + text.getTotalPaddingTop();
		long now = SystemClock.uptimeMillis();
		// A down and an up at the same point, 50 ms apart, make a tap that the text's touch
		// handling can resolve to the link.
		text.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		text.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		app.idle();
	}
}
