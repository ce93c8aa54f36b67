/*
 * Drives outgoing calls from the dial pad through three cases. First, an empty entry and then an
 * entry of only star and pound place no call. Second, a number that no account holds ends in an
 * engine error shown on the call screen. Third, a number that matches a server account's msisdn
 * rings that account's Phone, and accepting it connects the call with an exact sequence of app
 * call states and a running call timer. Phone.appCallStates hands back a list that keeps growing
 * as the app's call changes state, so the test clears it between cases.
 */
package com.ba.mobile.android.primo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.widget.Chronometer;

import com.ba.mobile.android.primo.prefs.DialerPreferences;
import com.primo.mobile.android.app.R;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.Call;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import standin.server.Account;

@RunWith(RobolectricTestRunner.class)
public class PlaceCallTest {

    private final AppDriver app = new AppDriver();

    @Test
    public void dialingANumberRingsItsPhoneAndConnectsWhenAnswered() {
        Phone.prepareDevice();
        Account callee = app.server.state.createAccount("ringo.dialed", "drumkit77");
        // The ten digits dialed later are this number without its +1 prefix.
        callee.profile.put("msisdn", "+15551230001");
        app.logInAsNewUser("dial.placer", "keypad123");
        Phone phone = new Phone(callee);
        List<Call.State> appStates = Phone.appCallStates(app);
        Phone.openDialPad(app);

        // no number, then a number of signs only: no call
        app.click(R.id.btnTrigger_);
        // Only star and pound are entered, so the second trigger press still places no call.
        app.click(R.id.keyStar_);
        app.click(R.id.keyPound_);
        app.click(R.id.btnTrigger_);
        // An empty state list means the call engine never began a call.
        assertTrue(appStates.isEmpty());
        assertFalse(app.view(R.id.call_screen).isShown());

        // a number that nobody has: the engine reports the callee unreachable
        Phone.dial(app, "5559990000");
        app.waitFor("the unreachable callee", () -> appStates.contains(Call.State.Error));
        app.waitFor("the error on the call screen", () -> app.view(R.id.buttons_busy_call_container).isShown());
        // The call screen shows this reason text for the failed call.
        assertEquals("User temporarily unavailable", app.text(R.id.ringing_text));
        app.click(R.id.buttonCancel);
        app.waitFor("the main screen", () -> app.view(R.id.user_screen).isShown());
        // The callee's phone saw nothing from the unreachable attempt.
        assertTrue(phone.states.isEmpty());

        // Clearing here leaves the sequence assertion below with only the states of the second
        // call.
        appStates.clear();
        // The dial pad is opened again because Cancel returned the app to the main screen.
        Phone.openDialPad(app);
        Phone.dial(app, "5551230001");
        app.waitFor("the phone ringing", () -> phone.states.contains(Call.State.IncomingReceived));
        // The caller's SIP URI carries the app user's name.
        assertTrue(phone.call.getRemoteAddress().asStringUriOnly().startsWith("sip:dial.placer@"));
        assertTrue(app.view(R.id.call_screen).isShown());
        assertTrue(app.view(R.id.ringing_text).isShown());
        assertNotNull(app.server.lastCall("GetDialLogic"));
        // The access numbers that the server holds for US are the ones the dialer preferences
        // keep.
        assertEquals(app.server.calls.accessNumbers.get("US"), DialerPreferences.getInstance().getDirectDialAccessList());

        phone.call.accept();
        app.waitFor("the call connected", () -> appStates.contains(Call.State.StreamsRunning));
        // The exact order of states the app's call passed through, from initialization to running
        // streams.
        assertEquals(List.of(Call.State.OutgoingInit, Call.State.OutgoingProgress, Call.State.OutgoingRinging,
                Call.State.Connected, Call.State.StreamsRunning), appStates);
        assertEquals(Call.State.StreamsRunning, phone.state());
        app.waitFor("the call timer", () -> app.view(R.id.encoder_stat).isShown());
        // Advances the main looper's clock by three seconds, which moves
        // SystemClock.elapsedRealtime forward as well.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        Chronometer timer = app.view(R.id.encoder_stat);
        // Integer division of the milliseconds since the chronometer base gives whole seconds; any
        // base from 3000 to 3999 ms back yields 3.
        assertEquals(3, (SystemClock.elapsedRealtime() - timer.getBase()) / 1000);
    }
}
