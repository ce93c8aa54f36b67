/*
 * Drives a call to a Phone registered for the callee. It covers muting, the speaker, DTMF keys,
 * leaving the call and coming back through the in-progress banner, and hanging up. A second call
 * is then ended from its notification. connect clears and ended reads two state lists, the callee
 * core's and the app core's, so each call is judged only on its own states.
 */
package com.ba.mobile.android.primo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.view.View;

import com.ba.mobile.android.primo.account.CallEngine;
import com.primo.mobile.android.app.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.Call;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import standin.server.Account;

@RunWith(RobolectricTestRunner.class)
public class InCallTest {

    private final AppDriver app = new AppDriver();

    @Test
    public void theCallScreenMutesSwitchesToSpeakerSendsKeysAndHangsUp() throws Exception {
        Phone.prepareDevice();
        Account callee = app.server.state.createAccount("incall.hearer", "drumkit77");
        // The callee's msisdn is the number that dial produces: the +1 picked in the prefix picker
        // followed by 5551230002.
        callee.profile.put("msisdn", "+15551230002");
        app.logInAsNewUser("incall.talker", "keypad123");
        Phone phone = new Phone(callee);
        // Only states reported after this point are recorded, so this must run before the first
        // connect.
        List<Call.State> appStates = Phone.appCallStates(app);
        AudioManager audio = (AudioManager) app.activity.getSystemService(Context.AUDIO_SERVICE);

        connect(phone, appStates);
        // Clicking button_unmute is expected to mute both Android's microphone and the Linphone
        // core's mic, and to mark the button selected.
        app.click(R.id.button_unmute);
        assertTrue(audio.isMicrophoneMute());
        assertFalse(CallEngine.getInstance().getCore().micEnabled());
        assertTrue(app.view(R.id.button_unmute).isSelected());
        assertFalse(audio.isSpeakerphoneOn());
        app.click(R.id.button_speakerphone);
        assertTrue(audio.isSpeakerphoneOn());

        app.click(R.id.button_keypad);
        View keypad = app.view(R.id.keypad_fragment_container);
        // The keypad's keys exist only once its fragment has been attached, so the first key is
        // awaited before any click.
        app.waitFor("the in-call keypad", () -> keypad.findViewById(R.id.key1_) != null);
        keypad.findViewById(R.id.key1_).performClick();
        keypad.findViewById(R.id.key2_).performClick();
        // Each digit reaches Phone's onDtmfReceived as a character code, so the two clicks give
        // "12".
        app.waitFor("the keys at the other end", () -> phone.dtmf.toString().equals("12"));

        // the banner leads back to the call, whose hang-up ends it at both ends
        app.click(R.id.button_arrow);
        app.waitFor("the call banner", () -> app.view(R.id.call_in_progress_relative_layout).isShown());
        assertTrue(app.text(R.id.call_description).contains("tap to return"));
        app.click(R.id.call_in_progress_relative_layout);
        app.waitFor("the call screen", () -> app.view(R.id.call_screen).isShown());
        app.click(R.id.button_call_disconnect);
        ended(phone, appStates);

        // swiping the call notification away reaches the dismissal receiver; its hang-up ends the next call
        connect(phone, appStates);
        NotificationManager notifications = (NotificationManager) app.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        app.waitFor("the call notification", () -> shadowOf(notifications).getNotification(6892) != null);
        Notification notification = shadowOf(notifications).getNotification(6892);
        // A deleteIntent is what fires when a user swipes a notification away; sending it here
        // reproduces that swipe.
        notification.deleteIntent.send();
        app.idle();
        assertTrue((boolean) ReflectionHelpers.getField(app.activity, "notificationDismissed"));
        // The notification's first action is expected to hang up the call.
        notification.actions[0].actionIntent.send();
        ended(phone, appStates);
    }

    private void connect(Phone phone, List<Call.State> appStates) {
        // Both lists are cleared so that the contains checks in this call cannot match states left
        // over from an earlier call.
        appStates.clear();
        phone.states.clear();
        Phone.openDialPad(app);
        Phone.dial(app, "5551230002");
        app.waitFor("the phone ringing", () -> phone.states.contains(Call.State.IncomingReceived));
        // phone.call is set by the listener on IncomingReceived, so it holds the ringing call when
        // it is accepted.
        phone.call.accept();
        app.waitFor("the call connected", () -> appStates.contains(Call.State.StreamsRunning));
        app.waitFor("the call timer", () -> app.view(R.id.encoder_stat).isShown());
    }

    private void ended(Phone phone, List<Call.State> appStates) {
        // Both ends must pass through End and reach Released. The app must then be back on the
        // main screen with no banner and no call left in its core.
        app.waitFor("the end at the other end", () -> phone.state() == Call.State.Released);
        assertTrue(phone.states.contains(Call.State.End));
        app.waitFor("the app's call released", () -> appStates.contains(Call.State.Released));
        assertTrue(appStates.contains(Call.State.End));
        app.waitFor("the main screen", () -> app.view(R.id.user_screen).isShown());
        assertFalse(app.view(R.id.call_in_progress_relative_layout).isShown());
        assertEquals(0, CallEngine.getInstance().getCore().getCallsNb());
    }
}
