/*
 * Follows one incoming message that arrives while the user is on the home tab. It must be posted
 * as a notification showing sender and body. It must also be stored in PrimoDatabase as a message
 * from the partner and counted on the Chats tab's bubble counter. Opening the chat from the
 * recents row must then show it and send a read marker carrying the message id back to the sender.
 * The notification must be cleared and the counter reset to zero.
 */
package com.ba.mobile.android.primo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.TextView;

import com.ba.mobile.android.primo.database.PrimoDatabase;
import com.ba.mobile.android.primo.messaging.xmpp.packet.ChatMessage2;
import com.ba.mobile.android.primo.prefs.UserPreferences;
import com.primo.mobile.android.app.R;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChatReceiveTest {

	@Test
	public void aMessageToAClosedChatIsStoredNotifiedAndCountedUntilTheChatOpens() throws Exception {
		ChatDriver chat = new ChatDriver();
		OtherParty other = new OtherParty(chat.app.server, "x13recvb", Collections.emptyMap());
		chat.logIn("x13recva");
		// On the home tab the chat is closed, so the message goes the notify-and-count way.
		chat.tab(0);
		// The returned id of the sent message is what the read marker must carry.
		String id = other.send("x13recva", "are you there?");

		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		chat.app.waitFor("the chat notification", () -> shadowOf(notifications).getNotification(6896) != null);
		Notification shown = shadowOf(notifications).getNotification(6896);
		assertEquals("x13recvb: are you there?", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)));
		chat.app.waitFor("the stored message", () -> stored().size() == 1);
		// A value of 0 marks the stored message as received, not sent by this user.
		assertEquals(0, stored().get(0).getMyMessage());
		// The counter is read at index 2, the same index that tab(2) selects for Chats.
		chat.app.waitFor("the unread count", () -> UserPreferences.getInstance().getDrawerBubbleNotificationsCounter(2) == 1);

		chat.tab(2);
		chat.app.waitFor("the recents row", () -> chat.shown(R.id.user_data, "are you there?") != null);
		TextView name = chat.shown(R.id.user_data, "are you there?").findViewById(R.id.contact_name_txt);
		// assertSame checks that the unread conversation's name uses the app's one bold Typeface
		// instance itself, not just an equal one.
		assertSame(PrimoApplication.getInstance().getBoldTypeface(), name.getTypeface());

		chat.shown(R.id.user_data, "are you there?").performClick();
		chat.app.waitFor("the chat", () -> chat.chatFragment() != null && chat.rows().size() == 1);
		// The read marker is found by the message id in the raw XML of any stanza the partner
		// received.
		chat.app.waitFor("the read marker at the partner", () -> other.received(m -> m.toXML().toString().contains("id='" + id + "'")) != null);
		assertNull(shadowOf(notifications).getNotification(6896));
		// Opening the chat resets the counter that was 1 before.
		assertEquals(0, UserPreferences.getInstance().getDrawerBubbleNotificationsCounter(2));
	}

	private static List<ChatMessage2> stored() {
		return PrimoDatabase.getInstance().getChatMessagesForPartners(List.of("x13recvb"), 20, Long.MAX_VALUE, 0);
	}
}
