/*
 * Sends the app's voicemail, greeting and contact API calls through RequestSender and keeps a list
 * of calls still awaiting a reply, so they can be sent again after a token refresh. Each public
 * request method builds its parameters and URL and registers a ResponseCallback. Once the sender
 * accepts the call, the method records an ApiRequest holding the URL template, the formatted tag,
 * the listener and the call arguments. Every tracked reply first passes through checkTokenError,
 * which removes the finished request by tag, or on a 403 status keeps it and starts one partner
 * token refresh. When that refresh succeeds, repeatRequest maps each kept template back to the
 * method that built it and calls that method again with the stored arguments, stopping after three
 * repeats; the two download methods are never tracked.
 */
package com.ba.mobile.android.primo.api.service;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.account.VoiceMailManager;
import com.ba.mobile.android.primo.api.ResponseCallback;
import com.ba.mobile.android.primo.api.account.SessionManager;
import com.ba.mobile.android.primo.api.model.StatusResponse;
import com.ba.mobile.android.primo.api.model.VoiceData;
import com.ba.mobile.android.primo.api.request2.ContactListParams;
import com.ba.mobile.android.primo.api.request2.GreetingContactParams;
import com.ba.mobile.android.primo.api.request2.GreetingIdParams;
import com.ba.mobile.android.primo.api.request2.GreetingListParams;
import com.ba.mobile.android.primo.api.request2.GreetingSaveParams;
import com.ba.mobile.android.primo.api.request2.GreetingUploadParams;
import com.ba.mobile.android.primo.api.request2.ItemIdParams;
import com.ba.mobile.android.primo.api.request2.MessageListParams;
import com.ba.mobile.android.primo.api.request2.StatusUpdateParams;
import com.ba.mobile.android.primo.api.request2.StringIdParams;
import com.ba.mobile.android.primo.api.request2.UpdatedSinceParams;
import com.ba.mobile.android.primo.api.response.ContactCustomFields;
import com.ba.mobile.android.primo.api.response.ContactListResponse;
import com.ba.mobile.android.primo.api.response.EntryIdsResponse;
import com.ba.mobile.android.primo.api.response.EntryListResponse;
import com.ba.mobile.android.primo.api.response.GreetingListResponse;
import com.ba.mobile.android.primo.callback.SuccessErrorCallback;
import com.ba.mobile.android.primo.prefs.FileManager;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Single shared instance; the list and flag below are shared by every caller and by the response
 * callbacks created inside the request methods.
 */
public class ApiRequestManager {

    /**
     * Passed as the tag argument to every LogManager call in this class, including those inside
     * the anonymous callbacks.
     */
    private static final String TAG = "a";

    /**
     * Created lazily by getInstance; the private constructor keeps this the only instance.
     */
    private static ApiRequestManager instance;
    /**
     * Requests handed to RequestSender and not yet finished, with at most one entry per tag. Only
     * the synchronized addRequest and removeRequest change it, while the token-refresh success
     * callback reads a copy of it.
     */
    private List<ApiRequest> activeRequestList;

    /**
     * Set while a partner token refresh is in flight, so several requests failing with 403
     * together start only one refresh. Both the success and the error callback clear it.
     */
    private boolean refreshTokenRunning;

    private ApiRequestManager() {
        activeRequestList = new ArrayList<>();
        this.refreshTokenRunning = false;
    }

    /**
     * Synchronized so that two first callers cannot each build their own manager and split the
     * active-request list between them.
     */
    public static synchronized ApiRequestManager getInstance() {
        if (instance == null) {
            instance = new ApiRequestManager();
        }
        return instance;
    }

    /**
     * Records a sent request unless an entry with an equal tag is already listed; only the record
     * is skipped, because the HTTP call was already handed to RequestSender. This matters on
     * resend: the original entry, whose repeat number was just raised, stays listed and the fresh
     * ApiRequest built by the resent method is dropped, so the count keeps growing across retries.
     */
    private synchronized void addRequest(ApiRequest apiRequest) {
        log("addRequest: " + (apiRequest != null ? apiRequest.getRequest() : null));

        boolean requestExist = false;
        if (!activeRequestList.isEmpty()) {
            for (ApiRequest item : activeRequestList) {
                // Tags are compared with equals, by content, so two formatted URLs built from the
                // same arguments count as the same request.
                if (apiRequest.getTag().equals(item.getTag())) {
                    requestExist = true;
                    break;
                }
            }
        }

        if (!requestExist) {
            activeRequestList.add(apiRequest);
            log("Added request: " + (apiRequest != null ? apiRequest.getRequest() : null));
        }
    }

    /**
     * Removes a single entry, scanning from the newest end. A null entry met before the match is
     * removed instead and also ends the scan. A null tag or an empty list leaves the list
     * untouched.
     */
    private synchronized void removeRequest(String tag) {
        if (!activeRequestList.isEmpty() && tag != null) {
            for (int i = activeRequestList.size() - 1; i >= 0; i--) {
                ApiRequest item = activeRequestList.get(i);
                if (item == null || item.getTag().equals(tag)) {
                    activeRequestList.remove(i);
                    log("Removed request: " + (item != null ? item.getRequest() : null));
                    // One removal is enough, because addRequest never lists two entries with the
                    // same tag.
                    break;
                }
            }
        }
    }

    /**
     * Called from every tracked response callback, on success and on error alike, with the raw
     * body and the request's tag. Returns true only when the body parses as a StatusResponse whose
     * status code is 403; the request then stays listed for resending and the caller must not
     * notify its listener. Every other case, including a null or unparsable body, removes the
     * request by tag and returns false so the callback carries on.
     */
    private boolean checkTokenError(final String response, final String tag) {
        log("checkTokenError:  response  = " + response + "  tag = " + tag);

        StatusResponse data = null;
        // Gson throws on malformed JSON and returns null for a null or empty body; both leave data
        // null, which is treated as no token error.
        try {
            data = new Gson().fromJson(response, StatusResponse.class);
        } catch (Exception e) {
            logE("checkTokenError", e);
        }

        boolean tokenError = false;
        if (data != null && data.getStatusCode() != null) {
            // Only the exact code 403 counts as a token error; any other code, such as 401 or 500,
            // is treated as a finished request.
            if (data.getStatusCode() == 403) {
                tokenError = true;
            } else {
                // Any reply that is not a 403, success or error, ends the request, so it is
                // dropped from the active list here rather than in each callback.
                removeRequest(tag);
            }
        } else {
            removeRequest(tag);
        }

        // If a refresh is already running, a further 403 only leaves its request listed. That
        // refresh's success callback then resends it, because it copies the list at the moment it
        // runs.
        if (tokenError && !refreshTokenRunning) {
            refreshTokenRunning = true;
            // True is returned whatever the refresh outcome; requests are resent only from
            // onSuccess.
            VoiceMailManager.getInstance().getPartnerToken(new SuccessErrorCallback() {
                @Override
                public void onSuccess(boolean isRefreshTokenAvailable) {
                    // Cleared before resending, so a resent request that gets a 403 again can
                    // start a new refresh.
                    refreshTokenRunning = false;
                    LogManager.getInstance().logEntry(3, -1, TAG, "checkTokenError - refresh token resending requests started");
                    // iterate over a copy, repeating a request may remove it from the active list
                    for (ApiRequest request : new ArrayList<>(ApiRequestManager.this.activeRequestList)) {
                        // Raising the count on the listed entry is what bounds the retries, since
                        // addRequest keeps this entry rather than the one the resent method
                        // creates, and repeatRequest stops once the count passes 3.
                        request.setRepeatNumber(request.getRepeatNumber() + 1);
                        repeatRequest(request);
                    }
                    LogManager.getInstance().logEntry(3, -1, TAG, "checkTokenError - finished token resending requests");
                }

                @Override
                public void onError(String error) {
                    // Nothing is resent on failure; requests that got a 403 stay listed and are
                    // resent only if a later refresh succeeds.
                    refreshTokenRunning = false;
                    LogManager.getInstance().logEntry(3, -1, TAG, "checkTokenError - error refreshing token");
                }
            });
        }

        return tokenError;
    }


    /**
     * Resends one stored request by calling the same public method that first built it, so the new
     * attempt gets its own RequestSender and callback but the same listener. A request whose
     * stored arguments are missing or of the wrong type is silently skipped. A template not listed
     * below leaves methodId at -1, and nothing is sent.
     */
    private void repeatRequest(ApiRequest request) {
        log("repeatRequest:  request  = " + (request != null ? request.getRequest() : null));
        RequestListener listener = request.getListener();
        Object[] params = request.getParameter();

        String currentRequest = request.getRequest();

        int repeatNumber = request.getRepeatNumber();
        // Once the count reaches 4, the request is not sent again.
        if (repeatNumber > 3) {
            removeRequest(currentRequest);
            return;
        }

        int methodId = -1;
        // The switch is on the stored unformatted template, not the tag, because formatted URLs
        // carry IDs and cannot be case labels. The numbers are local to this method and only link
        // the two switches.
        switch (currentRequest) {
            case "https://api.youmail.com/api/v4/messagebox/entry/query":
                methodId = 0;
                break;
            case "https://api.youmail.com/api/v4/messagebox/entry/%1$s/details":
                methodId = 1;
                break;
            case "https://api.youmail.com/api/v4/messagebox/entry/changefolder/%1$s/%2$s":
                methodId = 2;
                break;
            case "https://api.youmail.com/api/v4/messagebox/entry/status/%1$s/%2$s/%3$s":
                methodId = 3;
                break;
            case "https://api.youmail.com/api/v4/messagebox/entries/updatedsince/%1$s":
                methodId = 4;
                break;
            case "http://androidpoll.youmail.com/vm/poll/%1$s/%2$s":
                methodId = 5;
                break;
            case "https://api.youmail.com/api/v4/greetings/query":
                methodId = 6;
                break;
            case "https://api.youmail.com/api/v4/greetings":
                methodId = 7;
                break;
            case "https://api.youmail.com/api/v4/contacts/query":
                methodId = 8;
                break;
            case "https://api.youmail.com/api/v4/contacts/%1$s/greeting/%2$s":
                methodId = 9;
                break;
            case "https://api.youmail.com/api/v4/greetings/%1$s":
                methodId = 10;
                break;
        }

        // Arguments come back as Object and are checked with instanceof before casting, so their
        // order and boxed type must match what each request method passes to ApiRequest. For
        // example, setMessageEntryStatus stores messageId, statusId and onDevice, which autobox to
        // the Integer, Integer and Boolean that case 3 tests.
        switch (methodId) {
            case 0:
                queryMessagesEntry(listener);
                break;
            case 1:
                if (params != null && params.length > 0 && params[0] instanceof Integer) {
                    messagesEntryDetails(listener, (Integer) params[0]);
                }
                break;
            case 2:
                if (params != null && params.length > 0 && params[0] instanceof Integer) {
                    moveMessageEntryToTrash(listener, (Integer) params[0]);
                }
                break;
            case 3:
                if (params != null && params.length > 2
                        && params[0] instanceof Integer && params[1] instanceof Integer && params[2] instanceof Boolean) {
                    setMessageEntryStatus(listener, (Integer) params[0], (Integer) params[1], (Boolean) params[2]);
                }
                break;
            case 4:
                if (params != null && params.length > 0 && params[0] instanceof Long) {
                    queryMessagesEntry(listener, (Long) params[0]);
                }
                break;
            case 5:
                // The poll was stored with no listener and no arguments, and voiceMailPolling
                // re-reads the account ID itself.
                voiceMailPolling();
                break;
            case 6:
                // Greeting queries may be stored with a null id, so a non-Long first argument
                // falls back to calling queryGreetings without an id rather than skipping the
                // resend.
                queryGreetings(listener, params != null && params.length > 0 && params[0] instanceof Long ? (Long) params[0] : null);
                break;
            case 7:
                if (params != null && params.length > 0 && params[0] instanceof VoiceData) {
                    createGreeting(listener, (VoiceData) params[0]);
                }
                break;
            case 8:
                queryDefaultContact(listener);
                break;
            case 9:
                if (params != null && params.length > 1 && params[0] instanceof Long && params[1] instanceof Long) {
                    updateContactGreeting(listener, (Long) params[0], (Long) params[1]);
                }
                break;
            case 10:
                if (params != null && params.length > 0 && params[0] instanceof VoiceData) {
                    updateGreetingData(listener, (VoiceData) params[0]);
                }
                break;
        }
    }

    /**
     * Api Requests
     */

    public void queryMessagesEntry(final RequestListener listener) {
        // Queries the message box with default MessageListParams. The tag and template are the
        // same fixed URL, so only one such query is tracked at a time.
        MessageListParams params = new MessageListParams();
        try {
            RequestSender requestSender = new RequestSender(new ResponseCallback() {
                @Override
                public void onSuccess(String obj, String tag) {
                    EntryListResponse response = null;
                    try {
                        // The body is parsed before checkTokenError runs; the parsed result is
                        // used only when no token error is found.
                        response = new Gson().fromJson(obj, EntryListResponse.class);
                    } catch (Exception e) {
                        LogManager.getInstance().logWithError(1, TAG, "queryMessagesEntry:Gson().fromJson", e);
                    }

                    if (!checkTokenError(obj, "https://api.youmail.com/api/v4/messagebox/entry/query")) {
                        if (response != null) {
                            // The listener gets the raw body, not the parsed object; the parsed
                            // entries go only to VoiceMailManager.updateEntries.
                            listener.onSuccess(obj);
                            VoiceMailManager.getInstance().updateEntries(response.getEntries());
                        } else {
                            // A body Gson could not turn into an EntryListResponse, including an
                            // empty one, is reported with code -1 and no message.
                            listener.onError(-1, null);
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String obj) {
                    if (!checkTokenError(obj, "https://api.youmail.com/api/v4/messagebox/entry/query")) {
                        listener.onError(errorCode, obj);
                    }
                }
            });

            // The ApiRequest is recorded only when addGETJsonRequest returns true; otherwise the
            // call is not tracked and cannot be resent after a token refresh.
            if (requestSender.addGETJsonRequest("https://api.youmail.com/api/v4/messagebox/entry/query",
                    params.getParameters(), "https://api.youmail.com/api/v4/messagebox/entry/query")) {
                addRequest(new ApiRequest("https://api.youmail.com/api/v4/messagebox/entry/query",
                        "https://api.youmail.com/api/v4/messagebox/entry/query", listener, null));
            }
        } catch (Throwable e) {
            logE("queryMessagesEntry", e);
            // Any Throwable while building or sending, even an Error, reaches the listener as code
            // 2 with the throwable's message, and nothing is recorded.
            listener.onError(2, e.getMessage());
        }
    }

    /**
     * The entry ID is formatted into both the URL and the tag, so details for entries 7 and 8 are
     * tracked separately. The reply is not parsed, so any body other than a 403 status reaches
     * listener.onSuccess.
     */
    public void messagesEntryDetails(final RequestListener listener, final Integer entryId) {
        final ItemIdParams params = new ItemIdParams(entryId);
        final String entryDetails = String.format("https://api.youmail.com/api/v4/messagebox/entry/%1$s/details", entryId);
        try {
            RequestSender requestSender = new RequestSender(new ResponseCallback() {
                @Override
                public void onSuccess(String obj, String tag) {
                    if (!checkTokenError(obj, entryDetails)) {
                        listener.onSuccess(obj);
                    }
                }

                @Override
                public void onError(int errorCode, String obj) {
                    if (!checkTokenError(obj, entryDetails)) {
                        listener.onError(errorCode, obj);
                    }
                }
            });

            if (requestSender.addGETJsonRequest(entryDetails,
                    params.getParameters(), entryDetails)) {
                // The boxed entryId is stored as the single argument that case 1 of repeatRequest
                // expects.
                addRequest(new ApiRequest("https://api.youmail.com/api/v4/messagebox/entry/%1$s/details", entryDetails, listener, entryId));
            }
        } catch (Throwable e) {
            logE("queryMessagesEntry", e);
            listener.onError(2, e.getMessage());
        }
    }

    /**
     * Polls for a change time and, when it is newer than VoiceMailManager's last update, asks
     * VoiceMailManager to fetch entries since that update. No listener is involved, so failures
     * are only logged. An empty account ID returns before any request is made.
     */
    public void voiceMailPolling() {
        final String voiceMailAccountId = SessionManager.getInstance().getVoiceMailAccountId();
        if (voiceMailAccountId.isEmpty()) {
            return;
        }

        final StringIdParams params = new StringIdParams(voiceMailAccountId);
        // The path holds the account ID's last character followed by the full ID; for an account
        // ID of 12345 the path ends in 5/12345. The same string is the tag, so one poll per
        // account is tracked.
        final String pollUrl = String.format("http://androidpoll.youmail.com/vm/poll/%1$s/%2$s", voiceMailAccountId.substring(voiceMailAccountId.length() - 1, voiceMailAccountId.length()), voiceMailAccountId);
        try {
            RequestSender requestSender = new RequestSender(new ResponseCallback() {
                @Override

                public void onSuccess(String obj, String tag) {
                    // The result is ignored here: a 403 body still starts a token refresh, but it
                    // is then parsed below like any other reply.
                    checkTokenError(obj, pollUrl);
                    if (obj != null) {
                        // The reply is read as comma-separated text whose second field is a time
                        // value; a reply without a comma does nothing. Example: with a last update
                        // of 100 and a reply of x,150, the newer time leads to
                        // fetchEntriesSince(100).
                        String[] res = obj.split(",");
                        if (res.length > 1) {
                            long ourTime = VoiceMailManager.getInstance().getLastUpdated();
                            // Defaulting to one past the last update means an unparsable second
                            // field still counts as newer and still leads to a fetch. The failure
                            // is first logged and sent to Crashlytics.
                            long newTime = ourTime + 1;
                            try {
                                newTime = Long.valueOf(res[1]);
                            } catch (NumberFormatException e) {
                                logE("voiceMailPolling", e);
                                Crashlytics.log("voiceMailPolling failed: " + e.getLocalizedMessage());
                                Crashlytics.logException(new Throwable(e));
                            }
                            log(" our time is " + ourTime + " time from polling is " + newTime + "  difference is " + (newTime - ourTime));
                            if (newTime > ourTime) {
                                // A last-updated value of 0 is raised to 1, so fetchEntriesSince
                                // is never called with 0 from here.
                                if (ourTime == 0) {
                                    ourTime = 1;
                                }
                                VoiceMailManager.getInstance().fetchEntriesSince(ourTime);
                            }
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String obj) {
                    checkTokenError(obj, pollUrl);
                }
            });

            if (requestSender.addGETStringRequest(pollUrl,
                    params.getParameters(), pollUrl)) {
                addRequest(new ApiRequest("http://androidpoll.youmail.com/vm/poll/%1$s/%2$s", pollUrl, null, null));
            }
        } catch (Throwable e) {
            logE("voiceMailPolling", e);
        }
    }

    /**
     * Sends a PUT whose URL carries the message ID, status ID and onDevice flag, and the boolean
     * formats as true or false. For example, messageId 42, statusId 2 and onDevice true give a
     * path ending 42/2/true. The reply is parsed as a StatusResponse only to check that it is
     * readable.
     */
    public void setMessageEntryStatus(final RequestListener listener, final int messageId, final int statusId, final boolean onDevice) {
        final StatusUpdateParams params = new StatusUpdateParams(statusId, messageId);
        final String entryStatus = String.format("https://api.youmail.com/api/v4/messagebox/entry/status/%1$s/%2$s/%3$s", messageId, statusId, onDevice);
        try {
            RequestSender requestSender = new RequestSender(new ResponseCallback() {
                @Override
                public void onSuccess(String obj, String tag) {

                    StatusResponse response = null;
                    try {
                        response = new Gson().fromJson(obj, StatusResponse.class);
                    } catch (Exception e) {
                        LogManager.getInstance().logWithError(1, TAG, "setMessageEntryStatus:Gson().fromJson", e);
                    }

                    if (!checkTokenError(obj, entryStatus)) {
                        if (response != null) {
                            listener.onSuccess(obj);
                        } else {
                            listener.onError(-1, null);
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String obj) {
                    if (!checkTokenError(obj, entryStatus)) {
                        listener.onError(errorCode, obj);
                    }
                }
            });

            if (requestSender.addPUTJsonRequest(entryStatus,
                    params.getParameters(), entryStatus, true)) {
                // The three arguments are stored in the order case 3 of repeatRequest checks them.
                addRequest(new ApiRequest("https://api.youmail.com/api/v4/messagebox/entry/status/%1$s/%2$s/%3$s", entryStatus, listener, messageId, statusId, onDevice));
            }
        } catch (Throwable e) {
            logE("setMessageEntryStatus", e);
            listener.onError(2, e.getMessage());
        }
    }

    /**
     * Sends a PUT to the change-folder URL with the fixed folder name Trash; messageId 42 gives a
     * path ending 42/Trash. GreetingIdParams carries the message ID as the request parameters.
     */
    public void moveMessageEntryToTrash(final RequestListener listener, final int messageId) {
        final GreetingIdParams params = new GreetingIdParams(messageId);
        final String statusRequest = String.format("https://api.youmail.com/api/v4/messagebox/entry/changefolder/%1$s/%2$s", messageId, "Trash");
        try {
            RequestSender requestSender = new RequestSender(new ResponseCallback() {
                @Override
                public void onSuccess(String obj, String tag) {

                    StatusResponse response = null;
                    try {
                        response = new Gson().fromJson(obj, StatusResponse.class);
                    } catch (Exception e) {
                        LogManager.getInstance().logWithError(1, TAG, "moveMessageEntryToTrash:Gson().fromJson", e);
                    }

                    if (!checkTokenError(obj, statusRequest)) {
                        if (response != null) {
                            listener.onSuccess(obj);
                        } else {
                            listener.onError(-1, null);
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String obj) {
                    if (!checkTokenError(obj, statusRequest)) {
                        listener.onError(errorCode, obj);
                    }
                }
            });

            if (requestSender.addPUTJsonRequest(statusRequest,
                    params.getParameters(), statusRequest, true)) {
                addRequest(new ApiRequest("https://api.youmail.com/api/v4/messagebox/entry/changefolder/%1$s/%2$s", statusRequest, listener, messageId));
            }
        } catch (Throwable e) {
            logE("moveMessageEntryToTrash", e);
            listener.onError(2, e.getMessage());
        }
    }

    /**
     * Asks which entries changed since sinceTime, and the same sinceTime always yields the same
     * tag. The reply is parsed as an EntryIdsResponse only as a check, and the raw JSON goes to
     * the listener.
     */
    public void queryMessagesEntry(final RequestListener listener, final long sinceTime) {
        final UpdatedSinceParams params = new UpdatedSinceParams(sinceTime);
        final String updatedSinceRequest = String.format("https://api.youmail.com/api/v4/messagebox/entries/updatedsince/%1$s", sinceTime);
        try {
            RequestSender requestSender = new RequestSender(new ResponseCallback() {
                @Override
                public void onSuccess(String obj, String tag) {

                    EntryIdsResponse response = null;
                    try {
                        response = new Gson().fromJson(obj, EntryIdsResponse.class);
                    } catch (Exception e) {
                        LogManager.getInstance().logWithError(1, TAG, "queryMessagesEntry:Gson().fromJson", e);
                    }

                    if (!checkTokenError(obj, updatedSinceRequest)) {
                        if (response != null) {
                            listener.onSuccess(obj);
                        } else {
                            listener.onError(-1, null);
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String obj) {
                    if (!checkTokenError(obj, updatedSinceRequest)) {
                        listener.onError(errorCode, obj);
                    }
                }
            });

            if (requestSender.addGETJsonRequest(updatedSinceRequest,
                    params.getParameters(), updatedSinceRequest)) {
                // sinceTime autoboxes to Long, which is what case 4 of repeatRequest tests for.
                addRequest(new ApiRequest("https://api.youmail.com/api/v4/messagebox/entries/updatedsince/%1$s", updatedSinceRequest, listener, sinceTime));
            }
        } catch (Throwable e) {
            logE("queryMessagesEntry", e);
            listener.onError(2, e.getMessage());
        }
    }

    /**
     * Lists greetings, narrowed by id when one is given; a null id leaves GreetingListParams at
     * its defaults. The tag does not include the id, so a query for one id and a query for all
     * share a tag, and only the first is tracked.
     */
    public void queryGreetings(final RequestListener listener, Long id) {
        GreetingListParams params = new GreetingListParams();
        if (id != null) {
            params.setId(id);
        }
        try {
            RequestSender requestSender = new RequestSender(new ResponseCallback() {
                @Override
                public void onSuccess(String obj, String tag) {

                    GreetingListResponse response = null;
                    try {
                        response = new Gson().fromJson(obj, GreetingListResponse.class);
                    } catch (Exception e) {
                        LogManager.getInstance().logWithError(1, TAG, "queryGreetings:Gson().fromJson", e);
                    }

                    if (!checkTokenError(obj, "https://api.youmail.com/api/v4/greetings/query")) {
                        if (response != null) {
                            listener.onSuccess(obj);
                        } else {
                            listener.onError(-1, null);
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String obj) {
                    if (!checkTokenError(obj, "https://api.youmail.com/api/v4/greetings/query")) {
                        listener.onError(errorCode, obj);
                    }
                }
            });

            if (requestSender.addGETJsonRequest("https://api.youmail.com/api/v4/greetings/query",
                    params.getParameters(), "https://api.youmail.com/api/v4/greetings/query")) {
                // id is stored even when null; case 6 then calls queryGreetings without an id.
                addRequest(new ApiRequest("https://api.youmail.com/api/v4/greetings/query",
                        "https://api.youmail.com/api/v4/greetings/query", listener, id));
            }
        } catch (Throwable e) {
            logE("queryGreetings", e);
            listener.onError(2, e.getMessage());
        }
    }

    /**
     * Queries contacts with default ContactListParams. The reply is checked by parsing it as a
     * ContactListResponse and is forwarded raw.
     */
    public void queryDefaultContact(final RequestListener listener) {
        ContactListParams params = new ContactListParams();
        try {
            RequestSender requestSender = new RequestSender(new ResponseCallback() {
                @Override
                public void onSuccess(String obj, String tag) {

                    ContactListResponse response = null;
                    try {
                        response = new Gson().fromJson(obj, ContactListResponse.class);
                    } catch (Exception e) {
                        LogManager.getInstance().logWithError(1, TAG, "queryDefaultContact:Gson().fromJson", e);
                    }

                    if (!checkTokenError(obj, "https://api.youmail.com/api/v4/contacts/query")) {
                        if (response != null) {
                            listener.onSuccess(obj);
                        } else {
                            listener.onError(-1, null);
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String obj) {
                    if (!checkTokenError(obj, "https://api.youmail.com/api/v4/contacts/query")) {
                        listener.onError(errorCode, obj);
                    }
                }
            });

            if (requestSender.addGETJsonRequest("https://api.youmail.com/api/v4/contacts/query",
                    params.getParameters(), "https://api.youmail.com/api/v4/contacts/query")) {
                addRequest(new ApiRequest("https://api.youmail.com/api/v4/contacts/query",
                        "https://api.youmail.com/api/v4/contacts/query", listener, null));
            }
        } catch (Throwable e) {
            logE("queryDefaultContact", e);
            listener.onError(2, e.getMessage());
        }
    }

    /**
     * Sends a PUT with no parameters; both IDs go only into the URL, contact first and then
     * greeting. For example, contact 5 and greeting 9 give a path ending contacts/5/greeting/9.
     * The reply is checked by parsing it as GreetingContactParams.
     */
    public void updateContactGreeting(final RequestListener listener, long contactId, long greetingId) {
        new GreetingContactParams(greetingId, contactId);
        final String updateRequest = String.format("https://api.youmail.com/api/v4/contacts/%1$s/greeting/%2$s", contactId, greetingId);
        try {
            RequestSender requestSender = new RequestSender(new ResponseCallback() {
                @Override
                public void onSuccess(String obj, String tag) {

                    GreetingContactParams response = null;
                    try {
                        response = new Gson().fromJson(obj, GreetingContactParams.class);
                    } catch (Exception e) {
                        LogManager.getInstance().logWithError(1, TAG, "updateContactGreeting:Gson().fromJson", e);
                    }

                    if (!checkTokenError(obj, updateRequest)) {
                        if (response != null) {
                            listener.onSuccess(obj);
                        } else {
                            listener.onError(-1, null);
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String obj) {
                    if (!checkTokenError(obj, updateRequest)) {
                        listener.onError(errorCode, obj);
                    }
                }
            });

            if (requestSender.addPUTJsonRequest(updateRequest,
                    null, updateRequest, true)) {
                // Stored as two longs in URL order, which autobox to the Long values case 9 tests.
                addRequest(new ApiRequest("https://api.youmail.com/api/v4/contacts/%1$s/greeting/%2$s", updateRequest, listener, contactId, greetingId));
            }
        } catch (Throwable e) {
            logE("updateContactGreeting", e);
            listener.onError(2, e.getMessage());
        }
    }

    /**
     * Uploads a greeting built from voiceData with a POST to the fixed greetings URL. The reply is
     * checked by parsing it as ContactCustomFields and is forwarded raw. The fixed tag means only
     * one pending upload is tracked, and a resend after token refresh uploads the stored voiceData
     * again.
     */
    public void createGreeting(final RequestListener listener, final VoiceData voiceData) {
        final GreetingUploadParams params = new GreetingUploadParams(voiceData);
        try {
            RequestSender requestSender = new RequestSender(new ResponseCallback() {
                @Override
                public void onSuccess(String obj, String tag) {

                    ContactCustomFields response = null;
                    try {
                        response = new Gson().fromJson(obj, ContactCustomFields.class);
                    } catch (Exception e) {
                        LogManager.getInstance().logWithError(1, TAG, "createGreeting:Gson().fromJson", e);
                    }

                    if (!checkTokenError(obj, "https://api.youmail.com/api/v4/greetings")) {
                        if (response != null) {
                            listener.onSuccess(obj);
                        } else {
                            listener.onError(-1, null);
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String obj) {
                    if (!checkTokenError(obj, "https://api.youmail.com/api/v4/greetings")) {
                        listener.onError(errorCode, obj);
                    }
                }
            });

            if (requestSender.addPOSTJsonRequest("https://api.youmail.com/api/v4/greetings",
                    params.getParameters(), "https://api.youmail.com/api/v4/greetings")) {
                addRequest(new ApiRequest("https://api.youmail.com/api/v4/greetings",
                        "https://api.youmail.com/api/v4/greetings", listener, voiceData));
            }
        } catch (Throwable e) {
            logE("createGreeting", e);
            listener.onError(2, e.getMessage());
        }
    }

    /**
     * The greeting's ID from voiceData goes into both the URL and the tag, so saves of different
     * greetings are tracked separately. Every other PUT in this class passes true as the last
     * addPUTJsonRequest argument, and this one passes false.
     */
    public void updateGreetingData(final RequestListener listener, final VoiceData voiceData) {
        final GreetingSaveParams params = new GreetingSaveParams(voiceData);
        final String saveRequest = String.format("https://api.youmail.com/api/v4/greetings/%1$s", voiceData.getId());
        try {
            RequestSender requestSender = new RequestSender(new ResponseCallback() {
                @Override
                public void onSuccess(String obj, String tag) {

                    StatusResponse response = null;
                    try {
                        response = new Gson().fromJson(obj, StatusResponse.class);
                    } catch (Exception e) {
                        LogManager.getInstance().logWithError(1, TAG, "updateGreetingData:Gson().fromJson", e);
                    }

                    if (!checkTokenError(obj, saveRequest)) {
                        if (response != null) {
                            listener.onSuccess(obj);
                        } else {
                            listener.onError(-1, null);
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String obj) {
                    if (!checkTokenError(obj, saveRequest)) {
                        listener.onError(errorCode, obj);
                    }
                }
            });

            if (requestSender.addPUTJsonRequest(saveRequest,
                    params.getParameters(), saveRequest, false)) {
                addRequest(new ApiRequest("https://api.youmail.com/api/v4/greetings/%1$s", saveRequest, listener, voiceData));
            }
        } catch (Throwable e) {
            logE("updateGreetingData", e);
            listener.onError(2, e.getMessage());
        }
    }

    /**
     * Saves the download into the user folder as vm, then nameToSave, then .wav, so nameToSave 42
     * gives vm42.wav. It is neither recorded nor token-checked, so it is never resent. A null or
     * empty result is reported as error -1.
     */
    public void downloadMessageData(final RequestListener listener, String URL, String nameToSave) {
        String filePath = FileManager.getUserFolder(PrimoApplication.getInstance()) + File.separator + "vm" + nameToSave + ".wav";
        try {
            String tag = String.format("downloadMessage/%1$s", nameToSave);
            new RequestSender(new ResponseCallback() {
                @Override
                public void onSuccess(String obj, String tag) {
                    if (obj != null && !obj.isEmpty()) {
                        listener.onSuccess(obj);
                    } else {
                        listener.onError(-1, null);
                    }
                }

                @Override
                public void onError(int errorCode, String obj) {
                    listener.onError(errorCode, obj);
                }
            }).addInputStreamRequest(URL, nameToSave, tag, filePath);

        } catch (Throwable e) {
            logE("downloadMessageData", e);
            listener.onError(2, e.getMessage());
        }
    }

    /**
     * Works like downloadMessageData but names the file with a g prefix, for example g42.wav, so
     * message and greeting files saved under the same name stay separate.
     */
    public void downloadGreetingData(final RequestListener listener, String URL, String nameToSave) {
        String filePath = FileManager.getUserFolder(PrimoApplication.getInstance()) + File.separator + "g" + nameToSave + ".wav";
        try {
            String tag = String.format("downloadMessage/%1$s", nameToSave);
            new RequestSender(new ResponseCallback() {
                @Override
                public void onSuccess(String obj, String tag) {
                    if (obj != null && !obj.isEmpty()) {
                        listener.onSuccess(obj);
                    } else {
                        listener.onError(-1, null);
                    }
                }

                @Override
                public void onError(int errorCode, String obj) {
                    listener.onError(errorCode, obj);
                }
            }).addInputStreamRequest(URL, nameToSave, tag, filePath);

        } catch (Throwable e) {
            logE("downloadGreetingData", e);
            listener.onError(2, e.getMessage());
        }
    }

    /**
     * Sends this class's trace messages to LogManager at level 4 under the class tag.
     */
    private void log(String logTag) {
        LogManager.getInstance().logEntry(4, -1, TAG, logTag);
    }

    /**
     * Sends caught throwables to LogManager at level 1 with the class tag, the given context text
     * and the throwable itself.
     */
    private void logE(String logTag, Throwable e) {
        LogManager.getInstance().logWithCodeError(1, -1, TAG, logTag, e);
    }
}
