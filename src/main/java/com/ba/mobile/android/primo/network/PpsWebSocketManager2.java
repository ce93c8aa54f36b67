/*
 * Keeps one process-wide manager for the PPS web socket. It wraps a PpsWebSocketManager that it
 * creates on connect and drops in disconnectSocket, and it receives that socket's callbacks as its
 * PpsListener. onSocketOpened registers the socket and broadcasts a connected status;
 * onSocketClosed either refreshes credentials once after a 401 or 403 or schedules a reconnect.
 * Reconnects run on the PPS manager handler with a delay that doubles from 2 seconds up to one
 * minute and returns to 2 seconds on each open. Incoming missed calls, chats, server messages and
 * unknown messages go to the recents, notification and message-task managers.
 */
package com.ba.mobile.android.primo.network;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.ThreadManager;
import com.ba.mobile.android.primo.account.AccountManager2;
import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.account.MessageTaskManager;
import com.ba.mobile.android.primo.account.NotificationHelper;
import com.ba.mobile.android.primo.account.RecentsManager;
import com.ba.mobile.android.primo.api.server.message.ServerMessage;
import com.ba.mobile.android.primo.api.pps.payload.CallNotification;
import com.ba.mobile.android.primo.api.pps.payload.ChatNotification;
import com.ba.mobile.android.primo.api.pps.payload.LogEvent;
import com.ba.mobile.android.primo.api.pps.payload.MissedCallNotification;
import com.ba.mobile.android.primo.api.pps.payload.PpsStatusEvent;
import com.ba.mobile.android.primo.callback.SuccessErrorCallback;
import com.ba.mobile.android.primo.messaging.xmpp.packet.ChatMessage2;
import com.ba.mobile.android.primo.util2.NetworkUtils;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

public class PpsWebSocketManager2 implements PpsListener {

	private static final String TAG = "d";

	/**
	 * Created lazily by getInstance and cleared by releaseInstance; only getInstance is
	 * synchronized.
	 */
	private static PpsWebSocketManager2 instance;

	private Context context;

	private PpsWebSocketManager webSocket;

	/**
	 * Set by disconnectAndStop and cleared by connect, but only when the user is logged in; while
	 * it is true, onSocketClosed neither retries auth nor schedules a reconnect.
	 */
	private boolean disconnectRequested = false;

	/**
	 * Set true in onSocketOpened and false only on closes whose code is not -1, 401 or 403, so an
	 * auth-failure close leaves it as it was.
	 */
	private boolean connected = false;

	/**
	 * Milliseconds between reconnect attempts, doubled after each attempt and capped: 2000, 4000,
	 * 8000, 16000, 32000, then 64000 is cut to 60000.
	 */
	private long reconnectDelay = 2000L;
	/**
	 * elapsedRealtime of the last attempt; scheduleReconnect skips an attempt unless more than
	 * reconnectDelay has passed since this time.
	 */
	private long lastReconnectTime = 0;

	private PpsWebSocketManager2() {
		try {
			// Asks Google Play services to update the security provider; either failure is only
			// logged, and construction goes on.
			com.google.android.gms.security.ProviderInstaller.installIfNeeded(PrimoApplication.getInstance()
					.getApplicationContext());
		} catch (GooglePlayServicesRepairableException gpsre) {
			logError("PPSWebSocketManager:GooglePlayServicesRepairableException",
					gpsre);
		} catch (GooglePlayServicesNotAvailableException gpsnae) {
			logError("PPSWebSocketManager:GooglePlayServicesNotAvailableException",
					gpsnae);
		}
		context = PrimoApplication.getInstance().getApplicationContext();
	}

	/**
	 * Returns null while the application context is null, so callers can get no instance.
	 */
	public synchronized static PpsWebSocketManager2 getInstance() {
		if (instance == null) {
			if (PrimoApplication.getInstance().getApplicationContext() != null) {
				instance = new PpsWebSocketManager2();
			}
		}
		return instance;
	}

	public static boolean hasInstance() {
		return instance != null;
	}

	public static void releaseInstance() {
		instance = null;
	}

	/**
	 * An open socket only re-sends its registration, a socket still connecting is left alone, and
	 * an idle or missing socket goes through connect.
	 */
	public void reRegister() {
		logReconnect("reRegister");
		if (webSocket != null) {
			if (webSocket.isSocketOpen()) {
				webSocket.register();
			}
			else if (!webSocket.isConnecting()) {
				connect();
			}
		}
		else {
			connect();
		}
	}
	
	/**
	 * The socket is built with this object as its listener, so its open, close and message
	 * callbacks come back here; when logged out the only action is the warnIfOnMainThread call.
	 */
	public void connect() {
		if (AccountManager2.getInstance().isLoggedIn()) {
			disconnectRequested = false;
			if (webSocket == null) {
				webSocket = new PpsWebSocketManager(this, context);
				webSocket.scheduleConnect();
			}
			else if (!webSocket.isSocketOpen() && !webSocket.isConnecting()) {
				webSocket.scheduleConnect();
			}
		}
		else {
			ThreadManager.getInstance().warnIfOnMainThread("connect is called but user is not logged in ", TAG);
		}
	}

	@Override
	public void onSocketOpened(int socketId) {
		ThreadManager.getInstance().warnIfOnMainThread(
			"onWebSocketOpen ", TAG);
		
		// Resets the backoff so the next outage starts again at 2 seconds.
		reconnectDelay = 2000L;
		
		// Registration needs a live socket; if disconnectSocket has already cleared the field,
		// connect builds a new one instead.
		if (webSocket != null) {
			webSocket.register();
			connected = true;
			LocalBroadcastManager.getInstance(context).sendBroadcast(
				new Intent().setAction(
					"com.primo.mobile.android.app.onServiceConnectionChanged").putExtra(
						"serviceType",
						"servicePps").putExtra(
							"serviceStatus",
							"serviceConnected"));
		}
		else {
			connect();
		}
	}
	
	/**
	 * Limits credential refresh to one at a time: a 401 or 403 that arrives while a refresh is
	 * running goes straight to scheduleReconnect.
	 */
	private boolean authRetryInProgress = false;
	
	@Override
	public void onSocketClosed(int socketId, int code) {
		LogManager.getInstance().disable();
		if (!disconnectRequested) {
			// on an auth failure, refresh the credentials once and then handle the close again
			if (!authRetryInProgress && (code == 401 || code == 403)) {
				authRetryInProgress = true;
				LogManager.getInstance().logEntry(3, -1, TAG, "onWebSocketClose");
				AccountManager2.getInstance().refreshSipInfo(
					new SuccessErrorCallback() {
						
						@Override
						public void onSuccess(final boolean responseIgnore) {
							// Calling again with -1 sends the second pass to scheduleReconnect and
							// past the status broadcast; the error path does the same, so a failed
							// refresh still reconnects.
							onSocketClosed(socketId, -1);
							authRetryInProgress = false;
						}
						
						@Override
						public void onError(final String errorMessage) {
							onSocketClosed(socketId, -1);
							authRetryInProgress = false;
						}
					}
				);
			}
			else {
				scheduleReconnect(code);
			}
		}
		// A close with code 1006 schedules a reconnect, clears connected and broadcasts
		// serviceConnecting, while a 401 refreshes credentials, reconnects and broadcasts nothing.
		if (code != -1 &&
			code != 401 &&
			code != 403) {
			connected = false;
			LocalBroadcastManager.getInstance(context).sendBroadcast(
				new Intent().setAction(
					"com.primo.mobile.android.app.onServiceConnectionChanged").putExtra(
						"serviceType",
						"servicePps").putExtra(
							"serviceStatus",
							"serviceConnecting"));
		}
	}

	// retries with a doubling delay capped at one minute, or every 30 seconds without network
	private void scheduleReconnect(int code) {
		ThreadManager.getInstance().warnIfOnMainThread("wsReconnect", TAG);
		// The runnable reposts itself after every attempt or wait, and stops only in the final
		// else branch, when a socket exists and is open or connecting.
		ThreadManager.getInstance().getPpsManagerHandler().post(new Runnable() {
			@Override
			public void run() {

				if (webSocket == null ||
					(!webSocket.isSocketOpen() && !webSocket.isConnecting())) {
					if (NetworkUtils.isNetworkConnected()) {
						long currentReconnectTime = SystemClock.elapsedRealtime();
						// Throttle check: with lastReconnectTime 10000, delay 4000 and now 12000,
						// 2000 is not above 4000, so the attempt waits another 4000.
						if (currentReconnectTime - lastReconnectTime > reconnectDelay) {
							logReconnect("reconnect");
							lastReconnectTime = currentReconnectTime;
							connect();
							// The recheck uses the delay before doubling, while the next throttle
							// check uses the doubled one: at 8000 the recheck after 8 s finds 8000
							// not above 16000 and waits 16 s more, so the next attempt comes 24 s
							// after this one.
							ThreadManager.getInstance().getPpsManagerHandler()
								.postDelayed(this, reconnectDelay);
							reconnectDelay *= 2;
							if (reconnectDelay >
								60000L) {
								reconnectDelay = 60000L;
							}
						}
						else {
							logReconnect("post reconnect");
							ThreadManager.getInstance().getPpsManagerHandler()
								.postDelayed(this, reconnectDelay);
						}
					}
					else {
						// With no network there is no attempt and the delay stays the same; the
						// check simply runs again after 30 seconds.
						logError("no network, postponing reconnect to 30000 msec", null);
						ThreadManager.getInstance().getPpsManagerHandler()
							.postDelayed(this, 
								30000L);
					}
				}
				else {
					logReconnect("can't reconnect");
					if (webSocket == null) {
						logReconnect("can't reconnect: null");
					}
					else if (webSocket.isSocketOpen()) {
						logReconnect("can't reconnect: connected");
					}
					else if (webSocket.isConnecting()) {
						logReconnect("can't reconnect: connecting");
					}
				}
			}
		});
	}
	
	private void logReconnect(final String value) {
		LogManager.getInstance().logEntry(3,
			-2, TAG, value);
	}
	
	private void logError(final String e, final Exception ex) {
		LogManager.getInstance().logWithCodeError(1,
			-2, TAG, e, ex);
	}

	/**
	 * The flag is set before the socket is torn down, so any close reported afterwards skips the
	 * reconnect.
	 */
	public void disconnectAndStop() {
		disconnectRequested = true;
		disconnectSocket();
	}
	
	@Override
	public void onAddressBookSync(ServerMessage sm, int errorCode) {
		LogManager.getInstance().logEntry(3,
			-2, TAG, "onNotificationPrimoServerReceived");
		MessageTaskManager.getInstance().processServerMessage(sm, false);
	}
	
	@Override
	public void onCall(CallNotification message, int errorCode) {
	}
	
	@Override
	public void onMissedCall(MissedCallNotification mcToSave, int errorCode) {
		// The missed call is stored in recents before the user is notified.
		RecentsManager.getInstance().addReceivedMessages(mcToSave);
		NotificationHelper.getInstance().notifyMissedCallsFromPps(mcToSave);
		logReconnect("Notify user for missed call in GcmIntentService ");
	}

	@Override
	public void onChat(ChatNotification message, int errorCode) {
		ChatMessage2 chatMessage = message.toChatMessage();
		NotificationHelper.getInstance().notifyChatMessage(chatMessage, true, false);
	}
	
	@Override
	public void onUnknownMessage(String msg) {
		NotificationHelper.getInstance().notifyCustomMessage(msg);
	}
	
	@Override
	public void onMessage(final String message, final int errorCode) {
	}
	
	@Override
	public void onEndpoint(ServerEndpoint request, int errorCode) {
		if (webSocket != null) {
			webSocket.scheduleConnect();
		}
	}
	
	/**
	 * Without a socket the event is dropped.
	 */
	public void sendRequest(LogEvent e) {
		if (webSocket != null) {
			webSocket.sendPpsMessage(e);
		}
	}
	
	@Override
	public void onWelcome() {
	}
	
	@Override
	public void onSuccessReferral(PpsStatusEvent event, int errorCode) {
	}
	
	@Override
	public void onServerError(String error, int errorCode) {
		logError(error, null);
		// Unlike onSocketClosed, this reconnect is not gated by disconnectRequested.
		scheduleReconnect(errorCode);
	}
	
	public void disconnectSocket() {
		if (null != webSocket) {
			webSocket.disconnect();
			webSocket.unregisterUserAssignedReceiver();
		}
		else {
			logError("Can't disconnect - no websocket!", null);
		}
		// The field is cleared in both branches, so the next connect builds a new
		// PpsWebSocketManager; disconnectRequested is left unchanged here.
		webSocket = null;
	}
	
	/**
	 * Reflects the last open or close callback, not a live check of the socket.
	 */
	public boolean isConnected() {
		return connected;
	}
	
}
