/*
 * Checks the two ways a chat goes away. Clearing its history from the chat's options menu empties
 * the screen, yet a later incoming message starts a fresh row in the chats tab. Deleting that chat
 * from the tab's delete mode removes its row and every stored message with the partner. Each
 * action is followed by a waitFor, because the screen and the database change only after the tap.
 */
package com.ba.mobile.android.primo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.ba.mobile.android.primo.database.PrimoDatabase;
import com.ba.mobile.android.primo.messaging.xmpp.packet.ChatMessage2;
import com.primo.mobile.android.app.R;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClearAndDeleteChatTest {

	@Test
	public void aClearedHistoryAndADeletedChatLeaveTheScreenAndTheDatabase() throws Exception {
		ChatDriver chat = new ChatDriver();
		OtherParty other = new OtherParty(chat.app.server, "x13clearb", Collections.emptyMap());
		chat.logIn("x13cleara");
		chat.openNewChat("x13clearb");
		chat.send("first words");
		other.send("x13cleara", "first answer");
		chat.app.waitFor("both messages", () -> chat.rows().size() == 2);

		chat.app.click(R.id.button_more_options);
		chat.app.click(R.id.chat_option_delete_history);
		// After clearing, going back shows the chats tab with no row, so the cleared chat leaves
		// nothing in the list.
		chat.app.waitFor("the cleared chat", () -> chat.rows().isEmpty());
		chat.app.activity.onBackPressed();
		chat.app.waitFor("the chats tab", () -> chat.chatFragment() == null);
		assertTrue(chat.views(R.id.user_data).isEmpty());

		other.send("x13cleara", "second answer");
		chat.app.waitFor("the new row", () -> chat.shown(R.id.user_data, "second answer") != null);
		chat.app.waitFor("the stored message", () -> stored().stream().anyMatch(m -> "second answer".equals(m.getMsg())));
		chat.menu(R.id.recents_menu_delete);
		// Delete mode first shows a circle on each row. The circle is tapped to mark the row, and
		// the row's delete layout then confirms the delete.
		chat.app.waitFor("the delete marks", () -> chat.row(R.id.user_data, "second answer").findViewById(R.id.recent_delete_circle_wrapper).isShown());
		View row = chat.row(R.id.user_data, "second answer");
		chat.tap(row.findViewById(R.id.recent_delete_circle_wrapper));
		chat.tap(row.findViewById(R.id.recent_delete_layout));
		chat.app.waitFor("the deleted chat", () -> chat.views(R.id.user_data).isEmpty());
		assertEquals(0, stored().size());
	}

	/**
	 * Reads the messages stored with x13clearb through the same database call the sending test
	 * uses, so an empty result after the delete means nothing of the chat remains.
	 */
	private static List<ChatMessage2> stored() {
		return PrimoDatabase.getInstance().getChatMessagesForPartners(List.of("x13clearb"), 50, Long.MAX_VALUE, 0);
	}
}
