/*
 * Checks that the block list mirrors what ejabberd blocks for the account. A separate XMPP
 * connection built from the same account blocks a second user with a block IQ. The app's own
 * session must then learn of the block through the server's push, and the block-list screen shows
 * one row. Unblock-all must empty both the screen and the block list that ejabberd reports back to
 * that separate connection.
 */
package com.ba.mobile.android.primo.profile;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.ba.mobile.android.primo.AppDriver;
import com.ba.mobile.android.primo.contacts.ContactCache;
import com.ba.mobile.android.primo.messaging.xmpp.blocking.BlockList;
import com.ba.mobile.android.primo.messaging.xmpp.blocking.BlockedItem;
import com.ba.mobile.android.primo.messaging.xmpp.connection.SmackConnection;
import com.ba.mobile.android.primo.messaging.xmpp.packet.BlockIQ;
import com.ba.mobile.android.primo.messaging.xmpp.packet.BlocklistIQ;
import com.primo.mobile.android.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.Account;
import standin.server.Ejabberd;

@RunWith(RobolectricTestRunner.class)
public class BlockListTest {

	private final AppDriver app = new AppDriver();

	@Test
	public void theBlockListShowsWhomEjabberdBlocksAndUnblockAllClearsIt() throws Exception {
		Account account = app.logInAsNewUser("i11blocker", "blocker12");
		app.server.state.createAccount("i11blocked", "blocked12");
		// The app's XMPP session must be up before the block is sent, or it would miss the
		// server's push.
		app.waitFor("the XMPP session", () -> SmackConnection.getInstance().isServiceConnected());
		XmppPeer peer = new XmppPeer(account);
		BlockIQ block = new BlockIQ();
		block.addItem(new BlockedItem("i11blocked@" + Ejabberd.DOMAIN));
		// nextResultOrThrow waits for ejabberd's reply and throws on an error, so the block exists
		// before the test waits for the app.
		peer.connection.createPacketCollectorAndSend(block).nextResultOrThrow();
		// The contact cache holds the bare username, without the domain.
		app.waitFor("ejabberd's push to the app", () -> ContactCache.getInstance().getBlockedUsers().contains("i11blocked"));

		Nav.fromMyAccount(app, R.id.privacy_layout, "PrimoUserPrivacyFragment");
		Nav.open(app, R.id.blocked_users_layout, "BlockListFragment");
		RecyclerView list = app.view(R.id.block_list_listview);
		app.waitFor("the blocked user's row", () -> list.getChildCount() == 1);
		assertEquals("i11blocked", ((TextView) list.getChildAt(0).findViewById(R.id.text_contact_name)).getText().toString());

		app.click(R.id.button_unblock_all);
		app.waitFor("an empty list", () -> list.getChildCount() == 0);
		// The block list is queried again on every poll until ejabberd reports no items.
		app.waitFor("ejabberd's empty block list", () -> blockList(peer).getItems().isEmpty());
		// Closes the extra connection so its session ends with the test.
		peer.connection.disconnect();
	}

	/**
	 * Checked exceptions from the query are rethrown as AssertionError, so the method can be used
	 * inside a waitFor condition and a failed query fails the test.
	 */
	private static BlockList blockList(XmppPeer peer) {
		try {
			return peer.connection.createPacketCollectorAndSend(new BlocklistIQ()).nextResultOrThrow();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
