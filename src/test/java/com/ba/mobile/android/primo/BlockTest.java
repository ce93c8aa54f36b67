/*
 * Blocks a chat partner through the app's screens and checks the block in three places: the
 * server's block list, the app's ContactCache and the messages stored in PrimoDatabase. A second
 * session of the user's own account reads the server list independently of the app. While blocked,
 * the partner's message comes back to the partner as an error, and the user's reply is refused
 * with a toast. After "unblock all" under My Account, privacy and blocked users, new messages are
 * stored again.
 */
package com.ba.mobile.android.primo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.view.View;

import com.ba.mobile.android.primo.contacts.ContactCache;
import com.ba.mobile.android.primo.database.PrimoDatabase;
import com.primo.mobile.android.app.R;

import java.util.Collections;
import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlockTest {

	@Test
	public void aBlockedPartnerCannotWriteUntilUnblocked() throws Exception {
		ChatDriver chat = new ChatDriver();
		OtherParty other = new OtherParty(chat.app.server, "x13blockb", Collections.emptyMap());
		chat.logIn("x13blocka");
		// This session shares the user's account under the "tablet" resource and is used only to
		// read the block list from the server.
		OtherParty myOtherDevice = new OtherParty(chat.app.server, chat.me, "tablet");
		chat.openNewChat("x13blockb");
		other.send("x13blocka", "before the block");
		// rows() joins the body first, then time and state, so the body is matched as a prefix.
		chat.app.waitFor("the first message", () -> chat.rows().size() == 1 && chat.rows().get(0).startsWith("before"));

		chat.app.click(R.id.button_more_options);
		chat.app.click(R.id.chat_option_block_contact);
		chat.app.waitFor("the block dialog", () -> chat.app.fragment("BlockContactDialogFragment") != null);
		// The dialog has its own window, so its views are searched from the dialog's decor view,
		// not the activity's.
		View dialog = ((DialogFragment) chat.app.fragment("BlockContactDialogFragment")).getDialog().getWindow().getDecorView();
		List<View> rows = ChatDriver.views(dialog, R.id.text_contact_name);
		assertEquals("x13blockb", ChatDriver.texts(rows.get(0)));
		chat.tap(ChatDriver.views(dialog, R.id.select).get(0));
		chat.tap(ChatDriver.views(dialog, R.id.btn_done).get(0));
		// The trailing "@" makes the match cover this username's JID and no longer name that
		// begins with it.
		chat.app.waitFor("the block on the server", () -> blockList(myOtherDevice).contains("x13blockb@"));
		chat.app.waitFor("the block in the app", () -> ContactCache.getInstance().isBlocked("x13blockb"));

		other.send("x13blocka", "while blocked");
		chat.app.waitFor("the server's refusal", () -> other.received(m -> m.getType() == Message.Type.error) != null);
		chat.send("a blocked reply");
		assertEquals(chat.app.activity.getString(R.string.block_contact_is_blocked_can_not_send_im), chat.app.toast());
		// Neither the refused reply nor the blocked incoming message added a row or a stored
		// message.
		assertEquals(1, chat.rows().size());
		assertEquals(1, stored().size());

		chat.app.activity.onBackPressed();
		chat.app.waitFor("the main screen", chat.app::onMainScreen);
		chat.app.click(R.id.my_account_button);
		chat.app.waitFor("my account", () -> chat.app.fragment("MyAccountFragment") != null);
		chat.app.click(R.id.privacy_layout);
		chat.app.waitFor("privacy", () -> chat.app.fragment("PrimoUserPrivacyFragment") != null);
		chat.app.click(R.id.blocked_users_layout);
		chat.app.waitFor("the blocked users", () -> chat.shown(R.id.block_list_listview, "x13blockb") != null);
		chat.app.click(R.id.button_unblock_all);
		chat.app.waitFor("the unblock on the server", () -> !blockList(myOtherDevice).contains("x13blockb@"));
		chat.app.waitFor("the unblock in the app", () -> !ContactCache.getInstance().isBlocked("x13blockb"));

		other.send("x13blocka", "after the unblock");
		// Waiting for the second stored message gives any blocked message time to arrive before
		// the absence checks below.
		chat.app.waitFor("the message after the unblock", () -> stored().size() == 2);
		assertNull(other.receivedBody("a blocked reply"));
		assertTrue(stored().stream().noneMatch(m -> "while blocked".equals(m.getMsg())));
	}

	private static String blockList(OtherParty device) {
		try {
			return device.blockList();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static List<com.ba.mobile.android.primo.messaging.xmpp.packet.ChatMessage2> stored() {
		return PrimoDatabase.getInstance().getChatMessagesForPartners(List.of("x13blockb"), 50, Long.MAX_VALUE, 0);
	}
}
