/*
 * Keeps an in-memory list of voicemail messages, sorted by creation, that mirrors the local
 * database and is updated as server results arrive, with an in-process broadcast after each
 * visible change. A lazily created singleton loads the list from the database when it is built.
 * Server queries for entry ids lead to one detail request per id, and updateEntry writes each
 * result to the database and merges it into the list. Delete and archive change status on the
 * server first and touch local state only on success. It also merges concurrent partner-token
 * requests into one call, resolves caller names from contacts, and shares greeting or message
 * audio, downloading it first when absent.
 */
package com.ba.mobile.android.primo.account;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Patterns;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.api.account.AccountManager2;
import com.ba.mobile.android.primo.api.account.ApiCallback;
import com.ba.mobile.android.primo.api.account3.ApiResponse;
import com.ba.mobile.android.primo.api.account3.BraintreeTokenResponse;
import com.ba.mobile.android.primo.api.request.PartnerTokenRequest;
import com.ba.mobile.android.primo.api.model.VoiceData;
import com.ba.mobile.android.primo.api.model.VoiceMailMessage;
import com.ba.mobile.android.primo.api.response.EntryIdsResponse;
import com.ba.mobile.android.primo.api.response.EntryResponse;
import com.ba.mobile.android.primo.api.service.ApiRequestManager;
import com.ba.mobile.android.primo.api.service.RequestListener;
import com.ba.mobile.android.primo.callback.SuccessErrorCallback;
import com.ba.mobile.android.primo.contacts.ContactCache;
import com.ba.mobile.android.primo.contacts.ContactSorters;
import com.ba.mobile.android.primo.contacts.model.Contact;
import com.ba.mobile.android.primo.database.PrimoDatabase;
import com.ba.mobile.android.primo.prefs.FileManager;
import com.ba.mobile.android.primo.prefs.UserPreferences;
import com.ba.mobile.android.primo.util2.NetworkUtils;
import com.ba.mobile.android.primo.util2.PhoneNumbers;
import com.ba.mobile.android.primo.util2.ShareUtils;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class VoiceMailManager
{
    private static final String TAG = "z";
    /**
     * Shared list guarded by its own monitor; every mutation here synchronizes on it, keeps it
     * sorted with ContactSorters.byVoiceMailCreated and broadcasts.
     */
    private final ArrayList<VoiceMailMessage> entries = new ArrayList<>();
    private static VoiceMailManager instance = null;
    /**
     * Newest update stamp known here; seeded from the database by refresh and only ever raised, by
     * updateEntry.
     */
    private long lastUpdated;

    //
    // Constructor(s)
    //
    private VoiceMailManager()
    {
        // load our local archive
        refresh();
    }

    /**
     * Synchronized so concurrent first calls create one instance; the constructor runs refresh, so
     * the first call reads the database on the calling thread.
     */
    public static synchronized VoiceMailManager getInstance()
    {
        if (instance == null) {
            instance = new VoiceMailManager();
        }
        return instance;
    }

    /**
     * Drops the singleton and empties its list, so anyone still holding the old instance sees no
     * entries; the finally nulls the reference even if clearing throws, and the next getInstance
     * rebuilds from the database.
     */
    public static void release()
    {
        try {
            resetInstance();
        } finally {
            instance = null;
        }
    }

    private static void resetInstance()
    {
        if (instance != null) {
            instance.entries.clear();
            instance = null;
        }
    }

    /**
     * Reloads both stamp and list from the database. A null list empties the in-memory one here,
     * broadcasting only if it held anything, because replaceEntries clears on null without
     * broadcasting.
     */
    public void refresh()
    {
        this.lastUpdated = PrimoDatabase.getInstance().getVoiceMailLastTimestamp();

        List<VoiceMailMessage> entries = PrimoDatabase.getInstance().getVoiceMailList();
        if (entries != null) {
            replaceEntries(entries);
        } else if (!this.entries.isEmpty()) {
            synchronized (this.entries) {
                this.entries.clear();
            }
            broadcastUpdate();
        }
    }

    public long getLastUpdated()
    {
        return this.lastUpdated;
    }

    /**
     * Returns the live backing list, not a copy; its contents change under later updates, which
     * lock on this same list.
     */
    public ArrayList<VoiceMailMessage> getEntries()
    {
        return this.entries;
    }

    /**
     * The caller's list is sorted in place before being copied in; a null argument leaves the list
     * empty and sends no broadcast.
     */
    public void replaceEntries(List<VoiceMailMessage> replacements)
    {
        synchronized (this.entries) {
            this.entries.clear();
            if (replacements != null) {
                Collections.sort(replacements, ContactSorters.byVoiceMailCreated);
                this.entries.addAll(replacements);
                broadcastUpdate();
            }
        }
    }

    private void broadcastUpdate()
    {
        // Local broadcast, delivered only within this app process.
        LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).sendBroadcast(new Intent().setAction("com.primo.mobile.android.app.onVoiceMailUpdate"));
    }

    /**
     * Queries message entries and only logs the outcome; unlike fetchEntriesSince, the response is
     * neither parsed nor merged.
     */
    public void fetchVoiceMailMessages()
    {
        ApiRequestManager.getInstance().queryMessagesEntry(new RequestListener() {
            @Override
            public void onSuccess(final String response)
            {
                logDebug("fetchVoiceMailMessages");
            }

            @Override
            public void onError(int statusCode, final String errorMessage)
            {
                logError("fetchVoiceMailMessages", null);
            }
        });
    }

    /**
     * Two server steps: the status is set to 5 and mirrored on the object, then the entry is moved
     * to trash, and only after both succeed is it removed from the list. If the second step fails,
     * the list keeps the entry while the object already carries status 5.
     */
    public void deleteEntry(final VoiceMailMessage message)
    {
        ApiRequestManager.getInstance().setMessageEntryStatus(new RequestListener() {
            @Override
            public void onSuccess(final String response)
            {
                message.setStatus(5);
                ApiRequestManager.getInstance().moveMessageEntryToTrash(new RequestListener() {
                    @Override
                    public void onSuccess(final String response)
                    {
                        removeEntry(message);
                    }

                    @Override
                    public void onError(int statusCode, final String errorMessage)
                    {
                    }
                }, message.getId());
            }

            @Override
            public void onError(int statusCode, final String errorMessage)
            {
            }
        }, message.getId(), 5, false);
    }

    /**
     * On success only the message object gets status 2; the list is not re-sorted or broadcast and
     * the database is not written here.
     */
    public void archiveEntry(final VoiceMailMessage message)
    {
        ApiRequestManager.getInstance().setMessageEntryStatus(new RequestListener() {
            @Override
            public void onSuccess(final String response)
            {
                message.setStatus(2);
            }

            @Override
            public void onError(int statusCode, final String errorMessage)
            {

            }
        }, message.getId(), 2, false);

    }

    /**
     * Asks for ids of entries changed since the timestamp, then starts one detail request per id;
     * each result arrives on its own and goes through updateEntry. An unparseable or empty id
     * response starts no detail requests.
     */
    public void fetchEntriesSince(final long timestamp)
    {
        ApiRequestManager.getInstance().queryMessagesEntry(new RequestListener() {
            @Override
            public void onSuccess(final String response)
            {
                EntryIdsResponse entryIdsResponse = null;
                try {
                    entryIdsResponse = new Gson().fromJson(response, EntryIdsResponse.class);
                } catch (Exception ex) {
                    LogManager.getInstance().logWithError(1, TAG, "queryMessagesEntry:Gson().fromJson", ex);
                }

                if (entryIdsResponse != null && entryIdsResponse.getEntryIds() != null && !entryIdsResponse.getEntryIds().isEmpty()) {
                    for (Integer id : entryIdsResponse.getEntryIds()) {
                        fetchEntryDetails(id);
                    }
                }

                logDebug("fetchVoiceMailMessages");
            }

            @Override
            public void onError(int statusCode, final String errorMessage)
            {
                logError("fetchVoiceMailMessages", null);
            }
        }, timestamp);
    }

    private synchronized void fetchEntryDetails(final Integer id)
    {
        ApiRequestManager.getInstance().messagesEntryDetails(new RequestListener() {
            @Override
            public void onSuccess(final String response)
            {
                EntryResponse entryResponse = null;
                try {
                    entryResponse = new Gson().fromJson(response, EntryResponse.class);
                } catch (Exception ex) {
                    LogManager.getInstance().logWithError(1, TAG, "queryMessagesEntry:Gson().fromJson", ex);
                }
                if (entryResponse != null && entryResponse.getEntry() != null) {
                    updateEntry(entryResponse.getEntry());
                    // Status 1 records a received-voicemail event with both trackers, so an entry
                    // delivered again with that status is counted again.
                    if (entryResponse.getEntry().getStatus() == 1) {
                        AnalyticsTracker.getInstance().trackEvent("Received Voicemail");
                        EventTracker.getInstance().trackEvent("Received Voicemail");
                    }
                }
            }

            @Override
            public void onError(int statusCode, final String errorMessage)
            {

            }
        }, id);
    }


    /**
     * Null or empty input does nothing; each entry is applied separately, so n entries cause n
     * database writes and n broadcasts.
     */
    public void updateEntries(List<VoiceMailMessage> entriesToUpdate)
    {
        if (entriesToUpdate != null && !entriesToUpdate.isEmpty()) {
            for (VoiceMailMessage entry : entriesToUpdate) {
                updateEntry(entry);
            }
        }
    }

    /**
     * lastUpdated only moves forward: at 100, an entry updated at 90 leaves it at 100 and one at
     * 120 sets it to 120. The database is written before the list is changed.
     */
    public void updateEntry(final VoiceMailMessage entry)
    {
        if (entry != null) {
            if (this.lastUpdated < entry.getUpdated()) {
                this.lastUpdated = entry.getUpdated();
            }
            PrimoDatabase.getInstance().updateVoiceMailStatus(entry);
            upsertEntry(entry);
        }
    }

    /**
     * Matching uses contains and remove, so it follows VoiceMailMessage.equals. A known entry is
     * replaced by the new object, or dropped when its status is 5, the value deleteEntry sets; an
     * unknown entry is added even with status 5. Every path re-sorts and broadcasts.
     */
    private void upsertEntry(final VoiceMailMessage entry)
    {
        synchronized (this.entries) {
            if (!this.entries.contains(entry)) {
                this.entries.add(entry);
            } else {
                this.entries.remove(entry);
                if (entry.getStatus() != 5) {
                    this.entries.add(entry);
                }
            }
            Collections.sort(this.entries, ContactSorters.byVoiceMailCreated);
            broadcastUpdate();
        }
    }

    /**
     * Broadcasts only when the entry was present, so a repeated removal is silent.
     */
    private void removeEntry(final VoiceMailMessage entry)
    {
        synchronized (this.entries) {
            if (this.entries.contains(entry)) {
                this.entries.remove(entry);
                Collections.sort(this.entries, ContactSorters.byVoiceMailCreated);
                broadcastUpdate();
            }
        }
    }

    // callers waiting for the partner token request in flight
    private final List<SuccessErrorCallback> tokenCallbacks = new ArrayList<>();

    /**
     * Set just before a request is issued and cleared by either outcome. While it is set, new
     * callers are only queued and receive the result of the request already in flight.
     */
    private boolean tokenRequestPending = false;

    /**
     * The first caller while none is pending starts the call, and later callers only join the
     * queue, so callers A and B arriving together share one request and both get its outcome.
     * Without a network the callback fails at once with an empty message and is never queued; a
     * null callback still starts or joins a request.
     */
    public void getPartnerToken(final SuccessErrorCallback callback)
    {
        if (!NetworkUtils.isNetworkConnected()) {
            logDebug("getPartnerToken: no network");
            if (callback != null) {
                callback.onError("");
            }
        } else {
            try {
                final boolean startRequest;
                synchronized (tokenCallbacks) {
                    if (callback != null) {
                        tokenCallbacks.add(callback);
                    }
                    startRequest = !tokenRequestPending;
                    tokenRequestPending = true;
                }
                if (startRequest) {
                    logDebug("getPartnerToken");
                    AccountManager2.getInstance().getPartnerToken(new ApiCallback() {
                                                                      @Override
                                                                      public void onSuccess(final ApiResponse response)
                                                                      {
                                                                          // A response of another type or lacking the nested
                                                                          // token is logged or skipped, yet queued callbacks
                                                                          // still get onSuccess(true) and the stored token
                                                                          // stays unchanged.
                                                                          try {
                                                                              BraintreeTokenResponse token = (BraintreeTokenResponse) response;
                                                                              if (token.getTokens() != null && token.getTokens().getYoumail() != null) {
                                                                                  UserPreferences.getInstance().setVoiceMailToken(token.getTokens().getYoumail().getToken());
                                                                              }
                                                                          } catch (Exception ex) {
                                                                              logError("getPartnerToken API response", ex);
                                                                          }
                                                                          // The flag is cleared and the queue drained under
                                                                          // the lock callers use to enqueue, so each caller
                                                                          // either joins this batch or starts a new request.
                                                                          synchronized (tokenCallbacks) {
                                                                              tokenRequestPending = false;
                                                                              for (SuccessErrorCallback cb : tokenCallbacks) {
                                                                                  cb.onSuccess(true);
                                                                              }
                                                                              tokenCallbacks.clear();
                                                                          }
                                                                      }

                                                                      @Override
                                                                      public void onError(final int statusCode, final String message)
                                                                      {
                                                                          synchronized (tokenCallbacks) {
                                                                              tokenRequestPending = false;
                                                                              for (SuccessErrorCallback cb : tokenCallbacks) {
                                                                                  cb.onError(message);
                                                                              }
                                                                              tokenCallbacks.clear();
                                                                          }
                                                                      }
                                                                  },
                            new
                                    PartnerTokenRequest("youmail"));
                }
            } catch (Exception ex) {
                // Reached when starting the call throws; the flag is cleared and every queued
                // callback fails with an empty message, so none is left waiting.
                synchronized (tokenCallbacks) {
                    tokenRequestPending = false;
                    for (SuccessErrorCallback cb : tokenCallbacks) {
                        cb.onError("");
                    }
                    tokenCallbacks.clear();
                }
            }
        }
    }

    /**
     * Returns the cached name when the message was already checked and no fresh lookup is asked
     * for. Otherwise the source is formatted as E.164 with the US as default region; a result
     * matching Android's phone pattern is looked up in the contact cache, giving the contact's
     * full name or else the formatted number, and a non-matching result becomes the name itself.
     * Every lookup path marks the message checked and caches the name on it.
     */
    public String resolveCallerName(final VoiceMailMessage message, boolean lookInContactsAnyway)
    {
        String name = "";
        if (message.isPrimoChecked() && !lookInContactsAnyway) {
            name  = message.getPrimoCallerName();
        } else {
            String phone = PhoneNumbers.formatE164(message.getSource(), Locale.US.getCountry());
            if (Patterns.PHONE.matcher(phone).matches()) {
                Contact contact = ContactCache.getInstance().getItemByPhone(phone);
                message.setPrimoChecked(true);
                if (contact != null) {
                    message.setPrimoCallerName(contact.getFullName());
                    name = contact.getFullName();
                } else {
                    message.setPrimoCallerName(phone);
                    name = phone;
                }
            } else {
                message.setPrimoChecked(true);
                message.setPrimoCallerName(phone);
                name = phone;
            }
        }
        return name;
    }

    private void logDebug(final String msg)
    {
        LogManager.getInstance().logEntry(4, -1, TAG, msg);
    }

    private void logError(final String msg, final Throwable t)
    {
        LogManager.getInstance().logWithCodeError(1, -1, TAG, msg, t);
    }

    /**
     * Forces a contact lookup for every entry and sends a single broadcast at the end rather than
     * one per entry; the list lock is held throughout.
     */
    public void resolveCallerNames()
    {
        synchronized (this.entries) {
            if (!this.entries.isEmpty()) {
                for (VoiceMailMessage message : this.entries) {
                    resolveCallerName(message, true);
                }
                broadcastUpdate();
            }

        }
    }

    /**
     * Shares the stored greeting if present, else downloads it and, on success, looks the file up
     * again and shares it; for greeting id 42 the display name is the user folder plus "g42.wav".
     * A failed download shares nothing.
     */
    public void playGreeting(final Activity activity, final VoiceData greeting)
    {
        final String displayName = FileManager.getUserFolder(PrimoApplication.getInstance()) + File.separator + "g" + greeting.getId() + ".wav";
        final File f = FileManager.getGreetingFile(greeting.getId());
        if (f != null) {
            ShareUtils.shareFile(activity, f, displayName);
        } else {
            ApiRequestManager.getInstance().downloadGreetingData(new RequestListener() {
                @Override
                public void onSuccess(final String response)
                {
                    File f = FileManager.getGreetingFile(greeting.getId());
                    ShareUtils.shareFile(activity, f, displayName);
                }

                @Override
                public void onError(int statusCode, final String errorMessage)
                {

                }
            }, greeting.getDataUrl(), "" + greeting.getId());
        }
    }

    /**
     * Same flow as playGreeting for message audio, with display names of the form "vm", message
     * id, ".wav".
     */
    public void playVoiceMail(final Activity activity, final VoiceMailMessage message)
    {
        final String displayName = FileManager.getUserFolder(PrimoApplication.getInstance()) + File.separator + "vm" + message.getId() + ".wav";
        final File f = FileManager.getVoiceMailMessageFile(message.getId());
        if (f != null) {
            ShareUtils.shareFile(activity, f, displayName);
        } else {
            ApiRequestManager.getInstance().downloadMessageData(new RequestListener() {
                @Override
                public void onSuccess(final String response)
                {
                    File f = FileManager.getVoiceMailMessageFile(message.getId());
                    ShareUtils.shareFile(activity, f, displayName);
                }

                @Override
                public void onError(int statusCode, final String errorMessage)
                {

                }
            }, message.getMessageDataUrl(), "" + message.getId());
        }
    }

}
