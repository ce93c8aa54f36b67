/*
 * Runs a Play in-app credit purchase end to end against a stub billing service bound in place of
 * the store's. The stub records the requested sku and returns a buy intent. The test then calls
 * onActivityResult by hand with request code 10001. A cancel must neither validate nor credit. A
 * paid result whose order the test server also holds must credit $10 once and show the all-set
 * dialog. Replaying that result validates again without a second credit, and the home screen
 * finally shows the balance.
 */
package com.ba.mobile.android.primo.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.vending.billing.IInAppBillingService;
import com.ba.mobile.android.primo.AppDriver;
import com.ba.mobile.android.primo.fragments.dialogs.YouAreAllSetDialog;
import com.primo.mobile.android.app.R;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.server.Account;

@RunWith(RobolectricTestRunner.class)
public class PlayPurchaseTest {

	private final AppDriver app = new AppDriver();

	/** The test's Play Store: it opens the buy flow for any product; whether it was paid is the test's to say. */
	static final class PlayStore extends IInAppBillingService.Stub {
		/**
		 * The sku of the last getBuyIntent call; null until a buy flow has been opened.
		 */
		String sku;

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
			this.sku = sku;
			Bundle answer = new Bundle();
			// A response code of 0 means success in the billing API, so the app goes on to launch
			// BUY_INTENT.
			answer.putInt("RESPONSE_CODE", 0);
			// The app needs a PendingIntent to start the buy flow for a result. Its action only
			// has to resolve, since the test delivers the result itself.
			answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
					new Intent("com.android.vending.billing.PURCHASE"), PendingIntent.FLAG_IMMUTABLE));
			return answer;
		}
	}

	@Test
	public void creditBoughtOnPlayIsCreditedOnceAndShowsOnHome() {
		PlayStore store = new PlayStore();
		// Makes Robolectric hand this stub's binder to any bindService call for the billing bind
		// intent, so the app talks to PlayStore.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "InAppBillingService"), store);
		Account account = app.logInAsNewUser("playbuyer", "secret12");
		// The app binds Play's billing service when it comes back to the front with a user logged in.
		app.controller.pause().resume().postResume();
		app.idle();
		app.tab(5);
		app.click(R.id.btn_buy_credit);
		app.waitFor("the credits", () -> app.fragment("g") != null && credits().getAdapter() != null);
		// The credit list must show the server's credit titles in the server's order.
		assertEquals(app.server.shop.boltOns.get("credit").stream().map(p -> p.get("title")).collect(Collectors.toList()),
				app.texts(credits(), R.id.credit_title));

		payWithPlay();
		assertEquals("credit_10", store.sku);
		// The cancelled result carries no data intent.
		shadowOf(app.activity).callOnActivityResult(10001, Activity.RESULT_CANCELED, null);
		app.idle();
		assertNull(app.server.lastCall("ValidateGooglePayment"));
		assertEquals(0.0, account.profile.get("balance"));

		payWithPlay();
		Map<String, Object> order = new HashMap<>();
		order.put("productId", "credit_10");
		order.put("purchaseToken", "play-token-1");
		order.put("signature", "play-signature-1");
		// Registers the order on the test server under the same order id, token and signature that
		// the result intent carries, so that validation can match them.
		app.server.shop.playPurchases.put("GPA.0001", order);
		Intent paid = new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", "{\"orderId\":\"GPA.0001\",\"productId\":\"credit_10\",\"purchaseToken\":\"play-token-1\"}")
				.putExtra("INAPP_DATA_SIGNATURE", "play-signature-1");
		shadowOf(app.activity).callOnActivityResult(10001, Activity.RESULT_OK, paid);
		app.waitFor("the all-set dialog", () -> app.fragment(YouAreAllSetDialog.TAG) instanceof YouAreAllSetDialog);
		assertEquals("$10 credit was added to your account.", Shop.text(app, YouAreAllSetDialog.TAG, R.id.all_set_txt_1));
		assertEquals(10.0, account.profile.get("balance"));
		assertEquals(1, app.server.shop.billing(account).size());

		// Delivers the same paid result again. The server sees a second ValidateGooglePayment, yet
		// the balance and the single billing entry must stay unchanged.
		shadowOf(app.activity).callOnActivityResult(10001, Activity.RESULT_OK, paid);
		app.waitFor("the second validation", () -> app.server.received().stream().filter(r -> "ValidateGooglePayment".equals(r.apiMethod)).count() == 2);
		// The wait only sees the request arrive; idling lets the app finish handling the answer
		// before the unchanged balance is asserted.
		app.idle();
		assertEquals(10.0, account.profile.get("balance"));
		assertEquals(1, app.server.shop.billing(account).size());

		Shop.in(app, YouAreAllSetDialog.TAG, R.id.close_dialog_img_btn_layout).performClick();
		app.activity.onBackPressed();
		app.waitFor("the main screen", app::onMainScreen);
		app.tab(0);
		// The expected value keeps the leading space exactly as the view shows it.
		assertEquals(" $10.00", app.text(R.id.primo_credit_value));
		app.waitFor("the purchase status band gone", () -> !app.view(R.id.txt_service_connection_status).isShown());
	}

	private RecyclerView credits() {
		return Shop.in(app, "g", R.id.recycler_view_credits);
	}

	/** Taps the first credit, then the Google Play row of the payment options. */
	private void payWithPlay() {
		app.row(credits(), 0).findViewById(R.id.credit_layout).performClick();
		Shop.waitForDialog(app, "");
		// The payment options dialog is expected to hide its price row for this credit.
		assertEquals(View.GONE, Shop.in(app, "", R.id.price).getVisibility());
		Shop.in(app, "", R.id.google_play_layout).performClick();
		app.idle();
		assertNotNull(shadowOf(app.activity).getLastIntentSenderRequest());
		// 10001 is the request code the buy flow was started with, which is why the hand-made
		// results above use that same code.
		assertEquals(10001, shadowOf(app.activity).getLastIntentSenderRequest().requestCode);
	}
}
