/*
 * Runs the voicemail settings screen for a premium mailbox. E-mail forwarding is tried first
 * without an address: the app asks for one and sends nothing. An address is then added on the
 * server and pushed to the app, after which forwarding is turned on and a deposited voicemail is
 * mailed to it. Next, the shadowed microphone produces a tone for just over a second, and the
 * recording is uploaded. The upload becomes the mailbox's contact greeting and plays back. The
 * AudioRecord source must be set before recording starts, because the app reads the microphone
 * through it.
 */
package com.ba.mobile.android.primo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.widget.TextView;

import com.ba.mobile.android.primo.account.AccountManager2;
import com.ba.mobile.android.primo.account.AudioController;
import com.ba.mobile.android.primo.fragments.dialogs.CustomDialogFragment;
import com.ba.mobile.android.primo.prefs.FileManager;
import com.primo.mobile.android.app.R;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import standin.server.Account;
import standin.server.CallsApi;
import standin.server.VoiceMailApi;

@RunWith(RobolectricTestRunner.class)
public class VoiceMailSettingsTest {

    private final AppDriver app = new AppDriver();

    @Test
    public void voicemailGoesToEmailAndARecordedGreetingBecomesTheDefault() throws Exception {
        Phone.prepareDevice();
        // the microphone delivers a tone at the pace of 44.1 kHz, 16 bit mono
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // The sample counter survives between reads, so the sine wave continues without a jump
            // from one buffer to the next.
            private long sample;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    // Sleeping size / 88200 seconds (44100 samples × 2 bytes) delivers data at
                    // real-time pace; for example, a 4410-byte read takes 50 ms. An interrupt ends
                    // the read with no data.
                    Thread.sleep(size * 1000L / 88200);
                } catch (InterruptedException e) {
                    return 0;
                }
                // Each 16-bit sample is written low byte first. The i + 1 bound leaves a trailing
                // odd byte unwritten, yet the full size is still reported as read.
                for (int i = offset; i + 1 < offset + size; i += 2, sample++) {
                    // A 440 Hz sine at amplitude 8000, well inside the signed 16-bit range.
                    short v = (short) (8000 * Math.sin(sample * 2 * Math.PI * 440 / 44100));
                    data[i] = (byte) v;
                    data[i + 1] = (byte) (v >> 8);
                }
                return size;
            }
        });
        Account me = app.server.state.createAccount("vm.greeter", "keypad123");
        // The mailbox is kept so the test can later inspect the greetings and default greeting the
        // upload stores.
        VoiceMailApi.Mailbox box = app.server.voicemail.premium(me);
        app.launchToLogin();
        app.logIn("vm.greeter", "keypad123");
        app.waitFor("the main screen", app::onMainScreen);
        Phone.showTab(app, 0);
        app.click(R.id.my_account_button);
        app.waitFor("my account", () -> app.fragment("MyAccountFragment") != null);
        app.click(R.id.voice_mail_settings_layout);
        app.waitFor("the voicemail settings", () -> app.fragment("VoiceMailSettingsFragment") != null);

        // without an e-mail address the app asks for one and sends nothing
        app.click(R.id.switch_forward);
        app.waitFor("the question", () -> app.fragment(CustomDialogFragment.TAG) != null);
        DialogFragment question = (DialogFragment) app.fragment(CustomDialogFragment.TAG);
        assertEquals("Email needed", ((TextView) question.getDialog().findViewById(R.id.custom_dialog_title)).getText().toString());
        question.getDialog().findViewById(R.id.custom_btn_2).performClick();
        // idle() lets any request the dialog button could have started run before the server log
        // is checked.
        app.idle();
        assertTrue(app.server.received().stream().noneMatch(r -> r.form.containsKey("vm_email_fwd")));

        // the address is added elsewhere; the server tells the app to reload the account
        me.profile.put("email", "greeter@example.org");
        app.server.pps.push(me, CallsApi.serverMessage("usr", new LinkedHashMap<>()));
        // Waiting for the reloaded address ensures the next toggles see an account that has an
        // e-mail.
        app.waitFor("the e-mail address in the app", () -> "greeter@example.org".equals(AccountManager2.getInstance().getResponse().getUser().getEmail()));
        app.click(R.id.switch_forward);
        app.click(R.id.switch_forward);
        app.waitFor("forwarding on at the server", () -> Boolean.TRUE.equals(((Map<?, ?>) me.profile.get("youmail_info")).get("vm_email_fwd")));
        // 8000 samples at 8 kHz is one second of audio; the deposit must be accepted and produce
        // exactly one voicemail mail to the new address.
        assertEquals(200, VoiceMailTest.deposit("vm.greeter", VoiceMailTest.wav(8000)));
        assertEquals(1, app.server.state.mails.stream().filter(m -> m.kind.equals("voicemail") && m.to.equals("greeter@example.org")).count());

        // a greeting recorded for a second and uploaded becomes the one callers hear
        app.click(R.id.greetings_layout);
        app.waitFor("the greetings", () -> app.fragment("VoiceMailGreetingsFragment") != null);
        File recording = new File(FileManager.getUserFolder(app.activity), "greetings.wav");
        app.click(R.id.button_record);
        // The target is the 44-byte WAV header plus 88200 bytes, which is one second of 16-bit
        // mono audio at 44.1 kHz; the second click stops recording.
        app.waitFor("a second of recording", () -> recording.length() > 44 + 88200);
        app.click(R.id.button_record);
        byte[] wav = Files.readAllBytes(recording.toPath());
        // The file starts with a RIFF tag, so the app wrapped the recorded PCM in a WAV header.
        assertEquals("RIFF", new String(wav, 0, 4));
        app.click(R.id.button_upload);
        app.waitFor("the greeting changed", () -> "Greeting changed".equals(app.toast()));
        assertEquals(1, box.greetings.size());
        VoiceMailApi.Greeting greeting = box.greetings.get(0);
        // The uploaded greeting's id becomes the mailbox's contact greeting, so callers hear it.
        assertEquals(greeting.id, box.contactGreetingId);
        // The stored audio matches the recorded file byte for byte.
        assertTrue(java.util.Arrays.equals(wav, greeting.audio));
        app.waitFor("the greeting shown", () -> app.text(R.id.greeting_name_txt).equals(greeting.name));
        app.click(R.id.audio_button_play);
        // The player is null until playback starts, so it is checked before isPlaying() is called.
        app.waitFor("the greeting playing", () -> AudioController.getInstance().getPlayer() != null
                && AudioController.getInstance().getPlayer().isPlaying());
    }
}
