/*
 * Fetches archived chat history from the server with a MAM query and turns the forwarded results
 * into ChatMessage2 objects and read markers. The constructor builds the first query. execute
 * registers HistoryListener and posts the send to the XMPP handler thread. The listener passes
 * each forwarded stanza through processForwarded into the messages and readHistory buffers. When a
 * fin stanza arrives, the buffered page goes to the HistoryCallback; in multi-page mode an
 * incomplete result replaces stanza with a next-page query and calls execute again, while
 * lastMessageTime keeps the newest delay stamp seen across pages.
 */
package com.ba.mobile.android.primo.messaging.xmpp.handler;

import com.ba.mobile.android.primo.ThreadManager;
import com.ba.mobile.android.primo.account.AccountManager2;
import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.api.push.DeviceInfo;
import com.ba.mobile.android.primo.api.push.ProfileMimeTypes;
import com.ba.mobile.android.primo.messaging.xmpp.extension.DisplayedExtension;
import com.ba.mobile.android.primo.messaging.xmpp.extension.MessageFormatExtension;
import com.ba.mobile.android.primo.messaging.xmpp.packet.ChatMessage2;
import com.ba.mobile.android.primo.messaging.xmpp.packet.DataFormElement;
import com.ba.mobile.android.primo.messaging.xmpp.packet.FormField;
import com.ba.mobile.android.primo.messaging.xmpp.packet.MamFinElement;
import com.ba.mobile.android.primo.messaging.xmpp.packet.MamQueryIQ;
import com.ba.mobile.android.primo.messaging.xmpp.packet.MessageSyncResult;
import com.ba.mobile.android.primo.messaging.xmpp.packet.RsmSetElement;
import com.ba.mobile.android.primo.prefs.UserPreferences;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.OrFilter;
import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.forward.packet.Forwarded;
import org.jivesoftware.smackx.rsm.packet.RSMSet;
import org.jxmpp.util.XmppDateTime;

public class FetchHistoryTask implements ChatEntity {

    private static final String TAG = "b";
    private HistoryCallback callback;
    /**
     * Query currently being sent; the listener replaces it with a next-page query before calling
     * execute again, and it casts it to MamQueryIQ to do so.
     */
    private IQ stanza;
    private HistoryListener fetchListener;
    private XMPPTCPConnection mConnection;
    /**
     * Buffers for the current page; they are cleared after an intermediate page is delivered.
     */
    private final ArrayList<ChatMessage2> messages = new ArrayList<>();
    private final ArrayList<DisplayedExtension> readHistory = new ArrayList<>();
    /**
     * When true, the first fin ends the task, however complete the server says the result is.
     */
    private boolean onePage;
    /**
     * Largest delay stamp in epoch ms seen so far, starting at 0; it is never reset between pages,
     * so each delivered result carries the running maximum.
     */
    private long lastMessageTime;

    /**
     * Only builds the first query, with an empty after-id; nothing is sent until execute is
     * called.
     */
    public FetchHistoryTask(String jidWith, Long startTime, Long endTime, Integer limit, boolean onePage, HistoryCallback callback) {
        stanza = makeGetHistoryMessageFor(jidWith, startTime, endTime, limit, "");
        this.onePage = onePage;
        this.callback = callback;
        fetchListener = new HistoryListener();
        listenerAdded = false;
    }

    /**
     * Read by execute before it registers the listener.
     */
    private volatile boolean listenerAdded;

    /**
     * Synchronized because the listener calls it again for each follow-up page; the stored
     * connection is used for that re-entry and for removing the listener.
     */
    public synchronized void execute(final XMPPTCPConnection connection) {
        mConnection = connection;
        if (!listenerAdded) {
            // The listener is registered before the query is posted, so results that arrive
            // quickly are not missed. It accepts MAM fin stanzas and any stanza carrying a
            // forwarded extension, in the order they arrive, so a page's fin comes after its results.
            mConnection.addSyncStanzaListener(fetchListener, new OrFilter(
                    new StanzaExtensionFilter("fin", "urn:xmpp:mam:0"),
                    new StanzaExtensionFilter(Forwarded.ELEMENT, Forwarded.NAMESPACE)));
        }

        // The wait and the send run on the XMPP handler thread, so the caller does not block on
        // the authentication loop below.
        ThreadManager.getInstance().getXmppHandler().post(new Runnable() {
            @Override
            public void run() {
                // wait until the connection is authenticated before sending the query
                while (!connection.isAuthenticated()) {
                    try {
                        LogManager.getInstance().logEntry(3, -3, TAG, "execute: sleep thread");
                        Thread.currentThread();
                        Thread.sleep(2000L);
                    } catch (InterruptedException e) {
                        // An interrupt is only logged; the loop keeps polling every two seconds
                        // until the connection is authenticated.
                        LogManager.getInstance().logWithCodeError(1, -3, TAG, "execute", e);
                    }
                }
                try {
                    connection.sendStanza(stanza);
                } catch (Exception error) {
                    // A failed send reports a null result with completed true and drops the
                    // listener, which ends the task.
                    callback.onFinished(null, true);
                    connection.removeSyncStanzaListener(fetchListener);
                }
            }

        });
    }

    /**
     * Runs for each stanza passing the filter; because the filter admits only fin and forwarded
     * stanzas, a Message without a forwarded extension that reaches the else branch is a fin.
     */
    private class HistoryListener implements StanzaListener {
        @Override
        public synchronized void processPacket(Stanza packet) {
            if (packet instanceof Message) {
                Forwarded forwarded = (Forwarded) packet.getExtension(Forwarded.NAMESPACE);
                if (forwarded != null) {
                    processForwarded(forwarded);
                    return;
                } else {
                    // In one-page mode the fin skips this branch and falls to the final else,
                    // which ends the task even when the server reports more results.
                    if (!onePage && packet.hasExtension("fin", "urn:xmpp:mam:0")) {
                        MamFinElement finElement = packet.getExtension("fin", "urn:xmpp:mam:0");
                        if (finElement != null) {
                            // Any fin marks the first history fetch as done, before paging is
                            // decided.
                            UserPreferences.getInstance().setFirstTimeFetchHistory(true);
                            if (!finElement.isComplete()) {
                                RSMSet set = finElement.getRsmSet();
                                if (set != null) {
                                    if (set.getFirst() != null) {
                                        // request the next page, starting from the first id of this result set
                                        MamQueryIQ previousQuery = ((MamQueryIQ) stanza);
                                        RsmSetElement oldSet = previousQuery.getSetMessage();
                                        RsmSetElement newSetElement = new RsmSetElement(oldSet.getMax(), set.getFirst());
                                        stanza = new MamQueryIQ(newSetElement, previousQuery.getxMessage());
                                        // Copies go to the callback because the buffers are
                                        // cleared right after; handing over the live lists would
                                        // leave the receiver with empty results.
                                        ArrayList<ChatMessage2> messageArrayList = new ArrayList<>(messages);
                                        ArrayList<DisplayedExtension> statusArrayList = new ArrayList<>(readHistory);
                                        callback.onFinished(new MessageSyncResult(messageArrayList, statusArrayList, lastMessageTime), false);
                                        messages.clear();
                                        readHistory.clear();
                                        // Sends the next-page query; lastMessageTime is not
                                        // cleared, so it keeps growing across pages.
                                        execute(mConnection);
                                    }
                                } else {
                                    // An incomplete fin without an RSM set gives nothing to page
                                    // from, so it is treated as the last page.
                                    callback.onFinished(new MessageSyncResult(messages, readHistory, lastMessageTime), true);
                                    mConnection.removeSyncStanzaListener(this);
                                }
                            } else {
                                // The server reported the archive complete: deliver the final page
                                // and stop listening.
                                callback.onFinished(new MessageSyncResult(messages, readHistory, lastMessageTime), true);
                                mConnection.removeSyncStanzaListener(this);
                            }
                        }

                    } else {
                        UserPreferences.getInstance().setFirstTimeFetchHistory(true);
                        callback.onFinished(new MessageSyncResult(messages, readHistory, lastMessageTime), true);
                        mConnection.removeSyncStanzaListener(this);
                    }
                }
            }
        }
    }

    /**
     * Sorts one archived message: formatted, non-composing messages become ChatMessage2 entries,
     * displayed markers become read receipts, and anything else is only logged.
     */
    private void processForwarded(Forwarded forwarded) {
        Message message = (Message) forwarded.getForwardedPacket();
        if (!XmppMessageHandler.getInstance().isComposing(message.getExtension("http://jabber.org/protocol/chatstates"))
                && message.getExtension("message_format", "jabber:client") != null) {
            ChatMessage2 chatMessage2 = null;
            String messageType = MessageFormatExtension.extractMessageType(message);
            // Call records take their own path, which returns null for calls addressed to another
            // user; that is the only branch that can leave chatMessage2 null.
            if (XmppMessageHandler.getInstance().isCallInfoMessage(messageType)) {
                chatMessage2 = syncCallInfoMessage(forwarded);
                if (chatMessage2 != null) {
                    LogManager.getInstance().logEntry(3, -3, TAG, "chat - from=" + chatMessage2.getFrom() + " to=" + chatMessage2.getTo() + " msg=" + chatMessage2.getMsg()
                            + " format=" + chatMessage2.getFormat() + " id=" + chatMessage2.getId() + " time=" + new Date(chatMessage2.getTimestamp()));
                } else {
                    LogManager.getInstance().logEntry(3, -3, TAG, "missed call for other user");
                }

            } else {
                String format = MessageFormatExtension.extractFormat(message);
                // The format check ignores case, so a format of SMS in any letter case takes the
                // SMS path.
                if (format != null && format.equalsIgnoreCase("sms")) {
                    chatMessage2 = syncSMSChatMessage(forwarded);
                } else {
                    chatMessage2 = syncChatMessage(forwarded);
                }

                LogManager.getInstance().logEntry(3, -3, TAG, "chat - from=" + chatMessage2.getFrom() + " to=" + chatMessage2.getTo() + " msg=" + chatMessage2.getMsg()
                        + " format=" + chatMessage2.getFormat() + " id=" + chatMessage2.getId() + " time=" + new Date(chatMessage2.getTimestamp()));
            }
            // Guards against the null that the call-info path can return.
            if (chatMessage2 != null) {
                messages.add(chatMessage2);
            }
        } else if (message.getExtension("displayed", "urn:xmpp:chat-markers:0") != null) {
            DisplayedExtension displayedExtension = addDisplayedMessage(message);
            if (displayedExtension != null)
                readHistory.add(displayedExtension);
        } else
            LogManager.getInstance().logEntry(3, -3, TAG, "composing - time = " + forwarded.getDelayInformation().getStamp());
    }

    /**
     * Builds the MAM query form. FORM_TYPE is always present, while start, end and with are added
     * only when non-null, and times in epoch ms become XEP-0082 date strings. A null limit falls
     * back to DEFAULT_LIMIT, which becomes the page size of the RSM set together with afterId.
     */
    private IQ makeGetHistoryMessageFor(String jidWith, Long startTime, Long endTime, Integer limit, String afterId) {

        if (limit == null) {
            limit = ProfileMimeTypes.DEFAULT_LIMIT;
        }
        List<FormField> fields = new ArrayList<>();
        fields.add(new FormField("hidden", "FORM_TYPE", "urn:xmpp:mam:0"));
        if (startTime != null) {
            fields.add(new FormField(null, "start", XmppDateTime.formatXEP0082Date(new Date(startTime))));
        }

        if (endTime != null) {
            fields.add(new FormField(null, "end", XmppDateTime.formatXEP0082Date(new Date(endTime))));
        }

        if (jidWith != null) {
            // The username is turned into a JID for the with filter.
            fields.add(new FormField(null, "with", XmppMessageHandler.getInstance().getJIDForPrimoUsername(jidWith)));
        }

        DataFormElement xMessage = new DataFormElement("submit", fields);
        RsmSetElement setMessage = new RsmSetElement(limit, afterId);
        return new MamQueryIQ(setMessage, xMessage);
    }

    /**
     * Builds a normal chat message whose direction depends only on the archived stanza's to
     * address: if present, the message is received and to is converted to a username; if absent,
     * it is treated as sent by this account.
     */
    private ChatMessage2 syncChatMessage(Forwarded forwarded) {
        Message message = (Message) forwarded.getForwardedPacket();
        ChatMessage2 chatMessage = new ChatMessage2();
        if (message.getTo() != null) {
            String to = message.getTo();
            chatMessage.setTo(XmppMessageHandler.getInstance().getPrimoUsernameFromJID(to));
            chatMessage.setStatus("received");
        } else {
            //from sync - TO is my username
            chatMessage.setTo(AccountManager2.getInstance().getUsername2());
            chatMessage.setStatus("send");
        }
        chatMessage.setFrom(XmppMessageHandler.getInstance().getPrimoUsernameFromJID(message.getFrom()));

        //from history extension
        chatMessage.setFormat(MessageFormatExtension.extractFormat(message));
        // The id must be set before updateChatTime, which only invents an id (stamp plus Android
        // id) when none is present.
        chatMessage.setId(MessageFormatExtension.extractID(message));
        updateChatTime(forwarded, chatMessage, message);

        // announcement messages prepend the subject to the body
        if (chatMessage.isAnnouncement()) {
            String subject = message.getSubject();
            // Example: subject "Hi" and body "Text" give "Hi\n\nText"; a null subject leaves just
            // the body.
            String announcementMessage = subject != null ? subject + "\n\n" + message.getBody() : message.getBody();
            chatMessage.setMsg(announcementMessage);
        } else {
            chatMessage.setMsg(message.getBody());
        }
        // Markable messages expect a displayed receipt, so they are flagged as needing read
        // status.
        chatMessage.setNeedReadStatus(message.getExtension("markable", "urn:xmpp:chat-markers:0") != null);

        // read deleted message from the history
        if (chatMessage.isDeletedHistoryMessage()) {
            chatMessage.setUserDeleteHistory(MessageFormatExtension.extractUserDeleteHistory(message));
        }
        return chatMessage;

    }

    /**
     * Builds an SMS entry whose direction comes from the send flag in the format extension rather
     * than from the to address. The peer is the resolved username, or the DID number when
     * resolution yields null.
     */
    private ChatMessage2 syncSMSChatMessage(Forwarded forwarded) {
        Message message = (Message) forwarded.getForwardedPacket();
        ChatMessage2 smsChatMessage = new ChatMessage2();
        String extractedTo = MessageFormatExtension.extractFromForSMS(message);
        String primoUsernameToJid = XmppMessageHandler.getInstance().getPrimoUsernameFromJID(extractedTo);
        String didNumber = MessageFormatExtension.extractFromDIDForSMS(message);
        boolean isSend = MessageFormatExtension.extractSendForSMS(message);
        updateChatTime(forwarded, smsChatMessage, message);
        smsChatMessage.setId(MessageFormatExtension.extractID(message));
        if (isSend) {
            smsChatMessage.setFrom(AccountManager2.getInstance().getUsername2());
            smsChatMessage.setFromDid(didNumber);

            smsChatMessage.setTo(primoUsernameToJid == null ? didNumber : primoUsernameToJid);
            smsChatMessage.setStatus("send");
        } else {
            smsChatMessage.setTo(AccountManager2.getInstance().getUsername2());
            smsChatMessage.setFrom(primoUsernameToJid != null ? primoUsernameToJid : didNumber);
            // A peer that resolves to the literal username primo is replaced by the DID number
            // when one is present.
            if ("primo".equals(primoUsernameToJid) && didNumber != null) {
                smsChatMessage.setFrom(didNumber);
            }
            smsChatMessage.setFromDid(didNumber);

            smsChatMessage.setStatus("received");
        }
        // SMS entries get a fixed format and message type, whatever format the stanza itself
        // declares.
        smsChatMessage.setFormat("text/plain");
        smsChatMessage.setMsg(message.getBody());

        smsChatMessage.setNeedReadStatus(message.getExtension("markable", "urn:xmpp:chat-markers:0") != null);
        smsChatMessage.setMsgType(16);
        return smsChatMessage;
    }

    /**
     * Builds a call record, or returns null when the call was addressed to another user. Direction
     * outgoing (case-insensitive) means the call was placed by this account; anything else is
     * treated as incoming.
     */
    private ChatMessage2 syncCallInfoMessage(Forwarded forwarded) {
        Message message = (Message) forwarded.getForwardedPacket();
        if (checkIfMessageIsMissedCallForOtherUser(message)) {
            return null;
        }
        ChatMessage2 chatMessage2 = new ChatMessage2();

        String extractedTo = MessageFormatExtension.extractFromForSMS(message);
        String primoUsernameToJid = XmppMessageHandler.getInstance().getPrimoUsernameFromJID(extractedTo);
        String didNumber = MessageFormatExtension.extractFromDIDForSMS(message);
        String extractedId = MessageFormatExtension.extractID(message);
        String extractedMessageType = MessageFormatExtension.extractMessageType(message);
        String extractedDirection = MessageFormatExtension.extractDirection(message);
        int extractedDuration = MessageFormatExtension.extractDuration(message);
        String extractedCallId = MessageFormatExtension.extractCallId(message);

        updateChatTime(forwarded, chatMessage2, message);
        chatMessage2.setId(extractedId);
        chatMessage2.setDuration(extractedDuration);

        if (extractedDirection.equalsIgnoreCase("outgoing")) {
            // Outgoing calls have no missed state: video maps to 3, while audio and PSTN both map
            // to 1.
            if (extractedMessageType.equalsIgnoreCase("videoCall")) {
                chatMessage2.setMsgType(3);
            } else if (extractedMessageType.equalsIgnoreCase("audioCall")) {
                chatMessage2.setMsgType(1);
            } else if (extractedMessageType.equalsIgnoreCase("pstnCall")) {
                chatMessage2.setMsgType(1);
            }

            chatMessage2.setFrom(AccountManager2.getInstance().getUsername2());
            chatMessage2.setTo(primoUsernameToJid == null ? didNumber : primoUsernameToJid);
            chatMessage2.setStatus("send");
        } else {
            // Example: an incoming audioCall or pstnCall with duration 0 gives type 4, and with
            // duration 60 gives 0; an incoming videoCall gives 5 or 2. An unrecognized type leaves
            // the message type untouched.
            if (extractedMessageType.equalsIgnoreCase("videoCall")) {
                if (extractedDuration == 0) {
                    //missed video call
                    chatMessage2.setMsgType(5);
                } else {
                    chatMessage2.setMsgType(2);
                }
            } else if (extractedMessageType.equalsIgnoreCase("audioCall")) {
                if (extractedDuration == 0) {
                    //missed audio call
                    chatMessage2.setMsgType(4);
                } else {
                    chatMessage2.setMsgType(0);
                }
            } else if (extractedMessageType.equalsIgnoreCase("pstnCall")) {
                if (extractedDuration == 0) {
                    //missed landline call
                    chatMessage2.setMsgType(4);
                } else {
                    chatMessage2.setMsgType(0);
                }
            }
            chatMessage2.setStatus("received");
            chatMessage2.setTo(AccountManager2.getInstance().getUsername2());
            chatMessage2.setFrom(primoUsernameToJid == null ? didNumber : primoUsernameToJid);
        }
        // Falls back to the message id when the stanza carries no call id.
        chatMessage2.setCallId(extractedCallId != null ? extractedCallId : extractedId);
        chatMessage2.setFormat("application/call_info");
        return chatMessage2;
    }

    /**
     * Timestamps the message from the forwarded delay stamp when there is one, raising
     * lastMessageTime to the newest stamp; otherwise it reads the time string from the format
     * extension.
     */
    private void updateChatTime(Forwarded forwarded, ChatMessage2 chatMessage2, Message message) {
        DelayInformation inf = forwarded.getDelayInformation();
        if (inf.getStamp() != null) {
            long timeLong = inf.getStamp().getTime();
            // Example: stamps 1000, 3000 and 2000 leave lastMessageTime at 3000.
            if (timeLong > lastMessageTime) {
                lastMessageTime = timeLong;
            }
            chatMessage2.setTimestamp(timeLong);
            chatMessage2.setUserTime(timeLong);
            chatMessage2.setTime("" + timeLong);
            if (chatMessage2.getId() == null) {
                chatMessage2.setId(timeLong + DeviceInfo.getAndroidId());
            }
        }
        // Reached with a null time when the delay had no stamp.
        if (chatMessage2.getTime() == null) {
            //time from history extension
            String time = MessageFormatExtension.extractTime(message);
            chatMessage2.setTime(time);
            try {
                // A missing or non-numeric time string throws NumberFormatException and is only
                // logged, so timestamp and user time stay unchanged while time keeps the raw
                // string.
                long timeLong = Long.valueOf(time);
                chatMessage2.setTimestamp(timeLong);
                chatMessage2.setUserTime(timeLong);
            } catch (NumberFormatException e) {
                LogManager.getInstance().logWithCodeError(1, -3, TAG, e.getMessage(), e);
            }

        }
    }


    /**
     * True only when the message has a to address that resolves to a username other than this
     * account's, compared case-insensitively; a message with no to address is kept.
     */
    private boolean checkIfMessageIsMissedCallForOtherUser(Message message) {
        if (message.getTo() == null) {
            return false;
        }
        String primoToUsername = XmppMessageHandler.getInstance().getPrimoUsernameFromJID(message.getTo());
        return !primoToUsername.equalsIgnoreCase(AccountManager2.getInstance().getUsername2());
    }

    /**
     * Debug text showing the current query, which changes as pages advance.
     */
    public String stanzaToString() {
        return "FetchMessageHistoryThread{" +
                "stanza=" + stanza +
                '}';
    }

    /**
     * Resolves who a displayed marker concerns. When this account sent the marker, from becomes
     * the recipient and meSent is set; otherwise from is the sender, so from names the other side
     * of the chat.
     */
    private DisplayedExtension addDisplayedMessage(Message message) {
        DisplayedExtension res = (DisplayedExtension) message.getExtension("displayed",
                "urn:xmpp:chat-markers:0");
        if (res != null) {
            String primoUserFrom = XmppMessageHandler.getInstance().getPrimoUsernameFromJID(message.getFrom());

            if (primoUserFrom != null && primoUserFrom.equalsIgnoreCase(AccountManager2.getInstance().getUsername2())) {
                String primoUserTo = XmppMessageHandler.getInstance().getPrimoUsernameFromJID(message.getTo());
                res.setFrom(primoUserTo);
                res.setMeSent(true);
            } else {
                res.setFrom(primoUserFrom);
            }
        }
        return res;
    }
}
