/*
 * Checks presence between two chat users. The partner's online, away and offline states must show
 * as the dot on its Chats row, the last-seen time must appear on the partner's profile after it
 * logs out, and choosing away in My Account must reach a partner subscribed to this user.
 * OtherParty plays the partner on the server, and ChatDriver drives the app. The dot is identified
 * by the resource id its drawable was loaded from.
 */
package com.ba.mobile.android.primo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.primo.mobile.android.app.R;

import java.util.Collections;

import org.jivesoftware.smack.packet.Presence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PresenceTest {

	@Test
	public void thePartnersStatesAndLastSeenShowAndMyStatusReachesThem() throws Exception {
		ChatDriver chat = new ChatDriver();
		OtherParty other = new OtherParty(chat.app.server, "x13presb", Collections.emptyMap());
		chat.logIn("x13presa");
		chat.openNewChat("x13presb");
		chat.addContact();
		other.send("x13presa", "hi, I am here");
		// One message row proves the partner's message arrived before the test leaves the chat.
		chat.app.waitFor("the message", () -> chat.rows().size() == 1);
		chat.app.activity.onBackPressed();
		// The Chats row is found by the text of that message, which is how status() finds it too.
		chat.app.waitFor("the chats tab", () -> chat.shown(R.id.user_data, "hi, I am here") != null);

		chat.app.waitFor("online", () -> status(chat) == R.drawable.img_contact_online_status_circle);
		// The partner stays available but sets its mode to away.
		other.presence(Presence.Type.available, "away", Presence.Mode.away);
		chat.app.waitFor("away", () -> status(chat) == R.drawable.img_contact_away_status_circle);
		// Closing the partner's connection takes it offline.
		other.close();
		chat.app.waitFor("offline", () -> status(chat) == R.drawable.img_contact_offline_status_circle);

		Thread.sleep(2000); // ejabberd counts the time since the logout in whole seconds
		// Tapping the avatar on the row opens the partner's profile.
		chat.tap(chat.row(R.id.user_data, "hi, I am here").findViewById(R.id.avatar));
		chat.app.waitFor("the last-seen time on the profile", () -> chat.app.view(R.id.profile_user_message).isShown()
				&& chat.app.text(R.id.profile_user_message).startsWith(chat.app.activity.getString(R.string.last_time_seen_txt)));

		// A second session of the same partner account; the first one was closed above.
		OtherParty otherAgain = new OtherParty(chat.app.server, other.account, "phone");
		// The subscription lets this session receive the app user's status changes.
		otherAgain.subscribe("x13presa");
		chat.app.activity.onBackPressed();
		chat.app.waitFor("the main screen", chat.app::onMainScreen);
		chat.app.click(R.id.my_account_button);
		chat.app.waitFor("my account", () -> chat.app.fragment("MyAccountFragment") != null);
		chat.app.click(R.id.status_layout);
		chat.app.click(R.id.away_layout);
		// statusOf must return "away" once the app's status change reaches the partner.
		chat.app.waitFor("my status at the partner", () -> "away".equals(otherAgain.statusOf("x13presa")));
	}

	/** The drawable of the presence dot on the partner's Chats row. */
	private static int status(ChatDriver chat) {
		// The row is looked up by its message text and is null until that row is shown.
		View row = chat.row(R.id.user_data, "hi, I am here");
		Drawable dot = row == null ? null : row.findViewById(R.id.online_status).getBackground();
		// Returns 0 when there is no row or no background; 0 never equals a drawable id, so the
		// waits keep polling.
		return dot == null ? 0 : shadowOf(dot).getCreatedFromResId();
	}
}
