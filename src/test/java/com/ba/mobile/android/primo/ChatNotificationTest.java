/*
 * Enters the chat only through the notification that a partner's message posts under id 6896. A
 * reply typed into the notification's first action must reach the partner, and the notification's
 * title then reports the sent IM. A second message updates the same notification. Delivering its
 * content intent to the running activity opens the chat with all three messages and removes the
 * notification.
 */
package com.ba.mobile.android.primo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.primo.mobile.android.app.R;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChatNotificationTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

	@Test
	public void aReplyFromTheNotificationIsSentAndATapOpensTheChat() throws Exception {
		ChatDriver chat = new ChatDriver();
		OtherParty other = new OtherParty(chat.app.server, "x13notib", Collections.emptyMap());
		chat.logIn("x13notia");
		chat.tab(0);

		other.send("x13notia", "lunch today?");
		chat.app.waitFor("the notification", () -> shadowOf(notifications).getNotification(6896) != null);
		// actions[0] is the reply action, which the title check below confirms.
		Notification.Action reply = shadowOf(notifications).getNotification(6896).actions[0];
		assertEquals(context.getString(R.string.notification_action_reply), String.valueOf(reply.title));
		Intent answer = new Intent();
		Bundle typed = new Bundle();
		typed.putCharSequence(reply.getRemoteInputs()[0].getResultKey(), "sure, at noon");
		// The typed text is placed under the RemoteInput's result key, the same way the system
		// fills the intent when the user types into the notification.
		RemoteInput.addResultsToIntent(reply.getRemoteInputs(), answer, typed);
		// Sending the action's PendingIntent with this intent adds the reply to the intent the app
		// receives.
		reply.actionIntent.send(context, 0, answer);
		chat.app.waitFor("the reply at the partner", () -> other.receivedBody("sure, at noon") != null);
		assertEquals(context.getString(R.string.chat_toast_IM_sent, "x13notib"),
				String.valueOf(shadowOf(notifications).getNotification(6896).extras.getCharSequence(Notification.EXTRA_TITLE)));

		other.send("x13notia", "great, see you");
		chat.app.waitFor("the next notification", () -> shadowOf(notifications).getNotification(6896) != null
				&& String.valueOf(shadowOf(notifications).getNotification(6896).extras.getCharSequence(Notification.EXTRA_TEXT)).contains("see you"));
		Intent tap = shadowOf(shadowOf(notifications).getNotification(6896).contentIntent).getSavedIntent();
		// pause, then newIntent, then resume is how Android hands a new intent to an activity that
		// is already running.
		chat.app.controller.pause().newIntent(tap).resume();
		// The three rows are the two partner messages and the reply sent from the notification.
		chat.app.waitFor("the chat", () -> chat.chatFragment() != null && chat.rows().size() == 3);
		assertNull(shadowOf(notifications).getNotification(6896));
	}
}
