package com.ba.mobile.android.primo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;

import com.ba.mobile.android.primo.database.PrimoDatabase;
import com.ba.mobile.android.primo.messaging.xmpp.packet.ChatMessage2;
import com.primo.mobile.android.app.R;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatHistoryTest {

	@Test
	public void aNewInstallLoadsTheArchiveAndAPullAsksForOlderMessages() throws Exception {
		ChatDriver chat = new ChatDriver();
		OtherParty oldPhone = new OtherParty(chat.app.server, "x13hista", Collections.emptyMap());
		OtherParty other = new OtherParty(chat.app.server, "x13histb", Collections.emptyMap());
		for (int i = 1; i <= 25; i++) {
			(i % 2 == 0 ? oldPhone : other).send(i % 2 == 0 ? "x13histb" : "x13hista", "message " + i);
			Thread.sleep(5);
		}
		other.close();
		oldPhone.close();

		chat.logIn("x13hista");
		chat.app.waitFor("the archived messages", () -> stored().size() == 25);
		assertEquals(12, stored().stream().filter(m -> m.getMyMessage() == 1).count());
		chat.tab(2);
		chat.app.waitFor("the recents row", () -> chat.shown(R.id.user_data, "message 25") != null);

		chat.shown(R.id.user_data, "message 25").performClick();
		chat.app.waitFor("the chat", () -> chat.chatFragment() != null && chat.rows().size() == 25);
		assertTrue(chat.rows().get(0).startsWith("message 1 |"));
		SwipeRefreshLayout pull = chat.app.view(R.id.swipeLayoutChatActivity);
		drag(pull);
		chat.app.waitFor("the older page", () -> !pull.isRefreshing());
		assertEquals(25, chat.rows().size());
		assertEquals(25, stored().size());
	}

	private static List<ChatMessage2> stored() {
		return PrimoDatabase.getInstance().getChatMessagesForPartners(List.of("x13histb"), 50, Long.MAX_VALUE, 0);
	}

	/** Pulls the list down with a finger, as a user asks for older messages. */
	private void drag(SwipeRefreshLayout layout) throws Exception {
		long t = SystemClock.uptimeMillis();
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
