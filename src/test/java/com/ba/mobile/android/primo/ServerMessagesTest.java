/*
 * Checks the messages the server sends to the app, first over the PPS push socket and, once that
 * socket is closed, as push notifications. It first checks that the push token reaches the server
 * and is sent again after the instance id is deleted and refreshed. Over the socket, a reward
 * notice of type "rew" must show notification 6895 and be acknowledged, "reregister" must bring a
 * new "Iam", and an SMS must show 6896. After close, an SMS and a "msg1" notice must show 6896 and
 * 6898, with requested services started by hand.
 */
package com.ba.mobile.android.primo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.ba.mobile.android.primo.api.gcm.notifications.PrimoInstanceIDListenerService;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Map;

import okhttp3.FormBody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.server.PpsSocket;

@RunWith(RobolectricTestRunner.class)
public class ServerMessagesTest {

	private final NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

	@Test
	public void serverMessagesComeOverThePushSocketAndAsPushes() throws Exception {
		ChatDriver chat = new ChatDriver();
		// This msisdn is the contact_msisdn the sms helper sends to, so the partner's SMS reaches
		// this user.
		chat.app.server.state.createAccount("x13srvma", "secret-pw1").profile.put("msisdn", "15557770014");
		OtherParty other = new OtherParty(chat.app.server, "x13srvmb", Map.of());
		chat.logIn("x13srvma");
		PpsSocket pps = chat.app.server.pps;
		// Only a registration that carries a non-empty pushId counts.
		chat.app.waitFor("the socket registration with the push token", () -> pps.clients(chat.me).stream()
				.anyMatch(c -> c.registration != null && !c.registration.get("pushId").isEmpty()));
		chat.app.waitFor("the push token on the server", () -> chat.app.server.lastCall("SetPushNotificationToken") != null);
		// The token the app sent as "pnt" must be one that the instance id holds.
		assertTrue(FirebaseInstanceId.getInstance().holds(chat.app.server.lastCall("SetPushNotificationToken").param("pnt")));
		FirebaseInstanceId.getInstance().deleteInstanceId();
		Robolectric.setupService(PrimoInstanceIDListenerService.class).onTokenRefresh();
		chat.app.waitFor("the refreshed push token on the server",
				() -> FirebaseInstanceId.getInstance().holds(chat.app.server.lastCall("SetPushNotificationToken").param("pnt")));

		// Kept before any close, since received() counts on this client's message list.
		PpsSocket.Client socket = pps.clients(chat.me).get(0);
		pps.deliver(chat.me, Map.of("type", "adb_sync", "data", Map.of("h", "rew", "b", Map.of("username", "x13srvma", "txt", "You earned 5 minutes", "name", "bonus"))));
		chat.app.waitFor("the reward notice", () -> text(6895).contains("You earned 5 minutes"));
		chat.app.waitFor("its acknowledgement", () -> received(socket, "wcw_ack") >= 2);
		// Counted before the request, so the wait needs a strictly larger count.
		int registrations = received(socket, "Iam");
		pps.deliver(chat.me, Map.of("type", "reregister"));
		chat.app.waitFor("a new registration", () -> received(socket, "Iam") > registrations);

		sms(other, "first text");
		chat.app.waitFor("the SMS over the socket", () -> text(6896).contains("first text"));
		pps.close(chat.me);
		// With no socket client left, the next SMS and notice can only arrive as pushes.
		chat.app.waitFor("the closed socket", () -> pps.clients(chat.me).isEmpty());
		sms(other, "second text");
		pps.deliver(chat.me, Map.of("type", "adb_sync", "data", Map.of("h", "msg1", "b", Map.of("username", "x13srvma", "txt", "Maintenance tonight"))));
		chat.app.waitFor("the SMS and the notice as pushes", () -> {
			// Runs on every poll, since each poll may bring new start requests.
			startServices();
			return text(6896).contains("second text") && text(6898).contains("Maintenance tonight");
		});
	}

	private static void sms(OtherParty from, String text) throws Exception {
		from.call("messageintl__SendOutboundSMS", new FormBody.Builder().add("login_token", from.loginToken)
				.add("message", text).add("contact_msisdn", "15557770014"));
	}

	private String text(int id) {
		Notification notification = shadowOf(notifications).getNotification(id);
		// A missing notification reads as "", so a contains check fails instead of throwing.
		return notification == null ? "" : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	private static int received(PpsSocket.Client client, String what) {
		// The list is locked because the server's socket threads add to it.
		synchronized (client.received) {
			// Counts the messages that either have a member named what or whose "type" equals
			// what.
			return (int) client.received.stream().filter(m -> m.has(what) || what.equals(m.has("type") ? m.get("type").getAsString() : null)).count();
		}
	}

	/** Starts the services that were asked to start, as Android does (Robolectric only records the request). */
	@SuppressWarnings("unchecked")
	private static void startServices() {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			try {
				Class<? extends Service> service = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
				// Builds each service with its intent, creates it and delivers one start command
				// with flags 0 and start id 1.
				Robolectric.buildService(service, intent).create().startCommand(0, 1);
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
		}
	}
}
