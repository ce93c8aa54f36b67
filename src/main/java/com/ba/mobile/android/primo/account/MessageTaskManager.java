/*
 * Takes server push messages, stores each one in user preferences, and then either runs it at once
 * or holds it in memory until contacts are ready, choosing a handler by the message header.
 * Handlers pass the message to contact sync, notifications, account API calls or local broadcasts.
 * All work is posted to the ThreadManager task handler: processServerMessage is the entry point,
 * addToQueue decides whether to queue or execute, and queueDrainer empties the queue after a
 * delay. A retry loop started in the constructor reloads stored messages every few minutes, so
 * anything a handler has not yet removed from preferences is tried again.
 */
package com.ba.mobile.android.primo.account;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.ThreadManager;
import com.ba.mobile.android.primo.api.account.ApiCallback;
import com.ba.mobile.android.primo.api.server.message.ServerMessage;
import com.ba.mobile.android.primo.api.account2.ProductInfo;
import com.ba.mobile.android.primo.api.request.RemoveAddressBookContactsRequest;
import com.ba.mobile.android.primo.api.account3.ApiResponse;
import com.ba.mobile.android.primo.api.account3.PlayStorePurchases;
import com.ba.mobile.android.primo.contacts.ContactCache;
import com.ba.mobile.android.primo.contacts.ContactSyncManager;
import com.ba.mobile.android.primo.prefs.UserPreferences;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Singleton reached through getInstance; building it starts the retry loop, so the first
 * getInstance call also begins periodic reloading from preferences.
 */
public class MessageTaskManager
{
    private final static String logTag = "x";
    private static MessageTaskManager instance = null;
    /**
     * Delay before the first drain of the queue, and between re-checks while the drainer waits for
     * contacts.
     */
    private final long queueDelayMs = 2000;
    /**
     * Period of the loop in startRetryTasks that reloads stored messages from preferences.
     */
    private final long retryIntervalMs = 300000; //5 minutes

    private Runnable queueDrainer = null;
    /**
     * Set by processServerMessage when it schedules a drain and cleared by queueDrainer once the
     * queue is empty, so a burst of incoming messages posts a single drain; loadQueuedMessages
     * posts the drainer without checking or setting it.
     */
    private volatile boolean queueDraining = false;
    private volatile boolean retryStarted = false;
    /**
     * Messages waiting until contacts are ready; the list is also the lock shared by the drainer
     * and addToQueue.
     */
    private final java.util.LinkedList<ServerMessage> pendingQueue;

    private MessageTaskManager()
    {
        super();
        logInfo("Creating TaskManager");
        pendingQueue = new java.util.LinkedList<>();

        queueDrainer = new Runnable()
        {
            @Override
            public void run()
            {
                // Because && binds tighter than ||, this defers when contacts are not loaded but
                // import was granted, or when isContactFirstTimeLoaded is true for the current
                // username on its own. In either case the drainer re-posts itself and checks again
                // after queueDelayMs.
                if (!ContactCache.getInstance().isLoaded() && UserPreferences.getInstance().isContactImportGranted() ||
                        UserPreferences.getInstance().isContactFirstTimeLoaded(com.ba.mobile.android.primo.account.AccountManager2.getInstance().getUsername2())) {
                    ThreadManager.getInstance().getTaskManagerHandler().postDelayed(this, queueDelayMs);
                } else {
                    synchronized (pendingQueue) {
                        while (!pendingQueue.isEmpty()) {
                            // The head is read but not removed, so it stays in the queue while it
                            // runs; pollFirst below removes it whether or not execution threw.
                            ServerMessage ppsMessage = pendingQueue.get(0);
                            try {
                                executeMessage(ppsMessage, ppsMessage.isNotification());
                                logInfo("Executed PPS message from queue " + ppsMessage.writeString());
                            } catch (Exception ex) {
                                logError("executeMessage from queue", ex);
                            }
                            pendingQueue.pollFirst();
                        }
                        // Cleared while the queue lock is still held, so the next
                        // processServerMessage call schedules a fresh drain.
                        queueDraining = false;
                    }
                }
            }
        };

        // Starts the periodic reload once per instance; retryStarted keeps repeated calls from
        // posting a second loop.
        startRetryTasks();
    }

    /**
     * Lazily creates the single instance; synchronized so two threads calling it first cannot
     * build two managers and two retry loops.
     */
    public static synchronized MessageTaskManager getInstance() {
        if (null == instance) {
            instance = new MessageTaskManager();
        }
        return instance;
    }

    private void startRetryTasks() {
        logInfo("retryTasks");
        if (!retryStarted) {
            retryStarted = true;
            logInfo("start loadPrimoServerMessageFromSharedPreference in thread");
            ThreadManager.getInstance().getTaskManagerHandler().post(new Runnable() {
                @Override
                public void run() {
                    // Reloads stored messages, then re-posts this same runnable, so the loop
                    // repeats on the task handler for as long as the handler lives.
                    loadQueuedMessages();
                    ThreadManager.getInstance().getTaskManagerHandler().postDelayed(this, retryIntervalMs);
                }
            });
        }
    }

    /**
     * Returns at once and does the work on the task handler thread; the notification flag is
     * stored on the message before it is persisted, so a reloaded copy keeps it.
     */
    public void processServerMessage(final ServerMessage message, final boolean notification) {
        logInfo("processPrimoServerMessage" + ((message != null) ? message.writeString() : ""));
        ThreadManager.getInstance().getTaskManagerHandler().post(new Runnable() {
            @Override
            public void run() {
                // A message needs a header to be accepted; without one it is only logged and is
                // neither stored nor run.
                if (message != null && message.getData() != null && message.getData().getH() != null) {
                    message.setNotification(notification);

                    //Adding to SharedPreference - remove once it is executed
                    UserPreferences.getInstance().addPpsWebSocketMessage(message);

                    //Adding to local queue
                    if (message.getData().getB() != null) {
                        // The drain is scheduled before the message is added, but it cannot run
                        // first: it is delayed and posted to the same handler that is running this
                        // task. A message with a header but no body is stored yet not passed to
                        // addToQueue here.
                        if (!queueDraining) {
                            queueDraining = true;
                            ThreadManager.getInstance().getTaskManagerHandler().postDelayed(queueDrainer, queueDelayMs);
                        }

                        logInfo("addToQueue" + message.writeString());
                        addToQueue(message);
                    }
                } else {
                    logError("Get WRONG Socket message !! We got:" + ((message != null)
                            ? message.writeString() : ""), null);
                }
            }
        });
    }

    /**
     * Parses every stored JSON string into a new ServerMessage with Gson and feeds it to
     * addToQueue. Queued types that already match an entry by writeString are skipped, and all
     * other types run immediately, so a message still in storage because its API call failed is
     * re-run on each pass.
     */
    private synchronized void loadQueuedMessages() {
        logInfo("loadPrimoServerMessageFromSharedPreference");
        logInfo("ppsQueue size: " + pendingQueue.size());

        Set<String> ppsMessages = UserPreferences.getInstance().getPpsWebSocketMessages();
        if (ppsMessages != null)
        {
            // Iterates over a copy of the returned set, because addToQueue may run messages that
            // call removePpsWebSocketMessage during this loop.
            List<String> messages = new ArrayList<>();
            messages.addAll(ppsMessages);

            if (!messages.isEmpty()) {
                ServerMessage message;
                for (String s : messages) {
                    // Null or empty stored entries are skipped rather than handed to Gson.
                    if (s != null && !s.isEmpty()) {
                        message = new Gson().fromJson(s, ServerMessage.class);
                        logInfo("loadPrimoServerMessageFromSharedPreference");
                        addToQueue(message);
                    }
                }
            }
        }

        // Schedules a drain whenever messages are waiting, even if one is already pending; a later
        // drain that finds the queue empty just clears queueDraining.
        if (!pendingQueue.isEmpty()) {
            logInfo("ppsQueue size: " + pendingQueue.size());
            ThreadManager.getInstance().getTaskManagerHandler().postDelayed(queueDrainer, queueDelayMs);
        }
    }

    /**
     * The processing flag lets a given message object run at most once, even if it reaches here
     * from both the queue and addToQueue. A copy parsed again from preferences is a different
     * object and carries its own flag.
     */
    private void executeMessage(final ServerMessage message, final boolean notification)
    {
        //return if it is processed
        if (message.isProcessing())
            return;
        // Set before any work, so a handler that throws still leaves the object marked as
        // processed.
        message.setProcessing(true);

        // A message naming a different, non-empty username is removed from storage without
        // running. If reading the username throws, the error is logged and the message still runs.
        try {
            //return if username is for another user
            if (message.getData().getB().getUsername() != null &&
                    !message.getData().getB().getUsername().isEmpty() &&
                    !com.ba.mobile.android.primo.account.AccountManager2.getInstance().
                            getUsername2().equals(message.getData().getB().getUsername()))
            {
                UserPreferences.getInstance().removePpsWebSocketMessage(message);
                logInfo("ws msg not for this user!");
                return;
            }
        } catch (Exception ex) {
            logError("can not parse username", ex);
        }

        // Copies the header into the body's type, so handlers that only get the body can still
        // tell which event it was.
        message.getData().getB().setType(message.getData().getH());

        // Several branches remove the stored message only inside an API success callback. On error
        // the message stays in preferences and the retry loop runs it again on its next pass.
        switch (message.getData().getH()) {
            //Contact Sync Messages
            case "add":
            case "upd":
            case "login_contacts":
                // Contact events are not removed from storage here; that is left to
                // ContactSyncManager or to a later retry.
                ContactSyncManager.getInstance().handleContactEvent(message, notification);
                break;
            case "roster_add":
                ContactSyncManager.getInstance().fetchAndAddUser(message, notification);
                break;
            case "roster_adds":
                ContactSyncManager.getInstance().fetchAndAddUsers(message);
                break;

            //Contact
            case "roster_upd":
                ContactSyncManager.getInstance().handleContactEvent(message, notification);
                break;

            //Simple Notifications
            case "msg1":
            case "msg2":
                // The text is shown only when the message arrived as a notification, but the
                // message is removed either way.
                if (notification && (message.getData().getB().getTxt() != null)) {
                    NotificationHelper.getInstance().notifyCustomMessage(message.getData().getB().getTxt());
                }
                UserPreferences.getInstance().removePpsWebSocketMessage(message);
                break;

            //System - no handler is needed, only removed from the stored messages
            case "sys1":
            case "sys2":
                UserPreferences.getInstance().removePpsWebSocketMessage(message);
                break;

            //Voip - Notify incoming calls
            case "voip":
                // The incoming-call notification gets the whole message, and the message is
                // removed right after, with no callback involved.
                NotificationHelper.getInstance().notifyIncomingCallNp(message);
                UserPreferences.getInstance().removePpsWebSocketMessage(message);
                break;

            //Reward - Notify
            case "rew":
                if (message.getData().getB() != null && message.getData().getB().getTxt() != null)
                    NotificationHelper.getInstance().notifyReward(message.getData().getB().getTxt(),
                            message.getData().getB().getName());
                // The account-info refresh ignores both results, and the message is removed at
                // once without waiting for it.
                com.ba.mobile.android.primo.api.account.AccountManager2.getInstance().getPinlessAccountInfo(
                        PrimoApplication.getInstance().getApplicationContext(), new ApiCallback() {
                            @Override
                            public void onSuccess(ApiResponse response) {

                            }

                            @Override
                            public void onError(int errorCode, String message) {

                            }
                        });
                UserPreferences.getInstance().removePpsWebSocketMessage(message);

                break;

            //Get sip balance
            case "bal":
                //Get sip balance and remove successful
                com.ba.mobile.android.primo.api.account.AccountManager2.getInstance().getSipBalance(new ApiCallback() {
                    @Override
                    public void onSuccess(ApiResponse response) {
                        UserPreferences.getInstance().removePpsWebSocketMessage(message);
                    }

                    @Override
                    public void onError(int errorCode, String message) { }
                });
                break;

            //buybal - Notify
            case "buybal":
                // A credit notification is shown only for notification messages; removal still
                // depends on the balance fetch succeeding.
                if (notification && (message.getData().getB().getTxt() != null)) {
                    NotificationHelper.getInstance().notifyCreditDelivered(message.getData().getB().getTxt());
                }

                //Get sip balance and remove successful
                com.ba.mobile.android.primo.api.account.AccountManager2.getInstance().getSipBalance(new ApiCallback() {
                    @Override
                    public void onSuccess(ApiResponse response) {
                        UserPreferences.getInstance().removePpsWebSocketMessage(message);
                    }

                    @Override
                    public void onError(int errorCode, String message) { }
                });
                break;

            //diddel or didwarn - Notify
            case "diddel":
            case "didwarn":
                // The body and its text are checked for null before notifying; removal happens
                // regardless.
                if (message.getData().getB() != null && message.getData().getB().getTxt() != null)
                    NotificationHelper.getInstance().notifyServiceMessage(message.getData().getB().getTxt());
                UserPreferences.getInstance().removePpsWebSocketMessage(message);
                break;

            //newref and usr - reload account info, newref also broadcasts in callback
            case "newref":
            case "usr":
                // Both types reload account info and remove the message only on success; the
                // header is checked again inside the callback to decide whether to broadcast.
                com.ba.mobile.android.primo.api.account.AccountManager2.getInstance().getPinlessAccountInfo(
                        PrimoApplication.getInstance().getApplicationContext(), new ApiCallback() {
                            @Override
                            public void onSuccess(ApiResponse response) {
                                UserPreferences.getInstance().removePpsWebSocketMessage(message);

                                //inform process purchase on correct type of message
                                if ("newref".equals(message.getData().getH())) {
                                    LocalBroadcastManager
                                            .getInstance(PrimoApplication.getInstance()
                                                    .getApplicationContext())
                                            .sendBroadcast(new Intent().setAction("com.primo.mobile.android.app.purchaseVerificationProcessed"));
                                }
                            }

                            @Override
                            public void onError(int errorCode, String message) { }
                        });
                break;

            //newbal - update the proper balance(s)
            case "newbal":
                // All balance fields from the body go to setBalances in a single call. Analytics
                // and the reload broadcast follow, and the message is removed only inside this
                // branch.
                if (message.getData().getB() != null) {
                    String bal = message.getData().getB().getBal();
                    String giftcr = message.getData().getB().getGiftcr();
                    String internationalMinutes = message.getData().getB().getIntlmin();
                    String freeMinutes = message.getData().getB().getFree_minutes();
                    String planMinutes = message.getData().getB().getPlan_minutes();
                    ProductInfo ratePlan = message.getData().getB().getCurrent_plan();
                    String diddge = message.getData().getB().getDirect_dial_in();
                    Long expiryDate = message.getData().getB().getDid_expires();

                    com.ba.mobile.android.primo.account.AccountManager2.getInstance().setBalances(bal, giftcr,
                            internationalMinutes, ratePlan, freeMinutes, planMinutes, diddge, expiryDate);
                    AnalyticsTracker.getInstance().trackCreditsBalance();
                    AnalyticsTracker.getInstance().trackRatePlan();
                    AnalyticsTracker.getInstance().trackPlanBalances();

                    LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).
                            sendBroadcast(new Intent().setAction("com.primo.mobile.android.app.onUserDataReload"));
                    UserPreferences.getInstance().removePpsWebSocketMessage(message);
                }
                break;

            //pic - handled by the contact sync manager
            case "pic":
                ContactSyncManager.getInstance().handlePicUpdate(message);
                break;

            //profile password update - Sign off and remove successfully
            case "pwd":
                // Sign-out runs only when the body's un field matches the current username
                // ignoring case. For any other username the message is not removed and comes back
                // on every reload.
                if (message.getData().getB() != null && message.getData().getB().getUn() != null) {
                    if (message.getData().getB().getUn().equalsIgnoreCase(com.ba.mobile.android.primo.account.
                            AccountManager2.getInstance().getUsername2())) {
                        //Tell the world that we are no longer logged in
                        LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).
                                sendBroadcast(new Intent().setPackage("com.primo.mobile.android.app").setAction("com.primo.mobile.android.app.signOut"));

                        //Remove the stored message
                        UserPreferences.getInstance().removePpsWebSocketMessage(message);
                        // Storage is cleared before logout, so the password message is not
                        // replayed after signing back in.
                        PrimoApplication.getInstance().logout(false);
                    }
                }
                break;

            //store purchase - Validate purchase, remove from shared preference once validated
            case "inapp_purchase":
                // The stored message is removed on any successful call, but credit is refreshed
                // only when the response reports success. The response is cast to
                // PlayStorePurchases, so that callback expects this type.
                com.ba.mobile.android.primo.api.account.AccountManager2.getInstance().validateGooglePayment(new ApiCallback() {
                    @Override
                    public void onSuccess(ApiResponse response) {
                        UserPreferences.getInstance().removePpsWebSocketMessage(message);

                        PlayStorePurchases apiResponse = (PlayStorePurchases) response;
                        if (apiResponse != null && apiResponse.isSuccess())
                        {
                            logInfo("Successfully added credit");
                            // Refreshes the balance with no callback, since nothing waits on the
                            // result.
                            com.ba.mobile.android.primo.api.account.AccountManager2.getInstance().getSipBalance(null);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) { }
                },
                        message.getData().getB().getBal(),
                        message.getData().getB().getToken(),
                        message.getData().getB().getTxt(),
                        message.getData().getB().getProduct(),
                        message.getData().getB().getPlanCountryCode());
                break;

            //Contacts updated on server - only logged and removed
            case "update_contacts":
                // Only logged and removed; no contact fetch happens in this branch.
                logInfo("executePrimoServiceMessage: get contacts for update");
                UserPreferences.getInstance().removePpsWebSocketMessage(message);
                break;

            //Contacts removed - remove them on server, remove the message once executed
            case "delete_contacts":
                //Delete Contacts
                if (message.getData().getB().getContact_ids() != null &&
                        !message.getData().getB().getContact_ids().isEmpty()) {
                    RemoveAddressBookContactsRequest rabcr = new RemoveAddressBookContactsRequest(
                            message.getData().getB().getContact_ids());
                    com.ba.mobile.android.primo.api.account.AccountManager2.getInstance().removeAddressBookContacts(new ApiCallback() {
                        @Override
                        public void onSuccess(ApiResponse response) {
                            //Remove contacts
                            logInfo("Remove contacts on server");
                            UserPreferences.getInstance().removePpsWebSocketMessage(message);
                        }

                        @Override
                        public void onError(int errorCode, String message) { }
                    }, rabcr);
                } else
                    UserPreferences.getInstance().removePpsWebSocketMessage(message);
                break;

            // Unknown headers are dropped from storage with no other action.
            default:
                UserPreferences.getInstance().removePpsWebSocketMessage(message);
                break;
        }
    }

    /**
     * Locks this and then the queue, the same order loadQueuedMessages uses when it calls in here.
     * The drainer takes only the queue lock, so the two cannot lock in opposite order.
     */
    private synchronized void addToQueue(ServerMessage ppsServerMessage) {
        synchronized (pendingQueue) {
            try {

                boolean exist = false;
                // preventing to save duplicated messages into the queue
                if (!pendingQueue.isEmpty()) {
                    // Duplicates are found by comparing serialized forms ignoring case, over the
                    // whole queue; the loop keeps going after a match but the result is the same.
                    for (ServerMessage serverMessage : pendingQueue) {
                        if (serverMessage.writeString()
                                .equalsIgnoreCase(ppsServerMessage.writeString())) {
                            logInfo("Primo server message exist in queue message = " + ppsServerMessage.writeString());
                            exist = true;
                        }
                    }
                }

                // Only these ten types wait for the drainer and are kept from entering twice. Any
                // other type runs at once, even if an identical message ran before.
                switch (ppsServerMessage.getData().getH()) {
                    case "add":
                    case "upd":
                    case "login_contacts":
                    case "pic":
                    case "delete_contacts":
                    case "update_contacts":
                    case "roster_add":
                    case "roster_adds":
                    case "roster_upd":
                    case "inapp_purchase":
                        if (!exist) {
                            logInfo("Add message in queue " + ppsServerMessage.writeString());
                            pendingQueue.add(ppsServerMessage);
                        }
                        break;
                    default:
                        //Process other messages as they come
                        executeMessage(ppsServerMessage, ppsServerMessage.isNotification());
                        break;
                }
            } catch (Exception ex) {
                // Any exception, including one thrown by executeMessage, is logged here; the
                // message stays in preferences for the next retry.
                logError("addToQueue", ex);
            }
        }
    }

    private void logInfo(String message) {
        // Debug entries go through LogManager under the fixed tag.
        LogManager.getInstance().logEntry(Log.DEBUG, -1, logTag, message);
    }

    private void logError(String message, Exception ex) {
        // ex may be null, as in the bad-message case of processServerMessage.
        LogManager.getInstance().logWithCodeError(1, -1, logTag, message, ex);
    }

}
