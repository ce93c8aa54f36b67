/*
 * Signs a user in, credits twelve offers of 5 MB, and opens TransactionActivity from the home
 * balance. The first page shows ten rows plus a load-more row, and clicking that row brings the
 * rest. The server then expires the session in two ways. In one, the history still loads with a
 * renewed token that matches the server's. In the other, the session ends, so the app calls logout
 * on the server and leads through the splash screen to the login screen.
 */
package com.belmelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belmelio.datarewards.AppResources;
import com.belmelio.datarewards.activity.HomeActivity;
import com.belmelio.datarewards.activity.LoginActivity;
import com.belmelio.datarewards.activity.SplashActivity;
import com.belmelio.datarewards.activity.TransactionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import simplifii.framework.util.Preferences;
import simplifii.framework.utility.SessionPreferences;

/** Transactions page by page; an expired token is renewed; an ended session signs the user out. */
@RunWith(RobolectricTestRunner.class)
public class RewardsTransactionsTest {

    private static final String PHONE = "+14155552671";

    @Test
    public void theHistoryPagesThroughWhatTheServerHolds() throws Exception {
        SdkFlows flows = new SdkFlows();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, flows.signIn("history-app", "4155552671", PHONE))
                .setup().get();
        // Twelve credits of 5 MB give the 60 MB balance and two more rows than the first page
        // holds.
        for (int i = 0; i < 12; i++) {
            flows.sdk.creditOffer(PHONE, "Offer " + i, 5);
        }

        TransactionActivity history = openHistory(flows, home);
        ListView list = history.findViewById(AppResources.id.lv_transactions);
        flows.waitFor("the first page", () -> list.getCount() == 11);
        assertEquals("60 MB", ((TextView) history.findViewById(AppResources.id.tv_balance_amount)).getText().toString());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Airtime earned", ((TextView) row.findViewById(AppResources.id.tv_transaction_source)).getText().toString());
        assertEquals("5 MB", ((TextView) row.findViewById(AppResources.id.tv_transaction_amount)).getText().toString());
        // Index 10 is the row after the first page's ten entries; once it loads, 12 rows and no
        // footer remain.
        list.getAdapter().getView(10, null, list).performClick(); // "load more"
        flows.waitFor("the second page", () -> list.getCount() == 12 && list.getFooterViewsCount() == 0);

        String token = SessionPreferences.getString("user_token", "");
        // With false, the expired session can still be renewed: the app gets a new token instead
        // of signing out.
        flows.sdk.expireSessions(PHONE, false);
        ListView renewed = openHistory(flows, home).findViewById(AppResources.id.lv_transactions);
        flows.waitFor("the list with a new token", () -> renewed.getCount() == 11);
        assertNotEquals(token, SessionPreferences.getString("user_token", ""));
        assertEquals(flows.sdk.token(PHONE), SessionPreferences.getString("user_token", ""));

        flows.sdk.expireSessions(PHONE, true);
        // Opening the history makes the call that finds the session ended; the splash and login
        // screens then open in turn.
        openHistory(flows, home);
        flows.open(SplashActivity.class);
        flows.open(LoginActivity.class);
        assertFalse(Preferences.isUserLoggedIn());
        assertTrue(flows.server.received().stream().anyMatch(r -> r.path.equals("/v1/apps/history-app/logout")));
    }

    private static TransactionActivity openHistory(SdkFlows flows, HomeActivity home) {
        home.findViewById(AppResources.id.tv_mb).performClick();
        return flows.open(TransactionActivity.class).get();
    }
}
