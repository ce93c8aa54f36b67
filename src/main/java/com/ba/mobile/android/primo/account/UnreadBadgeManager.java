package com.ba.mobile.android.primo.account;

import com.ba.mobile.android.primo.messaging.xmpp.packet.ChatMessage2;
import com.ba.mobile.android.primo.prefs.UserPreferences;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the unread incoming chat messages (type 2) and missed calls (type 1) by message id, and
 * keeps the drawer bubble counters in UserPreferences and the launcher badge in step with them.
 */
public class UnreadBadgeManager {

    private static final String TAG = "y";
    private static UnreadBadgeManager instance = null;

    private final Map<String, UnreadItem> unreadItems = new LinkedHashMap<>();

    private UnreadBadgeManager() {
    }

    public static synchronized UnreadBadgeManager getInstance() {
        if (instance == null) {
            instance = new UnreadBadgeManager();
        }
        return instance;
    }

    public synchronized void clearAll() {
        unreadItems.clear();
        updateCounters();
    }

    /**
     * An incoming text, file or ping that has not been read yet counts as unread chat.
     */
    public synchronized void handleChatMessage(ChatMessage2 message) {
        if (message == null || message.getId() == null) {
            return;
        }
        if ((message.isPlainText() || message.isFileSharing() || message.isPing()) && message.getDeliveredTime() == 0 && !message.isFirstFetch()) {
            unreadItems.put(message.getId(), new UnreadItem(message.getFrom(), 2));
            updateCounters();
        }
    }

    /**
     * A missed incoming call that has not been seen counts as unread call; any other call report
     * under the same id (for example the call was answered after all) removes it.
     */
    public synchronized void handleCallMessage(ChatMessage2 message, boolean myMessage) {
        if (message == null || message.getId() == null) {
            return;
        }
        if (!myMessage && message.isMissedCall() && !message.isCallNotAnsweredWhenICall() && message.getDeliveredTime() == 0 && !message.isFirstFetch()) {
            unreadItems.put(message.getId(), new UnreadItem(message.getFrom(), 1));
        } else {
            unreadItems.remove(message.getId());
        }
        updateCounters();
    }

    public synchronized void handleMessage(ChatMessage2 message, boolean myMessage) {
        if (message == null) {
            return;
        }
        if (message.isCallInfo()) {
            handleCallMessage(message, myMessage);
        } else if (!myMessage) {
            handleChatMessage(message);
        }
    }

    public synchronized void removeUnread(String messageId) {
        if (messageId != null && unreadItems.remove(messageId) != null) {
            updateCounters();
        }
    }

    /**
     * @param partner the chat partner
     * @param type    2 for chat, 1 for call
     */
    public synchronized void removeUnreadOfType(String partner, int type) {
        if (partner == null) {
            return;
        }
        boolean removed = false;
        Iterator<UnreadItem> iterator = unreadItems.values().iterator();
        while (iterator.hasNext()) {
            UnreadItem item = iterator.next();
            if (item.type == type && partner.equalsIgnoreCase(item.partner)) {
                iterator.remove();
                removed = true;
            }
        }
        if (removed) {
            updateCounters();
        }
    }

    public synchronized void removeCallUnreads() {
        boolean removed = false;
        Iterator<UnreadItem> iterator = unreadItems.values().iterator();
        while (iterator.hasNext()) {
            if (iterator.next().type == 1) {
                iterator.remove();
                removed = true;
            }
        }
        if (removed) {
            updateCounters();
        }
    }

    private void updateCounters() {
        int chatCounter = 0;
        int callCounter = 0;
        for (UnreadItem item : unreadItems.values()) {
            if (item.type == 2) {
                chatCounter++;
            } else if (item.type == 1) {
                callCounter++;
            }
        }
        UserPreferences.getInstance().setDrawerBubbleNotificationsCounter(chatCounter, 2);
        UserPreferences.getInstance().setDrawerBubbleNotificationsCounter(callCounter, 1);
        NotificationHelper.getInstance().updateBadgeCount(chatCounter + callCounter);
        LogManager.getInstance().logEntry(3, -1, TAG, "unread chats: " + chatCounter + " calls: " + callCounter);
    }

    private static class UnreadItem {
        private final String partner;
        private final int type;

        UnreadItem(String partner, int type) {
            this.partner = partner;
            this.type = type;
        }
    }
}
