/*
 * Takes one voicemail through its whole life in the app. A caller deposits a message into a
 * premium mailbox, and the app finds it when polling after a restart. Opening the row marks the
 * message read on the server. The message then plays, and sharing saves it as a WAV and opens a
 * chooser. Deleting it moves it to the server's Trash folder. The static deposit and wav helpers
 * build and post the audio, and VoiceMailSettingsTest reuses them.
 */
package com.ba.mobile.android.primo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;

import com.ba.mobile.android.primo.account.AudioController;
import com.ba.mobile.android.primo.fragments.dialogs.CustomDialogFragment;
import com.ba.mobile.android.primo.prefs.FileManager;
import com.ba.mobile.android.primo.prefs.UserPreferences;
import com.primo.mobile.android.app.R;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Collections;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.server.Account;
import standin.server.StandInServer;
import standin.server.VoiceMailApi;

@RunWith(RobolectricTestRunner.class)
public class VoiceMailTest {

    private final AppDriver app = new AppDriver();

    @Test
    public void aVoicemailIsListedReadPlayedSharedAndDeleted() throws Exception {
        Phone.prepareDevice();
        Account me = app.server.state.createAccount("vm.listener", "keypad123");
        VoiceMailApi.Mailbox box = app.server.voicemail.premium(me);
        box.tokens.clear();
        app.launchToLogin();
        app.logIn("vm.listener", "keypad123");
        app.waitFor("the main screen", app::onMainScreen);
        // The deposit waits until the app has learned the mailbox id, so the later poll looks in
        // this mailbox.
        app.waitFor("the mailbox known to the app", () -> box.ymId.equals(UserPreferences.getInstance().getVoiceMailAccountId()));

        // A caller leaves a message; the app's poll at its next start finds it
        byte[] wav = wav(8000);
        assertEquals(200, deposit("vm.listener", wav));
        VoiceMailApi.Entry entry = box.entries.get(0);
        // The poll happens at app start, so the app is restarted to pick up the new message.
        app.restart();
        Phone.showTab(app, 1);
        app.click(R.id.button_voice_message_list);
        // The row shows the caller number sent by deposit, where the URL-encoded %2B becomes a
        // plus.
        app.waitFor("the voicemail in the list", () -> Phone.rowTexts(app, R.id.calls_list, R.id.contact_name_txt)
                .equals(Collections.singletonList("+15551230001")));
        assertNotNull("a new token replaced the expired one", app.server.lastCall("GetPartnerToken"));

        // Tapping the dots opens the message; the test then waits for the server entry's status to
        // become 2.
        row().findViewById(R.id.dots_layout).performClick();
        app.waitFor("the message read on the server", () -> entry.status == 2);
        // 8000 samples at 8 kHz gives a one-second message, shown as 00:01.
        assertEquals("00:01", ((android.widget.TextView) row().findViewById(R.id.duration_time)).getText().toString());

        row().findViewById(R.id.audio_button_play).performClick();
        row().findViewById(R.id.audio_button_play).performClick();
        // Drains pending main-thread work so the playback started by the clicks is in effect
        // before the player is checked.
        app.idle();
        assertTrue(AudioController.getInstance().getPlayer().isPlaying());

        // Registers the wav extension and an activity that accepts ACTION_SEND for audio/x-wav, so
        // the shadowed package manager offers the share a target.
        shadowOf(android.webkit.MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("wav", "audio/x-wav");
        ComponentName player = new ComponentName("org.example.player", "org.example.player.Share");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(player);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addDataType("audio/x-wav");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(player, send);
        row().findViewById(R.id.audio_button_share).performClick();
        // A one-element array lets the wait condition hand the started intent out to the
        // assertions below.
        Intent[] chooser = new Intent[1];
        app.waitFor("the share chooser", () -> (chooser[0] = shadowOf(app.activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser[0].getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // Sharing saves the message in the user folder as "vm" + id + ".wav", and its bytes equal
        // what was deposited.
        File saved = new File(FileManager.getUserFolder(app.activity), "vm" + entry.id + ".wav");
        assertArrayEquals(wav, Files.readAllBytes(saved.toPath()));

        row().findViewById(R.id.audio_button_delete).performClick();
        app.waitFor("the question", () -> app.fragment(CustomDialogFragment.TAG) != null);
        ((DialogFragment) app.fragment(CustomDialogFragment.TAG)).getDialog().findViewById(R.id.custom_btn_1).performClick();
        app.waitFor("the message gone from the list", () -> Phone.rowTexts(app, R.id.calls_list, R.id.contact_name_txt).isEmpty());
        // Deleting moves the entry into the Trash folder rather than removing it from the mailbox.
        assertEquals(5, entry.status);
        assertEquals("Trash", entry.folder);
    }

    /**
     * Reads the row texts and discards them, then returns the list's first child view, which is
     * the single voicemail row.
     */
    private View row() {
        Phone.rowTexts(app, R.id.calls_list, R.id.contact_name_txt);
        return ((ViewGroup) app.view(R.id.calls_list)).getChildAt(0);
    }

    /** Leaves a message as a caller does, through the voicemail service's own path. */
    static int deposit(String user, byte[] wav) throws Exception {
        // The from parameter is "+15551230001" URL-encoded, which is the number the list later
        // shows.
        Request request = new Request.Builder().url(StandInServer.get().baseUrl() + "/standin/voicemail/" + user + "?from=%2B15551230001&name=Bob")
                .post(RequestBody.create(MediaType.parse("audio/x-wav"), wav)).build();
        // try-with-resources closes the response body; only the status code is returned.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return response.code();
        }
    }

    /** A PCM WAV (8 kHz, 16 bit, mono) of the given number of samples. */
    static byte[] wav(int samples) {
        // A 44-byte header plus two bytes per sample; for example, 8000 samples give 16044 bytes.
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * samples).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length minus 8, which is 36 plus the data. Next come a 16-byte
        // fmt chunk, PCM format 1, 1 channel, 8000 Hz, byte rate 16000 (8000 × 2), block align 2
        // and 16 bits per sample. The header ends with the data length.
        b.put("RIFF".getBytes()).putInt(36 + 2 * samples).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(2 * samples);
        for (int i = 0; i < samples; i++) {
            // A 440 Hz sine at amplitude 8000, written little-endian because of the buffer's byte
            // order.
            b.putShort((short) (8000 * Math.sin(i * 2 * Math.PI * 440 / 8000)));
        }
        return b.array();
    }
}
