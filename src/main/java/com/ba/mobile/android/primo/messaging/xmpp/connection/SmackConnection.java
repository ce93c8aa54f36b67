/*
 * Keeps one XMPP client session for the signed-in account and sends every outgoing action through
 * a single ordered queue. Callers add chat messages, read markers, history fetches, roster changes
 * or raw stanzas; a drain runnable posted to the XMPP handler thread sends them in order once the
 * connection is authenticated, and asks for a connection first when it is not. Smack connection,
 * ping, chat and roster callbacks drive a state field. Its DISCONNECTED and AUTHENTICATED
 * transitions broadcast status locally and start or reset a backoff reconnect loop. Incoming chat
 * stanzas, carbons and markers are sorted by type and format and handed to XmppMessageHandler.
 * Work on the connection is serialized on lockObject, and the queue has its own monitor; whenever
 * both are held, lockObject is taken first.
 */
package com.ba.mobile.android.primo.messaging.xmpp.connection;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.ThreadManager;
import com.ba.mobile.android.primo.account.AccountManager2;
import com.ba.mobile.android.primo.account.AnalyticsTracker;
import com.ba.mobile.android.primo.account.ChatMessagesManager;
import com.ba.mobile.android.primo.account.EventTracker;
import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.account.SipPresenceManager;
import com.ba.mobile.android.primo.api.ServerHost;
import com.ba.mobile.android.primo.api.gcm.GcmRegistrationManager;
import com.ba.mobile.android.primo.api.push.DeviceInfo;
import com.ba.mobile.android.primo.callback.SuccessErrorCallback;
import com.ba.mobile.android.primo.contacts.model.Contact;
import com.ba.mobile.android.primo.database.PrimoDatabase;
import com.ba.mobile.android.primo.messaging.ConnectionStatus;
import com.ba.mobile.android.primo.messaging.xmpp.RosterCallback;
import com.ba.mobile.android.primo.messaging.xmpp.blocking.BlockingManager;
import com.ba.mobile.android.primo.messaging.xmpp.extension.ChatMessageExtension;
import com.ba.mobile.android.primo.messaging.xmpp.extension.DisplayedExtension;
import com.ba.mobile.android.primo.messaging.xmpp.extension.MarkableExtension;
import com.ba.mobile.android.primo.messaging.xmpp.extension.MessageFormatExtension;
import com.ba.mobile.android.primo.messaging.xmpp.extension.RosterItem;
import com.ba.mobile.android.primo.messaging.xmpp.handler.ChatEntity;
import com.ba.mobile.android.primo.messaging.xmpp.handler.ConnectionState;
import com.ba.mobile.android.primo.messaging.xmpp.handler.FetchHistoryTask;
import com.ba.mobile.android.primo.messaging.xmpp.handler.HistoryCallback;
import com.ba.mobile.android.primo.messaging.xmpp.handler.XmppMessageHandler;
import com.ba.mobile.android.primo.messaging.xmpp.packet.ChatMessage2;
import com.ba.mobile.android.primo.messaging.xmpp.packet.GcmRegisterIQ;
import com.ba.mobile.android.primo.messaging.xmpp.packet.GcmUnregisterIQ;
import com.ba.mobile.android.primo.messaging.xmpp.packet.MessageReference;
import com.ba.mobile.android.primo.messaging.xmpp.provider.BlockProvider;
import com.ba.mobile.android.primo.messaging.xmpp.provider.BlocklistProvider;
import com.ba.mobile.android.primo.messaging.xmpp.provider.DisplayedProvider;
import com.ba.mobile.android.primo.messaging.xmpp.provider.ForwardedExtensionProvider;
import com.ba.mobile.android.primo.messaging.xmpp.provider.RosterModeProvider;
import com.ba.mobile.android.primo.messaging.xmpp.provider.RsmSetProvider;
import com.ba.mobile.android.primo.messaging.xmpp.provider.UnblockProvider;
import com.ba.mobile.android.primo.messaging.xmpp.roster.RosterContactSync;
import com.ba.mobile.android.primo.util2.NetworkUtils;
import com.ba.mobile.android.primo.util2.PhoneNumbers;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;

import javax.net.SocketFactory;

import lombok.SneakyThrows;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.chat.ChatManagerListener;
import org.jivesoftware.smack.chat.ChatMessageListener;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smack.roster.RosterLoadedListener;
import org.jivesoftware.smack.roster.packet.RosterPacket;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.carbons.CarbonManager;
import org.jivesoftware.smackx.carbons.packet.CarbonExtension;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.iqlast.LastActivityManager;
import org.jivesoftware.smackx.iqlast.packet.LastActivity;
import org.jivesoftware.smackx.ping.PingFailedListener;
import org.jivesoftware.smackx.ping.PingManager;
import org.jxmpp.util.XmppStringUtils;

/**
 * A service that communicates with Smack.
 */
public class SmackConnection implements ConnectionListener, ChatManagerListener, ChatMessageListener, RosterListener, RosterLoadedListener, PingFailedListener {
    private static final String  TAG  = "a";
    private static SmackConnection instance = null;

    /**
     * Guards every use of mXMPPConnection in connecting, removal, sends and lookups. The drain
     * runnable holds it for a whole queue pass, so calls such as getRoster from other threads wait
     * until the pass ends.
     */
    private final Object lockObject = new Object();
    /**
     * Replaced by connectInternal and set to null by removeConnection. Null means no connection
     * exists, and most public operations then do nothing or return null.
     */
    private XMPPTCPConnection mXMPPConnection;
    private String mUsername = null;
    /**
     * True only while a drain pass runs, and startMsgSend skips posting another pass while it is
     * set. Several passes can still be queued before the first one starts; the later ones just
     * find an empty queue.
     */
    private volatile boolean handlerStarted = false;
    /**
     * Re-entry guard for reconnect. It is cleared again before reconnect returns, so it only
     * blocks calls that overlap from other threads.
     */
    private volatile boolean reconnectingStarted = false;
    /**
     * Push token last read by sendPushRegistrationIdForGCM; resendRegistrationId compares against
     * it to decide whether to send again.
     */
    private String registrationId = null;
    /**
     * Keeps getSIPAccount from starting a second account refresh while one is outstanding; both
     * callbacks clear it.
     */
    private boolean accountRequested = false;

    private ReconnectRunnable reconnectRunnable = null;
    /**
     * Backoff delay in milliseconds for ReconnectRunnable. It doubles after each attempt up to
     * 60000 and goes back to 2000 on AUTHENTICATED.
     */
    private long reconnectTime = 2000;
    /**
     * Volatile because Smack callback threads write it and ReconnectRunnable reads it on the
     * handler thread.
     */
    private volatile ConnectionState.State currentState = ConnectionState.State.DISCONNECTED;
    /**
     * Starts true, so the constructor's DISCONNECTED state schedules no reconnect. connectInternal
     * clears it and disconnectInternal sets it. While it is true, neither setConnectionState nor
     * ReconnectRunnable posts another reconnect attempt.
     */
    private boolean intentDisconnect = true;
    /**
     * SystemClock.elapsedRealtime value of the last reconnect attempt. It is zero at first, so the
     * first check passes once the device has been up longer than the current delay.
     */
    private long lastConnectAttempt = 0;
    /**
     * When set, the next startMsgSend forces a reconnect first and then clears it.
     */
    private boolean idleMode = false;
    public static final String SERVICE_NAME = "xmpp.service.example";
    /**
     * XMPP domain given to the connection configuration. processReadMsg and the log in run build
     * JIDs from SERVICE_NAME directly instead.
     */
    private String mServiceName = SERVICE_NAME;

    /**
     * FIFO of pending OutgoingItems. The head is removed only after its run reports success, so an
     * item that fails stays first and the order is kept.
     */
    private final LinkedList<SmackConnection.OutgoingItem> smackQueue;

    /**
     * Order matters here. reconnectRunnable and smackQueue must exist before loadNotSendMessages
     * re-queues unsent rows through sendMessageToServer, and setConnectionState needs
     * reconnectRunnable to cancel and post. The 60 ping interval is set before any connection gets
     * its PingManager.
     */
    private SmackConnection() {
        reconnectRunnable = new ReconnectRunnable();
        smackQueue = new LinkedList<>();
        PingManager.setDefaultPingInterval(60);
        logD( "Creating new SmackConnection");
        // Re-queuing here posts a drain pass. That pass finds no connection and calls connect.
        loadNotSendMessages();
        setConnectionState(ConnectionState.State.DISCONNECTED);
    }

    /**
     * Lazily creates the single shared instance. It is synchronized so two threads cannot each
     * build one and re-queue the unsent messages twice.
     */
    public static synchronized SmackConnection getInstance() {
        if (instance == null) {
            instance = new SmackConnection();
        }
        return instance;
    }

    /**
     * Drops the queued items and the singleton without disconnecting. The next getInstance builds
     * a fresh object, which reloads unsent messages from the database. It does not synchronize
     * with getInstance.
     */
    public static void clear() {
        if (instance != null) {
            instance.smackQueue.clear();
        }
        instance = null;
    }

    public static boolean isInstantiated() {
        return instance != null;
    }

    /**
     * True only when a connection exists, its socket is up and login has finished. The drain pass,
     * OutgoingItem.run and the block calls use this as their gate.
     */
    public boolean isServiceConnected() {
        return mXMPPConnection != null && mXMPPConnection.isConnected() && mXMPPConnection.isAuthenticated();
    }

    /**
     * Runs connectInternal on the XMPP handler thread. Errors that escape it set DISCONNECTED,
     * which schedules ReconnectRunnable unless the disconnect was intended. Errors other than
     * connection errors also discard the connection first.
     */
    public void connect() {
        logD("connect");
        boolean result = ThreadManager.getInstance().getXmppHandler().post(new Runnable() {
            @Override
            public void run() {
                logD("connect inside post");
                try {
                    connectInternal();
                } catch (SmackException.ConnectionException ae) {
                    setConnectionState(ConnectionState.State.DISCONNECTED);
                    logD( "Received SmackException.ConnectionException, possible net loss");
                } catch (IOException | SmackException | XMPPException ex) {
                    SmackConnection.getInstance().removeConnection("initConnection error");
                    setConnectionState(ConnectionState.State.DISCONNECTED);
                }

            }
        });

        // A false result from post means the runnable was not queued, and ThreadManager is then
        // asked to quit the handler.
        if (!result) {
            /* exception on post */
            ThreadManager.getInstance().quitXmppHandler();
        }
        logD("connect " + result);
    }

    /**
     * Either reuses the current connection when it belongs to the same account, or builds,
     * configures and logs in a new one. Both the instance monitor and lockObject are held, so it
     * cannot overlap sends, lookups or removeConnection. intentDisconnect is cleared first, so any
     * DISCONNECTED set on a failure below starts the backoff reconnect loop.
     */
    private synchronized void connectInternal() throws IOException, SmackException, XMPPException {
        logD("connectInternal before lock object");
        synchronized (lockObject) {
            logD("connectInternal");
            intentDisconnect = false;
            setConnectionState(ConnectionState.State.CONNECTING);

            // The account name is read again on every call, so a change of account is caught by
            // comparing it with the connected JID below.
            mUsername = AccountManager2.getInstance().getXmppUsername();

            if (mXMPPConnection != null) {
                logD("Try to Connect with existing connection");
                if (mXMPPConnection.getUser() != null) {
                    logD( "Connection user data exists");
                    //Make sure that the user jid of the connection is the same as the user that have request to connect
                    String data = XmppMessageHandler.getInstance().getPrimoUsernameFromJID(mXMPPConnection.getUser());
                    // Reuse is decided by a case-insensitive match between the user part of the
                    // connection's JID and the current account name.
                    if (data != null && data.equalsIgnoreCase(mUsername)) {
                        if (!mXMPPConnection.isConnected()) {
                            logD( "existing connection reconnect for " + mXMPPConnection.getUser());
                            // Reuse path for a dropped socket: reconnect, then log in again.
                            // AlreadyLoggedInException counts as success and sets AUTHENTICATED;
                            // any other failure sets DISCONNECTED.
                            try {
                                //if next 2 lines throw you can't connect and you shouldn't login but if it is AlreadyLoggedInException you will login and you are connected
                                mXMPPConnection.connect();
                                try {
                                    mXMPPConnection.login();
                                } catch (SmackException.AlreadyLoggedInException e) {
                                    //Good case for us
                                    setConnectionState(ConnectionState.State.AUTHENTICATED);
                                    logError(" user is AlreadyLoggedInException ", e);
                                } catch (Exception e) {
                                    logError(" failed to login", e);
                                    setConnectionState(ConnectionState.State.DISCONNECTED);
                                }
                            } catch (Exception e) {
                                logError(" failed to connect", e);
                                setConnectionState(ConnectionState.State.DISCONNECTED);
                            }
                        } else if (!mXMPPConnection.isAuthenticated()) {
                            logD( "Already connected login initiated");
                            try {
                                mXMPPConnection.login();
                            } catch (SmackException.AlreadyLoggedInException e) {
                                setConnectionState(ConnectionState.State.AUTHENTICATED);
                                logError(" is AlreadyLoggedInException", e);
                            } catch (Exception e) {
                                logError(" failed to login", e);
                                setConnectionState(ConnectionState.State.DISCONNECTED);
                            }
                        } else {
                            // Already connected and logged in, so only the state and presence are
                            // refreshed. No new connection or listeners are created.
                            logD( "Already connected, just set connection state to CONNECTED!");
                            setConnectionState(ConnectionState.State.AUTHENTICATED);
                            SipPresenceManager.getInstance().resendPresence();
                        }
                        logD( "connectInternal - END - Connection user data exists");
                        // In every reuse case, whatever the outcome, returning here skips building
                        // a new connection.
                        return;
                    } else {
                        // A different account: the old session is closed and its pending queue
                        // dropped, so those items are never sent under the new account.
                        logD( "Connected user is not the same like in cache DISCONNECT");
                        try {
                            mXMPPConnection.disconnect();
                            synchronized(smackQueue)
                            {
                                /* clear queue */
                                smackQueue.clear();
                            }
                        } catch (Exception e) {
                            logError( "Error disconnecting existing connection", e);
                        }
                    }
                } else {
                    // Without a user JID the connection cannot be matched to an account, so it is
                    // closed and replaced rather than reused.
                    logD( "Existing connection missing user data, disconnecting...");
                    try {
                        mXMPPConnection.disconnect();
                    } catch (Exception e) {
                        logError( "Error disconnecting existing connection", e);
                    }
                }
            }

            logD( "Connecting with new connection for: " + mUsername);

            String pass = AccountManager2.getInstance().getXmppPassword();
            // The device's Android ID becomes the XMPP resource. processMessage compares against
            // it to recognise echoes of this device's own messages.
            String resource = DeviceInfo.getAndroidId();
            // No initial presence is sent on login; authenticated resends presence through
            // SipPresenceManager instead.
            XMPPTCPConnectionConfiguration.Builder builder = XMPPTCPConnectionConfiguration.builder()
                    .setServiceName(mServiceName)
                    .setSendPresence(false)
                    .setResource(resource)
                    .setUsernameAndPassword(mUsername, pass);
            // A configured host is used for the socket instead of resolving the service name.
            if (ServerHost.host() != null) {
                builder.setHost(ServerHost.host());
            }
            builder.setDebuggerEnabled(false);
            builder.setSocketFactory(SocketFactory.getDefault());
            // TLS is required: the connection fails rather than continue without encryption.
            builder.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
            mXMPPConnection = new XMPPTCPConnection(builder.build());
            // Stream management is turned off as the default for later connections and also on
            // this instance, which already exists when the defaults change.
            XMPPTCPConnection.setUseStreamManagementDefault(false);
            XMPPTCPConnection.setUseStreamManagementResumptionDefault(false);
            mXMPPConnection.setUseStreamManagement(false);
            mXMPPConnection.setUseStreamManagementResumption(false);

            // Registers this object for connection events, sends every presence stanza to
            // RosterContactSync, and makes each new chat report its messages to processMessage.
            mXMPPConnection.addConnectionListener(this);
            mXMPPConnection.addAsyncStanzaListener(RosterContactSync.getInstance(), StanzaTypeFilter.PRESENCE);
            ChatManager.getInstanceFor(mXMPPConnection).addChatListener(this);

            // Blocking requests such as login and last-activity queries wait up to 1000 * 20 =
            // 20000 ms for a reply.
            mXMPPConnection.setPacketReplyTimeout(1000 * 20); //20 sec
            Roster.getInstanceFor(mXMPPConnection).addRosterLoadedListener(this);
            // Subscription requests are accepted automatically, and the roster is fetched during
            // login. onRosterLoaded is registered before connecting so it catches that first load.
            Roster.getInstanceFor(mXMPPConnection).setSubscriptionMode(Roster.SubscriptionMode.accept_all);
            Roster.getInstanceFor(mXMPPConnection).setRosterLoadedAtLogin(true);

            //addExtensionProvider to send and receive requested extension, in order to do so addExtensionProvider register it in org.jivesoftware.smack.provider.ProviderManager
            ProviderManager.addExtensionProvider("result", "urn:xmpp:mam:0", new ForwardedExtensionProvider());
            // ProviderManager is static, so these providers are put again under the same element
            // and namespace on every new connection. They let archive results, archive set info,
            // chat markers, archive preferences and blocking IQs parse into this app's types.
            ProviderManager.addExtensionProvider("fin", "urn:xmpp:mam:0", new RsmSetProvider());
            ProviderManager.addExtensionProvider("displayed", "urn:xmpp:chat-markers:0", new DisplayedProvider());
            ProviderManager.addIQProvider("prefs", "urn:xmpp:mam:0", new RosterModeProvider());
            ProviderManager.addIQProvider("blocklist", "urn:xmpp:blocking", new BlocklistProvider());
            ProviderManager.addIQProvider("block", "urn:xmpp:blocking", new BlockProvider());
            ProviderManager.addIQProvider("unblock", "urn:xmpp:blocking", new UnblockProvider());

            // Both credentials must be non-empty. Otherwise the state goes DISCONNECTED, which
            // schedules the reconnect loop, and an account refresh is requested.
            if (mUsername != null && !mUsername.isEmpty() && pass != null && !pass.isEmpty()) {
                try {
                    //if next 2 lines throw you can't connect and you shouldn't login
                    mXMPPConnection.connect();
                    try {
                        mXMPPConnection.login();
                    } catch (Exception e) {
                        logError(" failed to login", e);
                        setConnectionState(ConnectionState.State.DISCONNECTED);
                    }
                } catch (Exception e) {
                    logError(" failed to connect", e);
                    setConnectionState(ConnectionState.State.DISCONNECTED);
                }

            } else {
                logD( " failed to connect username is null or empty or paswword is null or empty");
                setConnectionState(ConnectionState.State.DISCONNECTED);
                getSIPAccount();
            }
            logD("connectInternal - END");
        }
    }

    /**
     * Closes and forgets the connection under lockObject. The field is nulled in finally, so even
     * a failing disconnect leaves no stale connection behind. It does not change the state itself.
     */
    public void removeConnection(String reason) {
        logD( "removeConnection:" + reason);
        synchronized (lockObject) {
            logD("removeConnection: try disconnect");
            if (mXMPPConnection != null) {
                try {
                    mXMPPConnection.disconnect();
                } catch (Exception e) {
                    logError("removeConnection(): Error disconnecting connection", e);
                } finally {
                    mXMPPConnection = null;
                }
            }
        }
    }

    /**
     * Asks AccountManager2 for an account refresh, at most one at a time. The flag is set after
     * the request is issued and cleared by either callback.
     */
    private void getSIPAccount() {
        if(!accountRequested) {
            logD("getSIPAccount");
            AccountManager2.getInstance().refreshSipInfo(new SuccessErrorCallback() {
                @Override
                public void onSuccess(boolean response) {
                    accountRequested = false;
                }

                @Override
                public void onError(String message) {
                    accountRequested = false;
                }
            });
            accountRequested = true;
        }
    }

    /**
     * Sends the push unregister IQ over the current connection, if there is one; failures are only
     * logged.
     */
    public void unregisterGCM() {
        logD("unregisterGCM");
        synchronized (lockObject) {
            logD("unregisterGCM inside synchronized");
            try {
                if (mXMPPConnection != null) {
                    mXMPPConnection.sendStanza(new GcmUnregisterIQ());
                }
            } catch (Exception e) {
                logError( "unregisterGCM", e);
            }
        }
    }

    /**
     * Unregistering and disconnecting run in one posted task, so the unregister IQ is sent before
     * the connection is closed.
     */
    public void disconnectAndUnregister() {
        ThreadManager.getInstance().getXmppHandler().post(new Runnable() {
            public void run () {
                unregisterGCM();
                disconnectInternal();
            }
        });
    }

    public void disconnect() {
        ThreadManager.getInstance().getXmppHandler().post(new Runnable() {
            public void run () {
                disconnectInternal();
            }
        });
    }
    /**
     * Marks the disconnect as intended before removing the connection, so the DISCONNECTED states
     * that follow schedule no reconnects. It then drops the singleton and its queue. All of this
     * work sits in finally, so it runs even if logging throws.
     */
    public void disconnectInternal() {
        try {
            logD("disconnect()");
        } catch (Exception e) {
            logError( "disconnect()", e);
        } finally {
            intentDisconnect = true;
            removeConnection("disconnect");
            clear();
        }
    }


    /**
     * try quietly reconnect (full disconnect and full reinit)
     */
    public void reconnect() {
        // The removal is posted to the handler before setConnectionState(DISCONNECTED) may post
        // ReconnectRunnable. The old connection is therefore gone by the time the loop calls
        // connect, and connectInternal builds a new one. When intentDisconnect is set, only the
        // removal happens.
        try {
            if(!reconnectingStarted) {
                reconnectingStarted = true;
                logD( "reconnect()");
                ThreadManager.getInstance().getXmppHandler().post(new Runnable() {
                    public void run () {
                        removeConnection("disconnect");
                    }
                });
                setConnectionState(ConnectionState.State.DISCONNECTED);
                reconnectingStarted = false;
            }
            else
            {
                logD("reconnect: already started");
            }
        } catch (Exception e) {
            logError( "disconnect()", e);
            reconnectingStarted = false;
        }
    }

    /**
     * Makes sure a drain pass is pending. In idle mode the session is first rebuilt through
     * reconnect. If the handler refuses the post, reconnect is used as a fallback.
     */
    private void startMsgSend() {
        if (isIdleMode()) {
            reconnect();
            setIdleMode(false);
        }

        if (!handlerStarted) {
            logD("startMsgSend: post startSendingMessage");
            boolean threadAlive = ThreadManager.getInstance().getXmppHandler().post(startSendingMessage());
            logD("startMsgSend: threadAlive:" + (threadAlive?"true":"false"));
            if (!threadAlive) {
                reconnect();
            }
        }
    }

    public boolean isIdleMode() {
        return idleMode;
    }

    public void setIdleMode(boolean idleMode) {
        this.idleMode = idleMode;
    }

    /**
     * Messages without a non-blank format are dropped: not stored and not queued. Stored copies
     * get status sending, which processIM later changes to send; composing notices are never
     * stored.
     */
    public void sendMessageToServer(final ChatMessage2 chatMessage, final boolean addInHistory) {
        if (chatMessage.getFormat() != null && chatMessage.getFormat().trim().length() > 0) {
            if (addInHistory && !chatMessage.isComposing()) {
                chatMessage.setStatus("sending");
                ChatMessagesManager.getInstance().saveMessage(chatMessage);
            }

            // Typing notices are queued only while connected. They are discarded instead of being
            // delivered late after a reconnect.
            if ("iscomposing".equals(chatMessage.getFormat()))
            {
                if (isServiceConnected())
                    addChatMessageToQueue(new OutgoingItem(chatMessage, addInHistory));
            }
            else {
                addChatMessageToQueue(new OutgoingItem(chatMessage, addInHistory));
            }

            startMsgSend();
        }
    }



    @Override
    public void chatCreated(Chat chat, boolean createdLocally) {
        logD( "chatCreated()");
        chat.addMessageListener(this);
    }

    @Override
    public synchronized void processMessage(final Chat chat, final Message message) {
        logD( "processMessage: \"" + message.toXML().toString()+"\"");

        ThreadManager.getInstance().getXmppHandler().post(new Runnable() {
            @Override
            public void run() {
                if (message.getType().equals(Message.Type.chat) || message.getType().equals(Message.Type.normal)) {
                    // A carbon holds a copy of traffic seen by another resource of this account.
                    // Copies with content are passed on with isSync true in either direction, and
                    // copies with only a marker update the displayed state.
                    CarbonExtension cc = CarbonExtension.from(message);
                    if (cc != null) {
                        if (cc.getForwarded().getForwardedPacket() instanceof Message) {
                            Message forwardedMessage = (Message)cc.getForwarded().getForwardedPacket();
                            if (isMessageForAdd(forwardedMessage)) {
                                logD( "process Carbon Message: = "+cc.getDirection());
                                if (cc.getDirection().equals(CarbonExtension.Direction.received)) {
                                    addMessageToApp(cc.getForwarded().getDelayInformation(), forwardedMessage, true);
                                } else {
                                    addMessageToApp(cc.getForwarded().getDelayInformation(), forwardedMessage, true);
                                }
                            }
                            else {
                                if (forwardedMessage.getExtension("displayed", "urn:xmpp:chat-markers:0") != null) {
                                    addDisplayedMessage(forwardedMessage);
                                }
                            }
                        }
                    } else {
                        // Composing notices are checked first, so they reach the chat listener
                        // even though they have no body.
                        if (XmppMessageHandler.getInstance().isComposing(message.getExtension("http://jabber.org/protocol/chatstates"))) {
                            initOnComposingChatReceivedListener(message);
                        }
                        else if (isMessageForAdd(message)) {
                            DelayInformation delay = (DelayInformation) message.getExtension("urn:xmpp:delay");
                            // This is the Android ID set as the connection's resource in
                            // connectInternal. Only this device's own echoes match it, not traffic
                            // from other devices on the same account.
                            String fromUserResource = XmppStringUtils.parseResource(message.getFrom());
                            String myResource = DeviceInfo.getAndroidId();
                            String msgType = MessageFormatExtension.extractMessageType(message);
                            // Own echoes are skipped, except call info and history deletes, which are sent
                            // to the own account and take effect from the echo.
                            if (fromUserResource != null && fromUserResource.equalsIgnoreCase(myResource) && !XmppMessageHandler.getInstance().isCallInfoMessage(msgType) && !"delete".equalsIgnoreCase(msgType)) {
                                //Do nothing
                            }
                            else {
                                addMessageToApp(delay, message, false);
                            }
                        }
                        else {
                            // Messages without a body that are not call info can still carry a
                            // displayed marker, which acts as a read receipt.
                            if (message.getExtension("displayed", "urn:xmpp:chat-markers:0") != null) {
                                addDisplayedMessage(message);
                            }
                        }
                    }
                }
            }
        });

    }

    /**
     * When the marker comes from this account, it is credited to the chat partner in the to
     * address and flagged meSent. Otherwise it is credited to the sender.
     */
    private void addDisplayedMessage(Message message) {
        DisplayedExtension displayedExtension = (DisplayedExtension) message.getExtension("displayed", "urn:xmpp:chat-markers:0");
        if(displayedExtension != null) {
            String usernameFrom = XmppMessageHandler.getInstance().getPrimoUsernameFromJID(message.getFrom());
            if (usernameFrom != null && usernameFrom.equalsIgnoreCase(AccountManager2.getInstance().getUsername2())) {
                String usernameTo = XmppMessageHandler.getInstance().getPrimoUsernameFromJID(message.getTo());
                displayedExtension.setFrom(usernameTo);
                displayedExtension.setMeSent(true);
            }
            else {
                displayedExtension.setFrom(usernameFrom);
            }

            XmppMessageHandler.getInstance().onChatDisplayedReceived(displayedExtension);
        }
    }

    /**
     * A message counts as content when it has a body, or when its type is call info, which may
     * have no body.
     */
    private boolean isMessageForAdd(Message message) {
        return message.getBody() != null || XmppMessageHandler.getInstance().isCallInfoMessage(MessageFormatExtension.extractMessageType(message));
    }

    /**
     * The timestamp comes from the message's own extension unless a delay stamp exists; then the
     * stamp's milliseconds, as a decimal string, replace it. Routing checks call info first, then
     * the sms format, then any other format. Only live sms and IM messages, not synced ones, add
     * one to the received-chats counter.
     */
    private void addMessageToApp(DelayInformation delay, Message message, boolean isSync) {
        String time = MessageFormatExtension.extractTime(message);
        if (delay != null && delay.getStamp() != null) {
            time = delay.getStamp().getTime() + "";
        }

        String msgType = MessageFormatExtension.extractMessageType(message);
        if (XmppMessageHandler.getInstance().isCallInfoMessage(msgType)) {
            initOnSyncCallInfoMessageReceivedListener(message, time);
        }
        else {
            String format = MessageFormatExtension.extractFormat(message);
            if (format != null && format.equalsIgnoreCase("sms")) {
                initOnSyncSMSChatMessageReceivedListener(message, time, isSync);
                if (!isSync) {
                    // do an analytics track everytime you sent/recieve an sms
                    AnalyticsTracker.getInstance().onIntEvent("Number of Chats Received", 1);

                }

            }
            else {
                // do an analytics track everytime you sent/recieve an IM
                if (!isSync) {
                    AnalyticsTracker.getInstance().onIntEvent("Number of Chats Received", 1);
                    initOnChatReceivedListener(message, time, format);
                }
                else {
                    initOnSyncMessageReceivedListener(message, time, format);
                }
            }
        }
    }


    /**
     * For synced copies the partner comes from the to address rather than the from address; a
     * missing to leaves an empty string.
     */
    private void initOnSyncMessageReceivedListener(Message message, String time, String format) {
        String to = "";
        if (message.getTo() != null) {
            to = XmppMessageHandler.getInstance().getPrimoUsernameFromJID(message.getTo());
        }
        else {
            logD("syncMessage.getTo() null");
        }

        String content;

        // Announcements put the subject and a blank line before the body: subject Hi and body
        // There give Hi, two newlines, then There. Without a subject only the body is used.
        if (format != null && format.equalsIgnoreCase("announcement")) {
            content = message.getSubject() != null ? (message.getSubject() + "\n\n" + message.getBody()) : message.getBody();
        }
        else {
            content = message.getBody();
        }

        XmppMessageHandler.getInstance()
                .onSyncMessageReceived(content,
                        to ,
                        MessageFormatExtension.extractFormat(message) ,
                        time,
                        MessageFormatExtension.extractID(message),
                        MessageFormatExtension.extractUserDeleteHistory(message),
                        message.getExtension("markable", "urn:xmpp:chat-markers:0") != null);
    }

    /**
     * Passes the sms sender, sender number, send flag and marker presence straight from the
     * extensions. isSync lets the handler tell synced copies from live ones.
     */
    private void initOnSyncSMSChatMessageReceivedListener(Message message, String time, boolean isSync) {
        XmppMessageHandler.getInstance()
                .onSyncSMSChatMessageReceived(
                        message.getBody(),
                        MessageFormatExtension.extractFromForSMS(message) ,
                        MessageFormatExtension.extractFromDIDForSMS(message) ,
                        MessageFormatExtension.extractFormat(message) ,
                        time,
                        MessageFormatExtension.extractID(message),
                        MessageFormatExtension.extractSendForSMS(message),
                        message.getExtension("markable", "urn:xmpp:chat-markers:0") != null,
                        isSync);
    }


    /**
     * Live IM: the partner is the sender, and the content is built the same way as in the synced
     * case.
     */
    private void initOnChatReceivedListener(Message message, String time, String format) {
        String content;
        if (format != null && format.equalsIgnoreCase("announcement")) {
            content = message.getSubject() != null ? (message.getSubject() + "\n\n" + message.getBody()) : message.getBody();
        }
        else {
            content = message.getBody();
        }

        XmppMessageHandler.getInstance()
                .onChatReceived(content ,
                        XmppMessageHandler.getInstance().getPrimoUsernameFromJID(message.getFrom()) ,
                        MessageFormatExtension.extractFormat(message) ,
                        time,
                        MessageFormatExtension.extractID(message),
                        MessageFormatExtension.extractUserDeleteHistory(message),
                        message.getExtension("markable", "urn:xmpp:chat-markers:0") != null);
    }



    /**
     * Typing notices use the message's own time and a fixed iscomposing format, and carry no
     * delete-history user.
     */
    private void initOnComposingChatReceivedListener(Message message) {
        XmppMessageHandler.getInstance()
                .onChatReceived(message.getBody() ,
                        XmppMessageHandler.getInstance().getPrimoUsernameFromJID(message.getFrom()) ,
                        "iscomposing",
                        MessageFormatExtension.extractTime(message),
                        MessageFormatExtension.extractID(message),
                        null,
                        message.getExtension("markable", "urn:xmpp:chat-markers:0") != null);
    }

    /**
     * Call info addressed to another account is dropped before it reaches the handler.
     */
    private void initOnSyncCallInfoMessageReceivedListener(Message message, String time) {
        if(checkIfMessageIsMissedCallForOtherUser(message))
        {
            return;
        }
        XmppMessageHandler.getInstance()
                .onSyncCallInfoMessageReceived(
                        MessageFormatExtension.extractFromForSMS(message) ,
                        MessageFormatExtension.extractFromDIDForSMS(message) ,
                        MessageFormatExtension.extractFormat(message) ,
                        time,
                        MessageFormatExtension.extractID(message),
                        MessageFormatExtension.extractMessageType(message),
                        MessageFormatExtension.extractDirection(message),
                        MessageFormatExtension.extractDuration(message),
                        MessageFormatExtension.extractCallId(message)
                );
    }

    /**
     * False when there is no to address or when it matches this account, ignoring case; true for
     * any other recipient.
     */
    private boolean checkIfMessageIsMissedCallForOtherUser(Message message)
    {
        if(message.getTo() == null)
        {
            return false;
        }
        String toUsername = XmppMessageHandler.getInstance().getPrimoUsernameFromJID(message.getTo());
        String myUsername = AccountManager2.getInstance().getUsername2();
        if(toUsername.equalsIgnoreCase(myUsername))
        {
            return false;
        }
        return true;
    }

    @Override
    public void presenceChanged(Presence presence) {
    }

    @Override
    public void connected(XMPPConnection connection) {
        setConnectionState(ConnectionState.State.CONNECTED);
        logD( "connected()");
        try {
            PingManager pingManager = PingManager.getInstanceFor(mXMPPConnection);
            pingManager.registerPingFailedListener(this);
            pingManager.pingServerIfNecessary();
        } catch (NullPointerException e) {
            logError("connected()", e);
            // Only a NullPointerException with exactly this message drops the connection; any
            // other one here is just logged.
            if (e.getMessage().equals("XMPPConnection must not be null")) {
                removeConnection("XMPPConnection is null inside PingManager");
                setConnectionState(ConnectionState.State.DISCONNECTED);
            }
        }
    }

    @Override
    public void connectionClosed() {
        // A close for any reason sets DISCONNECTED, which schedules the reconnect loop unless
        // intentDisconnect is set.
        setConnectionState(ConnectionState.State.DISCONNECTED);
        logD( "connectionClosed");
    }

    @Override
    public void connectionClosedOnError(Exception e) {
        setConnectionState(ConnectionState.State.DISCONNECTED);
        logError("connectionClosedOnError()", e);
    }
    @Override
    public void reconnectingIn(int seconds) {
        // While the state is RECONNECTING, ReconnectRunnable starts no attempt of its own.
        setConnectionState(ConnectionState.State.RECONNECTING);
        logD( "reconnectingIn " + seconds+"sec");
    }

    @Override
    public void reconnectionSuccessful() {
        // Items queued while offline are sent now by a new drain pass.
        setConnectionState(ConnectionState.State.AUTHENTICATED);
        logD( "reconnection successful: post startSendingMessage");
        ThreadManager.getInstance().getXmppHandler().post(startSendingMessage());
    }

    @Override
    public void reconnectionFailed(Exception e) {
        setConnectionState(ConnectionState.State.DISCONNECTED);
        logD( "reconnection failed");
    }

    @Override
    public void pingFailed() {
        logD("ping failed");
        reconnect();
    }

    @Override
    public void authenticated(XMPPConnection connection, boolean resumed) {
        setConnectionState(ConnectionState.State.AUTHENTICATED);
        logD( "authenticated");
        // A different connection object is only logged; everything below uses the connection
        // passed to the callback.
        if (connection != null && !connection.equals(mXMPPConnection))
            logError("authenticated: objects different!", null);

        synchronized (lockObject) {
            logD("authenticated: process connection");

            SipPresenceManager.getInstance().resendPresence();

            CarbonManager carbonManager = CarbonManager.getInstanceFor(connection);
            try {
                if( carbonManager.isSupportedByServer()) {
                    //Enable the server for carbons
                    carbonManager.sendCarbonsEnabled(true);
                    logD("authenticated - carbons sucessfully initialized");
                }
            }
            catch (Exception e){
                logError("authenticated - exception initializing carbons", e );
            }
            connection.setFromMode(XMPPConnection.FromMode.OMITTED);

            sendPushRegistrationIdForGCM();
            getBlockingListFromServer(connection);
            checkIfRosterLoaded(connection);
            LastActivityManager.getInstanceFor(connection).enable();

            ChatMessagesManager.getInstance().loadRecentHistory();
            logD("authenticated: post startSendingMessage");
            ThreadManager.getInstance().getXmppHandler().post(startSendingMessage());
        }
    }

    /**
     * connectInternal sets load-at-login on every new connection, so this reload runs only when
     * that flag is off; errors are only printed.
     */
    private void checkIfRosterLoaded(XMPPConnection connection) {
        if(!Roster.getInstanceFor(connection).isRosterLoadedAtLogin())
        {
            try {
                Roster.getInstanceFor(connection).reload();
            } catch (SmackException.NotLoggedInException e) {
                e.printStackTrace();
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Roster entry changes are passed to RosterContactSync unchanged.
     */
    @Override
    public void entriesAdded(Collection<String> addresses) {

        RosterContactSync.getInstance().entriesAdded(addresses);
    }

    @Override
    public void entriesUpdated(Collection<String> addresses) {
        RosterContactSync.getInstance().entriesUpdated(addresses);
    }

    @Override
    public void entriesDeleted(Collection<String> addresses) {
        RosterContactSync.getInstance().entriesDeleted(addresses);
    }

    @Override
    public void onRosterLoaded(Roster roster) {
        RosterContactSync.getInstance().rosterLoaded(roster);
        roster.addRosterListener(this);
    }

    /**
     * Adds a roster item with no groups. A null or empty name falls back to the username derived
     * from the JID. Tracking happens before the request, so it counts attempts, and errors are
     * only printed.
     */
    private void createEntry(String user, String name) {
        logD("createEntry");
        synchronized (lockObject) {
            logD("createEntry inside synchronized");
            if (mXMPPConnection != null) {
                try {
                    AnalyticsTracker.getInstance().trackEvent("Add Contact");
                    EventTracker.getInstance().trackEvent("Add Contact");
                    Roster.getInstanceFor(mXMPPConnection).createEntry(user, name == null || name.isEmpty() ? XmppMessageHandler.getInstance().getPrimoUsernameFromJID(user) : name, null);

                } catch (SmackException.NotLoggedInException e) {
                    e.printStackTrace();
                } catch (SmackException.NoResponseException e) {
                    e.printStackTrace();
                } catch (XMPPException.XMPPErrorException e) {
                    e.printStackTrace();
                } catch (SmackException.NotConnectedException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else {
                logD("createEntry : mXMPPConnection is NULL");
            }
        }
    }

    /**
     * Raw stanzas go through the same queue, so they wait for a connection and keep their order
     * with chat items.
     */
    public synchronized void sendStanza(Stanza packet) {
        addChatMessageToQueue(new OutgoingItem(packet));
        startMsgSend();
    }

    private void logT(String s)
    {
        if("release".equals("debug") && (Looper.getMainLooper() == Looper.myLooper())) {
            logError(s+" running on main thread", null);
        }
    }

    /**
     * Debug entries go through LogManager.logEntry and errors through logWithCodeError with code
     * 1; both use -3 and the same tag.
     */
    private void logD(String message) {

        LogManager.getInstance().logEntry(Log.DEBUG,
                -3,
                TAG,
                message);
    }

    private void logError(String message, Exception e) {
        LogManager.getInstance().logWithCodeError(1,
                -3,
                TAG,
                message,
                e);
    }

    /**
     * Returns null when there is no connection; otherwise the roster bound to the current
     * connection.
     */
    public Roster getRoster() {
        logD("getRoster");
        synchronized (lockObject) {
            logD("getRoster inside synchronized");
            if (mXMPPConnection == null) {
                return null;
            } else {
                return Roster.getInstanceFor(mXMPPConnection);
            }
        }
    }

    /**
     * The callback runs synchronously while lockObject is held, and gets null when there is no
     * connection.
     */
    public void getRoster(RosterCallback callback) {
        logD("getRoster callback");
        synchronized (lockObject) {
            logD("getRoster callback inside synchronized");
            if (mXMPPConnection != null) {
                callback.onRoster(Roster.getInstanceFor(mXMPPConnection));
            } else {
                callback.onRoster(null);
            }
        }
    }

    /**
     * Returns null unless the connection is authenticated and this account has a to or both
     * subscription to jid. The query blocks, for up to the 20000 ms reply timeout, while
     * lockObject is held; errors are printed and give null.
     */
    public LastActivity getLastActivity(String jid) {
        logD("getLastActivity");
        synchronized (lockObject) {
            logD("getLastActivity inside synchronized");
            if (mXMPPConnection != null && mXMPPConnection.isAuthenticated()) {
                try {
                    boolean haveSubscribe = doWeHaveSubscribeToUser(jid);
                    if (haveSubscribe) {
                        return LastActivityManager.getInstanceFor(mXMPPConnection).getLastActivity(jid);
                    } else {
                        return null;
                    }
                } catch (SmackException.NoResponseException e) {
                    e.printStackTrace();
                } catch (XMPPException.XMPPErrorException e) {
                    e.printStackTrace();
                } catch (SmackException.NotConnectedException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    public void getPresence(String jid) {
        if (getRoster() != null && jid != null) {
            getRoster().getPresence(jid);
        }
    }

    /**
     * to and both mean this account receives the contact's presence, so last activity is asked
     * for. none, from, remove and a missing entry mean it is not.
     */
    private boolean doWeHaveSubscribeToUser(String jid) {
        if (getRoster() != null) {
            RosterEntry entry = getRoster().getEntry(jid);
            if (entry == null) {
                return false;
            }
            switch (entry.getType()) {
                case none:
                case from:
                case remove:
                    return false;
                case both:
                case to:
                    return true;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Requests the block list only when the server supports blocking; any error is logged.
     */
    private void getBlockingListFromServer(XMPPConnection connection) {
        BlockingManager blockingManager = BlockingManager.getInstanceFor(connection);
        try {
            if( blockingManager.isSupportedByServer()) {
                //Request server for blocking list
                blockingManager.requestBlockListFromServer();
                logD("Blocking list requested form server sucessfully");
            }
        }
        catch (Exception e){
            logError("Exception request blocking list", e );
        }
    }

    /**
     * Sends the push token again when none was recorded or when the recorded one differs from the
     * current one, ignoring case.
     */
    public void resendRegistrationId() {
        logD( "resendRegistrationId registerID = "+registrationId);
        if (registrationId == null || registrationId.isEmpty() || !registrationId.equalsIgnoreCase(GcmRegistrationManager.getInstance().getRegistrationId())) {
            sendPushRegistrationIdForGCM();
        }
    }

    /**
     * Reads the current token into registrationId before sending. The next resendRegistrationId
     * compares against it even when there was no connection to send it on.
     */
    private void sendPushRegistrationIdForGCM(){
        logD("sendPushRegistrationIdForGCM");
        synchronized (lockObject) {
            logD("sendPushRegistrationIdForGCM inside synchronized");
            registrationId = GcmRegistrationManager.getInstance().getRegistrationId();
            if (registrationId != null && !registrationId.isEmpty()) {
                GcmRegisterIQ gcmPushRegisterIQ = new GcmRegisterIQ(registrationId);
                try {
                    if (mXMPPConnection != null) {
                        //TODO: check if need callback for this stanza
                        mXMPPConnection.sendStanza(gcmPushRegisterIQ);
                    }
                } catch (SmackException.NotConnectedException e) {
                    logError("sendPushRegistrationIdForGCM", e);
                }
            } else {
                logD("sendPushRegistrationIdForGCM registerID = null");
            }
        }
    }


    /**
     * Names that PhoneNumbers.isNonNumber accepts are turned into JIDs; numbers are passed as
     * given. Nothing happens while not connected.
     */
    public void blockUserWithJID(String username) {
        logD("blockUserWithJID");
        synchronized (lockObject) {
            logD("blockUserWithJID inside synchronized");
            if (isServiceConnected()) {
                //We need to check if user try to block logged in users sip account or primo number

                String jid = PhoneNumbers.isNonNumber(username)?XmppMessageHandler.getInstance().getJIDForPrimoUsername(username):username;
                BlockingManager blockingManager = BlockingManager.getInstanceFor(mXMPPConnection);
                blockingManager.blockJid(jid);
            }
        }
    }

    /**
     * Same JID rule as blockUserWithJID; nothing happens while not connected.
     */
    public void unBlockUserWithJID(String username) {
        logD("unBlockUserWithJID");
        synchronized (lockObject) {
            logD("unBlockUserWithJID inside synchronized");
            if (isServiceConnected()) {
                //We need to check if user try to unblock logged in users sip account or primo number
                String jid = PhoneNumbers.isNonNumber(username)?XmppMessageHandler.getInstance().getJIDForPrimoUsername(username):username;
                BlockingManager blockingManager = BlockingManager.getInstanceFor(mXMPPConnection);
                blockingManager.unBlockJid(jid);
            }
        }
    }

    /**
     * Lifts every block on the server, but only while connected.
     */
    public void unBlockAll() {
        logD("unBlockAll");
        synchronized (lockObject) {
            logD("unBlockAll inside synchronized");
            if (isServiceConnected()) {
                BlockingManager.getInstanceFor(mXMPPConnection).unBlockAll();
            }
        }
    }


    /**
     * The fetch is queued as a task and executed with the live connection during a drain pass; the
     * addInHistory flag does not apply to it.
     */
    public void getHistoryMessages(String jid, Long startTime, Long endTime, Integer maxNumber, boolean onSyncMessageReceived, HistoryCallback callback) {
        addChatMessageToQueue(new OutgoingItem(new FetchHistoryTask(jid, startTime, endTime, maxNumber, onSyncMessageReceived,callback), false));
        startMsgSend();
    }

    /**
     * Appends under the queue monitor, so callers wait while a drain pass holds it; a null item is
     * logged and not added.
     */
    private void addChatMessageToQueue(SmackConnection.OutgoingItem chatMessage) {
        synchronized (smackQueue) {
            if (chatMessage != null) {
                smackQueue.add(chatMessage);
                logD("Add chat message to queue: "+chatMessage.writeString());
            } else {
                logError("Add chat message to queue  but chat message is null ", null);
            }
        }
    }


    //This method return the next runnable that will handle the sending chat messages.
    private Runnable startSendingMessage(){
        // Takes lockObject and then the queue monitor, the same order as connectInternal, and
        // sends from the head. An item leaves the queue only when run returns true. The connection
        // is checked before each item; if it is lost, the state goes DISCONNECTED, the pass stops
        // and the rest are kept. If there is no connection at the start, connect is called and the
        // items wait for the pass that authenticated posts.
        return new Runnable() {
            @Override
            public void run() {
                logD("startSendingMessage");
                synchronized (lockObject) {
                    logD("startSendingMessage inside synchronized lockObject");
                    synchronized (smackQueue) {
                        handlerStarted = true;

                        if(isServiceConnected()) {
                            logD("startSendingMessage: connection valid");
                            while (!smackQueue.isEmpty()) {
                                logD("startSendingMessage: send first");
                                if(mXMPPConnection == null || !mXMPPConnection.isConnected() || !mXMPPConnection.isAuthenticated())
                                {
                                    logError("startSendingMessage loop: connection lost", null);
                                    setConnectionState(ConnectionState.State.DISCONNECTED);
                                    break;
                                }

                                if (smackQueue.get(0).run())
                                {
                                    smackQueue.pollFirst();
                                }
                            }
                            logD("startSendingMessage: queue empty");
                        } else {
                            logD("startSendingMessage: mXMPPConnection invalid");
                            connect();
                        }
                        handlerStarted = false;
                    }
                }
            }
        };
    }

    /**
     * Read markers are queued like messages; the false flag is ignored, because only chat messages
     * use addInHistory.
     */
    public void sendChatMessageRead(MessageReference readMessage) {
        addChatMessageToQueue(new OutgoingItem(readMessage, false));
        startMsgSend();
    }

    /**
     * add true subscribes to or creates the entry, add false unsubscribes or removes it;
     * processRoster does the work during a drain pass.
     */
    public void sendEntityToRoster(String jid, String fullName, boolean add) {
        addChatMessageToQueue(new OutgoingItem(new RosterItem(jid, fullName, add), false));
        startMsgSend();
    }


    /**
     * Holds one kind of work. run checks the fields in a fixed order and acts on the first
     * non-null one.
     */
    public class OutgoingItem {

        private ChatMessage2 chatMessage;
        private MessageReference readMessage;
        private FetchHistoryTask fetchMessageHistoryThread;
        private RosterItem addToRoster;
        private boolean addInHistory;

        private Stanza stanza;

        /**
         * Chooses the field by runtime type. Any other ChatEntity leaves every field null, and run
         * then drops the item whenever it is connected.
         */
        public OutgoingItem(ChatEntity chatEntity, boolean addInHistory) {
            if (chatEntity instanceof ChatMessage2) {
                chatMessage = (ChatMessage2) chatEntity;
                this.addInHistory = addInHistory;
            }
            else if (chatEntity instanceof MessageReference) {
                readMessage = (MessageReference) chatEntity;
            }
            else if (chatEntity instanceof FetchHistoryTask) {
                fetchMessageHistoryThread = (FetchHistoryTask) chatEntity;
            }
            else if (chatEntity instanceof RosterItem) {
                addToRoster = (RosterItem) chatEntity;
            }
        }

        public OutgoingItem(Stanza stanza) {
            this.stanza = stanza;
        }


        /**
         * The return value controls the queue. False keeps the item for a later pass, which
         * happens with no connection or on NotConnectedException. True removes it, including after
         * any other exception, which is only logged.
         */
        public boolean run() {
            try {
                if (!isServiceConnected()){
                    if (chatMessage!= null)
                        logD( "not send message because mXMPPConnection is not connected " +
                                "body:" + chatMessage.getMsg() +
                                " toJid: "+chatMessage.getTo()+"@"+SERVICE_NAME +
                                " format: "+chatMessage.getFormat()
                        );
                    return false;
                }
                if (chatMessage != null) {
                    processIM();
                }
                else if (readMessage != null) {
                    processReadMsg();
                }
                else if (fetchMessageHistoryThread != null) {
                    fetchMessageHistoryThread.execute(mXMPPConnection);
                }
                else if (stanza != null)
                {
                    mXMPPConnection.sendStanza(stanza);
                }
                else if (addToRoster != null) {
                    processRoster();
                }
            } catch (SmackException.NotConnectedException e) {
                logError("SendChatMessageRunnable connection error", e);
                return false;
            }
            catch (Exception e) {
                logError("SendChatMessageRunnable run", e);
            }
            return true;
        }

        @SneakyThrows
        private void processIM(){
            // A null text becomes a single space, so content messages always carry a body.
            String body;
            if (chatMessage.getMsg() != null)
                body = chatMessage.getMsg();
            else
                body = " ";
            String toJid = XmppMessageHandler.getInstance().getJIDForPrimoUsername(chatMessage.getTo());
            String format = chatMessage.getFormat();
            String time = chatMessage.getTime();

            logD("sendMessage() body:" + body + " toJid: "+ toJid +" format: "+format);
            if (toJid == null)
                logError("SendChatMessageRunnable: processIM: toJid is NULL", null);
            try {
                // Typing notices are normal-type messages that carry only the composing chat
                // state. They are sent directly, with no chat object and no status update.
                if ("iscomposing".equals(format)) {
                    Message message = new Message(toJid, Message.Type.normal);
                    message.addExtension(new ChatStateExtension(ChatState.composing));
                    mXMPPConnection.sendStanza(message);
                    return;
                }
                Message message = null;
                String userDeleteHistory = null;
                if (chatMessage.isDeletedHistoryMessage())
                {
                    userDeleteHistory = chatMessage.getUserDeleteHistory();
                }

                // Type 16 and call-info messages go to this account's own JID unless
                // isCallNotAnsweredWhenICall. The account's devices then receive them as echoes,
                // which processMessage does not skip.
                if (chatMessage.getMsgType() == 16 || chatMessage.isCallInfo()) {
                    if(!chatMessage.isCallNotAnsweredWhenICall())
                    {
                        toJid = XmppMessageHandler.getInstance().getJIDForPrimoUsername(AccountManager2.getInstance().getUsername2());
                    }

                    message = new Message(toJid, Message.Type.chat);
                    message.setBody(body);

                    if (chatMessage.isCallInfo())
                    {
                        // Call info for a phone-like target is not sent at all, yet the item still
                        // leaves the queue.
                        if(PhoneNumbers.isPhoneLike(chatMessage.getTo()))
                            return;
                        message.addExtension(new ChatMessageExtension(chatMessage));
                    }
                    else {
                        // Type 16 messages carry an sms format extension, with the target in both
                        // address fields, plus a markable element.
                        message.addExtension(new MessageFormatExtension("sms", time, chatMessage.getTo(), chatMessage.getTo(), true));
                        message.addExtension(new MarkableExtension());
                    }
                } else {
                    message = new Message(toJid, Message.Type.chat);
                    message.setBody(body);
                    message.addExtension(new MessageFormatExtension(format, time, userDeleteHistory));
                    message.addExtension(new MarkableExtension());
                }
                // The stanza id is set to the local message id, so markers and history can refer
                // back to this message.
                message.setStanzaId(chatMessage.getId());
                //need to create chat here
                Chat chat = ChatManager.getInstanceFor(mXMPPConnection).createChat(toJid, SmackConnection.this);
                chat.sendMessage(message);

                // Stored messages move from sending to send in the database, and the open chat
                // screen is told to refresh.
                if (addInHistory) {
                    chatMessage.setStatus("send");
                    PrimoDatabase.getInstance().updateChatMessageStatus(chatMessage);
                    notifyChatPartner(chatMessage.getTo());
                }
                // Messages reloaded from the database carry this flag, so the manager's cache is
                // marked as sent too.
                if (chatMessage.isUpdateCacheStatus()) {
                    ChatMessagesManager.getInstance().markMessageSent(chatMessage);
                }

            } catch (SmackException.NotConnectedException e) {
                throw e;
            }
            catch (Exception e) {
                logError("processIM", e);
            }
        }

        /**
         * Broadcasts onChatUpdate only when the open chat contact's address equals partner
         * exactly.
         */
        private void notifyChatPartner(String partner){
            Contact chatContact = PrimoApplication.getInstance().getOpenChatContact();
            if(chatContact != null){
                String address = chatContact.getAddress();
                if(address != null && address.equals(partner)) {
                    LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).sendBroadcast(new Intent().setAction("com.primo.mobile.android.app.onChatUpdate")
                            .putExtra("keyChatUserUpdate", partner));
                }
            }
        }

        private void processReadMsg() throws SmackException.NotConnectedException {
            String toJid = readMessage.getTo() + "@" + SERVICE_NAME;
            DisplayedExtension extension = new DisplayedExtension(readMessage.getMessageId());
            Message message = new Message(toJid, Message.Type.chat);
            message.addExtension(extension);
            mXMPPConnection.sendStanza(message);
        }

        /**
         * Add: an existing entry gets a new subscribe request, and a missing one is created
         * through createEntry, which takes lockObject again on the same thread. Remove: a contact
         * subscribed to this account's presence is sent an unsubscribe; otherwise a roster set IQ
         * with a remove item deletes the entry.
         */
        private void processRoster() throws SmackException.NotConnectedException {
            String jid = addToRoster.getUserFullJID();
            Roster roster = getRoster();
            if (roster!=null) {
                if (addToRoster.isAdd()) { // add to roster:
                    if (roster.contains(jid)) {
                        Presence online = new Presence(Presence.Type.subscribe);
                        online.setTo(jid);
                        mXMPPConnection.sendStanza(online);
                    } else {
                        createEntry(jid, addToRoster.getFullName());
                    }
                } else { // Remove from roster:
                    if (roster.isSubscribedToMyPresence(jid)) {
                        Presence online = new Presence(Presence.Type.unsubscribe);
                        online.setTo(jid);
                        mXMPPConnection.sendStanza(online);
                    } else {
                        RosterPacket packet = new RosterPacket();
                        packet.setType(IQ.Type.set);

                        RosterPacket.Item item = new RosterPacket.Item(jid, null);
                        packet.addRosterItem(item);
                        item.setItemType(RosterPacket.ItemType.remove);

                        mXMPPConnection.sendStanza(packet);
                    }
                }
            } else {
                logError(" Roster is null and we want to do something with it", null);
            }
        }

        /**
         * Text used only for logging queued items. Model objects go through Gson, and a fixed
         * error text comes back when nothing is set or conversion fails.
         */
        public String writeString() {
            try {
                if (chatMessage!=null)
                    return new Gson().toJson(chatMessage, ChatMessage2.class);
                if (readMessage!=null)
                    return new Gson().toJson(readMessage, MessageReference.class);
                if (fetchMessageHistoryThread!=null)
                    return fetchMessageHistoryThread.stanzaToString();
                if (stanza!=null)
                    return stanza.toString();
                if (addToRoster!=null)
                    return new Gson().toJson(addToRoster, RosterItem.class);
            } catch (Exception e) {
                logError("writeString", e);
            }
            return "Error making json ChatMessage!!!!";
        }
    }


    /**
     * Unsent messages from the database are sent again with updateCacheStatus set.
     * sendMessageToServer stores them again as sending and queues them.
     */
    private void loadNotSendMessages() {
        ArrayList<ChatMessage2> messages = PrimoDatabase.getInstance().getSendingChatMessages();
        if (messages != null && !messages.isEmpty()) {
            for (ChatMessage2 message : messages) {
                message.setUpdateCacheStatus(true);
                sendMessageToServer(message, true);
            }
        }
    }

    /**
     * Backoff loop that runs on the handler. It acts only outside the CONNECTING, RECONNECTING,
     * AUTHENTICATED and CONNECTED states, and only for a logged-in account.
     */
    private class ReconnectRunnable implements Runnable
    {
        @Override
        public void run() {
            logT("ReconnectRunnable run...");
            logD( "current state: "+ currentState.toString());
            if (ConnectionState.State.CONNECTING.equals(currentState) ||
                    ConnectionState.State.RECONNECTING.equals(currentState) ||
                    ConnectionState.State.AUTHENTICATED.equals(currentState) ||
                    ConnectionState.State.CONNECTED.equals(currentState))
            {
                //nothing to do. exit
            } else {
                if (AccountManager2.getInstance().isLoggedIn()) {
                    if (NetworkUtils.isNetworkConnected())
                    {
                        long currentTime = SystemClock.elapsedRealtime();

                        // Connects only if more than reconnectTime has passed since the last
                        // attempt, then doubles the delay: 2000, 4000, 8000, 16000, 32000, then
                        // 64000, which is capped to 60000.
                        if ((currentTime - lastConnectAttempt) > reconnectTime) {
                            logD( "reconnection time elapsed, trying to reconnect");
                            lastConnectAttempt = currentTime;
                            try {
                                connect();
                            } catch (Exception e) {
                                logError("Exception initiating connection by the reconnect thread", e);
                            }
                            reconnectTime = reconnectTime * 2;
                            if (reconnectTime > 60000) {
                                reconnectTime = 60000;
                            }
                        }
                        else
                        {
                            logD( "waiting reconnection time, postponing reconnection for "+reconnectTime+"msec");
                        }

                        // Removes its own pending copies and, unless the disconnect was intended,
                        // posts itself again after the current delay.
                        ThreadManager.getInstance().getXmppHandler().removeCallbacks(this);

                        if (!intentDisconnect) {
                            // execute this runnable repeatedly
                            ThreadManager.getInstance().getXmppHandler().postDelayed(this, reconnectTime);
                        }
                    }
                    else
                    {
                        logD("no network, waiting network state change");
                        // With no network the state is set directly, with no broadcast and no
                        // repost. The loop stops until setConnectionState(DISCONNECTED) posts it
                        // again.
                        currentState = ConnectionState.State.NONETWORK;
                        logD("setting state to "+currentState.toString());
                    }
                }
            }
        }
    }

    /**
     * Only DISCONNECTED and AUTHENTICATED have side effects. DISCONNECTED broadcasts and, unless
     * intentDisconnect, replaces any pending ReconnectRunnable with one that runs at once.
     * AUTHENTICATED broadcasts connected and resets the backoff to 2000. Any other state only
     * updates the field.
     */
    public void setConnectionState(ConnectionState.State newState) {
        logT("setConnectionState");
        logD( "Current state:"+currentState.toString()+" new state: "+newState.toString());
        currentState = newState;
        if (ConnectionState.State.DISCONNECTED.equals(currentState)) {
            notifyConnectedState(ConnectionStatus.DISCONNECTED);
            // Removing first keeps at most one reconnect runnable pending, delayed or not.
            ThreadManager.getInstance().getXmppHandler().removeCallbacks(reconnectRunnable);
            if (!intentDisconnect) {
                ThreadManager.getInstance().getXmppHandler().post(reconnectRunnable);
            }
        } else if (ConnectionState.State.AUTHENTICATED.equals(currentState)){
            notifyConnectedState(ConnectionStatus.CONNECTED);
            reconnectTime = 2000;
        }
    }


    /**
     * DISCONNECTED is reported as serviceConnecting and CONNECTED as serviceConnected, each
     * followed by a SIP presence-change broadcast. Other statuses send nothing.
     */
    private void notifyConnectedState(ConnectionStatus connectionStatus) {
        Intent intent = new Intent();
        intent = intent.setAction("com.primo.mobile.android.app.onServiceConnectionChanged");

        String serviceStatus = null;
        if (ConnectionStatus.CONNECTED.equals(connectionStatus)) {
            serviceStatus = "serviceConnected";
        } else if (ConnectionStatus.DISCONNECTED.equals(connectionStatus)){
            serviceStatus = "serviceConnecting";
        }
        if (serviceStatus != null) {
            intent.putExtra("serviceType", "serviceXmpp");
            intent.putExtra("serviceStatus", serviceStatus);
            LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).sendBroadcast(intent);
            LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).sendBroadcast(new Intent().setAction("com.primo.mobile.android.app.onMySipPresenceChange"));
        }

    }



}
