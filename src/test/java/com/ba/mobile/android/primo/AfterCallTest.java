/*
 * Robolectric end-to-end test of what happens after a finished call. A caller with balance 5.0
 * dials the callee's number, the other phone accepts, the call runs for 65 seconds of looper time,
 * and the caller hangs up. The checks cover the server's call record and charge, the refreshed
 * balance in the app, the row added to the system call log, and the call shown in the recents tab.
 */
package com.ba.mobile.android.primo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;

import com.ba.mobile.android.primo.account.AccountManager2;
import com.primo.mobile.android.app.R;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.Call;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;

import standin.server.Account;
import standin.server.CallsApi;

@RunWith(RobolectricTestRunner.class)
public class AfterCallTest {

    private final AppDriver app = new AppDriver();

    @Test
    public void anEndedCallIsLoggedShownInRecentsAndCharged() {
        Phone.prepareDevice();
        Account callee = app.server.state.createAccount("after.callee", "drumkit77");
        callee.profile.put("msisdn", "+15551230003");
        Account caller = app.logInAsNewUser("after.caller", "keypad123");
        caller.profile.put("balance", 5.0);
        Phone phone = new Phone(callee);
        // Filled as the app's call moves through its states, so later waits can look for
        // StreamsRunning.
        List<Call.State> appStates = Phone.appCallStates(app);

        Phone.openDialPad(app);
        Phone.dial(app, "5551230003");
        app.waitFor("the phone ringing", () -> phone.states.contains(Call.State.IncomingReceived));
        phone.call.accept();
        app.waitFor("the call connected", () -> appStates.contains(Call.State.StreamsRunning));
        // Moves the main looper's clock 65 seconds, so the call reaches a second started minute.
        ShadowLooper.idleMainLooper(65, TimeUnit.SECONDS);
        app.click(R.id.button_call_disconnect);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        app.waitFor("the end at the other end", () -> phone.state() == Call.State.Released);
        app.waitFor("the main screen", () -> app.view(R.id.user_screen).isShown());

        // the server charged two started minutes and the app fetched the new balance
        assertEquals(1, app.server.calls.history.size());
        CallsApi.CallRecord record = app.server.calls.history.get(0);
        assertEquals("+15551230003", record.destination);
        // 65 seconds counts as 2 started minutes, and 5.0 - 4.98 = 0.02, which is 0.01 per minute.
        assertEquals(2, record.minutes);
        assertEquals(4.98, (Double) caller.profile.get("balance"), 0.001);
        app.waitFor("the balance refreshed", () -> AccountManager2.getInstance().getResponse().getUser().getBalance() == 4.98);

        // the phone's call log has the outgoing call
        ShadowContentResolver resolver = shadowOf(app.activity.getContentResolver());
        app.waitFor("the call log entry", () -> resolver.getInsertStatements().stream()
                .anyMatch(s -> s.getUri().toString().equals("content://call_log/calls")));
        ContentValues row = resolver.getInsertStatements().stream()
                .filter(s -> s.getUri().toString().equals("content://call_log/calls")).findFirst().get().getContentValues();
        assertEquals("+15551230003", row.getAsString("number"));
        // Type 2 is the call log's outgoing type.
        assertEquals(2, (int) row.getAsInteger("type"));
        // At least 65 seconds, since the looper ran that long before the hang-up; the 5 seconds
        // afterwards may add more.
        assertTrue(row.getAsInteger("duration") >= 65);

        // the call info came back from the chat server to the recents list
        Phone.showTab(app, 1);
        app.waitFor("the call in the recents list",
                () -> Phone.rowTexts(app, R.id.calls_list, R.id.contact_name_txt).contains("+15551230003"));
    }
}
