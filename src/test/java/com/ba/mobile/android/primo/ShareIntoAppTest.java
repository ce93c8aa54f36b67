/*
 * Shares into the app the way another app would, first text and then two PNG pictures, and checks
 * that both reach the picked partner. share() delivers the intent to the running activity, waits
 * for the contact picker, ticks the partner and confirms. The partner must receive the text as a
 * message body and each picture as a file-sharing message. The body of each file-sharing message
 * is the id of a file held by the server, and the test compares that file's name and bytes with
 * what was written.
 */
package com.ba.mobile.android.primo;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.primo.mobile.android.app.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShareIntoAppTest {

	@Test
	public void sharedTextAndPicturesGoToThePickedContact() throws Exception {
		ChatDriver chat = new ChatDriver();
		OtherParty other = new OtherParty(chat.app.server, "x13shareb", Collections.emptyMap());
		chat.logIn("x13sharea");
		chat.openNewChat("x13shareb");
		chat.addContact();
		chat.app.activity.onBackPressed();
		chat.app.waitFor("the main screen", chat.app::onMainScreen);
		// Grants storage access before the pictures are shared.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ChatDriver.onWifi();

		share(chat, new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look at this"));
		chat.app.waitFor("the shared text at the partner", () -> other.receivedBody("look at this") != null);
		// Backs out until the main screen shows, so the second share starts from the same place as
		// the first.
		while (!chat.app.onMainScreen()) {
			chat.app.activity.onBackPressed();
			chat.app.idle();
		}

		ArrayList<Uri> pictures = new ArrayList<>();
		List<byte[]> contents = new ArrayList<>();
		for (String name : new String[] {"one.png", "two.png"}) {
			// The pictures are written into the app's external Pictures directory.
			File picture = new File(RuntimeEnvironment.getApplication().getExternalFilesDir("Pictures"), name);
			// Each file holds "picture " followed by its name, which the byte check at the end
			// rebuilds.
			contents.add(("picture " + name).getBytes(StandardCharsets.UTF_8));
			Files.write(picture.toPath(), contents.get(contents.size() - 1));
			pictures.add(Uri.fromFile(picture));
		}
		// One multiple-send intent carries both file URIs.
		share(chat, new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/png").putParcelableArrayListExtra(Intent.EXTRA_STREAM, pictures));
		chat.app.waitFor("both pictures at the partner", () -> files(other).size() == 2);
		// The names are sorted because the two files may arrive in either order.
		List<String> names = files(other).stream().map(id -> chat.app.server.files.files.get(id).name).sorted().collect(Collectors.toList());
		org.junit.Assert.assertEquals(List.of("one.png", "two.png"), names);
		for (String id : files(other)) {
			// The server's copy must hold exactly the bytes written for that name.
			assertArrayEquals(("picture " + chat.app.server.files.files.get(id).name).getBytes(StandardCharsets.UTF_8), chat.app.server.files.files.get(id).bytes);
		}
	}

	/** Another app shares into this one: Android hands the intent to the running activity; the user checks the partner and confirms. */
	private static void share(ChatDriver chat, Intent intent) {
		// Pauses the activity, delivers the intent and resumes it, as Android does for a running
		// activity.
		chat.app.controller.pause().newIntent(intent).resume();
		// Waits for the picker fragment and for its list to have at least one row.
		chat.app.waitFor("the contact picker", () -> chat.app.fragment("contact_select") != null && !chat.views(R.id.list_view).isEmpty()
				&& ((ListView) chat.views(R.id.list_view).get(0)).getChildCount() > 0);
		ListView contacts = (ListView) chat.views(R.id.list_view).get(0);
		View row = contacts.getChildAt(0);
		// The first row must be the partner.
		org.junit.Assert.assertTrue(ChatDriver.texts(row).contains("x13shareb"));
		android.widget.CheckBox pick = row.findViewById(R.id.select);
		// Taps only when unticked, because a tap toggles the box.
		if (!pick.isChecked()) {
			chat.tap(pick);
		}
		// Several views share the id select; the confirm button is the one that is an ImageButton.
		chat.tap(chat.views(R.id.select).stream().filter(v -> v instanceof android.widget.ImageButton).findFirst().get());
	}

	private static List<String> files(OtherParty other) {
		// Locks the inbox because messages are added to it on another thread.
		synchronized (other.inbox) {
			// Keeps messages whose format is file sharing and returns their bodies, which are the
			// server's file ids.
			return other.inbox.stream().filter(m -> "application/file_sharing".equals(OtherParty.format(m, "format")))
					.map(m -> m.getBody()).collect(Collectors.toList());
		}
	}
}
