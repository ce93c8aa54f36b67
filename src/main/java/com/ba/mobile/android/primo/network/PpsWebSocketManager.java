/*
 * Keeps a websocket to the PPS server using a JSON protocol: it numbers outgoing messages and
 * resends them until acked, acks incoming sequenced messages and drops repeats, and dispatches the
 * rest to a PpsListener by type. Construction picks a random clientId and a nonzero sessionNonce,
 * builds the endpoint and starts a tick loop on the PPS handler that reposts itself every 5 s;
 * scheduleConnect then opens the socket, and register sends the registration. Outgoing commands go
 * through enqueueMessage, which stamps wcw_id and a wcw_seq from the shared seq counter and queues
 * them; each tick prunes the queue, resends it and runs the ping check. Incoming text goes through
 * processMessage, which acks it, checks its seq against lastAckSeq, consumes wcw_ack replies by
 * popping the queue head, and sends everything else to the listener. The connected and connecting
 * flags are shared between connect, the socket callbacks, disconnect and the bye-ack path.
 */
package com.ba.mobile.android.primo.network;

import android.content.Context;
import android.os.Looper;
import android.util.Pair;

import com.ba.mobile.android.primo.ThreadManager;
import com.ba.mobile.android.primo.account.AccountManager2;
import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.api.server.message.ServerMessage;
import com.ba.mobile.android.primo.api.gcm.GcmRegistrationManager;
import com.ba.mobile.android.primo.api.gcm.notifications.NotificationPayload;
import com.ba.mobile.android.primo.api.pps.messages.AcknowledgeMessage;
import com.ba.mobile.android.primo.api.pps.messages.ByeMessage;
import com.ba.mobile.android.primo.api.pps.messages.MessageDTO;
import com.ba.mobile.android.primo.api.pps.messages.PingMessage;
import com.ba.mobile.android.primo.api.pps.messages.ResponseMessage;
import com.ba.mobile.android.primo.api.pps.payload.CallNotification;
import com.ba.mobile.android.primo.api.pps.payload.ChatNotification;
import com.ba.mobile.android.primo.api.pps.payload.LogEvent;
import com.ba.mobile.android.primo.api.pps.payload.MissedCallNotification;
import com.ba.mobile.android.primo.api.pps.payload.PpsStatusEvent;
import com.ba.mobile.android.primo.api.pps.payload.RegisterMessage;
import com.ba.mobile.android.primo.api.push.DeviceInfo;
import com.ba.mobile.android.primo.callback.SuccessErrorCallback;
import com.ba.mobile.android.primo.util2.NetworkUtils;
import com.ba.mobile.android.primo.util2.SipAddressUtils;
import com.ba.mobile.android.primo.view.UserAssignedReceiver;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.tavendo.autobahn.WebSocketConnection;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * PPS WEB SOCKET WITH JSON PROTOCOL
 */
public class PpsWebSocketManager extends UserAssignedReceiver implements
        SuccessErrorCallback {
    /**
     * Tag passed to every LogManager call from this class.
     */
    private static final String LOG_TAG = "" + PpsWebSocketManager.class.getSimpleName();
    private final PpsListener listener;

    /**
     * Replaced on every connect and set to null only when a queued bye is acked; the close
     * callback compares against it to ignore closes of an older socket.
     */
    private WebSocketConnection socket;

    /**
     * Next outgoing sequence number, shared by queued messages, pings, register and bye; starting
     * at 1 keeps it apart from the 0 used for file and fack messages and for no pending ping.
     */
    private long seq = 1;
    /**
     * Nonce of the current session.
     */
    private int sessionNonce = 0;
    /**
     * Reset to 0 on each connect and on open, so on a new socket any positive incoming seq is
     * accepted at first.
     */
    private long lastAckSeq = 0; // last sequence number received from the server

    /**
     * Time in ms of the last ping round; starting at 0 makes the first tick start a round.
     */
    private long lastPingCheck = 0;

    /**
     * Seq of the ping still awaiting its ack, or 0 when none is outstanding; handleAck clears it
     * when a matching wcw_ack arrives.
     */
    private long pendingPingSeq = 0;

    /**
     * Sent but unacked messages in ascending seq order; enqueueMessage appends, tick resends and
     * prunes, and removeAckedMessage pops from the head.
     */
    private final LinkedList<MessageDTO> messageQueue;
    /**
     * Random value from 0 up to Integer.MAX_VALUE - 1, sent as wcw_id and passed to most listener
     * callbacks.
     */
    private final int clientId;
    private Context context;
    private ServerEndpoint endpoint;

    /**
     * Set on open and cleared on close, on disconnect and when a bye is acked; gates direct sends
     * and pings, but not queue resends.
     */
    private boolean connected = false;
    /**
     * Keeps connect from overlapping itself; cleared on open, on close, on every failure path,
     * when offline and in initEndpoint.
     */
    private boolean connecting = false;

    public PpsWebSocketManager(PpsListener listener, Context context) {
        this.context = context;
        this.listener = listener;
        messageQueue = new LinkedList<>();
        clientId = (int) Math.floor(Math.random() * Integer.MAX_VALUE);

        // Math.random can make the product floor to 0, so the draw repeats until sessionNonce is
        // nonzero.
        while (sessionNonce == 0) {
            sessionNonce = (int) Math.floor(Math.random() * Integer.MAX_VALUE);
        }

        // Builds the endpoint from the current username and starts the 5 s tick loop, so resends
        // and pings run from construction onward.
        initEndpoint();

        // Subscribes through UserAssignedReceiver; onUserAssigned below handles the event.
        registerUserAssignedReceiver();
    }


    /**
     * Runs connect on the PPS handler rather than on the caller's thread; onSuccess uses it as
     * well.
     */
    public void scheduleConnect() {
        ThreadManager.getInstance().getPpsWsHandler().post(
                new Runnable() {
                    @Override
                    public void run() {
                        connect();

                    }
                });
    }


    /**
     * Returns at once while an attempt is in flight. Otherwise it disconnects any old socket,
     * opens a new one with the ppssync subprotocol and the PPS token as an Authorization pair, and
     * leaves connecting true until onOpen, onClose or a caught failure clears it.
     */
    private void connect() {
        if (connecting) {
            return;
        }
        connecting = true;

        // initEndpoint resets connecting to false, so this early return leaves no attempt marked
        // in flight, but nothing connects until connect is called again.
        if (endpoint == null) {
            initEndpoint();
            return;
        }

        logInfo("Connecting WebSocket to: " + endpoint.url);

        // When offline the attempt only clears connecting and logs; no retry is scheduled here.
        if (NetworkUtils.isNetworkConnected()) {
            try {
                // The old socket is disconnected first; its later onClose is ignored because
                // socket no longer points at it.
                if (socket != null) {
                    try {
                        logInfo("WebSocket exist, disconnecting");
                        socket.disconnect();
                    } catch (Exception e1) {
                        logInfo("WebSocket error disconnecting existing socket");
                    }
                }
                logInfo("WebSocket creating new connection");
                logInfo("connectPPS: works on Main thread = " + (Looper.myLooper() == Looper.getMainLooper()));


                socket = new WebSocketConnection();
                // Captured so the close callback can tell whether its socket is still the current
                // one.
                final WebSocketConnection current = socket;
                // Reset so that sequenced messages on the new socket are compared only with seqs
                // seen on that socket.
                lastAckSeq = 0;

                List<Pair> cookies = new ArrayList<>();
                cookies.add(new Pair<String, String>("Authorization", AccountManager2.getInstance().getPpsToken()));

                // Parsing through URI makes a malformed endpoint.url fail with URISyntaxException,
                // and the URI's text form is what gets passed on.
                socket.connect(String.valueOf(new URI(endpoint.url)), new String[]{"ppssync"}, new de.tavendo.autobahn.WebSocket.ConnectionHandler() {
                    @Override
                    public void onOpen() {
                        connecting = false;
                        logInfo("WebSocket connection opened to: " + endpoint.url);
                        connected = true;
                        lastAckSeq = 0;
                        listener.onSocketOpened(clientId);
                    }

                    @Override
                    public void onClose(int code, String reason) {
                        // A close from a socket that connect has since replaced must not clear the
                        // flags of the new one or reach the listener.
                        if (socket != current) {
                            logInfo("WS closed for a replaced socket. Code: " + code + ". Reason: " + reason);
                            return;
                        }
                        connecting = false;
                        logInfo("WS closed. Code: " + code + ". Reason: " + reason);
                        int closeCode = mapCloseCode(code, reason);

                        connected = false;
                        listener.onSocketClosed(clientId, closeCode);
                    }

                    @Override
                    public void onTextMessage(String s) {
                        // Every incoming text frame is logged at level 4 and processed, and its
                        // raw text then goes to onMessage whatever processMessage decided, acks
                        // and repeats included.
                        logError("PPS_WSS->C: " + s + " wcw_id " + clientId);
                        processMessage(s);
                        listener.onMessage(s, clientId);
                    }

                    // Raw and binary frames are only logged and are never processed or passed to
                    // the listener.
                    @Override
                    public void onRawTextMessage(byte[] bytes) {
                        logError("PPS_WSS->C: (RAW)" + Arrays.toString(bytes));
                    }

                    @Override
                    public void onBinaryMessage(byte[] bytes) {
                        logError("PPS_WSS->C: (BINARY)" + Arrays.toString(bytes));
                    }


                }, new de.tavendo.autobahn.WebSocketOptions(), cookies);


            } catch (URISyntaxException e1) {
                // Each failure path clears connecting so a later connect can try again, and
                // reports through reportError, which calls onServerError with -2.
                connecting = false;
                reportError("URI error: ", e1);
            } catch (de.tavendo.autobahn.WebSocketException f) {
                connecting = false;
                reportError("WebSocket connection error", f);
            } catch (Exception e2) {
                connecting = false;
                reportError("WebSocket exception:", e2);
            } catch (OutOfMemoryError e3) {
                connecting = false;
                // An Error is not an Exception, so only its message text is logged and null is
                // passed as the exception.
                reportError("WebSocket OutOfMemoryError exception: " + e3.getMessage(), null);
            }


        } else {
            connecting = false;
            logInfo("We do not have internet and try to connect");
        }
    }

    /**
     * Only close code 6 is changed: a reason containing 401 gives 401, otherwise one containing
     * 403 gives 403. For example, code 6 with reason "HTTP 403" gives 403, code 6 with a reason
     * that holds both numbers gives 401, and code 1000 comes back unchanged.
     */
    private int mapCloseCode(int code, String reason) {
        int codeToReturn = code;
        if (code == 6) {
            if (reason != null && !reason.isEmpty()) {
                if (reason.contains("401")) {
                    codeToReturn = 401;
                } else if (reason.contains("403")) {
                    codeToReturn = 403;
                }
            }
        }
        return codeToReturn;
    }

    /**
     * The username check runs at once with this manager as callback, and a null result reports an
     * error and stops. The message is built later on the PPS handler and sent through
     * sendPpsMessage, which posts again, so it goes out only if connected by then.
     */
    public void register() {

        if (AccountManager2.getInstance().resolveUsername(this, true) == null) {
            reportError("Call WebSocket register() without setting client ID", null);
            return;
        }

        ThreadManager.getInstance().getPpsWsHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    String registrationId = GcmRegistrationManager.getInstance().getRegistrationId();

                    // seq is read as text here and is not advanced.
                    RegisterMessage message =
                            new RegisterMessage(AccountManager2.getInstance().getUsername2(),
                                    "" + clientId,
                                    "" + seq,
                                    registrationId,
                                    "",
                                    AccountManager2.getInstance().getResponse().getMsisdn(),
                                    DeviceInfo.getClientId(), AccountManager2.getInstance().getDid2());
                    sendPpsMessage(message);
                    // A null or empty registration id is still sent, and saveRegistrationId(null)
                    // is then called.
                    if (registrationId == null || registrationId.isEmpty()) {

                        GcmRegistrationManager.getInstance().saveRegistrationId(null);
                    }
                } catch (Exception e) {
                    reportError("WebSocket register JSON error: ", e);
                }
            }
        });

    }

    /**
     * On the PPS handler, sends a bye outside the queue, clears connected and closes the socket.
     * With a null socket the send throws, which is caught and reported, and onSocketClosed still
     * follows.
     */
    public void disconnect() {

        ThreadManager.getInstance().getPpsWsHandler().post(new Runnable() {
            @Override
            public void run() {
                logInfo("Disonnect WebSocket. ");
                ByeMessage bye = new ByeMessage();
                try {
                    JSONObject json = bye.makeJsonObject();
                    json.put("wcw_id", "" + clientId);
                    // seq advances here, but the bye is not queued, so no ack is tracked for it.
                    json.put("wcw_seq", "" + seq++);

                    socket.sendTextMessage(json.toString());
                    logInfo("sent bye message: " + json.toString());

                    connected = false;
                    socket.disconnect();
                } catch (JSONException e) {
                    reportError("WebSocket json exception: ", e);
                } catch (Exception e) {
                    reportError("WebSocket disconnect exception: ", e);
                }
                // Reported with 1000 whether or not the send worked; the socket's own onClose may
                // report again, since socket still points at it.
                listener.onSocketClosed(clientId, 1000);
            }
        });

    }


    /**
     * The synchronized method only posts; the work runs later on the PPS handler. Null or empty
     * JSON is ignored, and the caller's JSONObject is modified in place with wcw_id and wcw_seq.
     */
    public synchronized void enqueueMessage(final JSONObject json, final NotificationPayload payload) {

        ThreadManager.getInstance().getPpsWsHandler().post(new Runnable() {
            @Override

            public void run() {
                try {
                    if (json != null && json.length() > 0) {

                        String type = json.optString("type");
                        json.put("wcw_id", "" + clientId);


                        // file and fack messages skip the queue: they get wcw_seq 0, are sent once
                        // if connected and otherwise lost, and are never resent.
                        if (type != null && (type.equals("file") || type.equals("fack"))) {
                            json.put("wcw_seq", "0");
                            if (connected) {
                                sendWithPrefix(json.toString(), "Direct Sending message: ");
                            }
                        } else {

                            json.put("wcw_seq", "" + seq);

                            // Queued messages are not sent here; the next tick, up to 5 s later,
                            // sends them through resendAll.
                            synchronized (messageQueue) {
                                long currentTime = new Date().getTime();
                                logInfo("Putting message in queue: " + json.toString());
                                // seq++ yields the value already written to wcw_seq, so the
                                // entry's seq matches the number the server acks, which
                                // removeAckedMessage compares against.
                                messageQueue.add(new MessageDTO(seq++, json, currentTime - 1, payload));
                            }
                        }
                    }


                } catch (Exception e) {
                    reportError("WebSocket sendMessage error: ", e);
                }
            }
        });
    }


    /**
     * Builds the JSON from the command and queues it with the command attached; a failure in
     * makeJsonObject is reported instead of thrown.
     */
    public void executeCommand(NotificationPayload command) {
        try {
            enqueueMessage(command.makeJsonObject(), command);
        } catch (Exception e) {
            reportError("executeCommand, json exception with message: ", e);
        }
    }


    /**
     * Log events carry no wcw fields and are not queued. They are sent only when the socket exists
     * is connected, and are otherwise dropped.
     */
    public void sendPpsMessage(final LogEvent event) {
        // The socket is checked when the runnable runs on the handler, not when the call is made.
        ThreadManager.getInstance().getPpsWsHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (socket != null && socket.isConnected()) {
                        if (event != null) {
                            socket.sendTextMessage(event.makeJsonObject().toString());
                        }

                    }
                } catch (Exception e) {
                    reportError("error sending socket message", e);
                }
            }
        });
    }


    /**
     * Sends the payload at once, outside the queue, like the file and fack types in
     * enqueueMessage, so the register message keeps the seq it was built with. It is dropped while
     * not connected.
     */
    public void sendPpsMessage(final NotificationPayload payload) {
        ThreadManager.getInstance().getPpsWsHandler().post(new Runnable() {
            @Override
            public void run() {
                JSONObject json = payload.makeJsonObject();
                // Unlike enqueueMessage, no wcw_id or wcw_seq is added here.
                if (connected && json != null) {
                    sendWithPrefix(json.toString(), "Direct Sending message: ");
                }
            }
        });
    }


    /**
     * Low-level send used by queued, direct, ping and ack messages. It skips a null socket or
     * message and sends without checking connected; send exceptions are reported, not thrown, and
     * pfx only changes the log line.
     */
    private void sendWithPrefix(String message, String pfx) {
        try {
            if (socket != null && message != null) {
                socket.sendTextMessage(message);
                logInfo("C->PPS_WSS: " + (pfx == null ? "" : pfx) + message);
            }
        } catch (Exception e) {
            reportError("error sending socket message", e);
        }
    }


    /**
     * Runs every 5 s on the PPS handler: prunes entries older than 30 s, may resend the whole
     * queue, and then runs the ping check.
     */
    private void tick() {
        removeStaleMessages();

        // resend the whole queue if any message was never resent or was last sent more than 1 sec ago
        long currentTime = new Date().getTime();

        boolean doResendAll = false;
        for (int i = 0; i < messageQueue.size(); i++) {
            MessageDTO dto = messageQueue.get(i);
            // Either test is enough. Ticks run 5000 ms apart, so an entry resent on the previous
            // tick is about 5000 ms old here, which is over 1000, and any such entry triggers a
            // full resend.
            if ((dto.getTime() == dto.getFirstSentTime() && dto.getTime() != currentTime)
                    || (currentTime - dto.getTime()) > 1000) {
                doResendAll = true;
                break;
            }
        }

        if (doResendAll) {
            // One qualifying entry resends the whole queue in order, so the server sees seqs in
            // ascending order.
            resendAll(currentTime);
        }

        // perform ping check
        pingCheck(currentTime);
    }

    /**
     * Stamps each entry with currentMillis before sending. An entry counts as a retransmission
     * once its time differs from its first sent time, which only changes the log prefix; AGE is
     * the time since first send, for example 5000 ms for an entry first sent at 10000 and resent
     * at 15000.
     */
    private void resendAll(long currentMillis) {
        for (int i = 0; i < messageQueue.size(); i++) {
            MessageDTO dto = messageQueue.get(i);
            long timeFromStart = currentMillis - dto.getFirstSentTime();
            boolean retransmit = dto.getTime() != dto.getFirstSentTime();
            dto.setTime(currentMillis);

            // Escaped forward slashes in the entry's text are changed back to "/" before sending.
            sendWithPrefix(dto.toString().replace("\\/", "/"), (retransmit ? "RESENDING " : "") + "AGE = " + timeFromStart + "ms, MSG=");// unescape forward slashes
        }
    }

    /**
     * Walks backwards so removing by index does not skip the next entry. Entries first sent more
     * than 30000 ms ago are dropped with only a log line and no listener callback; for example,
     * one first sent at 1000 goes at the first check at 31001 or later.
     */
    private void removeStaleMessages() {
        long currentTime = new Date().getTime();
        for (int i = messageQueue.size() - 1; i >= 0; i--) {
            MessageDTO dto = messageQueue.get(i);
            if (currentTime - dto.getFirstSentTime() > 30000) {
                logInfo("Removed from resend queue, too old: " + dto);
                messageQueue.remove(i);
            }
        }
    }

    /**
     * At most one round per 300000 ms. If the previous ping is still unacked at the next round,
     * disconnect() is called on the socket and "Ping missed" is reported with clientID 0. No new ping goes
     * out in that round, and the cleared pendingPingSeq lets the following round ping again.
     */
    private void pingCheck(long currentMillis) {
        try {
            if (currentMillis - lastPingCheck > 300000) {  // ping every 5 minutes
                lastPingCheck = currentMillis;

                if (pendingPingSeq > 0) {
                    pendingPingSeq = 0;
                    if (socket != null) {
                        logInfo("Ping missed, reconnecting.... ");
                        socket.disconnect();
                        listener.onServerError("Ping missed", 0);
                    }
                } else if (connected) {
                    // seq++ yields the seq the ping carried, which is kept in pendingPingSeq for
                    // handleAck to match.
                    PingMessage ping = new PingMessage("" + clientId, "" + seq, "true");
                    sendWithPrefix(new GsonBuilder().create().toJson(ping), "Ping: ");
                    pendingPingSeq = seq++;
                }
            }
        } catch (Exception e) {
            reportError("Ping error: ", e);
        }
    }


    /**
     * Parses the text into a ResponseMessage, normalizes its addresses and stamps clientId.
     * processSequence then acks it and drops repeats, handleAck consumes ack replies, and only the
     * rest is dispatched by type, reparsing the raw text into a type-specific class. Any
     * exception, including a non-numeric seq, is reported along with the full message text.
     */
    private void processMessage(String msg) {
        try {

            logInfo("processMessage on Main thread = " + (Looper.myLooper() == Looper.getMainLooper()));


            ResponseMessage responseMessage = new Gson().fromJson(msg, ResponseMessage.class);
            SipAddressUtils.normalizeMessageAddresses(responseMessage);
            responseMessage.setWcw_id(clientId);

            // A repeated or older sequenced message has already been acked, but it is not
            // dispatched.
            if (processSequence(responseMessage)) return;

            // A message carrying wcw_ack is only an acknowledgement and its type is never
            // dispatched.
            if (handleAck(responseMessage, msg)) {
                return;
            }

            String messageType = responseMessage.getType();

            // A message with no type is dropped once the sequence and ack steps are done.
            if (messageType != null) {
                switch (messageType) {

                    case "chat":
                        logInfo("Received chat notification through websocket");
                        ChatNotification chatNotification = new Gson().fromJson(msg, ChatNotification.class);
                        listener.onChat(chatNotification, clientId);
                        break;

                    case "call":
                        logInfo("Received call notification through websocket");
                        CallNotification callNotification = new Gson().fromJson(msg, CallNotification.class);
                        listener.onCall(callNotification, clientId);
                        break;

                    // SMS is parsed as a ChatNotification and delivered through onChat, the same
                    // as chat.
                    case "sms":
                        logInfo("Received SMS notification through websocket");
                        ChatNotification smsNotification = new Gson().fromJson(msg, ChatNotification.class);
                        listener.onChat(smsNotification, clientId);
                        break;

                    case "adb_sync":
                        logInfo("Received address book sync notification through websocket");
                        ServerMessage serverMessage = new Gson().fromJson(msg, ServerMessage.class);
                        listener.onAddressBookSync(serverMessage, clientId);
                        break;
                    case "success_refferal": {
                        logInfo("Received success referral sync notification through websocket");
                        PpsStatusEvent event = new Gson().fromJson(msg, PpsStatusEvent.class);
                        listener.onSuccessReferral(event, clientId);
                        break;
                    }
                    case "reregister": {
                        // register posts its work, so registration happens later on the PPS
                        // handler.
                        register();
                        break;
                    }

                    case "welcome":
                        listener.onWelcome();
                        break;

                    case "missed_call":
                        logInfo("Received missed call notification through websocket");
                        MissedCallNotification missedCallNotification = new Gson().fromJson(msg, MissedCallNotification.class);
                        listener.onMissedCall(missedCallNotification, clientId);
                        break;

                    case "debug_start":
                        // The msg field is passed to LogManager.enable as given.
                        LogManager.getInstance().enable(responseMessage.getMsg());
                        break;

                    case "debug_stop":
                        LogManager.getInstance().disable();
                        break;


                    default:
                        // Only the msg field, not the raw text, goes to the listener for an
                        // unrecognised type.
                        listener.onUnknownMessage(responseMessage.getMsg());
                }
            }


        } catch (Exception e) {
            reportError("Incoming WebSocket message JSON parsing error. Message: " + msg, e);
        }
    }

    /**
     * Returns true when the message should be dropped. Every sequenced message is acked first,
     * echoing wcw_server_rand when present, so repeats are acked too; it is then dropped unless
     * its seq exceeds lastAckSeq. With lastAckSeq 5, seq 5 or 3 is acked and skipped, seq 6 is
     * accepted and lastAckSeq becomes 6, and a jump to 9 is also accepted.
     */
    private boolean processSequence(final ResponseMessage responseMessage) {

        String wcw_seq = responseMessage.getWcw_seq();
        if (wcw_seq != null && wcw_seq.length() > 0) {// Command is a sequenced command
            // Acknowledge the command
            String wcw_server_rand = responseMessage.getWcw_server_rand();
            AcknowledgeMessage acknowledge = null;

            if (wcw_server_rand != null && wcw_server_rand.length() > 0) {
                acknowledge = new AcknowledgeMessage("" + clientId, responseMessage.getWcw_seq(), wcw_server_rand);
            } else {
                acknowledge = new AcknowledgeMessage("" + clientId, responseMessage.getWcw_seq());
            }
            sendWithPrefix(new GsonBuilder().create().toJson(acknowledge), "(ACK)");

            // Update the last seq number received
            if (lastAckSeq >= ((Long) Long.valueOf(wcw_seq))) {
                // this command's seq number is not higher than a previously received one, skip it
                return true;
            }
            lastAckSeq = Long.valueOf(wcw_seq);

        }
        return false;
    }


    /**
     * Returns true for any message that carries wcw_ack. An ack without wcw_pong prunes the queue
     * through removeAckedMessage, while one with wcw_pong leaves it alone; either kind clears
     * pendingPingSeq when its seq matches the outstanding ping.
     */
    private boolean handleAck(final ResponseMessage responseMessage, String msg) {
        String wcw_ack = responseMessage.getWcw_ack();
        if (wcw_ack != null && !wcw_ack.isEmpty()) {
            long ack_seq = Long.valueOf(wcw_ack);


            String wcw_pong = responseMessage.getWcw_pong();
            if (wcw_pong == null || wcw_pong.isEmpty()) {
                removeAckedMessage(ack_seq, msg);
            }

            if (ack_seq == pendingPingSeq) {
                pendingPingSeq = 0;
                logInfo("Ping acknowledged: wcw_seq-" + ack_seq);
            }
            return true;
        }
        return false;
    }


    /**
     * Acks are treated as in order: every head entry below ack_seq is discarded with a log line,
     * then the head is popped only if its seq equals ack_seq. With queue 4, 5, 6, an ack of 5
     * drops 4 and pops 5, leaving 6; an ack of 3 changes nothing, and an ack of 9 empties the
     * queue.
     */
    private void removeAckedMessage(long ack_seq, String msg) {
        while (!messageQueue.isEmpty() && messageQueue.get(0).getSeq() < ack_seq) {
            logInfo("Error, unexpected ack number received: " + ack_seq + ", expected: " + messageQueue.get(0).getSeq());
            messageQueue.pollFirst();
        }

        if (!messageQueue.isEmpty()) {
            MessageDTO dto = messageQueue.get(0);
            if (dto.getSeq() == ack_seq) {// the ack matches the head of the queue
                logInfo("PPS_WSS->C: : " + msg);
                long currentTime = new Date().getTime();

                // An ack more than 2000 ms after the entry's last send only logs a warning; the
                // entry is still removed.
                if (currentTime - dto.getTime() > 2000) {
                    logInfo("Warning: ack received for seq " + dto.getSeq() + " came after " + (currentTime - dto.getTime()) + " msec");
                }


                // Applies only to a bye that went through the queue. Setting socket to null makes
                // isSocketOpen false, and that socket's later onClose sees a replaced socket and
                // is ignored, so the listener gets no onSocketClosed from it.
                if (dto.getJson().optString("type") != null &&
                        dto.getJson().optString("type").equals("bye")) {
                    pendingPingSeq = 0;
                    connected = false;
                    socket.disconnect();
                    socket = null;
                }

                messageQueue.pollFirst();
            }
        }
    }

    private void initEndpoint() {
        // Uses a fixed wss host passed through ServerHost.rewrite, with the stripped username as
        // the token.
        endpoint = new ServerEndpoint(com.ba.mobile.android.primo.api.ServerHost.rewrite("wss://ws.messaging.example"), SipAddressUtils.stripAddress(AccountManager2.getInstance().getUsername2()));

        connecting = false;

        // The listener gets each newly built endpoint.
        listener.onEndpoint(endpoint, clientId);

        // run the resend/ping check every 5 seconds
        ThreadManager.getInstance().getPpsWsHandler().post(new Runnable() {
            @Override
            public void run() {

                    tick();
                    ThreadManager.getInstance().getPpsWsHandler().postDelayed(this, 5000);

            }
        });
    }


    public boolean isSocketOpen() {
        // Asks the socket object rather than the connected flag, so the two can differ, for
        // example after a missed-ping disconnect and before its onClose.
        return socket != null && socket.isConnected() && !socket.isClosing() && !socket.isClosed();
    }

    public boolean isConnecting() {
        return connecting;
    }

    /*
    Internal exception catching and handling
     */
    private void log(int level, String message) {
        // Level 4 is used for errors and 3 for info, and every entry from this class passes -2 as
        // the second argument.
        LogManager.getInstance().logEntry(level, -2, LOG_TAG, message);
    }

    private void logError(String errorMessage) {
        log(4, errorMessage);
    }

    private void logInfo(String info) {
        log(3, info);
    }

    private void logFailure(String message, Exception e) {
        LogManager.getInstance().logWithCodeError(1, -2, LOG_TAG, message, e);
    }

    /**
     * Logs the failure and always passes the text to onServerError with -2, not clientId; a null
     * exception is passed on to logWithCodeError as it is.
     */
    private void reportError(String errorMessage, Exception e) {
        logFailure(errorMessage, e);
        listener.onServerError(errorMessage, -2);
    }


    @Override
    public void onSuccess(boolean message) {
        if (message) {
            scheduleConnect();
        }
    }

    @Override
    public void onError(String error) {
        // Only logs; no retry follows.
        logInfo("We try to connect on web socket but we do not have username and get false on callback message is :" + error);
    }

    @Override
    protected void onUserAssigned() {
        if (isSocketOpen()) {
            register();
            logInfo("Receive reRegisterOnWebSocket ");
        }
    }
}
