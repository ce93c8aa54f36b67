/*
 * Puts 45 messages between two accounts into the server's archive. A fresh login of one account
 * must download them all into PrimoDatabase and show them in the chat. After a restart, the chat
 * first shows only the newest 40, and a pull-down gesture brings back the older five without
 * storing anything twice. rows() reads the list adapter directly, so screen height never limits
 * the count. drag() performs the gesture and then calls the refresh listener itself.
 */
package com.ba.mobile.android.primo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.widget.ListView;

import com.ba.mobile.android.primo.database.PrimoDatabase;
import com.ba.mobile.android.primo.messaging.xmpp.packet.ChatMessage2;
import com.primo.mobile.android.app.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jivesoftware.smackx.ping.PingManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatHistoryTest {

	@Test
	public void aNewInstallLoadsTheArchiveAndAPullAtALaterStartAddsTheOlderMessages() throws Exception {
		ChatDriver chat = new ChatDriver();
		OtherParty oldPhone = new OtherParty(chat.app.server, "x13hista", Collections.emptyMap());
		OtherParty other = new OtherParty(chat.app.server, "x13histb", Collections.emptyMap());
		for (int i = 1; i <= 45; i++) {
			// Even numbers go from x13hista to x13histb and odd numbers back. So x13hista sent 22
			// of the 45 messages (2, 4, … 44) and received 23.
			OtherParty sender = i % 2 == 0 ? oldPhone : other;
			sender.send(i % 2 == 0 ? "x13histb" : "x13hista", "message " + i);
			// the archive stamps each message when the server takes it: the next one waits for that (a round trip)
			PingManager.getInstanceFor(sender.xmpp).pingMyServer();
			// After the ping round trip, a short sleep further separates the stamps of consecutive
			// messages.
			Thread.sleep(5);
		}
		other.close();
		oldPhone.close();

		// A new install fetches the archive of the last 28 days page by page (20 a page) and shows it all
		chat.logIn("x13hista");
		chat.app.waitFor("the archived messages", () -> stored().size() == 45);
		// The 22 own messages are the even-numbered ones, flagged with getMyMessage() == 1.
		assertEquals(22, stored().stream().filter(m -> m.getMyMessage() == 1).count());
		openChat(chat);
		chat.app.waitFor("the chat", () -> rows(chat).size() == 45);

		// At a later start the chat holds the newest 40 of the stored messages; the pull asks the archive for older ones
		chat.app.restart();
		openChat(chat);
		chat.app.waitFor("the chat", () -> rows(chat).size() == 40);
		// The newest 40 of 45 are messages 6 to 45, so message 6 is at the top. The " |" after the
		// number keeps the match exact.
		assertTrue(rows(chat).get(0).startsWith("message 6 |"));
		SwipeRefreshLayout pull = chat.app.view(R.id.swipeLayoutChatActivity);
		drag(pull);
		chat.app.waitFor("the older page", () -> !pull.isRefreshing() && rows(chat).size() == 45);
		// Here the " |" matters: a plain "message 1" prefix would also match messages 10 to 19.
		assertTrue(rows(chat).toString(), rows(chat).get(0).startsWith("message 1 |"));
		// The five loaded messages go above the others, so message 6 moves from index 0 to index
		// 5.
		assertTrue(rows(chat).get(5).startsWith("message 6 |"));
		assertEquals(45, stored().size());
	}

	private static void openChat(ChatDriver chat) {
		chat.tab(2);
		// Message 45 was sent last, so its text is the preview that the recents row shows.
		chat.app.waitFor("the recents row", () -> chat.shown(R.id.user_data, "message 45") != null);
		chat.shown(R.id.user_data, "message 45").performClick();
		chat.app.waitFor("the chat", () -> chat.chatFragment() != null);
	}

	/** The texts of every row of the chat's list, top to bottom (as each row shows when scrolled to). */
	private static List<String> rows(ChatDriver chat) {
		ListView list = chat.app.view(R.id.message_listView);
		List<String> rows = new ArrayList<>();
		// getView with a null convertView builds each row fresh, so off-screen items are read too.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.add(ChatDriver.texts(list.getAdapter().getView(i, null, list)));
		}
		return rows;
	}

	private static List<ChatMessage2> stored() {
		// Both directions of the conversation are counted, since x13histb is the only partner.
		return PrimoDatabase.getInstance().getChatMessagesForPartners(List.of("x13histb"), 50, Long.MAX_VALUE, 0);
	}

	/** Pulls the list down with a finger, as a user asks for older messages. */
	private void drag(SwipeRefreshLayout layout) throws Exception {
		long t = SystemClock.uptimeMillis();
		// The finger goes down at y=50, moves in 30-pixel steps from 60 to 650 with the time
		// advancing by the same amount, and lifts at 650. That distance is far enough that the
		// layout starts refreshing.
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 50, 0));
		for (int y = 60; y <= 650; y += 30) {
			layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 200, y, 0));
		}
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 200, 650, 0));
		assertTrue("the pull starts a refresh", layout.isRefreshing());
		// The layout tells its listener when the spinner's animation ends in a drawn frame (View.onAnimationEnd),
		// which Robolectric's animation runner does not call: tell it as that frame would.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
	}
}
