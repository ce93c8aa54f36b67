/*
 * Checks how the app handles incoming calls from Phones registered under two other accounts.
 * ring() places each call, waits for the started activity intent that has the "call" extra, hands
 * it to the app's activity and checks that the ringtone plays on the loudspeaker. The cases run in
 * turn: answered, while a second caller is refused with SIP 486 Busy Here; declined with 603; left
 * to ring until a missed-call notification, a 408 at the caller, a missed record on the server and
 * a row in recents; and a video call that is hung up and then touched at once. Each case waits for
 * the main screen again before the next starts.
 */
package com.ba.mobile.android.primo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.MotionEvent;

import com.primo.mobile.android.app.R;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.Call;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.server.Account;

@RunWith(RobolectricTestRunner.class)
public class ReceiveCallTest {

    private final AppDriver app = new AppDriver();

    @Test
    public void anIncomingCallIsAnsweredDeclinedBusyOrMissed() {
        Phone.prepareDevice();
        Account ringer = app.server.state.createAccount("recv.ringer", "drumkit77");
        Account second = app.server.state.createAccount("recv.second", "drumkit77");
        Account me = app.logInAsNewUser("recv.answerer", "keypad123");
        // The phones are created only after the app's push socket has a registered client.
        app.waitFor("the push socket", () -> app.server.pps.clients(me).stream().anyMatch(c -> c.registration != null));
        Phone phone = new Phone(ringer);
        Phone other = new Phone(second);
        // Taken before the first ring, so it holds every state of the app's calls in this test.
        List<Call.State> appStates = Phone.appCallStates(app);

        // answered: both ends connect; a second caller meanwhile gets busy
        ring(phone);
        assertEquals("recv.ringer", app.text(R.id.textViewIsCalling));
        app.click(R.id.buttonAnswerVoice);
        app.waitFor("the call connected", () -> phone.state() == Call.State.StreamsRunning);
        app.waitFor("the app's leg connected", () -> appStates.contains(Call.State.StreamsRunning));
        app.waitFor("the call timer", () -> app.view(R.id.encoder_stat).isShown());
        other.call("recv.answerer");
        app.waitFor("the second caller refused", () -> other.states.contains(Call.State.Error));
        // 486 is SIP Busy Here; the first call must stay connected, as the next line checks.
        assertEquals(486, other.call.getErrorInfo().getProtocolCode());
        assertEquals(Call.State.StreamsRunning, phone.state());
        phone.call.terminate();
        app.waitFor("the main screen", () -> app.view(R.id.user_screen).isShown());

        // declined
        ring(phone);
        app.click(R.id.buttonDeny);
        app.waitFor("the caller refused", () -> phone.states.contains(Call.State.Error));
        // 603 is SIP Decline.
        assertEquals(603, phone.call.getErrorInfo().getProtocolCode());
        app.waitFor("the main screen", () -> app.view(R.id.user_screen).isShown());

        // left ringing: missed after 35 s, the gateway gives up at 45 s and the server records it
        ring(phone);
        // Moves the main looper's clock on 35 s, the point by which the app should post
        // missed-call notification 6897.
        ShadowLooper.idleMainLooper(35, TimeUnit.SECONDS);
        NotificationManager notifications = (NotificationManager) app.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(6897));
        app.waitFor("the main screen", () -> app.view(R.id.user_screen).isShown());
        // Another 10 s makes 45 s after the ring, when the caller's leg ends with 408 Request
        // Timeout.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        app.waitFor("the caller timed out", () -> phone.states.contains(Call.State.Error));
        assertEquals(408, phone.call.getErrorInfo().getProtocolCode());
        // The server's missed calls are keyed by the callee and list the callers.
        assertEquals(Arrays.asList("recv.ringer"), app.server.calls.missed.get("recv.answerer"));
        Phone.showTab(app, 1);
        app.waitFor("the missed call in the recents list",
                () -> Phone.rowTexts(app, R.id.calls_list, R.id.contact_name_txt).contains("recv.ringer"));

        // a video call that the user hangs up and then touches at once still ends and closes
        phone.video = true;
        ring(phone);
        app.click(R.id.buttonAnswerVideo);
        app.waitFor("the video call connected", () -> phone.state() == Call.State.StreamsRunning);
        app.click(R.id.button_call_disconnect);
        app.view(R.id.videoSurface).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        app.waitFor("the end at the other end", () -> phone.state() == Call.State.Released);
        app.waitFor("the main screen", () -> app.view(R.id.user_screen).isShown());
    }

    /** The phone calls the app; the offer's notification intent is delivered to the app's activity. */
    private void ring(Phone phone) {
        // Cleared so that the contains checks see only the states of this call.
        phone.states.clear();
        phone.call("recv.answerer");
        // A one-element array lets the lambda keep what it found across polls.
        Intent[] offer = new Intent[1];
        app.waitFor("the incoming call's intent", () -> {
            // Takes one started activity per poll, skipping any without the "call" extra until the
            // offer turns up.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null && started.getBooleanExtra("call", false)) {
                offer[0] = started;
            }
            return offer[0] != null;
        });
        assertTrue(phone.states.contains(Call.State.OutgoingRinging));
        // newIntent followed by a pause and resume cycle is how a running activity gets a new
        // intent.
        app.controller.newIntent(offer[0]).pause().resume().postResume();
        app.waitFor("the offer screen", () -> app.view(R.id.buttonDeny).isShown());
        AudioManager audio = (AudioManager) app.activity.getSystemService(Context.AUDIO_SERVICE);
        assertEquals("ringing on the loudspeaker", AudioManager.MODE_RINGTONE, audio.getMode());
        assertTrue(audio.isSpeakerphoneOn());
    }
}
