/*
 * Simulates the network dropping and coming back while the app is logged in. The app schedules a
 * job that registers a network callback; runNetworkJob runs that job by hand, because Robolectric
 * only records it. network() then sets the active network info and calls every registered
 * callback. While the network is down, the test also ends both server links, the XMPP session
 * through ejabberdctl and the push socket directly. A message sent meanwhile must neither arrive
 * nor cause a new session. When the network returns, the XMPP session must come back, the kept
 * message must arrive once, the push socket must register again, and sending must work.
 */
package com.ba.mobile.android.primo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

import com.ba.mobile.android.primo.database.PrimoDatabase;
import com.ba.mobile.android.primo.messaging.xmpp.connection.SmackConnection;
import com.ba.mobile.android.primo.messaging.xmpp.packet.ChatMessage2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.server.Ejabberd;

@RunWith(RobolectricTestRunner.class)
public class ReconnectTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	/**
	 * The same Network object is used for onLost and onAvailable, so the callbacks see one network
	 * go and return.
	 */
	private final Network wifi = ShadowNetwork.newInstance(1);

	@Test
	public void theLinksComeBackWithTheNetworkAndWhatCameMeanwhileArrives() throws Exception {
		ChatDriver chat = new ChatDriver();
		OtherParty other = new OtherParty(chat.app.server, "x13netb", Collections.emptyMap());
		chat.logIn("x13neta");
		// The full session address, user at domain with the ANDROID_ID resource, as ejabberd lists
		// connected users.
		String session = chat.me.xmppUsername + "@" + Ejabberd.DOMAIN + "/" + ChatDriver.ANDROID_ID;
		chat.app.waitFor("the push socket", () -> !chat.app.server.pps.clients(chat.me).isEmpty());
		chat.openNewChat("x13netb");
		// Must run before network(false); until the job has run, no callback is registered and
		// network() would reach nobody.
		runNetworkJob(chat.app);

		// The network drops: the phone reports no network, and the server loses both links.
		network(false);
		// Ends the user's session on the server, as a dropped connection would.
		ctl("kick_user", chat.me.xmppUsername, Ejabberd.DOMAIN);
		chat.app.server.pps.close(chat.me);
		chat.app.waitFor("the lost links", () -> !SmackConnection.getInstance().isServiceConnected()
				&& chat.app.server.pps.clients(chat.me).isEmpty());
		other.send("x13neta", "are you back?");
		// Gives any reconnect attempt time to happen, so the checks below would notice one.
		Thread.sleep(2000);
		chat.app.idle();
		assertFalse("no new session without network", Ejabberd.connectedUsers().contains(session));
		// Nothing has reached the app's database while it is offline.
		assertTrue(stored().isEmpty());

		// The network returns: both links come back and the message kept for the user arrives.
		network(true);
		chat.app.waitFor("the XMPP session again", () -> Ejabberd.connectedUsers().contains(session));
		// A row's text begins with the message body followed by " |".
		chat.app.waitFor("the message kept meanwhile", () -> chat.rows().size() == 1 && chat.rows().get(0).startsWith("are you back? |"));
		// Exactly one stored message shows the kept message was not delivered twice.
		assertEquals(1, stored().size());
		chat.app.waitFor("the push socket again", () -> chat.app.server.pps.clients(chat.me).stream().anyMatch(c -> c.registration != null));
		chat.send("yes, I am");
		chat.app.waitFor("my answer at the partner", () -> other.receivedBody("yes, I am") != null);
	}

	/** Android's job scheduler starts the job that the app scheduled to follow the network (Robolectric only records it). */
	@SuppressWarnings("unchecked")
	private void runNetworkJob(AppDriver app) throws Exception {
		JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		List<JobInfo> jobs = scheduler.getAllPendingJobs();
		// Exactly one pending job is expected; its service class is taken from the job's component
		// name.
		assertEquals(1, jobs.size());
		Class<? extends JobService> job = (Class<? extends JobService>) Class.forName(jobs.get(0).getService().getClassName());
		// Passes null parameters, so this works only as long as the job does not read them.
		Robolectric.buildService(job).create().get().onStartJob(null);
		// Running the job must register the network callback that network() later invokes.
		app.waitFor("the network callback", () -> !shadowOf(connectivity).getNetworkCallbacks().isEmpty());
	}

	/** The phone's network goes away or comes back, as Android reports it to the registered callbacks. */
	private void network(boolean up) {
		// Up is a connected Wi-Fi network marked available, and down is a disconnected one marked
		// unavailable.
		shadowOf(connectivity).setActiveNetworkInfo(up
				? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
				: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
		// Every registered callback is told, in the order the shadow lists them.
		for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
			if (up) {
				callback.onAvailable(wifi);
			} else {
				callback.onLost(wifi);
			}
		}
	}

	/** Runs an ejabberd administration command on the local node, as the server's operator (or a dropped network) ends a session. */
	private static void ctl(String... command) throws Exception {
		List<String> args = new ArrayList<>(List.of("ejabberdctl", "--node", "standin@localhost"));
		args.addAll(List.of(command));
		// Merges standard error into standard output, so one read collects all of the command's
		// output.
		ProcessBuilder builder = new ProcessBuilder(args).redirectErrorStream(true);
		// Makes the Erlang tools reach the port mapper on the loopback address.
		builder.environment().put("ERL_EPMD_ADDRESS", "127.0.0.1");
		Process process = builder.start();
		// The output is read fully before waiting, so a full pipe cannot stall the process.
		String output = new String(process.getInputStream().readAllBytes());
		// A zero exit code is expected; on failure, the message shows the command and its output.
		assertEquals("ejabberdctl " + String.join(" ", command) + ": " + output, 0, process.waitFor());
	}

	private static List<ChatMessage2> stored() {
		// Reads the partner's messages from the app database; the test expects none while offline
		// and exactly one after the return.
		return PrimoDatabase.getInstance().getChatMessagesForPartners(List.of("x13netb"), 20, Long.MAX_VALUE, 0);
	}
}
