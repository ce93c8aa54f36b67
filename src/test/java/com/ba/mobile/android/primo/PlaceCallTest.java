package com.ba.mobile.android.primo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ListView;

import com.ba.mobile.android.primo.account.CallEngine;
import com.ba.mobile.android.primo.prefs.DialerPreferences;
import com.ba.mobile.android.primo.voip.LinphoneManager;
import com.primo.mobile.android.app.R;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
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
        callee.profile.put("msisdn", "+15551230001");
        app.logInAsNewUser("dial.placer", "keypad123");
        Phone phone = new Phone(callee);
        app.waitFor("the call engine", LinphoneManager::isCreated);
        List<Call.State> appStates = new CopyOnWriteArrayList<>();
        CallEngine.getInstance().getCore().addListener(new CoreListenerStub() {
            @Override
            public void onCallStateChanged(Core lc, Call call, Call.State state, String message) {
                appStates.add(state);
            }
        });

        ((TabLayout) app.view(R.id.tab_layout)).getTabAt(1).select();
        app.idle();
        app.click(R.id.fab);
        app.waitFor("the dial pad", () -> app.fragment("DialPad") != null);

        // no number, then a number of signs only: no call
        app.click(R.id.btnTrigger_);
        app.click(R.id.keyStar_);
        app.click(R.id.keyPound_);
        app.click(R.id.btnTrigger_);
        assertTrue(appStates.isEmpty());
        assertFalse(app.view(R.id.call_screen).isShown());

        // a number that nobody has: the engine reports the callee unreachable
        dial("5559990000");
        app.waitFor("the unreachable callee", () -> appStates.contains(Call.State.Error));
        app.waitFor("the error on the call screen", () -> app.view(R.id.buttons_busy_call_container).isShown());
        assertEquals("User temporarily unavailable", app.text(R.id.ringing_text));
        app.click(R.id.buttonCancel);
        app.waitFor("the main screen", () -> app.view(R.id.user_screen).isShown());
        assertTrue(phone.states.isEmpty());

        appStates.clear();
        app.click(R.id.fab);
        app.waitFor("the dial pad", () -> app.fragment("DialPad") != null);
        dial("5551230001");
        app.waitFor("the phone ringing", () -> phone.states.contains(Call.State.IncomingReceived));
        assertTrue(phone.call.getRemoteAddress().asStringUriOnly().startsWith("sip:dial.placer@"));
        assertTrue(app.view(R.id.call_screen).isShown());
        assertTrue(app.view(R.id.ringing_text).isShown());
        assertNotNull(app.server.lastCall("GetDialLogic"));
        assertEquals(app.server.calls.accessNumbers.get("US"), DialerPreferences.getInstance().getDirectDialAccessList());

        phone.call.accept();
        app.waitFor("the call connected", () -> appStates.contains(Call.State.StreamsRunning));
        assertEquals(List.of(Call.State.OutgoingInit, Call.State.OutgoingProgress, Call.State.OutgoingRinging,
                Call.State.Connected, Call.State.StreamsRunning), appStates);
        assertEquals(Call.State.StreamsRunning, phone.state());
        app.waitFor("the call timer", () -> app.view(R.id.encoder_stat).isShown());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        Chronometer timer = app.view(R.id.encoder_stat);
        assertEquals(3, (SystemClock.elapsedRealtime() - timer.getBase()) / 1000);
    }

    /** Picks the +1 prefix in the prefix picker, types the digits and presses call. */
    private void dial(String digits) {
        app.click(R.id.img_btn_prefix);
        app.waitFor("the prefix picker", () -> app.fragment("PrefixDialogFragment") != null);
        ListView countries = ((DialogFragment) app.fragment("PrefixDialogFragment")).getDialog().findViewById(R.id.list_dialpad_prefix);
        app.waitFor("the countries", () -> countries.getAdapter() != null && countries.getCount() > 0);
        int us = -1;
        for (int i = 0; i < countries.getCount(); i++) {
            if (String.valueOf(countries.getItemAtPosition(i)).contains("United States")) {
                us = i;
            }
        }
        assertTrue("United States in the picker", us >= 0);
        countries.performItemClick(null, us, us);
        app.idle();
        assertEquals("+1", app.text(R.id.prefixDestination_));
        for (char c : digits.toCharArray()) {
            app.click(app.activity.getResources().getIdentifier("key" + c + "_", "id", app.activity.getPackageName()));
        }
        app.click(R.id.btnTrigger_);
    }
}
