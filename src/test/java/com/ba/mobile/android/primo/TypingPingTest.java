/*
 * Exercises chat states and pings in both directions between the logged-in app and a second XMPP
 * party. Typing one character must send a chat-state extension to the partner. The partner's
 * composing state must make the typing label visible. A ping sent from the options panel must
 * arrive as an application/ping message, and the partner's ping must appear as a chat row.
 */
package com.ba.mobile.android.primo;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.primo.mobile.android.app.R;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TypingPingTest {

	@Test
	public void typingAndPingsReachBothSides() throws Exception {
		ChatDriver chat = new ChatDriver();
		OtherParty other = new OtherParty(chat.app.server, "x13typeb", Collections.emptyMap());
		chat.logIn("x13typea");
		chat.openNewChat("x13typeb");

		// A single character is enough for the app to send a chat-state notification.
		chat.app.type(R.id.edit_text_message, "h");
		chat.app.waitFor("the partner sees the typing", () -> other.received(m -> m.getExtension("http://jabber.org/protocol/chatstates") != null) != null);
		other.composing("x13typea");
		chat.app.waitFor("the partner's typing", () -> chat.app.view(R.id.typing).getVisibility() == View.VISIBLE);
		assertEquals(chat.app.activity.getString(R.string.chat_txt_is_typing), chat.app.text(R.id.typing));

		chat.app.type(R.id.edit_text_message, "");
		chat.tap(chat.app.view(R.id.button_options_open));
		chat.tap(chat.app.view(R.id.button_send_ping));
		chat.app.waitFor("the ping at the partner", () -> other.received(m -> "application/ping".equals(OtherParty.format(m, "format"))) != null);
		other.send("x13typea", "application/ping", "ping");
		// Rows are matched by prefix because a row carries more text after the formatted ping line
		// that names the partner.
		chat.app.waitFor("the partner's ping", () -> chat.rows().stream().anyMatch(r -> r.startsWith(chat.app.activity.getString(R.string.chat_txt_ping_you, "x13typeb"))));
	}
}
