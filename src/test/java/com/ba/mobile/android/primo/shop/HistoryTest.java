/*
 * Seeds twelve billing entries and twelve call entries on the test server for one account, logs in
 * through the UI, and checks that the billing history and the call history both load them ten at a
 * time, newest first. The server lists are filled oldest first, while the expected lists are built
 * by prepending, so they end up newest first. pageThrough drives each screen through three page
 * requests by calling the swipe layout's bottom-refresh listener, and checks both the rows shown
 * and the page parameters the app last sent.
 */
package com.ba.mobile.android.primo.shop;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;

import com.ba.mobile.android.primo.AppDriver;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.primo.mobile.android.app.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import standin.server.Account;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

	private final AppDriver app = new AppDriver();

	@Test
	public void billingAndCallHistoryPageThroughWhatTheServerHoldsNewestFirst() {
		Account account = app.server.state.createAccount("historyuser", "secret12");
		// Seconds, like the entries' epoch fields. Billing entries are an hour apart and call
		// entries ten minutes apart, so entry i = 0 is 12 hours (or 120 minutes) old and entry i =
		// 11 is one step old.
		long now = System.currentTimeMillis() / 1000;
		List<String> orders = new ArrayList<>();
		List<String> numbers = new ArrayList<>();
		for (int i = 0; i < 12; i++) {
			// oldest first, as the server recorded them
			app.server.shop.billing(account).add(entry("history_epoch", now - (12 - i) * 3600, "order_id", 7000 + i,
					"type", "Google Play", "AMOUNT", "5.00", "description", "$5 credit", "type_code", 1));
			app.server.shop.calls(account).add(entry("amount", "$0.10", "is_charged", true, "is_included", false, "is_free", false,
					"is_sms", false, "history_epoch_pst", String.valueOf(now - (12 - i) * 600), "destination", "Germany",
					"destination_number", "49301234" + (10 + i), "minutes", 2, "rate", 0.05));
			// Inserting at index 0 reverses the order: after the loop, orders runs from 7011 down
			// to 7000, and numbers likewise from the suffix 21 down to 10.
			orders.add(0, String.valueOf(7000 + i));
			numbers.add(0, "49301234" + (10 + i));
		}
		app.launchToLogin();
		app.logIn("historyuser", "secret12");
		app.waitFor("the main screen", app::onMainScreen);
		app.click(R.id.my_account_button);
		app.waitFor("my account", () -> app.fragment("MyAccountFragment") != null);

		app.click(R.id.billing_history_layout);
		pageThrough("TransactionHistoryFragment", R.id.transaction_history_list, R.id.swipeLayoutBillingHistoryFragment,
				R.id.bill_title_value, orders, "GetBillingHistory");
		app.activity.onBackPressed();
		app.waitFor("my account", () -> app.fragment("MyAccountFragment") != null);
		app.click(R.id.call_sms_history_layout);
		pageThrough("CallingHistoryDialogFragment", R.id.calling_history_list, R.id.swipeLayoutCallingHistoryFragment,
				R.id.call_to_title_value, numbers, "GetCallHistory");
	}

	/** The first page shows 10 rows, a pull at the bottom adds the last 2, a further pull finds no more. */
	private void pageThrough(String tag, int listId, int swipeId, int rowText, List<String> newestFirst, String call) {
		// The adapter check matters because the list view exists before the first page is bound;
		// waiting only for the fragment could read an empty list.
		app.waitFor(tag, () -> app.fragment(tag) != null && list(tag, listId).getAdapter() != null);
		assertEquals(newestFirst.subList(0, 10), app.texts(list(tag, listId), rowText));
		assertEquals("10", app.server.lastCall(call).param("page_size"));
		assertEquals("1", app.server.lastCall(call).param("page_ord"));
		pull(tag, swipeId);
		// With 12 entries and pages of 10, the second page carries 2 rows. A count of 12 shows
		// they were appended to the first page rather than replacing it.
		app.waitFor("the second page", () -> list(tag, listId).getAdapter().getItemCount() == 12);
		assertEquals(newestFirst, app.texts(list(tag, listId), rowText));
		assertEquals("2", app.server.lastCall(call).param("page_ord"));
		pull(tag, swipeId);
		// A third pull asks for page 3, which holds nothing. The app reports this with a toast, so
		// both the toast text and a page_ord of 3 are awaited.
		app.waitFor("the end of the list", () -> "No more results.".equals(app.toast()) && "3".equals(app.server.lastCall(call).param("page_ord")));
		// Clears the recorded toast so the call-history pass cannot match the toast left by the
		// billing pass.
		org.robolectric.shadows.ShadowToast.reset();
	}

	private RecyclerView list(String tag, int id) {
		return Shop.in(app, tag, id);
	}

	/** Pulls up at the bottom of the list, as the swipe layout reports it. */
	private void pull(String tag, int swipeId) {
		SwipyRefreshLayout swipe = Shop.in(app, tag, swipeId);
		assertEquals(true, swipe.isEnabled());
		// The listener is read by reflection because no pull gesture is simulated. Calling it with
		// BOTTOM stands for a pull at the end of the list.
		SwipyRefreshLayout.OnRefreshListener listener = ReflectionHelpers.getField(swipe, "mListener");
		listener.onRefresh(SwipyRefreshLayoutDirection.BOTTOM);
		app.idle();
	}

	/**
	 * Builds an ordered map from alternating keys and values, e.g. entry("a", 1, "b", 2) gives
	 * {a=1, b=2}. An odd count throws ArrayIndexOutOfBoundsException on the last key, and a
	 * non-String key throws ClassCastException.
	 */
	private static Map<String, Object> entry(Object... keysAndValues) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}
}
