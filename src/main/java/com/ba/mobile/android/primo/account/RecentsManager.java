/*
 * Keeps in-memory recents split into a call list and a chat list, fed from the database, from new
 * calls and messages, from missed-call notifications and from read receipts, and announces changes
 * through local broadcasts. requestReload posts a reload to the main thread. If both lists are
 * empty, a background task reads recent entries from PrimoDatabase, drops the user's own entries,
 * resolves contacts, splits them by record type, merges duplicates and sorts. Otherwise the
 * existing lists are re-resolved, merged and sorted in place. New items are built on the IM read
 * handler and inserted on the main thread, merging into any entry for the same contact or
 * username. Each list is locked on itself, and two flags fold overlapping reload requests into one
 * follow-up.
 */
package com.ba.mobile.android.primo.account;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Patterns;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.ThreadManager;
import com.ba.mobile.android.primo.api.pps.payload.MissedCallNotification;
import com.ba.mobile.android.primo.api.pps.payload.PpsMessage;
import com.ba.mobile.android.primo.callback.SuccessErrorCallback;
import com.ba.mobile.android.primo.contacts.ContactCache;
import com.ba.mobile.android.primo.contacts.ContactSorters;
import com.ba.mobile.android.primo.contacts.ContactUtils;
import com.ba.mobile.android.primo.contacts.model.CallHistory;
import com.ba.mobile.android.primo.contacts.model.CallRecord;
import com.ba.mobile.android.primo.contacts.model.Contact;
import com.ba.mobile.android.primo.database.PrimoDatabase;
import com.ba.mobile.android.primo.messaging.xmpp.extension.DisplayedExtension;
import com.ba.mobile.android.primo.util2.DateTimeUtils;
import com.ba.mobile.android.primo.util2.PhoneNumbers;
import com.ba.mobile.android.primo.util2.SdpParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class RecentsManager {
    private static RecentsManager instance;
    private static final String logTag = "v";
    private static final String RECENTS_CALL_LIST_UPDATE = "com.primo.mobile.android.app.onRecentsCallListUpdate";
    private static final String RECENTS_CHAT_LIST_UPDATE = "com.primo.mobile.android.app.onRecentsChatListUpdate";
    private static final String RECENTS_LIST_UPDATE = "com.primo.mobile.android.app.onRecentsListUpdate";
    /**
     * Most list changes are posted here; reset removes every pending post.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set while a reload is underway; cleared by performReload's in-place path or by the load
     * task's onPostExecute.
     */
    private boolean loadingInProgress = false;
    /**
     * Records that at most one more reload was asked for during a running one; further requests
     * are dropped until it is consumed.
     */
    private boolean reloadPending = false;

    /**
     * In every entry, record index 0 is treated as the latest; merging replaces it and
     * copyLatestDetails reads the summary fields from it.
     */
    public final ArrayList<CallHistory> callRecents = new ArrayList<>();
    public final ArrayList<CallHistory> chatRecents = new ArrayList<>();

    private RecentsManager() {
    }

    public synchronized static RecentsManager getInstance() {
        if (instance == null) {
            instance = new RecentsManager();
        }
        return instance;
    }

    public static void reset() {
        try {
            clearLists();
        } finally {
            instance = null;
        }
    }

    private static void clearLists() {
        if (instance != null) {
            if (instance.callRecents != null) {
                instance.callRecents.clear();
            }
            if (instance.chatRecents != null) {
                instance.chatRecents.clear();
            }

            // Passing null removes every pending runnable, so no insert, removal or reload posted
            // earlier lands on the cleared lists.
            if (instance.mainHandler != null) {
                instance.mainHandler.removeCallbacksAndMessages(null);
            }
        }
    }

    private void broadcast(final String action) {
        LocalBroadcastManager.getInstance(PrimoApplication.getInstance()
                .getApplicationContext())
                .sendBroadcast(new Intent().setAction(action));
    }

    /**
     * The lock is held only for the return, so it does not guard later use of the returned live
     * list.
     */
    public ArrayList<CallHistory> getCallRecents() {
        synchronized (callRecents) {
            return callRecents;
        }
    }

    public ArrayList<CallHistory> getChatRecents() {
        synchronized (chatRecents) {
            return chatRecents;
        }
    }

    private void loadRecents() {
        RecentsLoadTask loadTask = new RecentsLoadTask();
        loadTask.execute();
    }

    /**
     * Contacts are resolved again first, so entries that now share a contact can be merged by
     * identity before sorting; empty lists are skipped.
     */
    private void updateRecentLists() {
        synchronized (callRecents) {
            if (!callRecents.isEmpty()) {
                logDebug("updateRecentList call process... size: " + callRecents.size());
                for (CallHistory item : callRecents) {
                    resolveRecentItem(item);
                }

                mergeDuplicates(callRecents);

                Collections.sort(callRecents, ContactSorters
                        .byRecentTime);
                logDebug("updateRecentList call merged... size: " + callRecents.size());
            }
        }

        synchronized (chatRecents) {
            if (!chatRecents.isEmpty()) {
                logDebug("updateRecentList IM process... size: " + chatRecents.size());
                for (CallHistory item : chatRecents) {
                    resolveRecentItem(item);
                }

                mergeDuplicates(chatRecents);

                Collections.sort(chatRecents, ContactSorters
                        .byRecentTime);
                logDebug("updateRecentList IM merged... size: " + chatRecents.size());
            }
        }
    }

    public void removeCallRecentsFor(final String username, long maxTimeStamp) {
        synchronized (callRecents) {
            removeMatchingRecents(callRecents, username, maxTimeStamp, RECENTS_CHAT_LIST_UPDATE);
        }
    }

    public void removeChatRecentsFor(final String username, long maxTimeStamp) {
        synchronized (chatRecents) {
            removeMatchingRecents(chatRecents, username, maxTimeStamp, RECENTS_CHAT_LIST_UPDATE);
        }
    }

    /**
     * Walks backwards and matches on the part of the name before the first "@", so "alice@host"
     * matches "alice". When maxTimestamp is above zero, an entry whose first record is newer than
     * it is kept; with zero or less, every match is removed. Removals are posted to the main
     * handler, so they run after this method returns.
     */
    private void removeMatchingRecents(final List<CallHistory> recents, String username,
                                      long maxTimestamp, String msgAction) {
        if (recents.size() > 0) {
            for (int i = recents.size() - 1; i >= 0; i--) {
                String[] usernameParts = recents.get(i).getName().split("@");
                if (usernameParts[0].equals(username)) {
                    final CallHistory item = recents.get(i);

                    boolean itemNeedsUpdate = false;
                    List<CallRecord> records = item.getRecords();
                    if (null != records && maxTimestamp > 0) {
                        CallRecord record = records.get(0);
                        if (null != record) {
                            itemNeedsUpdate = record.getDate().getTime() > maxTimestamp;
                        }
                    }
                    if (!itemNeedsUpdate) {
                        // remove item below maxtimestamp
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                recents.remove(item);
                            }
                        });
                    }
                }
            }
            broadcast(msgAction);
        }
    }

    /**
     * Each missed call becomes an incoming entry with empty number and zero duration; a time that
     * cannot be parsed, including a null one, becomes the current time.
     */
    public void addReceivedMessages(MissedCallNotification missedCalls) {

        // add missed call to recent call list
        for (PpsMessage missed : missedCalls.getData()) {

            long missedCallTime;
            try {
                missedCallTime = Long.parseLong(missed.getTime());
            } catch (Exception ex) {
                missedCallTime = System.currentTimeMillis();
            }

            // Type 5 is chosen when SDP is present and checkVideoCall does not return 2, otherwise
            // type 4; both fall in isCallType's 0–5 range, so either goes to the call list.
            if ((missed.getSdp() != null)
                    && (SdpParser.checkVideoCall(missed.getSdp()) != 2)) {
                addRecentItem(
                        missed.getFrom(),
                        5,
                        "",
                        new Date(missedCallTime),
                        0L,
                        true,
                        null,
                        null
                );
            } else {
                addRecentItem(
                        missed.getFrom(),
                        4,
                        "",
                        new Date(missedCallTime),
                        0L,
                        true,
                        null,
                        null
                );
            }
        }
    }

    public void addRecentItem(final String username, final int type, final String number, final Date date,
                              final long duration, final boolean incoming, final String location, final String deviceId) {
        // Building and resolving run on the IM read handler; the list insert itself is posted on
        // to the main thread by dispatchRecent.
        ThreadManager.getInstance().getImReadHandler().post(new Runnable() {
            @Override
            public void run() {
                final String name = ContactUtils.stripSipDomain(username);

                // A null date is replaced by the current UTC millis for the record only; the
                // CallHistory gets the raw date, and for a new entry copyLatestDetails later sets
                // its timestamp from the record.
                final CallRecord record = (date != null)?
                        new CallRecord(type, date, duration, number, incoming, location, deviceId, username)
                        : new CallRecord(type, new Date(DateTimeUtils.utcTimeMillis()), duration, number, incoming, location, deviceId, username);

                final CallHistory item = new CallHistory(null, name, number, type, date, deviceId);
                item.getRecords().add(record);

                resolveRecentItem(item);
                dispatchRecent(item);
            }

            });
    }

    /**
     * Names matching Patterns.PHONE are looked up by phone. On a hit, the contact is attached and
     * the name becomes the contact's device id if one is set; on a miss, a new Contact(2,
     * username) is attached. Other names are looked up by key, and a miss leaves the contact
     * unchanged.
     */
    private void resolveRecentItem(CallHistory item) {
        String username = item.getName();
        if (username != null) {
            if (Patterns.PHONE.matcher(username).matches()) {
                Contact contact = ContactCache.getInstance().getItemByPhone(username);
                if (contact != null) {
                    item.setContact(contact);
                    if (contact.getDeviceId() != null) {
                        item.setName(contact.getDeviceId());
                    }
                } else {
                    item.setContact(new Contact(2, username));
                }
            } else {
                Contact contact = ContactCache.getInstance().getItemByKey(username);
                if (contact != null) {
                    item.setContact(contact);
                }
            }
        } else {
            logError("processRecentItem: recent item username NULL", null);
        }
    }

    /**
     * Types 0 to 5 inclusive count as calls, so type 4 goes to the call list and type 6 to the
     * chat list.
     */
    synchronized private boolean isCallType(CallRecord record) {
        if ((record.getType() >= 0) && (record.getType() <= 5)) {
            return true;
        }
        return false;
    }

    private void dispatchRecent(final CallHistory item) {
        if (isCallType(item.getRecords().get(0))) {
            addToCallList(item);
        } else {
            addToChatList(item);
        }
    }

    private void addToCallList(final CallHistory item) {
        mainHandler.post(new Runnable() {
            @Override public void run() {
                synchronized (callRecents) {
                    insertOrMergeRecent(callRecents, item, RECENTS_CALL_LIST_UPDATE);
                }
            }
        });
    }

    private void addToChatList(final CallHistory item) {
        mainHandler.post(new Runnable() {
            @Override public void run() {
                synchronized (chatRecents) {
                    insertOrMergeRecent(chatRecents, item, RECENTS_CHAT_LIST_UPDATE);
                }
            }
        });
    }

    /**
     * Stops at the first entry that is the same object, which changes nothing, or that has the
     * same contact object or a matching username, which merges. An item with no match gets its
     * summary copied and is appended. The list is re-sorted and the broadcast sent in every case.
     */
    private void insertOrMergeRecent(List<CallHistory> recents, CallHistory item, String msgAction) {
        boolean found = false;
        for (CallHistory recent : recents) {
            if (item == recent) {
                found = true;
                break;
            }
            if (((recent.getContact() != null) && (recent.getContact() == item.getContact()))
                    || usernamesMatch(recent.getName(), item.getName())) {
                found = true;
                CallRecord latest = recent.getRecords().get(0);
                for (CallRecord record : item.getRecords()) {
                    // Only a record newer than the current latest replaces index 0. With latest at
                    // 1000 and incoming records at 900 and 1500, the 1500 record replaces index 0
                    // and the 900 one is ignored, so the replaced record leaves the entry.
                    if (record.getDate().getTime() > latest.getDate().getTime()) {
                        recent.getRecords().set(0, record);
                        latest = record;
                    }
                }
                copyLatestDetails(recent);
                break;
            }
        }
        if (!found) {
            copyLatestDetails(item);
            recents.add(item);
        }

        Collections.sort(recents, ContactSorters
                .byRecentTime);

        broadcast(msgAction);
    }

    /**
     * Walks i from the end down to 1 and compares entry i only with earlier entries j < i. Any
     * match folds i's newer records into entry j and removes i. Walking backwards keeps the
     * indices of unvisited entries valid after each removal. [A1, B, A2] becomes [A1, B], with
     * A2's newer record in A1. Summary fields are not refreshed here, and an exception leaves the
     * list partly merged.
     */
    private void mergeDuplicates(ArrayList<CallHistory> recents) {
        try {
            CallHistory target;
            boolean found;
            for (int i = (recents.size() - 1); i > 0; i--) {
                target = recents.get(i);
                found = false;
                for (
                        int j = 0;
                        (i > j);
                        j++
                        ) {
                    CallHistory caller = recents.get(j);
                    if (caller == target) {
                        logDebug("mergeRecentItems found: " + target.getName());
                        found = true;
                        break;
                    } else if (((target.getContact() != null) && (target.getContact() == caller.getContact()))
                            || usernamesMatch(target.getName(), caller.getName())) {
                        found = true;
                        // only interested in the most recent date
                        CallRecord latest = caller.getRecords().get(0);
                        for (CallRecord record : target.getRecords()) {
                            if (record.getDate().getTime() > latest.getDate().getTime()) {
                                caller.getRecords().set(0, record);
                                latest = record;
                            }
                        }
                        logDebug("mergeRecentItems details found: " + target.getName());
                        break;
                    }
                }
                if (found) {
                    recents.remove(i);
                }
            }
        } catch (Exception ex) {
            logError("mergeItemToCurrentList", ex);
        }
    }

    /**
     * Builds a new list holding the first occurrence of each contact or username, folds later
     * duplicates' newer records into it, then refreshes every kept entry's summary; the input list
     * itself is not reordered.
     */
    private List<CallHistory> mergeRecentList(List<CallHistory> recents) {
        List<CallHistory> merged = new ArrayList<>();

        for (CallHistory target : recents) {
            boolean found = false;
            for (CallHistory caller : merged) {
                if (caller == target) {
                    logDebug("mergeRecentItems found: " + target.getName());
                    found = true;
                    break;
                } else if (((target.getContact() != null) && (target.getContact() == caller.getContact()))
                        || usernamesMatch(target.getName(), caller.getName())) {
                    found = true;
                    // only interested in the most recent date
                    CallRecord latest = caller.getRecords().get(0);
                    for (CallRecord record : target.getRecords()) {
                        if (record.getDate().getTime() > latest.getDate().getTime()) {
                            caller.getRecords().set(0, record);
                            latest = record;
                        }
                    }
                    logDebug("mergeRecentItems details found: " + target.getName());
                    break;
                }
            }
            if (!found) {
                merged.add(target);
                logDebug("mergeRecentItems not found. adding: " + target.getName());
            }
        }
        refreshSummaries(merged);
        return merged;
    }

    private void refreshSummaries(List<CallHistory> recents) {
        for (CallHistory caller : recents) {
            copyLatestDetails(caller);
        }
    }

    /**
     * Copies from record index 0: carrier to subject, date millis to timestamp, location to
     * country, number to note.
     */
    private void copyLatestDetails(CallHistory item) {
        CallRecord latest = item.getRecords().get(0);
        item.setSubject(latest.getCarrier());
        item.setTimestamp(latest.getDate().getTime());
        item.setCountry(latest.getLocation());
        item.setNote(latest.getNumber());
    }

    /**
     * The chat list is searched only when no record matched in the call list.
     */
    public void markMessageRead(DisplayedExtension displayed) {
        boolean read;
        synchronized (callRecents) {
            read = markReadInList(displayed, callRecents);
        }
        if (!read) {
            synchronized (chatRecents) {
                read = markReadInList(displayed, chatRecents);
            }
        }
    }

    /**
     * An entry matches only on an exact, case-sensitive name equal to the sender; within it, the
     * first record whose location equals the displayed id ignoring case is set not incoming and a
     * read-status broadcast is sent. Other entries with the same name are still checked.
     */
    private boolean markReadInList(DisplayedExtension displayed, List<CallHistory> recents) {
        String jid = displayed.getFrom();
        boolean read = false;
        if (jid != null) {
            for (CallHistory item : recents) {
                if (jid.equals(item.getName())) {
                    for (CallRecord record : item.getRecords()) {
                        if ((record.getLocation() != null)
                                && record.getLocation().equalsIgnoreCase(displayed.getId())) {
                            record.setIncoming(false);
                            read = true;
                            LocalBroadcastManager
                                    .getInstance(PrimoApplication
                                            .getInstance()
                                            .getApplicationContext())
                                    .sendBroadcast(new Intent().setAction("com.primo.mobile.android.app.onMeChatReadStatusReceived"));
                            break;
                        }
                    }
                }
            }
        }
        return read;
    }

    /**
     * Only the first entry whose name matches ignoring case is updated; this call variant sends no
     * broadcast, the chat variant does.
     */
    public void markCallRecentRead(String username) {
        synchronized (callRecents) {
            setItemsRead(callRecents, username);
        }
    }

    public void markChatRecentRead(String username) {
        synchronized (chatRecents) {
            setItemsRead(chatRecents, username);
            broadcast(RECENTS_CHAT_LIST_UPDATE);
        }
    }

    private void setItemsRead(List<CallHistory> recents, String username) {
        for (CallHistory caller : recents) {
            if (caller.getName().equalsIgnoreCase(username)) {
                for (CallRecord target : caller.getRecords()) {
                    target.setIncoming(false);
                }
                break;
            }
        }
    }

    /**
     * Posted to the main thread; a null contact or empty address is ignored, and in each list only
     * the first entry whose name equals the address, ignoring case, gets the contact.
     */
    public void updateContact(final Contact contact) {
        mainHandler.post(new Runnable() {
            @Override public void run() {
                if (contact != null && contact.getAddress() != null && !contact.getAddress().equals("")) {
                    String address = contact.getAddress();
                    synchronized (callRecents) {
                        for (CallHistory recent : callRecents) {
                            if (recent.getName().equalsIgnoreCase(address)) {
                                recent.setContact(contact);
                                break;
                            }
                        }
                    }
                    synchronized (chatRecents) {
                        for (CallHistory recent : chatRecents) {
                            if (recent.getName().equalsIgnoreCase(address)) {
                                recent.setContact(contact);
                                break;
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Same lookup as updateContact, but it detaches the contact; a null or empty username does
     * nothing.
     */
    public void clearRecentContact(final String username) {
        mainHandler.post(new Runnable() {
            @Override public void run() {
                if (username != null && !username.equals("")) {
                    synchronized (callRecents) {
                        for (CallHistory recent : callRecents) {
                            if (recent.getName().equalsIgnoreCase(username)) {
                                recent.setContact(null);
                                break;
                            }
                        }
                    }
                    synchronized (chatRecents) {
                        for (CallHistory recent : chatRecents) {
                            if (recent.getName().equalsIgnoreCase(username)) {
                                recent.setContact(null);
                                break;
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * When both sides look like phone numbers, they are compared after cleanNumberFully, so
     * spellings that differ only in what it strips still match. Otherwise the raw strings are
     * compared ignoring case.
     */
    private boolean usernamesMatch(String item1, String item2) {
        if (PhoneNumbers.isPhoneLike(item1) && PhoneNumbers.isPhoneLike(item2)) {
            item1 = PhoneNumbers.cleanNumberFully(item1);
            item2 = PhoneNumbers.cleanNumberFully(item2);
        }
        if (item1.equalsIgnoreCase(item2)) {
            logDebug("Compare match: username = " + item1);
        }
        return item1.equalsIgnoreCase(item2);
    }

    /**
     * The first call sets loadingInProgress and posts a reload. A second call while loading sets
     * reloadPending, and later calls are ignored. When the run ends, the pending flag is cleared
     * and this method runs once more.
     */
    public synchronized void requestReload() {
        if (!reloadPending) {
            if (!loadingInProgress) {
                loadingInProgress = true;
                mainHandler.post(new Runnable() {
                    @Override public void run() {
                        performReload();
                    }
                });
            } else {
                reloadPending = true;
            }
        }
    }

    /**
     * With both lists empty, the async load starts and loadingInProgress stays set until its
     * onPostExecute. Otherwise the lists are updated in place and the flag is cleared. A pending
     * request then starts a follow-up reload, whose own completion broadcasts; with none pending,
     * the list update is broadcast now.
     */
    private void performReload() {
        if (callRecents.isEmpty() && chatRecents.isEmpty()) {
            loadRecents();
            logDebug("loadRecents");
        } else {
            updateRecentLists();
            loadingInProgress = false;
            if (reloadPending) {
                reloadPending = false;
                requestReload();
            } else {
                broadcast(RECENTS_LIST_UPDATE);
            }
        }
    }

    private void logDebug(String message) {
        LogManager.getInstance().logEntry(
                3,
                -5,
                logTag,
                message);
    }

    private void logInfo(String message) {
        LogManager.getInstance().logEntry(
                4,
                -5,
                logTag,
                message);
    }

    private void logError(String message, Exception ex) {
        LogManager.getInstance().logWithCodeError(
                1,
                -5,
                logTag,
                message,
                ex);
    }

    /**
     * doInBackground reads and prepares entries off the main thread into callItems and chatItems,
     * and onPostExecute copies them into the shared lists on the main thread.
     */
    private class RecentsLoadTask extends AsyncTask<String, Integer, String> {

        private void logRecentList(String listName, List<CallHistory> items) {
            if (items != null) {
                logDebug(listName + " size: " + items.size());
                for (CallHistory item : items) {

                    logInfo(item.getName() + " " + item.getNote());
                }
            }
        }

        /**
         * These hold the result between the two phases and are replaced by the merged lists.
         */
        private List<CallHistory> callItems = new ArrayList<>();
        private List<CallHistory> chatItems = new ArrayList<>();

        @Override
        protected String doInBackground(String... arguments) {
            callItems.clear();
            chatItems.clear();
            List<CallHistory> recentItems = PrimoDatabase.getInstance().getRecentChats();
            logRecentList("recentItems", recentItems);
            // A null or empty result leaves both item lists empty, so onPostExecute ends up
            // clearing the shared lists.
            if (recentItems != null && !recentItems.isEmpty()) {

                // check there are no entries for self
                String myName = AccountManager2.getInstance().resolveUsername((SuccessErrorCallback) null, false);
                // Walks backwards so removing an entry named exactly like the user's own username
                // does not skip the next one.
                for (int i = (recentItems.size() -1); i >= 0; i--) {
                    if (myName.equals(recentItems.get(i).getName())) {
                        recentItems.remove(i);
                    }
                }

                for (CallHistory recentItem : recentItems) {
                    resolveRecentItem(recentItem);

                    // The first record decides the list, as in dispatchRecent.
                    if (isCallType(recentItem.getRecords().get(0))) {
                        callItems.add(recentItem);
                    } else {
                        chatItems.add(recentItem);
                    }
                }

                logRecentList("recentItemsCall", callItems);
                logRecentList("recentItemsChat", chatItems);

                // Duplicates are merged and summaries refreshed before sorting, so the sort runs
                // on final timestamps.
                callItems = mergeRecentList(callItems);
                chatItems = mergeRecentList(chatItems);

                // sort the list at this point so that it is ready to publish as is
                logRecentList("recentItemsCall", callItems);
                logRecentList("recentItemsChat", chatItems);

                Collections.sort(callItems, ContactSorters
                        .byRecentTime);
                Collections.sort(chatItems, ContactSorters
                        .byRecentTime);

                logRecentList("recentItemsCall", callItems);
                logRecentList("recentItemsChat", chatItems);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            synchronized (callRecents) {
                // The shared lists are cleared and refilled under their locks, so a reader holding
                // a lock sees either the old or the new contents.
                callRecents.clear();
                if (callItems != null) {
                    if (!callItems.isEmpty()) {
                        callRecents.addAll(callItems);
                    }
                }
            }

            synchronized (chatRecents) {
                chatRecents.clear();
                if (chatItems != null) {
                    if (!chatItems.isEmpty()) {
                        chatRecents.addAll(chatItems);
                    }
                }
            }
            loadingInProgress = false;
            if (reloadPending) {
                reloadPending = false;
                // The pending reload is posted now and runs after this method, on the lists just
                // filled, so it takes the in-place update path unless both are empty.
                requestReload();
            }
            broadcast(RECENTS_LIST_UPDATE);
        }
    }
}
