/*
 * Drives one chat from end to end: the logged-in app sends texts to a second account, and the test
 * checks what that account receives, how the app's row marks each message as sent and then read,
 * and what the local database keeps. ChatDriver works the app's screens while OtherParty acts as
 * the partner on the same server. A step on one side shows on the other only later, so each result
 * is awaited with waitFor rather than asserted at once.
 */
package com.ba.mobile.android.primo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ba.mobile.android.primo.database.PrimoDatabase;
import com.ba.mobile.android.primo.messaging.xmpp.packet.ChatMessage2;
import com.primo.mobile.android.app.R;

import java.util.Collections;
import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatSendTest {

	@Test
	public void aTextReachesThePartnerAndShowsSentThenRead() throws Exception {
		ChatDriver chat = new ChatDriver();
		OtherParty other = new OtherParty(chat.app.server, "x13sendb", Collections.emptyMap());
		chat.logIn("x13senda");
		chat.openNewChat("x13sendb");
		assertEquals("x13sendb", chat.app.text(R.id.txt_ab_title));

		// A message of only spaces is sent first. The later count of exactly one message with a
		// body in the partner's inbox, and the single row, show that it never went out.
		chat.send("   ");
		chat.send("I can drive, 3 seats free été ☀");
		// The non-ASCII characters reach the partner and the database as backslash-u escapes,
		// while the app's row still shows them as typed.
		String escaped = "I can drive, 3 seats free \\u00e9t\\u00e9 \\u2600";
		chat.app.waitFor("the partner's message", () -> other.receivedBody(escaped) != null);
		Message got = other.receivedBody(escaped);
		assertEquals("text/plain", OtherParty.format(got, "format"));
		assertEquals(1, other.inbox.stream().filter(m -> m.getBody() != null).count());
		// A sent row reads as the text, a separator, a time and one check mark.
		chat.app.waitFor("the sent mark", () -> chat.rows().size() == 1 && chat.rows().get(0).matches("I can drive, 3 seats free été ☀ \\| .* \u2713"));

		// The partner confirms display with the messageId value read from the received message,
		// and the row's single check then turns into two.
		String id = OtherParty.format(got, "messageId");
		other.displayed("x13senda", id);
		chat.app.waitFor("the read mark", () -> chat.rows().get(0).endsWith("\u2713\u2713"));
		List<ChatMessage2> stored = PrimoDatabase.getInstance().getChatMessagesForPartners(List.of("x13sendb"), 20, Long.MAX_VALUE, 0);
		assertEquals(1, stored.size());
		assertEquals(escaped, stored.get(0).getMsg());
		assertEquals("send", stored.get(0).getStatus());
		assertTrue(stored.get(0).getDeliveredTime() > 0);

		// Unlike the non-ASCII characters, a backslash arrives unchanged, both at the partner and
		// in the row.
		chat.send("see C:\\users");
		chat.app.waitFor("the message with a backslash", () -> other.receivedBody("see C:\\users") != null);
		chat.app.waitFor("its row", () -> chat.rows().size() == 2 && chat.rows().get(1).startsWith("see C:\\users | "));
	}
}
