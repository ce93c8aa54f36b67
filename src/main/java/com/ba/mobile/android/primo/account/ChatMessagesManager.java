/*
 * Keeps the in-memory chat history, grouped by conversation partner, and drives sending,
 * receiving, read receipts, deletions and call-info records. Incoming messages, live or from
 * server history pages, enter through onChatReceived and are classified in processIncoming. They
 * are then posted to the IM handler thread, where they are written to the per-partner cache, the
 * database and the recents list. Cache changes mostly run as runnables on that handler while
 * holding the messagesByPartner lock, and they are announced with local broadcasts that carry the
 * partner name. Outgoing text, SMS, ping, file and call-info messages are built here and handed to
 * the XMPP connection, the SMS API or the file transfer manager. The singleton fills its cache
 * from the database when it is first created, and reset discards it so the next getInstance starts
 * over.
 */
package com.ba.mobile.android.primo.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.provider.CallLog;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Patterns;
import android.widget.Toast;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.ThreadManager;
import com.ba.mobile.android.primo.activity.actionbar.NavigationManager;
import com.ba.mobile.android.primo.api.account.ApiCallback;
import com.ba.mobile.android.primo.api.request.SendOutboundSmsRequest;
import com.ba.mobile.android.primo.api.account3.ApiResponse;
import com.ba.mobile.android.primo.api.account3.SendSmsResponse;
import com.ba.mobile.android.primo.api.push.DeviceInfo;
import com.ba.mobile.android.primo.api.push.MessageSorter;
import com.ba.mobile.android.primo.api.push.ProfileMimeTypes;
import com.ba.mobile.android.primo.call.CallLogManager;
import com.ba.mobile.android.primo.call.CallSession;
import com.ba.mobile.android.primo.callback.SuccessErrorCallback;
import com.ba.mobile.android.primo.contacts.ContactCache;
import com.ba.mobile.android.primo.messaging.xmpp.connection.SmackConnection;
import com.ba.mobile.android.primo.messaging.xmpp.extension.DisplayedExtension;
import com.ba.mobile.android.primo.messaging.xmpp.handler.HistoryCallback;
import com.ba.mobile.android.primo.messaging.xmpp.handler.XmppMessageHandler;
import com.ba.mobile.android.primo.messaging.xmpp.packet.ChatMessage2;
import com.ba.mobile.android.primo.messaging.xmpp.packet.MessageReference;
import com.ba.mobile.android.primo.messaging.xmpp.packet.MessageSyncResult;
import com.ba.mobile.android.primo.contacts.model.Contact;
import com.ba.mobile.android.primo.prefs.UserPreferences;
import com.ba.mobile.android.primo.database.PrimoDatabase;
import com.ba.mobile.android.primo.util2.DateTimeUtils;
import com.ba.mobile.android.primo.util2.HtmlText;
import com.ba.mobile.android.primo.util2.PhoneNumbers;
import com.ba.mobile.android.primo.util2.UnicodeEscapes;
import com.primo.mobile.android.app.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ChatMessagesManager {
    private static final String TAG = "i";
    /**
     * Per-partner message lists, keyed by partner name, with phone-like names reduced by
     * cleanNumberFully. Each list is re-sorted by timestamp after inserts, and this map is also
     * the lock taken around cache reads and writes.
     */
    private final HashMap<String, ArrayList<ChatMessage2>> messagesByPartner = new HashMap<>();
    private HashMap<String, Long> sentReadTimes = new HashMap<>();
    private HashMap<String, Long> receivedReadTimes = new HashMap<>();
    private HashMap<String, ChatMessage2> callInfoByCallId = new HashMap<>();
    /**
     * Read receipts collected from history pages. They are held until pendingReceived drains, so
     * they are applied after the messages they refer to have been queued for storage.
     */
    private final List<DisplayedExtension> readReceipts = new ArrayList<>();
    /**
     * Messages already passed on during the current history sync, used to drop repeats across
     * pages; it is cleared on the last page.
     */
    private List<ChatMessage2> fetchedMessages = new ArrayList<ChatMessage2>();
    /**
     * Messages handed to onChatReceived whose MessageReceiveTask has not finished yet.
     */
    private final List<ChatMessage2> pendingReceived = new ArrayList<>();

    /**
     * The receipt send still waiting out the 100 ms delay in sendReadReceipt; scheduling a new one
     * cancels this one.
     */
    private Runnable pendingReadRunnable;
    private volatile int counter = 0;

    private static ChatMessagesManager instance = null;

    /**
     * Reached only through getInstance, so the database load runs once per instance, on the thread
     * that first asks for it.
     */
    private ChatMessagesManager() {
        Context context = PrimoApplication.getInstance().getApplicationContext();
        loadFromDatabase();
        logDebug("Constructor for ChatMessagesManager");
    }

    /**
     * Creates the singleton lazily; synchronized so two first callers cannot both run the
     * constructor and its database load.
     */
    public static synchronized ChatMessagesManager getInstance() {
        if (instance == null) {
            instance = new ChatMessagesManager();
        }
        return instance;
    }

    /**
     * Asks the server for up to 28 days back: 28 * 24 * 3600000 = 2,419,200,000 ms before now.
     * fetchHistorySince moves the start later if an earlier sync already got further.
     */
    public void loadRecentHistory() {
        long startDate = DateTimeUtils.utcTimeMillis() - 28 * 24 * 3600000L;
        fetchHistorySince(startDate);
    }

    /**
     * The finally block drops the instance even if clearing throws, so the next getInstance builds
     * a fresh one and reloads from the database.
     */
    public static void reset() {
        try {
            clearCaches();
        } finally {
            instance = null;
        }
    }

    /**
     * Empties each cache in place while the old instance is still referenced; does nothing when no
     * instance exists.
     */
    private static void clearCaches() {
        if (instance != null) {
            if (instance.messagesByPartner != null) {
                instance.messagesByPartner.clear();
            }
            if (instance.sentReadTimes != null) {
                instance.sentReadTimes.clear();
            }
            if (instance.receivedReadTimes != null) {
                instance.receivedReadTimes.clear();
            }
            if (instance.callInfoByCallId != null) {
                instance.callInfoByCallId.clear();
            }
            if (instance.pendingReceived != null) {
                instance.pendingReceived.clear();
            }
            if (instance.readReceipts != null) {
                instance.readReceipts.clear();
            }
            if (instance.fetchedMessages != null) {
                instance.fetchedMessages.clear();
            }
        }
    }

    //---------------------------  send receive messages ----------------------------------

    public synchronized void onChatReceived(ChatMessage2 message, boolean readFromServer) {
        // Shared entry point for live messages and server history. The message is recorded as
        // pending before its task is posted, so no MessageReceiveTask can find an empty queue and
        // apply read receipts while this message is still waiting.
        synchronized (pendingReceived) {
            logDebug("onChatReceived");
            pendingReceived.add(message);
            ThreadManager.getInstance().getImHandler().post(new MessageReceiveTask(readFromServer, message));
        }
    }

    /**
     * Processes one received message on the IM handler thread, then takes it off the pending
     * queue. Whichever task leaves the queue empty applies the queued read receipts.
     */
    private class MessageReceiveTask implements Runnable {
        boolean readFromServer;
        ChatMessage2 message;

        MessageReceiveTask(boolean readFromServer, ChatMessage2 message) {
            this.readFromServer = readFromServer;
            this.message = message;
        }

        @Override
        public void run() {
            logDebug("addChatHistory - " + message.writeString());
            processIncoming(message, readFromServer);
            synchronized (pendingReceived) {
                for (final Iterator<ChatMessage2> it = pendingReceived.iterator(); it.hasNext(); ) {
                    ChatMessage2 message1 = it.next();
                    // Matching uses equals, and only the first equal entry is removed per task.
                    if (message1.equals(message)) {
                        pendingReceived.remove(message);
                        break;
                    }
                }
                // once all received messages are processed, apply the queued read receipts
                if (pendingReceived.size() == 0) {
                    // Receipts go through onReadReceived, which posts again to the IM handler, so
                    // they run after the storage runnables that processIncoming already posted for
                    // the received messages.
                    synchronized (readReceipts) {
                        if (!readReceipts.isEmpty()) {
                            logDebug("size of read array is " + readReceipts.size());
                            for (DisplayedExtension d : readReceipts) {
                                onReadReceived(d);
                            }
                            readReceipts.clear();
                        }
                    }
                }
            }
        }
    }

    /**
     * Picks one handling path by message kind, checked in order: composing, history deletion,
     * message deletion, call info, ping, then everything else as a chat or file message. Sounds
     * and notifications happen only when readFromServer is false, so history pages update the
     * store silently.
     */
    private void processIncoming(final ChatMessage2 message, boolean readFromServer) {
        String from = message.getFrom();
        // The sender is compared with my username ignoring case; a null sender counts as not mine.
        boolean wasMySend = from != null &&
                from.equalsIgnoreCase(AccountManager2.getInstance().getUsername2());

        // Typing indicators are only broadcast, never stored.
        if (message.isComposing()) {
            sendChatBroadcast("com.primo.mobile.android.app.onComposingReceived", message.getFrom());
        } else if (message.isDeletedHistoryMessage()) {
            deleteHistoryFromCache(message);
            ContactCache.getInstance().setLastSeen(message.getUserDeleteHistory(), message.getTimestamp());
            PrimoDatabase.getInstance().updateContactChatDeletedTime(message.getUserDeleteHistory(), message.getTimestamp());
            RecentsManager.getInstance().removeCallRecentsFor(message.getUserDeleteHistory(), message.getTimestamp());
            RecentsManager.getInstance().removeChatRecentsFor(message.getUserDeleteHistory(), message.getTimestamp());
        } else if (message.isDeletingMessage()) {
            logDebug("Set msg deleted: " + message.writeString());
            markMessageDeleted(message);
            persistMessage(message, false, false);
            PrimoDatabase.getInstance().markMessageDeleted(message.getMsg());
        } else if (message.isCallInfo()) {
            // Call info is stored with its real direction, whether it arrived live or from the
            // server.
            persistMessage(message, wasMySend, true);
        } else if (message.isPing()) {
            // A ping sound plays only for live pings and never during a call.
            if (!readFromServer && !PrimoApplication.getInstance().isInCall()) {
                AudioController.getInstance().init(AudioManager.STREAM_MUSIC);
                AudioController.getInstance().playPing();
            }

            if (!readFromServer) {
                NotificationHelper.getInstance().notifyChatMessage(message, false, false);
            }

            // Live messages always count as received from the partner; only a server copy sent by
            // me is stored as mine. Example: my own ping read from history gives true, while the
            // same ping arriving live gives false.
            persistMessage(message, readFromServer && wasMySend, true);
        } else {
            if (!readFromServer && !PrimoApplication.getInstance().isInCall()) {
                AudioController.getInstance().init(AudioManager.STREAM_MUSIC);
                AudioController.getInstance().playIncomingMessage();
            }

            // Must run before storing, because prepareForStore and storeInDatabase read the
            // status.
            applyDefaultStatus(message, readFromServer);

            // File-sharing messages skip unicode unescaping and link handling.
            if (message.isFileSharing()) {
                message.setMsgType(13);
                if (!readFromServer) {
                    NotificationHelper.getInstance().notifyChatMessage(message, false, false);
                }
                persistMessage(message, readFromServer && wasMySend, true);
            } else {
                // Escapes are undone first, so link detection and display see the real characters.
                message.setMsg(UnicodeEscapes.unescapeUnicode(message.getMsg()));
                ArrayList<String> links = HtmlText.findLinks(message.getMsg());
                if (links != null && links.size() > 0) {
                    // Only a message with exactly one link gets the one-link flag and a media
                    // type. With two or more links it keeps its type and is stored like plain
                    // text.
                    if (links.size() == 1) {
                        message.setMsgOneLinkOnly(HtmlText.isSingleLink(message.getMsg()));

                        int msgType = HtmlText.getMediaType(message.getMsg());
                        // Media types other than 9 or 10 leave the message type unchanged. The
                        // stored link is the whole message text.
                        if (msgType == 9 || msgType == 10) {
                            message.setMsgType(msgType);
                            message.setMsgLink(message.getMsg());
                        }
                    }

                    if (!readFromServer) {
                        NotificationHelper.getInstance().notifyChatMessage(message, false, false);
                    }

                    persistMessage(message, readFromServer && wasMySend, true);
                } else {
                    if (!readFromServer) {
                        NotificationHelper.getInstance().notifyChatMessage(message, false, false);
                    }

                    persistMessage(message, readFromServer && wasMySend, true);
                }
            }
        }
    }

    private void markMessageDeleted(final ChatMessage2 message) {
        String myUsername = AccountManager2.getInstance().getUsername2();
        final String partnerName = (message.getFrom().equals(myUsername)) ? message.getTo() : message.getFrom();
        logDebug("setMessageDeleted ...");

        synchronized (messagesByPartner) {
            ArrayList<ChatMessage2> partnerList = getMessagesForPartner(partnerName);

            if (partnerList != null && !partnerList.isEmpty()) {
                for (ChatMessage2 msg : partnerList) {
                    if (msg != null && message.getMsg().equals(msg.getMsg())) {
                        msg.setMsg("Message was deleted");
                        msg.setMsgType(8);
                        msg.setFormat("application/now_deleted");
                    }
                }
            }
        }
    }

    /**
     * Runs later on the IM handler and drops each cached message whose timestamp is at or before
     * the deletion's. Example: a deletion at 500 removes messages at 300 and 500 but keeps 600. A
     * broadcast goes out only when something was removed.
     */
    private void deleteHistoryFromCache(final ChatMessage2 message) {
        final String partnerName = message.getUserDeleteHistory();

        ThreadManager.getInstance().getImHandler().post(new Runnable() {
            @Override
            public void run() {
                logDebug("deletePreviousMessagesFromCache ...");

                synchronized (messagesByPartner) {
                    boolean wasDeleted = false;
                    ArrayList<ChatMessage2> partnerList = getMessagesForPartner(partnerName);

                    if (partnerList != null && !partnerList.isEmpty()) {
                        // Walking from the end keeps the unvisited indices valid while removing.
                        for (int j = partnerList.size() - 1; j >= 0; j--) {
                            ChatMessage2 msg = partnerList.get(j);
                            if (msg.getTimestamp() <= message.getTimestamp()) {
                                partnerList.remove(msg);
                                wasDeleted = true;
                            }
                        }
                    }

                    if (wasDeleted) {
                        sendChatBroadcast("com.primo.mobile.android.app.deleteHistory", partnerName);
                    }
                }
            }
        });
    }

    /**
     * Removes each cached entry whose id equals the message's id, on the IM handler thread.
     * addCallInfoToHistory relies on this running before its posted re-add of the same id.
     */
    private void deleteChatMessageFromCache(final ChatMessage2 message, final String partnerName) {
        ThreadManager.getInstance().getImHandler().post(new Runnable() {
            @Override
            public void run() {
                logDebug("deleteChatMessageFromCache ...");

                synchronized (messagesByPartner) {
                    ArrayList<ChatMessage2> partnerList = getMessagesForPartner(partnerName);

                    if (partnerList != null && !partnerList.isEmpty()) {
                        boolean wasDeleted = false;

                        for (int i = partnerList.size() - 1; i >= 0; i--) {
                            ChatMessage2 msg = partnerList.get(i);
                            if (msg.getId().equals(message.getId())) {
                                partnerList.remove(msg);
                                wasDeleted = true;
                            }
                        }

                        if (wasDeleted) {
                            logInfo("deleteChatMessageFromCache");
                            sendChatBroadcast("com.primo.mobile.android.app.onChatUpdate", partnerName);
                        }
                    }
                }
            }
        });
    }

    /**
     * Only fills a missing status; an existing one is kept. Live messages become received. A
     * server copy becomes received when it is from someone else, and send when it is from me or
     * has no sender.
     */
    private void applyDefaultStatus(ChatMessage2 message, boolean readFromServer) {
        if (message.getStatus() == null) {
            if (!readFromServer) {
                message.setStatus("received");
            } else if (message.getFrom() != null &&
                    !message.getFrom().equals(AccountManager2.getInstance().getUsername2())) {
                message.setStatus("received");
            } else {
                message.setStatus("send");
            }
        }
    }

    /**
     * Stores synchronously on the calling thread and always treats the message as mine; sendSms
     * uses it after a successful send.
     */
    public synchronized void saveMessage(ChatMessage2 message) {
        if (message != null) {
            storeMessage(message, true);
            storeInDatabase(message);
        }
    }

    /**
     * Defers storage to the IM handler, so messages are stored in the order they were processed.
     * needInsert false skips storeInDatabase and therefore the recents entry.
     */
    private void persistMessage(final ChatMessage2 message, final boolean myMessage, final boolean needInsert) {
        ThreadManager.getInstance().getImHandler().post(new Runnable() {
            @Override
            public void run() {
                if (message != null) {
                    storeMessage(message, myMessage);
                    if (needInsert) {
                        storeInDatabase(message);
                    }
                }
            }
        });
    }

    /**
     * Despite its check-only name, it also adds the message to the cache when its id is missing,
     * inside the same lock as the search. It returns true only if the message was already there.
     * Ids are compared with equals, so the message needs an id; prepareForStore assigns one first.
     */
    private boolean isInHistory(ChatMessage2 message, boolean myMessage) {
        boolean isInList = false;
        String partnerName = (myMessage) ? message.getTo() : message.getFrom();

        logDebug("isMsgInHistoryList ...");
        synchronized (messagesByPartner) {
            ArrayList<ChatMessage2> partnerList = getMessagesForPartner(partnerName);

            if (partnerList != null && !partnerList.isEmpty()) {
                for (ChatMessage2 m : partnerList) {
                    if (message.getId().equals(m.getId())) {
                        isInList = true;
                        break;
                    }
                }
            }

            if (!isInList)
                addChatMessageToCache(message, myMessage);
        }
        return isInList;
    }

    /**
     * Same lookup by id, but without adding; returns null when the partner list is empty or no id
     * matches.
     */
    private ChatMessage2 findInHistory(ChatMessage2 message, boolean myMessage) {
        logDebug("getMsgFromHistoryList ...");

        String partnerName = (myMessage) ? message.getTo() : message.getFrom();

        synchronized (messagesByPartner) {
            ArrayList<ChatMessage2> partnerList = getMessagesForPartner(partnerName);

            if (partnerList != null && !partnerList.isEmpty()) {
                for (ChatMessage2 m : partnerList) {
                    if (message.getId().equals(m.getId())) {
                        return m;
                    }
                }
                return null;
            } else {
                return null;
            }
        }
    }

    /**
     * Messages without a recipient are silently ignored. Chat-like kinds and call info share
     * prepareForStore but take different history paths; any other kind is only logged.
     */
    private synchronized void storeMessage(ChatMessage2 message, boolean myMessage) {
        if (null != message && null != message.getTo()) {
            if (message.isPlainText() || message.isFileSharing() || message.isDeleted() || message.isPing() || message.isAnnouncement()) {
                if (prepareForStore(message, myMessage)) {
                    addImToHistory(message, myMessage);
                }
            } else if (message.isCallInfo()) {
                if (prepareForStore(message, myMessage)) {
                    addCallInfoToHistory(message, myMessage);
                }
            } else {
                logError("Unrecognized IM!", null);
            }
        }
    }

    /**
     * Own messages not in the sending state are marked send. The message is kept only if its
     * timestamp is later than the partner contact's last-updated time. Example: last updated 5000
     * with a timestamp of 4000 returns false, and nothing is stored. An unknown contact gives 0,
     * so any positive timestamp passes.
     */
    private boolean prepareForStore(ChatMessage2 message, boolean myMessage) {
        if (myMessage && !message.isSending()) {
            message.setStatus("send");
        }

        if (getLastReadTimestamp(message, myMessage) < message.getTimestamp()) {
            if (message.getId() == null) {
                // Needed because isInHistory and later cache lookups compare ids with equals.
                message.setId(generateMessageId());
            }
            return true;
        }
        return false;
    }

    /**
     * A new message is cached and inserted into the database; when it comes from the partner, it
     * is also counted for the unread badge. A repeat only refreshes the stored status, and only
     * for my own message.
     */
    private void addImToHistory(ChatMessage2 message, boolean myMessage) {
        logDebug("addIMToHistory");

        if (!isInHistory(message, myMessage)) {
            if (!myMessage) {
                UnreadBadgeManager.getInstance().handleChatMessage(message);
            }
            PrimoDatabase.getInstance().insertChatMessage(message, myMessage);
        } else {
            if (myMessage) {
                PrimoDatabase.getInstance().updateChatMessageStatus(message);
            }
            logDebug("Message already in history: " + message.writeString());
        }
    }

    /**
     * A new call record is cached, inserted and counted. A repeat replaces the cached copy only
     * when the new one says answered and the cached one says missed.
     */
    private void addCallInfoToHistory(ChatMessage2 message, boolean myMessage) {
        logDebug("addCallInfoToHistory");

        ChatMessage2 msg;
        if (!isInHistory(message, myMessage)) {
            logDebug("adding CallInfoToHistory");
            PrimoDatabase.getInstance().insertChatMessage(message, myMessage);
            UnreadBadgeManager.getInstance().handleCallMessage(message, myMessage);
        } else {
            msg = findInHistory(message, myMessage);
            if (message.isCallAnswered() && msg.isMissedCall()) {
                PrimoDatabase.getInstance().updateCallInfo(message, myMessage);
                // The old entry is removed by id, and the new one is re-added in a separate
                // runnable posted afterwards. Since the handler runs them in posting order, the
                // removal cannot delete the newly added copy.
                deleteChatMessageFromCache(message, myMessage ? message.getTo() : message.getFrom());
                ThreadManager.getInstance().getImHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        addChatMessageToCache(message, myMessage);
                    }
                });
                UnreadBadgeManager.getInstance().handleCallMessage(message, myMessage);
            }
            if (myMessage) {
                PrimoDatabase.getInstance().updateChatMessageStatus(message);
            }
        }
    }

    /**
     * Despite its name, this writes the recents list, not the message table. Direction comes from
     * the sending flag or the send status, so applyDefaultStatus and prepareForStore must have run
     * first.
     */
    private void storeInDatabase(ChatMessage2 message) {
        boolean myMessage = message.isSending() || "send".equals(message.getStatus());
        String partner = myMessage ? message.getTo() : message.getFrom();

        if (message.isCallInfo()) {
            Activity activity = PrimoApplication.getInstance().getCurrentActivity();

            String currentFragment = activity != null ? NavigationManager.getInstance(activity).getCurrentTag() : null;
            // The open-chat test compares the current fragment tag with ChatFragment followed by
            // the sender, so a chat that is on screen gets no unread mark.
            boolean isChatOpen = currentFragment != null && currentFragment.equalsIgnoreCase("ChatFragment" + message.getFrom());

            boolean needUnread = !isChatOpen && message.isMissedCall();
            // The recents entry is marked unread only for a missed call whose chat is not on
            // screen and that did not arrive in the first history fetch.
            RecentsManager.getInstance().addRecentItem(partner, message.getMsgType(), "", new Date(message.getTimestamp()),
                    message.getDuration(), !message.isFirstFetch() && needUnread, message.getCallId(), message.getId());
        } else if (!message.isDeletedHistoryMessage()) {
            Context context = PrimoApplication.getInstance().getApplicationContext();
            int type = 6;
            if (message.isPing()) {
                type = 7;
            }
            if (myMessage) {
                // File messages show a fixed resource text instead of the file path.
                String body = message.isFileSharing() ? context.getString(R.string.chat_txt_file_sent) : message.getMsg();
                RecentsManager.getInstance().addRecentItem(partner, type, body, new Date(message.getTimestamp()), 0L, false, null, message.getId());
            } else {
                Activity activity = PrimoApplication.getInstance().getCurrentActivity();
                String currentFragment = activity != null ? NavigationManager.getInstance(activity).getCurrentTag() : null;
                boolean isChatOpen = currentFragment != null && (currentFragment.equalsIgnoreCase("ChatFragment" + message.getFrom()));
                boolean needUnread = !isChatOpen;
                String body = message.isFileSharing() ? context.getString(R.string.chat_txt_file_received) : message.getMsg();
                RecentsManager.getInstance().addRecentItem(partner, type, body, new Date(message.getTimestamp()),
                        0L, !message.isFirstFetch() && needUnread, null, message.getId());
            }

        }
    }

    /**
     * Appends the message, re-sorts the whole list by timestamp and broadcasts a chat update.
     * Callers that already hold messagesByPartner re-enter the lock without blocking.
     */
    private synchronized void addChatMessageToCache(ChatMessage2 message, boolean myMessage) {
        String partner = (myMessage) ? message.getTo() : message.getFrom();

        synchronized (messagesByPartner) {
            logDebug("addChatMessageToCache for: " + partner);
            ArrayList<ChatMessage2> partnerList = getMessagesForPartner(partner);

            if (partnerList != null) {
                partnerList.add(message);
                Collections.sort(partnerList, MessageSorter.TIMESTAMP_COMPARATOR);
                sendChatBroadcast("com.primo.mobile.android.app.onChatUpdate", partner);
            }
        }
    }

    /**
     * The id is the current UTC millis followed by the device Android ID as a string; for example,
     * 12345 and abc give "12345abc".
     */
    private String generateMessageId() {
        return DateTimeUtils.utcTimeMillis() + DeviceInfo.getAndroidId();
    }

    /**
     * Uses the contact cache's last-updated value for the partner, not the read-time maps; returns
     * 0 when the contact is unknown.
     */
    private long getLastReadTimestamp(ChatMessage2 message, boolean myMessage) {
        String partner = myMessage ? message.getTo() : message.getFrom();
        Contact c = ContactCache.getInstance().getItemByKey(partner);
        return c != null ? c.getLastUpdated() : 0L;
    }

    //-------------------------- operations with messages -------------------------------

    public ArrayList<ChatMessage2> getMessagesForPartner(String partner) {
        // Null or empty names return null, which callers check; any other name gets a list.
        if (partner == null || partner.isEmpty()) {
            logError("Empty partner requested list", null);
            return null;
        }

        synchronized (partner) {
            // Phone-like names are normalized, so one number written in different ways maps to one
            // list.
            if (PhoneNumbers.isPhoneLike(partner)) {
                partner = PhoneNumbers.cleanNumberFully(partner);
            }

            ArrayList<ChatMessage2> result = messagesByPartner.get(partner);
            // A missing key is created with an empty list and stored, so plain lookups also add
            // keys that refreshRecents later walks.
            if (result == null) {
                result = new ArrayList<>();
                messagesByPartner.put(partner, result);
            }
            return result;
        }
    }

    /**
     * The first name selects the target list. Each later name has its messages moved into it under
     * up to three keys: as given, fully cleaned and short-cleaned, where the cleaned forms are
     * tried only when they pass the number check. The target is sorted and announced once if
     * anything moved, all on the IM handler.
     */
    public void mergeChatMessages(final List<String> partners) {
        if (partners == null || partners.isEmpty()) {
            return;
        }

        final String target = partners.get(0);
        if (target == null || target.isEmpty()) {
            return;
        }

        ThreadManager.getInstance().getImHandler().post(new Runnable() {
            @Override
            public void run() {
                logDebug("moveChatMessagesToList ...");

                synchronized (messagesByPartner) {
                    ArrayList<ChatMessage2> destListMessages = getMessagesForPartner(target);

                    if (destListMessages != null) {
                        boolean wasMoved = false;

                        for (int i = 1; i < partners.size(); i++) {
                            String phone = partners.get(i);
                            wasMoved |= moveMessages(destListMessages, phone);
                            String digitsOnly = PhoneNumbers.cleanNumberFully(phone);
                            if (!PhoneNumbers.isNonNumber(digitsOnly)) {
                                wasMoved |= moveMessages(destListMessages, digitsOnly);
                            }
                            String shortNumber = PhoneNumbers.cleanNumber(phone);
                            if (!PhoneNumbers.isNonNumber(shortNumber)) {
                                wasMoved |= moveMessages(destListMessages, shortNumber);
                            }

                        }

                        if (wasMoved) {
                            Collections.sort(destListMessages, MessageSorter.TIMESTAMP_COMPARATOR);
                            sendChatBroadcast("com.primo.mobile.android.app.onChatUpdate", target);
                        }
                    }
                }
            }
        });
    }

    /**
     * Moves one partner's messages into target. A message already in target by equals stays in the
     * source list and is logged. Moved ones are removed only after the loop, so the iteration is
     * not disturbed.
     */
    private boolean moveMessages(ArrayList<ChatMessage2> target, String phone) {
        boolean wasMoved = false;
        ArrayList<ChatMessage2> movedMessages = new ArrayList<>();
        ArrayList<ChatMessage2> fromListMessages = getMessagesForPartner(phone);

        if (fromListMessages != null && !fromListMessages.isEmpty()) {
            for (ChatMessage2 message : fromListMessages) {
                if (!target.contains(message)) {
                    target.add(message);
                    movedMessages.add(message);
                    wasMoved = true;
                } else {
                    logError("moveChatMessagesToList failed", null);
                }
            }

            fromListMessages.removeAll(movedMessages);
        }

        return wasMoved;
    }

    //--------------------------- send message --------------------------

    public void sendMessage(ChatMessage2 message) {
        // Tracking and the block check apply only to non-composing messages with a recipient;
        // anything else goes straight to the server. The recipient is reduced from a JID to a
        // username before the block check.
        if (message != null && !message.isComposing() && message.getTo() != null && !message.getTo().isEmpty()) {
            String sendTo = XmppMessageHandler.getInstance().getPrimoUsernameFromJID(message.getTo());
            // Tracking runs before the block check, so a blocked send is still counted.
            trackSend(message);
            if (ContactCache.getInstance().isBlocked(sendTo)) {
                showToast(R.string.block_contact_is_blocked_can_not_send_im);
                return;
            }
        }

        SmackConnection.getInstance().sendMessageToServer(message, true);
    }

    /**
     * File sends are not tracked here; pings and IMs are tracked under separate labels.
     */
    void trackSend(ChatMessage2 message) {
        if (!message.isFileSharing()) {
            String messageType = message.isPing() ? "Ping" : "IM";
            AnalyticsTracker.getInstance().trackSendMessage(messageType, false, null, null);
            EventTracker.getInstance().trackMessageSent(messageType, false, null, null);
        }
    }

    // ------------------------- read status -------------------------

    public synchronized void sendReadReceipt(final ChatMessage2 message) {
        // A network receipt goes out only for messages newer than the sender's last known read
        // time, but the local read status is updated in every case.
        if (message != null) {
            Long readTime = receivedReadTimes.get(message.getFrom());
            final long lastReadTime = (readTime != null) ? readTime.longValue() : 0;

            if (message.getTimestamp() > lastReadTime) {
                logDebug("sendChatMessageRead SEND" + message.writeString());

                message.setDeliveredTime(DateTimeUtils.utcTimeMillis());
                // Each call cancels the receipt still waiting and schedules its own 100 ms later,
                // so a quick burst of calls sends one receipt, for the last message.
                if (pendingReadRunnable != null) {
                    ThreadManager.getInstance().getImHandler().removeCallbacks(pendingReadRunnable);
                }
                pendingReadRunnable = new Runnable() {
                    @Override
                    public void run() {
                        MessageReference ref = new MessageReference(message.getId(), message.getFrom());
                        SmackConnection.getInstance().sendChatMessageRead(ref);
                    }
                };

                ThreadManager.getInstance().getImHandler().postDelayed(pendingReadRunnable, 100L);
            } else {
                logDebug("sendChatMessageRead UPDATE" + message.writeString());
            }

            ThreadManager.getInstance().getImHandler().post(new Runnable() {
                @Override
                public void run() {
                    updateReadStatus(message.getId(), message.getFrom(), true);
                }
            });
        }
    }

    public void onReadReceived(final DisplayedExtension displayed) {
        ThreadManager.getInstance().getImHandler().post(new Runnable() {
            @Override
            public void run() {
                if (displayed != null && displayed.getId() != null) {
                    updateReadStatus(displayed.getId(), displayed.getFrom(), displayed.isMeSent());

                    if (displayed.getFrom() != null && displayed.isMeSent()) {
                        RecentsManager.getInstance().markMessageRead(displayed);
                    }
                }
            }
        });
    }

    /**
     * sentAndRead true uses receivedReadTimes; false uses sentReadTimes. The database returns the
     * new read time, and the cache changes only when that time moved forward. Example: cached 1000
     * and a returned 1500 stores 1500 and marks messages, while a returned 900 changes nothing.
     * When sentAndRead is true, the unread entry for the id is removed either way.
     */
    private void updateReadStatus(String messageId, String partner, boolean sentAndRead) {
        HashMap<String, Long> readHashMap = sentAndRead ? receivedReadTimes : sentReadTimes;
        Long lastRead = readHashMap.get(partner);
        long lastReadTime = (lastRead != null) ? lastRead.longValue() : 0;

        long newReadTime = PrimoDatabase.getInstance().updateChatMessageReceived(messageId, partner, sentAndRead);
        if (newReadTime > lastReadTime) {
            readHashMap.put(partner, newReadTime);
            markChatMessagesRead(messageId, partner, sentAndRead, lastReadTime);
        }

        if (sentAndRead) {
            UnreadBadgeManager.getInstance().removeUnread(messageId);
        }
    }

    /**
     * Marks messages read only if the given message is in the cache at or after the old read time;
     * otherwise it stops without a broadcast.
     */
    private void markChatMessagesRead(final String messageId, final String partner, final boolean sentAndRead, final long lastReadTime) {
        if (messageId == null) {
            return;
        }

        ThreadManager.getInstance().getImHandler().post(new Runnable() {
            @Override
            public void run() {
                logDebug("updateChatMessageToReadInCache ...");

                synchronized (messagesByPartner) {
                    ArrayList<ChatMessage2> msgList = getMessagesForPartner(partner);

                    if (msgList != null && !msgList.isEmpty()) {
                        ChatMessage2 readMessage = null;

                        for (ChatMessage2 message : msgList) {
                            if (message != null && messageId.equals(message.getId()) && message.getTimestamp() >= lastReadTime) {
                                readMessage = message;
                                break;
                            }
                        }

                        if (readMessage == null) {
                            return;
                        }

                        long now = DateTimeUtils.utcTimeMillis();
                        readMessage.setDeliveredTime(now);

                        for (ChatMessage2 message : msgList) {
                            // Each message that needs read status and still has delivered time 0
                            // is stamped, whatever its timestamp. The boolean comparison picks the
                            // direction: with sentAndRead true it matches messages whose status is
                            // not send, and with false it matches my sent ones.
                            if (message.isNeedReadStatus() && message.getDeliveredTime() == 0 &&
                                    "send".equals(message.getStatus()) == !sentAndRead) {
                                message.setDeliveredTime(now);
                                UnreadBadgeManager.getInstance().removeUnread(message.getId());
                            }
                        }

                        sendChatBroadcast("com.primo.mobile.android.app.onChatReadStatusReceived", partner);
                    }
                }
            }
        });
    }

    // ------------------------- refresh recents -------------------------

    public void refreshRecents() {
        // Call unread badges clear at once on the calling thread; the cache update follows on the
        // IM handler.
        UnreadBadgeManager.getInstance().removeCallUnreads();

        ThreadManager.getInstance().getImHandler().post(new Runnable() {
            @Override
            public void run() {
                // The cache is touched only when the database reports a change and the cache is
                // non-empty.
                if (PrimoDatabase.getInstance().markPendingChatMessagesDelivered()) {
                    synchronized (messagesByPartner) {
                        if (!messagesByPartner.isEmpty()) {
                            Set<String> keys = messagesByPartner.keySet();
                            long now = DateTimeUtils.utcTimeMillis();
                            for (String key : keys) {
                                // Each partner's update is posted again and runs after this
                                // runnable, so the recents broadcast below goes out before those
                                // updates.
                                updateMissedCallAsRead(key, now);
                            }
                            Context context = PrimoApplication.getInstance().getApplicationContext();
                            LocalBroadcastManager.getInstance(context).sendBroadcast(
                                    new Intent("com.primo.mobile.android.app.onRecentsCallListUpdate"));
                        }
                    }
                }
            }
        });
    }

    /**
     * Marks the partner's call recents read, then stamps each cached missed call that has no
     * delivered time yet with now. It broadcasts only when one of them changed.
     */
    private void updateMissedCallAsRead(final String partner, final long now) {
        ThreadManager.getInstance().getImHandler().post(new Runnable() {
            @Override
            public void run() {
                RecentsManager.getInstance().markCallRecentRead(partner);
                logDebug("updateMissedCallAsRead ...");

                synchronized (messagesByPartner) {
                    boolean wasRead = false;
                    ArrayList<ChatMessage2> msgList = getMessagesForPartner(partner);

                    if (msgList != null && !msgList.isEmpty()) {
                        for (ChatMessage2 message : msgList) {
                            if (message.isCallInfo() && message.isMissedCall() && message.getDeliveredTime() == 0) {
                                message.setDeliveredTime(now);
                                wasRead = true;
                            }
                        }
                    }

                    if (wasRead) {
                        logInfo("updateMissedCallAsRead");
                        sendChatBroadcast("com.primo.mobile.android.app.onChatUpdate", partner);
                    }
                }
            }
        });
    }

    //----------------------- prepare to send ----------------------------------

    public void markMessageSent(final ChatMessage2 message) {
        // Looks the message up by id in the recipient's list and flips only the first match to
        // send.
        ThreadManager.getInstance().getImHandler().post(new Runnable() {
            @Override
            public void run() {
                String partnerName = message.getTo();

                synchronized (messagesByPartner) {
                    ArrayList<ChatMessage2> msgList = getMessagesForPartner(partnerName);

                    if (msgList != null && !msgList.isEmpty()) {
                        for (ChatMessage2 msg : msgList) {
                            if (message.getId().equals(msg.getId())) {
                                msg.setStatus("send");
                                sendChatBroadcast("com.primo.mobile.android.app.onChatUpdate", partnerName);
                                break;
                            }
                        }
                    }
                }
            }
        });
    }

    public void sendChatMessage(String partnerName, String text) {
        buildAndSend(partnerName, null, text, false);
    }

    public void sendSmsMessage(String partnerName, String sendTo, String text) {
        buildAndSend(partnerName, sendTo, text, true);
    }

    /**
     * Nothing is sent for a null or empty partner. The body is stored with unicode escaped, but
     * links are detected on the unescaped text, and the media type comes from the first link
     * found.
     */
    private void buildAndSend(String partnerName, String sendTo, String text, boolean needSMS) {
        if (partnerName != null && !partnerName.isEmpty()) {
            ChatMessage2 message = new ChatMessage2(partnerName, UnicodeEscapes.escapeUnicode(text));
            message.setFormat("text/plain");
            message.setFrom(AccountManager2.getInstance().getUsername2());

            ArrayList<String> links = HtmlText.findLinks(UnicodeEscapes.unescapeUnicode(message.getMsg()));
            if (links.size() > 0) {
                if (links.size() == 1) {
                    message.setMsgOneLinkOnly(HtmlText.isSingleLink(message.getMsg()));
                }
                message.setMsgType(HtmlText.getMediaType(links.get(0).toString()));
            }

            // SMS sets type 16, replacing any link type. With sendTo null, or a sendTo that is
            // neither a phone pattern nor the partner name, nothing is sent.
            if (needSMS) {
                message.setMsgType(16);
                if (sendTo != null) {
                    // A phone number is sent as a direct SMS, while a target equal to the partner
                    // name goes out with isGroupChat true. Both are refused with a toast when the
                    // target is blocked.
                    if (Patterns.PHONE.matcher(sendTo).matches()) {
                        if (ContactCache.getInstance().isBlocked(sendTo)) {
                            showToast(R.string.block_contact_is_blocked_can_not_send_sms);
                            return;
                        }
                        sendSms(sendTo, text, message, false);
                    } else if (sendTo.equalsIgnoreCase(partnerName)) {
                        if (ContactCache.getInstance().isBlocked(partnerName)) {
                            showToast(R.string.block_contact_is_blocked_can_not_send_sms);
                            return;
                        }
                        sendSms(sendTo, text, message, true);
                    }
                }
            } else {
                sendMessage(message);
            }
        }
    }

    /**
     * Sends the text as given, with no unicode escaping and no link detection, unlike
     * sendChatMessage.
     */
    public void sendPlainText(String partnerName, String text) {
        ChatMessage2 message = new ChatMessage2(partnerName, text);
        message.setFormat("text/plain");
        message.setFrom(AccountManager2.getInstance().getUsername2());
        sendMessage(message);
    }

    public void sendPing(String partnerName) {
        String ping = "ping";
        ChatMessage2 message = new ChatMessage2(partnerName, ping);
        message.setFormat("application/ping");
        message.setFrom(AccountManager2.getInstance().getUsername2());
        sendMessage(message);
    }

    /**
     * The marker is addressed to myself, with the partner carried in userDeleteHistory. Badges of
     * types 2 and 1 for that partner are cleared right away.
     */
    public void sendDeletedHistory(String from, String partnerName) {
        ChatMessage2 message = new ChatMessage2();
        message.setFormat("deleted_history");
        message.setMsg("");
        message.setFrom(from);
        message.setTo(from);
        message.setUserDeleteHistory(partnerName);
        sendMessage(message);

        UnreadBadgeManager.getInstance().removeUnreadOfType(partnerName, 2);
        UnreadBadgeManager.getInstance().removeUnreadOfType(partnerName, 1);
    }

    /**
     * No sender is set here; sendMessage skips tracking and the block check for composing
     * messages.
     */
    public void sendComposing(String partnerName) {
        ChatMessage2 message = new ChatMessage2(partnerName, null);
        message.setFormat("iscomposing");
        sendMessage(message);
    }

    //---------------------  send file ---------------------------------------

    public void sendFile(String partnerName, String filePath, String link) {
        // Nothing is sent from here: the message is handed to FileTransferManager with its path,
        // marked as mine and carrying the link.
        ChatMessage2 message = new ChatMessage2(partnerName, filePath);
        message.setFormat("application/file_sharing");
        message.setFrom(AccountManager2.getInstance().getUsername2());
        message.setMsgType(13);
        message.setMyMessage(1);
        message.setMsgLink(link);
        FileTransferManager.getInstance().putPendingMessage(message, filePath);
    }

    //------------------------------------  database loading and update ------------------------------------

    private void loadFromDatabase() {
        // Badges are rebuilt from scratch. The cache is only filled when isChatHistorySaved
        // returns true; otherwise it starts empty.
        UnreadBadgeManager.getInstance().clearAll();

        if (UserPreferences.getInstance().isChatHistorySaved()) {
            List<ChatMessage2> accessList = PrimoDatabase.getInstance().getRecentChatMessages();

            if (accessList != null && !accessList.isEmpty()) {
                logDebug("loadMessageFromDatabase access list...");
                for (ChatMessage2 message : accessList) {
                    // Message kinds outside this list are skipped.
                    if (message.isPlainText() || message.isFileSharing() || message.isDeleted() || message.isPing() ||
                            message.isCallInfo() || message.isAnnouncement()) {
                        // Direction comes from the stored flag, not from comparing usernames.
                        boolean myMessage = (message.getMyMessage() == 1);
                        String partner = myMessage ? message.getTo() : message.getFrom();
                        if (myMessage && !message.isSending()) {
                            message.setStatus("send");
                        }
                        // Read times and badges are rebuilt from each stored message before it
                        // enters the cache.
                        trackReadTime(message, myMessage);
                        UnreadBadgeManager.getInstance().handleMessage(message, myMessage);
                        synchronized (messagesByPartner) {
                            ArrayList<ChatMessage2> partnerList = getMessagesForPartner(partner);

                            if (partnerList != null) {
                                if (!partnerList.isEmpty()) {
                                    int lastItemPosition = partnerList.size() - 1;
                                    // drop a trailing composing entry
                                    if (partnerList.get(lastItemPosition).isComposing()) {
                                        partnerList.remove(lastItemPosition);
                                    }
                                }

                                partnerList.add(message);
                                // Sorting after every insert keeps the list in timestamp order
                                // whatever order the database returns; the cost grows with list
                                // size.
                                Collections.sort(partnerList, MessageSorter.TIMESTAMP_COMPARATOR);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Only messages that need read status and have a delivered time take part. The per-partner
     * entry is written when none exists or when the delivered time is later than the stored value.
     */
    private void trackReadTime(ChatMessage2 message, boolean myMessage) {
        if (message.isNeedReadStatus() && message.getDeliveredTime() != 0) {
            Long lastRead;
            if (myMessage) {
                lastRead = sentReadTimes.get(message.getTo());
                if (lastRead == null || message.getDeliveredTime() > lastRead) {
                    sentReadTimes.put(message.getTo(), message.getTimestamp());
                }
            } else {
                lastRead = receivedReadTimes.get(message.getFrom());
                if (lastRead == null || message.getDeliveredTime() > lastRead) {
                    receivedReadTimes.put(message.getFrom(), message.getTimestamp());
                }
            }
        }
    }

    /**
     * History arrives in pages, and onFinished runs once per page, with lastPage set on the final
     * one. Messages are deduplicated across pages and fed through onChatReceived as server copies.
     * Each page's read markers are queued for MessageReceiveTask to apply.
     */
    private void fetchHistoryFromServer(long fromDate, final boolean initialLoad) {
        logDebug("getHistoryFromServer start = " + new Date(fromDate));
        SmackConnection.getInstance().getHistoryMessages(null, fromDate, null, ProfileMimeTypes.DEFAULT_LIMIT, false, new HistoryCallback() {

            @Override
            public void onFinished(MessageSyncResult messageSyncResult, boolean lastPage) {
                if (messageSyncResult != null) {
                    ArrayList<ChatMessage2> messageList = messageSyncResult.getMessages();
                    if (lastPage) {
                        logDebug("lastMessage time is " + new Date(messageSyncResult.getLastMessageTime()));
                        // Records how far the sync got, so the next fetchHistorySince starts after
                        // it.
                        updateLastFetchTime(messageSyncResult.getLastMessageTime());
                    }

                    if (messageList != null && !messageList.isEmpty()) {
                        logDebug("size of retrieved chat array is " + messageList.size());
                        for (ChatMessage2 message : messageList) {
                            boolean isInList = false;

                            for (ChatMessage2 m : fetchedMessages) {
                                // A repeat needs the same id and the same duration, so a call
                                // record whose duration changed is passed on again.
                                if ((message.getId() != null && message.getId().equals(m.getId())) && message.getDuration() == m.getDuration()) {
                                    isInList = true;
                                    logDebug("msg already added: " + message.getId());
                                    break;
                                }
                            }

                            if (!isInList) {
                                // Marks messages of an initial load, so storeInDatabase adds them
                                // to recents without unread marks.
                                message.setFirstFetch(initialLoad);
                                fetchedMessages.add(message);

                                logDebug("read: id:" + message.getId() + " from:" + message.getFrom() + " disp:" + message.getStatus());
                                onChatReceived(message, true);
                            }
                        }
                    }

                    if (lastPage) {
                        logDebug("size of chat array for process " + fetchedMessages.size());
                        fetchedMessages.clear();
                    }

                    logDebug("size of read msg list " + messageSyncResult.getRead().size());

                    synchronized (readReceipts) {
                        // Queued, not applied: they run only when a MessageReceiveTask leaves the
                        // pending queue empty. If no received message is still being processed,
                        // they wait for the next one.
                        readReceipts.addAll(messageSyncResult.getRead());
                        for (DisplayedExtension d : messageSyncResult.getRead()) {
                            logDebug("read: id:" + d.getId() + " from:" + d.getFrom() + " disp:" + d.getElementName());
                        }
                    }
                    logDebug("size of total read msg list " + readReceipts.size());
                }
            }
        });
    }

    /**
     * -1 means nothing has been fetched yet; otherwise the stored time only moves forward.
     * Example: stored 800 and a last message at 700 keeps 800.
     */
    private void updateLastFetchTime(long lastMessageTime) {
        long historyStartTime = UserPreferences.getInstance().getFetchedHistoryStartPeriod();
        if (historyStartTime == -1 || lastMessageTime > historyStartTime) {
            UserPreferences.getInstance().setFetchedHistoryStartPeriod(lastMessageTime);
        }
    }

    /**
     * Starts one past the last fetched time when that is later than the requested date. Example:
     * stored 5000 with a request of 3000 fetches from 5001. With the initial -1, fetchFrom is 0,
     * which marks the initial load, and the requested date is used.
     */
    private void fetchHistorySince(long fetchFromDate) {
        final long fetchedHistoryPeriod = UserPreferences.getInstance().getFetchedHistoryStartPeriod();
        final long fetchFrom = fetchedHistoryPeriod + 1;

        if (fetchFromDate <= fetchFrom) {
            fetchFromDate = fetchFrom;
        }

        final boolean initialLoad = fetchFrom == 0;
        fetchHistoryFromServer(fetchFromDate, initialLoad);
    }

    /**
     * Appends a batch to the partner's list on the IM handler, re-sorts it and sends a
     * history-loaded broadcast instead of a chat update.
     */
    public void addChatListForUser(final ArrayList<ChatMessage2> msgList, final String remoteContactName) {
        ThreadManager.getInstance().getImHandler().post(new Runnable() {
            @Override
            public void run() {
                logDebug("addChatListForUser...");

                synchronized (messagesByPartner) {
                    ArrayList<ChatMessage2> partnerList = getMessagesForPartner(remoteContactName);

                    if (partnerList != null) {
                        partnerList.addAll(msgList);
                        Collections.sort(partnerList, MessageSorter.TIMESTAMP_COMPARATOR);
                        sendChatBroadcast("com.primo.mobile.android.app.onChatHistoryForUserLoaded", remoteContactName);
                    }
                }
            }
        });
    }

    //----------------------------------------  forward message -------------------------------------------

    public void forwardMessages(List<Contact> contacts, List<ChatMessage2> messages) {
        // Each message is forwarded to each contact in turn. File messages are reshared by path,
        // and those with a blank link are skipped. Other messages are resent through
        // sendChatMessage, which escapes the text and detects links again.
        if (!messages.isEmpty() && contacts != null && !contacts.isEmpty()) {
            FileTransferManager fileTransferManager = FileTransferManager.getInstance();
            ChatMessagesManager chatMessagesManager = ChatMessagesManager.getInstance();
            String chatFolder = PrimoApplication.getInstance().getApplicationContext().
                    getString(R.string.chat_txt_file_path);

            for (Contact contact : contacts) {
                for (ChatMessage2 m : messages) {
                    if (m.isFileSharing()) {
                        if (m.getMsgLink() != null && !m.getMsgLink().trim().isEmpty()) {
                            String filePath = m.getMsgLink();
                            if (filePath.startsWith(chatFolder)) {
                                // Example: with a folder string F/ and a link F/a.jpg, shareFile
                                // gets a.jpg; a link outside the folder is passed whole.
                                filePath = filePath.substring(chatFolder.length());
                            }

                            fileTransferManager.shareFile(contact.getDeviceId(), filePath);
                        }
                    } else {
                        chatMessagesManager.sendChatMessage(contact.getDeviceId(), m.getMsg());
                    }
                }
            }
        }
    }

    //----------------------------------  helper methods --------------------------------------

    private void sendSms(String recipientNumber, String text, final ChatMessage2 message, boolean isGroupChat) {
        // '+' signs and spaces are removed from the number before it is
        // compared with my own DID and MSISDN, and sends to either are refused.
        if (recipientNumber == null || recipientNumber.isEmpty()) {
            logInfo("trying to send SMS to empty number");
            return;
        } else if (recipientNumber.contains("+")) {
            recipientNumber = recipientNumber.replace("+", "");
        }
        recipientNumber = recipientNumber.replace(" ", "");
        if (recipientNumber.equals(AccountManager2.getInstance().getDid2()) || recipientNumber.equals(AccountManager2.getInstance().getResponse().getMsisdn())) {
            logInfo("trying to send SMS to my number/did");
            return;
        }
        final String recipient = recipientNumber;
        // Each line.separator (a newline on Android) becomes a backslash followed by n, because in
        // a regex replacement the four source backslashes yield one literal backslash. The
        // recipient goes in a different argument position for group chats than for direct SMS.
        SendOutboundSmsRequest soreq = isGroupChat ? new SendOutboundSmsRequest(text != null ? text.replaceAll(System.getProperty("line.separator"), "\\\\n") : null, recipient, null, null)
                : new SendOutboundSmsRequest(text != null ? text.replaceAll(System.getProperty("line.separator"), "\\\\n") : null, null, null, recipient);
        com.ba.mobile.android.primo.api.account.AccountManager2.getInstance().sendOutboundSMS(new ApiCallback() {

            @Override
            public void onSuccess(ApiResponse response) {
                SendSmsResponse ssr = ((SendSmsResponse) response);
                // Only a successful response leads to the XMPP copy and local save; an
                // unsuccessful one does nothing visible. Account info is refreshed with empty
                // callbacks.
                if (ssr != null && ssr.isSuccess()) {
                    Context context = PrimoApplication.getInstance().getApplicationContext();

                    AccountManager2.getInstance().refreshAccountInfo(new SuccessErrorCallback() {
                        @Override
                        public void onError(String s) {

                        }

                        @Override
                        public void onSuccess(boolean b) {

                        }
                    });
                    // The copy is sent after the SMS API succeeds, then stored locally through
                    // saveMessage as my own message.
                    SmackConnection.getInstance().sendMessageToServer(message, false);
                    saveMessage(message);
                    AnalyticsTracker.getInstance().trackSendMessage("SMS", false, null, recipient);
                    EventTracker.getInstance().trackMessageSent("SMS", false, null, recipient);
                }
            }

            @Override
            public void onError(int id, String message) {
                // API error text is shown in a dialog only when it is non-empty and an activity is
                // in front.
                if (message != null && !message.isEmpty() && PrimoApplication.getInstance().getCurrentActivity() != null) {
                    NavigationManager.getInstance(PrimoApplication.getInstance().getCurrentActivity()).
                            showCustomDialog(null, null, message, null, null);
                }
            }
        }, soreq);
    }

    public void deleteCallInfo(String partnerName) {
        deleteMessages(partnerName, false);
    }

    public void deleteChatMessages(String partnerName) {
        deleteMessages(partnerName, true);
    }

    // chatMessagesOnly: true removes chat messages, false removes call info entries
    private void deleteMessages(final String partnerName, final boolean chatMessagesOnly) {
        // Two runnables are posted in order: the cache removal with its broadcast, then the
        // database delete of the same kind.
        ThreadManager.getInstance().getImHandler().post(new Runnable() {
            @Override
            public void run() {
                logDebug("deleteMessagesHistory ...");

                boolean wasDeleted = false;
                synchronized (messagesByPartner) {
                    ArrayList<ChatMessage2> msgList = getMessagesForPartner(partnerName);

                    if (msgList != null && !msgList.isEmpty()) {
                        // Walking backwards means removing by index leaves the unvisited indices
                        // unchanged; null entries are logged and skipped.
                        for (int i = msgList.size() - 1; i >= 0; i--) {
                            ChatMessage2 message = msgList.get(i);
                            if (message != null) {
                                if (message.isCallInfo()) {
                                    if (!chatMessagesOnly) {
                                        msgList.remove(i);
                                        wasDeleted = true;
                                    }
                                } else if (chatMessagesOnly) {
                                    msgList.remove(i);
                                    wasDeleted = true;
                                }
                            } else {
                                logError("deleteMessagesHistory  - something is wrong!", null);
                            }
                        }
                    }
                }

                if (wasDeleted) {
                    logInfo("deleteMessagesHistory");
                    sendChatBroadcast("com.primo.mobile.android.app.onChatUpdate", partnerName);
                }
            }
        });

        ThreadManager.getInstance().getImHandler().post(new Runnable() {
            @Override
            public void run() {
                PrimoDatabase.getInstance().deleteChatMessagesByType(partnerName, chatMessagesOnly);
            }
        });
    }

    //------------------------------------- call info ------------------------------------------------

    public void sendCallInfo(CallSession callSession) {
        // Records the outcome of a call session: a call-info message to the server, an extra
        // record when an outgoing call went unanswered, and a native call log entry.
        ChatMessage2 callInfo = new ChatMessage2();

        // Any entry stored for this session id is dropped before the new record is built.
        if (callInfoByCallId.get(callSession.getSessionId()) != null) {
            callInfoByCallId.remove(callSession.getSessionId());
        }

        // The record is addressed to me and comes from the remote side.
        callInfo.setTo(AccountManager2.getInstance().getUsername2());
        callInfo.setFrom(callSession.getRemoteAddress());
        callInfo.setCallId(callSession.getSessionId());
        callInfo.setFormat("application/call_info");

        // Duration counts only for calls that were active; other calls are recorded with 0.
        if (callSession.isActive()) {
            callInfo.setDuration(callSession.getDurationSeconds());
        } else {
            callInfo.setDuration(0);
        }

        callInfo.setMsgType(callSession.getCallTypeCode());

        // The record is sent unless the call was incoming, never active and from a non-phone-like
        // address.
        if ((PhoneNumbers.isPhoneLike(callSession.getRemoteAddress()) && callSession.isIncoming()) || callSession.isActive() || !callSession.isIncoming()) {
            SmackConnection.getInstance().sendMessageToServer(callInfo, false);
        }

        // outgoing call that was not answered: also record it in our own chat history
        if (!callSession.isActive() && !callSession.isIncoming()) {
            ChatMessage2 callInfoReverse = new ChatMessage2();
            callInfoReverse.setCallId(callSession.getSessionId());
            callInfoReverse.setFormat("application/call_info");
            callInfoReverse.setCallNotAnsweredWhenICall(true);
            callInfoReverse.setTo(callSession.getRemoteAddress());
            callInfoReverse.setDuration(0);
            callInfoReverse.setFrom(AccountManager2.getInstance().getUsername2());

            // Only types 3 and 1 have a reverse form, 2 and 0. Any other type returns here, so no
            // native log entry is written for that call.
            if (callInfo.getMsgType() == 3) {
                callInfoReverse.setMsgType(2);
            } else if (callInfo.getMsgType() == 1) {
                callInfoReverse.setMsgType(0);
            } else {
                return;
            }
            SmackConnection.getInstance().sendMessageToServer(callInfoReverse, false);
        }

        // Outgoing, incoming answered and incoming missed calls map to the three native call log
        // types.
        if (!callSession.isIncoming()) {
            saveCallToNativeLog(callSession, CallLog.Calls.OUTGOING_TYPE);
        } else if (callSession.isIncoming() && callSession.isActive()) {
            saveCallToNativeLog(callSession, CallLog.Calls.INCOMING_TYPE);
        } else if (callSession.isIncoming() && !callSession.isActive()) {
            saveCallToNativeLog(callSession, CallLog.Calls.MISSED_TYPE);
        }
    }


    private void saveCallToNativeLog(CallSession callSession, int type) {
        Context context = PrimoApplication.getInstance().getApplicationContext();

        // Controlled by the savePrimoCallsToNativeLog boolean resource; when it is false, nothing
        // is written.
        if (context.getResources().getBoolean(R.bool.savePrimoCallsToNativeLog)) {
            CallLogManager.getInstance().insertCallLog(callSession.getRemoteAddress(),
                    callSession.getDurationSeconds(), type, callSession.getSessionId());
        }
    }

    //------------------------------------  Search  --------------------------------------------------

    public ArrayList<ChatMessage2> searchMessages(String contactName, String query) {
        // Searches the cache only, keeping text/plain messages whose body contains the query,
        // case-sensitive. An unknown contact gets an empty list, and a null or empty contact gives
        // no results.
        ArrayList<ChatMessage2> foundMessages = new ArrayList<>();
        logDebug("searchMessage ...");

        synchronized (messagesByPartner) {
            ArrayList<ChatMessage2> messages = getMessagesForPartner(contactName);

            if (messages != null && !messages.isEmpty()) {
                for (ChatMessage2 message : messages) {
                    if (message.getFormat().equalsIgnoreCase("text/plain")) {
                        if ((message.getMsg() != null) && (message.getMsg().contains(query))) {
                            foundMessages.add(message);
                        }
                    }
                }
            }
        }
        return foundMessages;
    }

    public String getPartnerOf(ChatMessage2 message) {
        String myName = AccountManager2.getInstance().getUsername2();

        if (message != null && myName != null) {
            if (myName.equals(message.getTo())) {
                return message.getFrom();
            } else if (myName.equals(message.getFrom())) {
                return message.getTo();
            }
        }
        return null;
    }

    private void sendChatBroadcast(String action, String partnerName) {
        // Cache changes are announced through this local broadcast, with the partner name under
        // keyChatUserUpdate so listeners can refresh just that conversation.
        Intent intent = new Intent().setAction(action).putExtra("keyChatUserUpdate", partnerName);
        Context context = PrimoApplication.getInstance().getApplicationContext();
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void logDebug(String message) {
        LogManager.getInstance().logEntry(3, -8, TAG, message);
    }

    private void logInfo(String message) {
        LogManager.getInstance().logEntry(4, -8, TAG, message);
    }

    private void logError(String message, Exception t) {
        LogManager.getInstance().logWithCodeError(1, -8, TAG, message, t);
    }

    private void showToast(int resId) {
        Context context = PrimoApplication.getInstance().getApplicationContext();
        // Uses the application context, so it can be called without an activity in front.
        Toast.makeText(context, context.getString(resId), Toast.LENGTH_LONG).show();
    }
}
