/*
 * Buys the $25 credit through each payment row and checks the server's ledger. Google Play must
 * start no billing request. A cancelled drop-in and a drop-in with a nonce the server never issued
 * must leave the balance at 0. A nonce the server registered as unspent must credit 25 and be
 * marked spent. choose drains earlier started activities, taps the credit and the option, and
 * returns the drop-in it started; paidWith builds the result Intent a drop-in returns.
 */
package com.ba.mobile.android.primo.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.ba.mobile.android.primo.AppDriver;
import com.ba.mobile.android.primo.fragments.dialogs.YouAreAllSetDialog;
import com.braintreepayments.api.dropin.DropInRequest;
import com.braintreepayments.api.dropin.DropInResult;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.primo.mobile.android.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import standin.server.Account;

@RunWith(RobolectricTestRunner.class)
public class BraintreePurchaseTest {

	private final AppDriver app = new AppDriver();

	@Test
	public void playWithoutBillingAndAnUnpaidDropInCreditNothingAndAPaidOneCreditsTheAccount() {
		Account account = app.logInAsNewUser("dropinbuyer", "secret12");
		app.tab(5);
		app.click(R.id.btn_buy_credit);
		// Waits for the list adapter so row 1 exists before choose taps it.
		app.waitFor("the credits", () -> app.fragment("g") != null && credits().getAdapter() != null);

		choose(R.id.google_play_layout);
		assertNull(shadowOf(app.activity).getLastIntentSenderRequest());

		IntentForResult dropIn = choose(R.id.pay_pal_layout);
		// The PayPal row's partner token request must name braintree as its first partner.
		assertEquals("braintree", app.server.lastCall("GetPartnerToken").param("partners[0]"));
		shadowOf(app.activity).receiveResult(dropIn.intent, Activity.RESULT_CANCELED, null);
		app.idle();

		dropIn = choose(R.id.adyen_layout);
		// This nonce is not in braintreeNonces, so the payment is refused and nothing is validated
		// or credited.
		shadowOf(app.activity).receiveResult(dropIn.intent, Activity.RESULT_OK, paidWith("nonce-nobody-issued"));
		Shop.waitForDialog(app, "CustomDialogFragment");
		assertEquals("The payment was not authorised.", Shop.text(app, "CustomDialogFragment", R.id.custom_txt_1));
		Shop.in(app, "CustomDialogFragment", R.id.custom_btn_1).performClick();
		assertNull(app.server.lastCall("ValidateGooglePayment"));
		assertEquals(0.0, account.profile.get("balance"));

		dropIn = choose(R.id.adyen_layout);
		// Registering the nonce as false makes it issued but unspent; the successful payment turns
		// it to true, as checked below.
		app.server.shop.braintreeNonces.put("nonce-paid-1", false);
		shadowOf(app.activity).receiveResult(dropIn.intent, Activity.RESULT_OK, paidWith("nonce-paid-1"));
		app.waitFor("the all-set dialog", () -> app.fragment(YouAreAllSetDialog.TAG) instanceof YouAreAllSetDialog);
		// The request carries "2500" while the balance becomes 25.0, so the amount is sent as a
		// hundred times the credited sum.
		assertEquals("2500", app.server.lastCall("ProcessBraintreePayment").param("amount"));
		assertEquals(25.0, account.profile.get("balance"));
		assertEquals(true, app.server.shop.braintreeNonces.get("nonce-paid-1"));

		Shop.in(app, YouAreAllSetDialog.TAG, R.id.close_dialog_img_btn_layout).performClick();
		app.activity.onBackPressed();
		app.waitFor("the main screen", app::onMainScreen);
		app.tab(0);
		// Home shows the new balance with a leading space.
		assertEquals(" $25.00", app.text(R.id.primo_credit_value));
	}

	private RecyclerView credits() {
		return Shop.in(app, "g", R.id.recycler_view_credits);
	}

	/** Taps the $25 credit and a row of the payment options; returns the drop-in screen that a Braintree row starts. */
	private IntentForResult choose(int option) {
		// Draining the queue means started[0] below can only be the drop-in started by this tap.
		while (shadowOf(app.activity).getNextStartedActivityForResult() != null) {
			// screens that started before (the permission request after login)
		}
		app.row(credits(), 1).findViewById(R.id.credit_layout).performClick();
		Shop.waitForDialog(app, "");
		Shop.in(app, "", option).performClick();
		// Google Play starts nothing that can be waited for, so the method only idles and returns
		// null.
		if (option == R.id.google_play_layout) {
			app.idle();
			return null;
		}
		IntentForResult[] started = new IntentForResult[1];
		app.waitFor("the drop-in screen", () -> (started[0] = shadowOf(app.activity).getNextStartedActivityForResult()) != null);
		assertEquals(DropInRequest.ACTION_DROP_IN, started[0].intent.getAction());
		assertEquals(13, started[0].requestCode);
		return started[0];
	}

	private static Intent paidWith(String nonce) {
		return new Intent().putExtra(DropInResult.EXTRA_DROP_IN_RESULT, new DropInResult().paymentMethodNonce(new PaymentMethodNonce(nonce)));
	}
}
