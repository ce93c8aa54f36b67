package com.ba.mobile.android.primo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.ba.mobile.android.primo.prefs.FileManager;
import com.primo.mobile.android.app.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import okhttp3.mockwebserver.MockResponse;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.server.StandInServer;
import standin.server.State;

@RunWith(RobolectricTestRunner.class)
public class FileShareTest {

	@Test
	public void aPictureGoesToThePartnerAndTheirFileComesBack() throws Exception {
		ChatDriver chat = new ChatDriver();
		OtherParty other = new OtherParty(chat.app.server, "x13fileb", Collections.emptyMap());
		chat.logIn("x13filea");
		chat.openNewChat("x13fileb");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ChatDriver.onWifi();
		File picture = new File(RuntimeEnvironment.getApplication().getExternalFilesDir("Pictures"), "beach.png");
		byte[] pixels = new byte[1024];
		// A fixed seed gives the same 1024 bytes on every run, and random bytes make the
		// byte-for-byte comparison below meaningful.
		new java.util.Random(13).nextBytes(pixels);
		Files.write(picture.toPath(), pixels);

		pick(chat, picture);

		chat.app.waitFor("the file at the partner", () -> other.received(m -> "application/file_sharing".equals(OtherParty.format(m, "format"))) != null);
		// The wait above keeps no result, so the same search runs once more to get the message.
		Message got = other.received(m -> "application/file_sharing".equals(OtherParty.format(m, "format")));
		// The message body is the key under which the server's file store keeps the upload, so the
		// stored bytes and name must match the picked file.
		assertArrayEquals(pixels, chat.app.server.files.files.get(got.getBody()).bytes);
		assertEquals("beach.png", chat.app.server.files.files.get(got.getBody()).name);
		chat.app.waitFor("the sent file in the chat", () -> chat.rows().size() == 1 && chat.rows().get(0).startsWith("beach.png |"));

		byte[] notes = "the minutes of the meeting".getBytes(StandardCharsets.UTF_8);
		other.shareFile("x13filea", "minutes.txt", notes);
		// The received file is expected under the app's external files path, under the name the
		// sender gave it.
		File received = new File(FileManager.getExternalFilesPath(RuntimeEnvironment.getApplication()), "minutes.txt");
		chat.app.waitFor("the received file in the chat", () -> chat.rows().size() == 2 && chat.rows().get(1).startsWith("minutes.txt |"));
		assertArrayEquals(notes, Files.readAllBytes(received.toPath()));

		// The server renews the file-share token once it has given the transfer parameters (their answer waits on the
		// main looper, which only the test runs): the share is refused, the app renews its token and shares again.
		pick(chat, received);
		// Polls for up to 20 s, sleeping 20 ms at a time, until the store holds a third upload
		// (after the picture and the partner's file), without running the main looper.
		for (long end = System.currentTimeMillis() + 20000; chat.app.server.files.files.size() < 3 && System.currentTimeMillis() < end; ) {
			Thread.sleep(20);
		}
		synchronized (chat.app.server.state) {
			// The token is swapped under the lock on the server state, which the server's threads
			// also use.
			chat.me.ppsToken = State.token(16);
		}
		// Index 2 takes the third key, which assumes that the file store's map iterates in
		// insertion order.
		String third = new java.util.ArrayList<>(chat.app.server.files.files.keySet()).get(2);
		chat.app.waitFor("the renewed share at the partner", () -> other.receivedBody(third) != null);

		// The token goes stale again and the server cannot renew it: the user is told.
		StandInServer.Handler sip = chat.app.server.api("GetSIPAccount", req -> new MockResponse().setResponseCode(503));
		try {
			synchronized (chat.app.server.state) {
				chat.me.ppsToken = State.token(16);
			}
			pick(chat, received);
			String error = RuntimeEnvironment.getApplication().getString(R.string.api_txt_file_share_user_error);
			chat.app.waitFor("the failed share shown", () -> error.equals(chat.app.toast()));
		} finally {
			chat.app.server.api("GetSIPAccount", sip);
		}
	}

	/** Options → send file → the first source; the chooser answers with the file. */
	private static void pick(ChatDriver chat, File file) {
		// Taps options, then send file, and takes item 0 of the newest dialog. It then idles so
		// that the chooser is started, and answers that chooser with a file Uri as RESULT_OK.
		chat.tap(chat.app.view(R.id.button_options_open));
		chat.tap(chat.app.view(R.id.button_send_file));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		chat.app.idle();
		ShadowActivity screen = shadowOf(chat.app.activity);
		Intent picker = screen.getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
		screen.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
	}
}
