package com.ba.mobile.android.primo.tasks;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.account.ChatMessagesManager;
import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.api.push.ProfileMimeTypes;
import com.ba.mobile.android.primo.contacts.model.Contact;
import com.ba.mobile.android.primo.messaging.xmpp.connection.SmackConnection;
import com.ba.mobile.android.primo.messaging.xmpp.extension.DisplayedExtension;
import com.ba.mobile.android.primo.messaging.xmpp.handler.HistoryCallback;
import com.ba.mobile.android.primo.messaging.xmpp.packet.ChatMessage2;
import com.ba.mobile.android.primo.messaging.xmpp.packet.MessageSyncResult;
import com.ba.mobile.android.primo.prefs.UserPreferences;
import com.ba.mobile.android.primo.database.PrimoDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Loader to get history for a particular contact. Fetches from the local database if
 *   the time period requested is within the already fetched period, otherwise from the server.
 */
public class ChatHistoryLoader extends AsyncTask<String, MessageSyncResult, Boolean> {

    //tag
    private static final String TAG = "a";

    //the time to fetch from
    protected long sinceTime;

    //the conversation partner
    private Contact conversation;

    //the time to fetch up until
    protected long untilTime;

    /**
     * Sets the data required to load up the conversation data
     *
     * @param conversation the partner conversation
     * @param startPeriod the time to fetch from
     * @param endPeriod the until end period. normally now
     */
    public ChatHistoryLoader(Contact conversation, long startPeriod, long endPeriod) {
        // Init the previous period
        this.sinceTime = startPeriod;
        // Init the chat users partners (I.e who are you chatting to)
        this.conversation = conversation;
        // Set the until period
        this.untilTime = endPeriod;

    }
    /**
     * Async call to grab chat history
     * @return Boolean
     */
    @Override
    protected Boolean doInBackground(String... params) {
        // The result is whatever loadHistory returns, which is always null here. Nothing in this
        // class reads it.
        return loadHistory(params);
    }

    /**
     * Handle the XMPP callback with history data from a partner
     * @param result the MessageSyncResult containing the XMPP history
     */
    @Override
    protected void onProgressUpdate(MessageSyncResult... result) {
        // This runs on the UI thread. The server callback reaches it through publishProgress, so
        // history is applied and broadcast on the main thread.
        applyHistory(result);
    }

    /**
     * Load a initial block of history (i.e one page)
     * @param params task parameters
     * @return always null
     */
    @SuppressWarnings("unchecked")
    protected Boolean loadHistory(String... params) {
        // This stays null when the requested start is earlier than the already-fetched period,
        // which forces the server path below.
        ArrayList<ChatMessage2> historyArray = null;

        // If our conversation is valid
        if(this.conversation != null && this.conversation.getAddress() != null) {

            // If our since time is not before the fetched history period
            if (sinceTime >= UserPreferences.getInstance().getFetchedHistoryStartPeriod()) {
                // Get from the local database
                historyArray = fetchHistory(conversation, sinceTime, untilTime);
            }
            // An empty local result also goes to the server, so a range with no stored messages is
            // always requested remotely. Note that the until time is passed before the since time.
            if (historyArray == null || historyArray.isEmpty()) {
                SmackConnection.getInstance().getHistoryMessages(this.conversation.getAddress(), untilTime, sinceTime,
                        ProfileMimeTypes.DEFAULT_LIMIT, true, new HistoryCallback() {
                            @Override
                            public void onFinished(MessageSyncResult syncResult, boolean newHistory) {

                                //post update
                                if (syncResult != null) {
                                    //ok send callback to highest listener
                                    publishProgress(syncResult);

                                } else {
                                    // On a null sync result, listeners still get the loaded
                                    // broadcast for this address, just without any new messages.
                                    Intent chatUserUpdateIntent = new Intent().setAction("com.primo.mobile.android.app.onChatHistoryForUserLoaded").putExtra("keyChatUserUpdate", conversation.getAddress());
                                    //notify problem happend
                                    //send local broadcast
                                    LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).sendBroadcast(chatUserUpdateIntent);
                                }
                            }
                        });
            } else {
                // else just add the chat list for user
                ChatMessagesManager.getInstance().addChatListForUser(historyArray, conversation.getAddress());
            }
        }


        // This always returns null, so callers cannot tell success from failure by the result.
        return null;
    }


    /**
     * Add the history to view after the data has been returned from the server
     * @param result the MessageSyncResult containing the history data
     */
    @SuppressWarnings("unchecked")
    protected void applyHistory(MessageSyncResult... result) {
        // Only the first element is read. publishProgress in loadHistory always passes exactly one
        // result.
        ArrayList messages = result[0].getMessages();
        // Go through all the chat messages
        if (messages != null) {
            // Display progress
            LogManager.getInstance().logEntry(Log.DEBUG, -3, TAG, "size of chat array is "+messages.size());
            // Each history message goes through the same handler as a received chat, with the flag
            // set to true every time.
            for (ChatMessage2 chatMessage : (ArrayList<ChatMessage2>) messages) {
                ChatMessagesManager.getInstance().onChatReceived(chatMessage, true);
            }
        }
        // Read markers are applied only after every message of the page has been handed over. Null
        // or empty read lists are skipped.
        ArrayList<DisplayedExtension> readMessages = result[0].getRead();
        if(readMessages != null && !readMessages.isEmpty()) {
            // Display progress
            LogManager.getInstance().logEntry(Log.DEBUG, -3, TAG, "size of read array is "+readMessages.size());
            for (DisplayedExtension read : readMessages) {
                ChatMessagesManager.getInstance().onReadReceived(read);
            }
        }

        //set intent
        Intent chatUserUpdateIntent = new Intent().setAction("com.primo.mobile.android.app.onChatHistoryForUserLoaded").putExtra("keyChatUserUpdate", conversation.getAddress());

        //send local broadcast
        LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).sendBroadcast(chatUserUpdateIntent);
    }

    /**
     * Fetches the chat history for the contact from the local DB
     *
     * @return the stored messages, or null without a contact
     */
    private ArrayList<ChatMessage2> fetchHistory(Contact conversation, long startPeriod, long endPeriod) {
        ArrayList<ChatMessage2> result = null;

        // A null contact returns null, which loadHistory treats the same as an empty result.
        if(conversation != null) {

            //get data
            List<String> partners = conversation.getAllVariants();
            //get db instance
            PrimoDatabase db = PrimoDatabase.getInstance();
            //grab data
            result = db.getChatMessagesForPartners(partners, ProfileMimeTypes.DEFAULT_LIMIT, startPeriod, endPeriod);
        }
        // All address variants of the contact are queried, limited to the same page size used for
        // the server request.
        return result;
    }
}
