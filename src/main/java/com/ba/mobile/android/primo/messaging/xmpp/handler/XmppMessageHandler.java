/*
 * Turns incoming XMPP data into ChatMessage2 objects and hands each one to
 * ChatMessagesManager.onChatReceived. There are four kinds of input: live chats, synced chats,
 * synced SMS and synced call records. Each builder fills the time fields, the ID and the sender
 * and recipient, using the local account username for the local side. It then sets the format,
 * plus a status of "received" or "send". The second argument to onChatReceived is false for live
 * chats, true for synced chats and call records, and the caller's isSyncChatToRoom flag for SMS.
 * Small helpers convert between usernames and JIDs and classify format strings.
 */
package com.ba.mobile.android.primo.messaging.xmpp.handler;

import com.ba.mobile.android.primo.account.AccountManager2;
import com.ba.mobile.android.primo.account.AnalyticsTracker;
import com.ba.mobile.android.primo.account.ChatMessagesManager;
import com.ba.mobile.android.primo.account.EventTracker;
import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.messaging.xmpp.connection.SmackConnection;
import com.ba.mobile.android.primo.messaging.xmpp.packet.ChatMessage2;
import com.ba.mobile.android.primo.messaging.xmpp.extension.DisplayedExtension;
import com.ba.mobile.android.primo.util2.DateTimeUtils;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;

public class XmppMessageHandler {

    /**
     * Lazily created shared instance, returned by getInstance.
     */
    private static XmppMessageHandler instance;

    private static final String TAG = "e";

    private XmppMessageHandler() {

    }

    /**
     * The method itself is synchronized on the class, so the inner lock and the second null check
     * only repeat that guard; at most one instance is ever built.
     */
    public synchronized static XmppMessageHandler getInstance() {
        if (instance == null) {
            synchronized (XmppMessageHandler.class) {
                if (instance == null) {
                    instance = new XmppMessageHandler();
                }
            }
        }
        return instance;
    }

    /**
     * Any format other than sms, chat or delete (case-insensitive) counts as call info, and so
     * does null; e.g. "SMS" gives false and "call" gives true.
     */
    public synchronized boolean isCallInfoMessage(String format) {
        return format == null || (!format.equalsIgnoreCase("sms") && !format.equalsIgnoreCase("chat") && !format.equalsIgnoreCase("delete"));
    }

    /**
     * Returns the text before the first "@", e.g. "alice@host/res" gives "alice"; a string without
     * "@" comes back whole, and null gives null.
     */
    public synchronized String getPrimoUsernameFromJID(String from) {
        if (from != null) {
            return from.split("@")[0];
        }
        return null;
    }

    /**
     * The reverse of getPrimoUsernameFromJID: appends "@" and SmackConnection's service name; null
     * stays null.
     */
    public synchronized String getJIDForPrimoUsername(String username) {
        if (username != null) {
            return username + "@" + SmackConnection.SERVICE_NAME;
        }
        return null;
    }

    /**
     * Builds an incoming message for the local user; time and timestamp are the local receive time
     * in UTC milliseconds, while userTime keeps the sender's value.
     */
    public synchronized void onChatReceived(String msg, String from, String format, String userTime, String userMsgId, String userDeleteHistory, boolean isNeedReadStatus) {
        logD("onChatReceived - body: " + msg + " to :" + from + " format:" + format);
        ChatMessage2 chatMessage = new ChatMessage2();
        chatMessage.setStatus("received");
        chatMessage.setTo(AccountManager2.getInstance().getUsername2());

        long currentUTCTime = DateTimeUtils.utcTimeMillis();
        chatMessage.setTime("" + currentUTCTime);
        chatMessage.setTimestamp(currentUTCTime);
        try {
            // Long.valueOf throws NumberFormatException for null or non-numeric text; the error is
            // logged, userTime stays unset and the message is still delivered.
            chatMessage.setUserTime(Long.valueOf(userTime));
        } catch (NumberFormatException e) {
            logError("onChatReceived", e);
        }
        chatMessage.setFrom(from);
        chatMessage.setId(userMsgId);
        chatMessage.setFormat(format);
        chatMessage.setMsg(msg);
        chatMessage.setNeedReadStatus(isNeedReadStatus);

        // The check depends on the format and body set above, so it must follow those setters;
        // only deleted-history messages carry the userDeleteHistory value.
        if (chatMessage.isDeletedHistoryMessage()) {
            chatMessage.setUserDeleteHistory(userDeleteHistory);
        }
        ChatMessagesManager.getInstance().onChatReceived(chatMessage, false);

        // Deleting history and 'is typing..' messages are not tracked
        if (!chatMessage.isDeletedHistoryMessage() && !chatMessage.isComposing()) {
            // Pings are reported as "Ping" and everything else as "IM", along with whether the
            // message shares a file and who sent it.
            AnalyticsTracker.getInstance().trackReceiveFileMessage(chatMessage.isPing() ? "Ping" : "IM", chatMessage.isFileSharing(), from);
        }

    }

    /**
     * Builds an outgoing synced message: status "send", the local user as sender, and one parsed
     * timestamp used for time, timestamp and userTime.
     */
    public synchronized void onSyncMessageReceived(String msg, String to, String format, String userTime, String userMsgId, String userDeleteHistory, boolean isNeedReadStatus) {
        logD("onSyncMessageReceived - body: " + msg + " to :" + to + " format:" + format);
        ChatMessage2 chatMessage = new ChatMessage2();
        chatMessage.setStatus("send");
        long timestamp = 0;
        try {
            timestamp = Long.valueOf(userTime);
        } catch (NumberFormatException e) {
            logError("onSyncMessageReceived", e);
        }

        // A missing, unparsable or zero userTime falls back to the current UTC time, e.g. userTime
        // "abc" gives timestamp = now.
        if (timestamp == 0) {
            timestamp = DateTimeUtils.utcTimeMillis();
        }
        chatMessage.setTime("" + timestamp);
        chatMessage.setTimestamp(timestamp);
        chatMessage.setUserTime(timestamp);
        chatMessage.setId(userMsgId);
        // With a null to, the message is addressed to the local user.
        if (to == null) {
            chatMessage.setTo(AccountManager2.getInstance().getUsername2());
        } else {
            chatMessage.setTo(to);
        }
        chatMessage.setFrom(AccountManager2.getInstance().getUsername2());

        chatMessage.setFormat(format);
        chatMessage.setMsg(msg);
        if (chatMessage.isDeletedHistoryMessage()) {
            chatMessage.setUserDeleteHistory(userDeleteHistory);
        }
        chatMessage.setNeedReadStatus(isNeedReadStatus);
        // Synced messages are passed with true and, unlike live chats, produce no analytics event.
        ChatMessagesManager.getInstance().onChatReceived(chatMessage, true);
    }


    /**
     * Unlike the chat methods this one is not synchronized; the user part of from is the peer, and
     * fromDid is used when from is null.
     */
    public void onSyncSMSChatMessageReceived(String msg, String from, String fromDid, String format, String userTime, String userMsgId, boolean isOutgoing, boolean isNeedReadStatus, boolean isSyncChatToRoom) {
        logD("onSyncSMSChatMessageReceived - body: " + msg + " to :" + from + " did :" + fromDid + " format:" + format);
        String primoNumber = getPrimoUsernameFromJID(from);
        // Flags a JID whose user part is exactly "primo"; for incoming messages the DID then
        // replaces it as sender.
        boolean primo = "primo".equals(primoNumber);
        ChatMessage2 chatMessage = new ChatMessage2();
        long timestamp = 0;
        try {
            timestamp = Long.valueOf(userTime);
        } catch (NumberFormatException e) {
            logError("onSyncSMSChatMessageReceived", e);
        }

        if (timestamp == 0) {
            timestamp = DateTimeUtils.utcTimeMillis();
        }
        chatMessage.setTime("" + timestamp);
        chatMessage.setTimestamp(timestamp);
        chatMessage.setUserTime(timestamp);
        chatMessage.setId(userMsgId);
        // Outgoing means local user to peer with status "send"; incoming means peer to local user
        // with status "received".
        if (isOutgoing) {
            chatMessage.setFrom(AccountManager2.getInstance().getUsername2());
            chatMessage.setFromDid(fromDid);
            chatMessage.setTo(primoNumber == null ? fromDid : primoNumber);
            chatMessage.setStatus("send");
        } else {
            chatMessage.setTo(AccountManager2.getInstance().getUsername2());
            chatMessage.setFrom(primoNumber == null ? fromDid : primoNumber);
            // E.g. from "primo@host" with fromDid "+123" first sets the sender to "primo" and then
            // overrides it with "+123".
            if (primo && fromDid != null) {
                chatMessage.setFrom(fromDid);
            }
            chatMessage.setFromDid(fromDid);
            chatMessage.setStatus("received");
        }

        // The format argument is not used here: SMS are always stored as text/plain with message
        // type 16.
        chatMessage.setFormat("text/plain");
        chatMessage.setMsg(msg);
        chatMessage.setMsgType(16);
        chatMessage.setNeedReadStatus(isNeedReadStatus);
        ChatMessagesManager.getInstance().onChatReceived(chatMessage, isSyncChatToRoom);
        // Only incoming messages that are not synced to a room are counted, by both trackers,
        // keyed by the sender's DID.
        if(!isOutgoing && !isSyncChatToRoom) {
            AnalyticsTracker.getInstance().trackSmsReceived(chatMessage.getFromDid());
            EventTracker.getInstance().trackMessageReceived(chatMessage.getFromDid());
        }
    }

    /**
     * direction and messageType must be non-null because equalsIgnoreCase is called on them; the
     * message type is chosen from both plus duration.
     */
    public void onSyncCallInfoMessageReceived(String from, String fromDid, String format, String userTime, String userMsgId, String messageType, String direction, int duration, String callId) {
        String primoNumber = getPrimoUsernameFromJID(from);
        ChatMessage2 chatMessage = new ChatMessage2();
        long timestamp = 0;
        try {
            timestamp = Long.valueOf(userTime);
        } catch (NumberFormatException e) {
            // Logs through LogManager directly, with the exception's message and the same codes
            // that logError uses.
            LogManager.getInstance().logWithCodeError(1, -3, TAG, e.getMessage(), e);
        }

        if (timestamp == 0) {
            timestamp = DateTimeUtils.utcTimeMillis();
        }
        chatMessage.setTime("" + timestamp);
        chatMessage.setTimestamp(timestamp);
        chatMessage.setUserTime(timestamp);
        chatMessage.setId(userMsgId);
        chatMessage.setDuration(duration);

        // Outgoing calls ignore duration: videoCall gives 3, and audioCall or pstnCall give 1. Any
        // other messageType leaves the type unset.
        if (direction.equalsIgnoreCase("outgoing")) {
            if (messageType.equalsIgnoreCase("videoCall")) {
                chatMessage.setMsgType(3);
            } else if (messageType.equalsIgnoreCase("audioCall")) {
                chatMessage.setMsgType(1);
            } else if (messageType.equalsIgnoreCase("pstnCall")) {
                chatMessage.setMsgType(1);
            }

            chatMessage.setFrom(AccountManager2.getInstance().getUsername2());
            chatMessage.setTo(primoNumber == null ? fromDid : primoNumber);
            chatMessage.setStatus("send");
        } else {
            // For incoming calls a zero duration picks a separate type: videoCall gives 5 when the
            // duration is 0 and 2 otherwise, while audioCall and pstnCall give 4 when it is 0 and
            // 0 otherwise (e.g. duration 42 gives 0).
            if (messageType.equalsIgnoreCase("videoCall")) {
                if (duration == 0) {
                    chatMessage.setMsgType(5);
                } else {
                    chatMessage.setMsgType(2);
                }
            } else if (messageType.equalsIgnoreCase("audioCall")) {
                if (duration == 0) {
                    chatMessage.setMsgType(4);
                } else {
                    chatMessage.setMsgType(0);
                }
            } else if (messageType.equalsIgnoreCase("pstnCall")) {
                if (duration == 0) {
                    chatMessage.setMsgType(4);
                } else {
                    chatMessage.setMsgType(0);
                }
            }
            chatMessage.setStatus("received");
            chatMessage.setTo(AccountManager2.getInstance().getUsername2());
            chatMessage.setFrom(primoNumber == null ? fromDid : primoNumber);
        }
        // Without a call ID, the message ID serves as the call ID.
        chatMessage.setCallId(callId != null ? callId : userMsgId);
        chatMessage.setFormat("application/call_info");
        ChatMessagesManager.getInstance().onChatReceived(chatMessage, true);
    }


    /**
     * Read receipts are forwarded unchanged to ChatMessagesManager.
     */
    public void onChatDisplayedReceived(DisplayedExtension displayed) {
        ChatMessagesManager.getInstance().onReadReceived(displayed);
    }

    public boolean isComposing(ExtensionElement extension)
    {
        // Null gives false; any other argument is cast to ChatStateExtension, so callers must pass
        // that type or null.
        return ( extension != null && ((ChatStateExtension)extension).getChatState().equals(ChatState.composing));

    }


    /**
     * Debug entries and errors both go to LogManager with this class's TAG and fixed codes.
     */
    private void logD(String message) {

        LogManager.getInstance().logEntry(3, -3, TAG, message);
    }

    private void logError(String message, Exception e) {
        LogManager.getInstance().logWithCodeError(1, -3, TAG, message, e);
    }
}
