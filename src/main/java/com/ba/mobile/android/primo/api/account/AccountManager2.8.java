package com.ba.mobile.android.primo.api.account;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.api.ResponseCallback;
import com.ba.mobile.android.primo.api.account2.UserAccount;
import com.ba.mobile.android.primo.api.request.GetSupportedCountriesRequest;
import com.ba.mobile.android.primo.api.request.GetAddressBookRequest;
import com.ba.mobile.android.primo.api.request.SetConsentStatusRequest;
import com.ba.mobile.android.primo.api.request.TimeRangePagedRequest;
import com.ba.mobile.android.primo.api.request.PagedTimeRangeRequest;
import com.ba.mobile.android.primo.api.request.ContactRequest;
import com.ba.mobile.android.primo.api.request.UserConsentsRequest;
import com.ba.mobile.android.primo.api.request.EmptyRequest2;
import com.ba.mobile.android.primo.api.account.response.SipBalanceResponse;
import com.ba.mobile.android.primo.api.account.response.ConsentsListResponse;
import com.ba.mobile.android.primo.api.account.response.AddressBookContactInfo;
import com.ba.mobile.android.primo.api.account.response.AvatarResponse;
import com.ba.mobile.android.primo.api.account.response.ConsentSuccessResponse;
import com.ba.mobile.android.primo.api.account.response.BillingHistoryResponse;
import com.ba.mobile.android.primo.api.account.response.CallHistoryResponse;
import com.ba.mobile.android.primo.api.account.response.AttachDidResponse;
import com.ba.mobile.android.primo.account.AnalyticsTracker;
import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.manager.UserDataManager;
import com.google.gson.Gson;
import java.util.ArrayList;
import java.util.List;

/**
 * Each public method follows one pattern. It builds a RequestSender whose callback parses the
 * reply, drops the pending entry for the endpoint and reports to the caller. The endpoint string
 * is the key for sending, for addRequest/removeRequest and for retryOnError, so all of its uses
 * within a method must match exactly, or the pending entry is never removed.
 */
public class AccountManager2 {
    private static final String TAG;

    /**
     * Holds an ApiRequest for each call whose send was accepted. Entries are removed by endpoint
     * string when a reply gets past checkServerError.
     */
    private List<ApiRequest> pendingRequests = new ArrayList<>();
    private List<ApiRequest> retryRequests = new ArrayList<>();
    /**
     * Passed unchanged as the last argument of every send call in this class.
     */
    private boolean retryOnFailure = false;
    private boolean refreshing = false;

    private static AccountManager2 instance = null;


    /**
     * Sends the request with the voiceCode flag, using GetAddressBookRequest and
     * AddressBookContactInfo as they are named here. callback must not be null: every path calls
     * it without a check.
     */
    public void resendVerificationCode(final ApiCallback callback, boolean voiceCode) {
        try {
            GetAddressBookRequest request = new GetAddressBookRequest(voiceCode);
            RequestSender sender = new RequestSender(new ResponseCallback() {
                @Override
                public void onSuccess(String url, String result) {
                    AddressBookContactInfo resp = null;
                    try {
                        // The first callback argument is what gets parsed as JSON, while the
                        // second is what is handed to onError. A parse failure is only logged and
                        // leaves resp null, so it falls through to checkServerError and then to
                        // error code 1.
                        resp = new Gson().fromJson(url, AddressBookContactInfo.class);
                    } catch (Exception e) {
                        LogManager.getInstance().logWithError(1, getTag(), "resendSMSCodeForVerification:Gson().fromJson", e);
                    }
                    // When checkServerError returns true, this handler neither removes the pending
                    // request nor calls the callback. Any reply in that case has to come from
                    // checkServerError's own path.
                    if (!checkServerError(url, resp)) {
                        removeRequest("https://api.voice.example/pr/manageintl/3/app/api/manageintl__ResendRingCaptcha");

                        if (resp != null && resp.isSuccess()) {
                            callback.onSuccess(resp);
                        } else {
                            callback.onError(1, result);
                        }
                    }
                }

                @Override
                public void onError(int error, String message) {
                    // The caller hears of a transport error only when retryOnError declines it.
                    // Otherwise the failure stays silent here and the request stays registered.
                    if (!retryOnError(error, "https://api.voice.example/pr/manageintl/3/app/api/manageintl__ResendRingCaptcha")) {
                        callback.onError(1, message);
                    }
                }
            });
            // The request is built twice from the same user response. The (Object) cast picks the
            // other getParameters overload, so the two arguments can differ.
            if (sender.sendRequestIfConnected("https://api.voice.example/pr/manageintl/3/app/api/manageintl__ResendRingCaptcha",
                    request.getParameters(UserDataManager.getInstance().getResponse()), request.getParameters((Object) UserDataManager.getInstance().getResponse()),
                    "https://api.voice.example/pr/manageintl/3/app/api/manageintl__ResendRingCaptcha", retryOnFailure)) {
                // The request is registered only after the sender reports it was sent. If the send
                // is refused, nothing is tracked and no callback fires from here.
                addRequest(new ApiRequest("https://api.voice.example/pr/manageintl/3/app/api/manageintl__ResendRingCaptcha", callback, voiceCode));
            }
        } catch (Throwable e) {
            e.printStackTrace();
            LogManager.getInstance().logEntry(1, -1, "resendSMSCodeForVerification", e.getLocalizedMessage());
            callback.onError(2, e.getMessage());
        }
    }

    /**
     * Unlike the other calls, this one sends through sendRequestWithRetry with an extra argument
     * of 60000. callback must not be null.
     */
    public void getContactProfileImage(final ApiCallback callback, String companyId, int size) {
        try {
            ContactRequest request = new ContactRequest(size, companyId);
            RequestSender sender = new RequestSender(new ResponseCallback() {
                @Override
                public void onSuccess(String url, String result) {
                    AvatarResponse resp = null;
                    try {
                        resp = new Gson().fromJson(url, AvatarResponse.class);
                    } catch (Exception e) {
                        LogManager.getInstance().logWithError(1, getTag(), "getContactProfileImage:Gson().fromJson", e);
                    }
                    if (!checkServerError(url, resp)) {
                        removeRequest("https://api.voice.example/pr/manageintl/3/app/api/manageintl__GetContactProfileImage");

                        if (resp != null && resp.isSuccess()) {
                            callback.onSuccess(resp);
                        } else {
                            callback.onError(1, result);
                        }
                    }
                }

                @Override
                public void onError(int error, String message) {
                    if (!retryOnError(error, "https://api.voice.example/pr/manageintl/3/app/api/manageintl__GetContactProfileImage")) {
                        callback.onError(1, message);
                    }
                }
            });
            if (sender.sendRequestWithRetry("https://api.voice.example/pr/manageintl/3/app/api/manageintl__GetContactProfileImage", request.getParameters(UserDataManager.getInstance().getResponse()),
                    request.getParameters((Object) UserDataManager.getInstance().getResponse()),
                    "https://api.voice.example/pr/manageintl/3/app/api/manageintl__GetContactProfileImage", 60000, retryOnFailure)) {
                // companyId and size are stored with the callback in the ApiRequest, alongside the
                // endpoint.
                addRequest(new ApiRequest("https://api.voice.example/pr/manageintl/3/app/api/manageintl__GetContactProfileImage", callback, companyId, size));
            }
        } catch (Throwable e) {
            e.printStackTrace();
            LogManager.getInstance().logEntry(1, -1, "getContactProfileImage", e.getLocalizedMessage());
            callback.onError(2, e.getMessage());
        }
    }

    /**
     * callback may be null here: every call to it is guarded. The balance refresh and broadcast
     * then still happen with no one to notify.
     */
    public void getSipBalance(final ApiCallback callback) {
        try {
            RequestSender sender = new RequestSender(new ResponseCallback() {
                @Override
                public void onSuccess(String url, String result) {
                    SipBalanceResponse resp = null;
                    try {
                        resp = new Gson().fromJson(url, SipBalanceResponse.class);
                    } catch (Exception e) {
                        LogManager.getInstance().logWithError(1, getTag(), "getSIPBalance:Gson().fromJson", e);
                    }
                    // On a successful reply, the user's balances are updated field by field before
                    // listeners are told.
                    if (!checkServerError(url, resp)) {
                        removeRequest("https://api.voice.example/pr/manageintl/3/app/api/manageintl__GetTSIPBalance");

                        if (resp != null && resp.isSuccess()) {
                            try {
                                // Only non-null fields are copied, so a partial reply keeps
                                // earlier values for the missing ones. For example, a reply with
                                // only balance set leaves gift credit and plan minutes as they
                                // were. If getting the user throws, no field is updated, but the
                                // broadcast, analytics and success callback below still run.
                                UserAccount user = UserDataManager.getInstance().getResponse().getUser();
                                if (resp.getBalance() != null) {
                                    user.setBalance(resp.getBalance());
                                }
                                if (resp.getGift_credit() != null) {
                                    user.setGift_credit(resp.getGift_credit());
                                }
                                if (resp.getIntl_minutes() != null) {
                                    user.setIntl_minutes(resp.getIntl_minutes());
                                }
                                if (resp.getCurrent_plan() != null) {
                                    user.setCurrentRatePlan(resp.getCurrent_plan());
                                }
                                if (resp.getSubscription_plan() != null) {
                                    user.setSubscriptionPlan(resp.getSubscription_plan());
                                }
                                if (resp.getFree_minutes() != null) {
                                    user.setFree_minutes(resp.getFree_minutes());
                                }
                                if (resp.getPlan_minutes() != null) {
                                    user.setPlan_minutes(resp.getPlan_minutes());
                                }
                                if (resp.getSMS_Bolton_data() != null) {
                                    user.setSMS_Bolton_data(resp.getSMS_Bolton_data());
                                }

                            } catch (Exception e) {
                                LogManager.getInstance().logWithError(1, getTag(), "getSIPBalance", e);
                            }
                            // Sent after the copies so receivers read the updated values. It runs
                            // even if the copy block failed.
                            LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).sendBroadcast(new Intent().setAction("com.primo.mobile.android.app.onUserDataReload"));

                            AnalyticsTracker.getInstance().trackPlanBalances();
                            AnalyticsTracker.getInstance().trackCreditsBalance();

                            if (callback != null) {
                                callback.onSuccess(resp);
                            }
                        } else {
                            if (callback != null) {
                                callback.onError(1, result);
                            }
                        }
                    }
                }

                @Override
                public void onError(int error, String message) {
                    if (!retryOnError(error, "https://api.voice.example/pr/manageintl/3/app/api/manageintl__GetTSIPBalance")) {
                        if (callback != null) {
                            callback.onError(1, message);
                        }
                    }
                }
            });

            // The parameters come from GetSupportedCountriesRequest, built twice as in the other
            // methods.
            if (sender.sendRequestIfConnected("https://api.voice.example/pr/manageintl/3/app/api/manageintl__GetTSIPBalance",
                    new GetSupportedCountriesRequest().getParameters(UserDataManager.getInstance().getResponse()),
                    new GetSupportedCountriesRequest().getParameters((Object) UserDataManager.getInstance().getResponse()),
                    "https://api.voice.example/pr/manageintl/3/app/api/manageintl__GetTSIPBalance", retryOnFailure)) {
                addRequest(new ApiRequest("https://api.voice.example/pr/manageintl/3/app/api/manageintl__GetTSIPBalance", callback));
            }
        } catch (Throwable e) {
            e.printStackTrace();
            LogManager.getInstance().logEntry(1, -1, "getSIPBalance", e.getLocalizedMessage());
            if (callback != null) {
                callback.onError(2, e.getMessage());
            }
        }
    }

    /**
     * callback may be null.
     */
    public void getUserConsents(final ApiCallback callback) {
        try {
            RequestSender sender = new RequestSender(new ResponseCallback() {
                @Override
                public void onSuccess(String url, String result) {
                    ConsentsListResponse resp = null;
                    try {
                        resp = new Gson().fromJson(url, ConsentsListResponse.class);
                    } catch (Exception e) {
                        LogManager.getInstance().logWithError(1, getTag(), "getUserConsents:Gson().fromJson", e);
                    }
                    if (!checkServerError(url, resp)) {
                        removeRequest("https://api.voice.example/pr/manageintl/3/app/api/manageintl__GetUserConsents");

                        if (resp != null && resp.isSuccess()) {
                            // Consents are stored before the callback so that the callback and
                            // later readers see the new list.
                            UserDataManager.getInstance().setConsents(resp.getConsents());

                            if (callback != null) {
                                callback.onSuccess(resp);
                            }
                        } else {
                            if (callback != null) {
                                callback.onError(1, result);
                            }
                        }
                    }
                }

                @Override
                public void onError(int error, String message) {
                    if (!retryOnError(error, "https://api.voice.example/pr/manageintl/3/app/api/manageintl__GetUserConsents")) {
                        if (callback != null) {
                            callback.onError(1, message);
                        }
                    }
                }
            });

            if (sender.sendRequestIfConnected("https://api.voice.example/pr/manageintl/3/app/api/manageintl__GetUserConsents",
                    new UserConsentsRequest().getParameters(UserDataManager.getInstance().getResponse()),
                    new UserConsentsRequest().getParameters((Object) UserDataManager.getInstance().getResponse()),
                    "https://api.voice.example/pr/manageintl/3/app/api/manageintl__GetUserConsents", retryOnFailure)) {
                addRequest(new ApiRequest("https://api.voice.example/pr/manageintl/3/app/api/manageintl__GetUserConsents", callback));
            }
        } catch (Throwable e) {
            e.printStackTrace();
            LogManager.getInstance().logEntry(1, -1, "getUserConsents", e.getLocalizedMessage());
            if (callback != null) {
                callback.onError(2, e.getMessage());
            }
        }
    }

    /**
     * callback may be null. consentType and consent are sent as given and kept in the ApiRequest.
     */
    public void setConsentStatus(final ApiCallback callback, String consentType, boolean consent) {
        try {
            SetConsentStatusRequest request = new SetConsentStatusRequest(consentType, consent);
            RequestSender sender = new RequestSender(new ResponseCallback() {
                @Override
                public void onSuccess(String url, String result) {
                    ConsentSuccessResponse resp = null;
                    try {
                        resp = new Gson().fromJson(url, ConsentSuccessResponse.class);
                    } catch (Exception e) {
                        LogManager.getInstance().logWithError(1, getTag(), "setUserConsents:Gson().fromJson", e);
                    }
                    if (!checkServerError(url, resp)) {
                        removeRequest("https://api.voice.example/pr/manageintl/3/app/api/manageintl__SetConsentStatus");

                        if (resp != null && resp.isSuccess()) {
                            if (callback != null) {
                                callback.onSuccess(resp);
                            }
                        } else {
                            if (callback != null) {
                                callback.onError(1, result);
                            }
                        }
                    }
                }

                @Override
                public void onError(int error, String message) {
                    if (!retryOnError(error, "https://api.voice.example/pr/manageintl/3/app/api/manageintl__SetConsentStatus")) {
                        if (callback != null) {
                            callback.onError(1, message);
                        }
                    }
                }
            });

            if (sender.sendRequestIfConnected("https://api.voice.example/pr/manageintl/3/app/api/manageintl__SetConsentStatus",
                    request.getParameters(UserDataManager.getInstance().getResponse()),
                    request.getParameters((Object) UserDataManager.getInstance().getResponse()),
                    "https://api.voice.example/pr/manageintl/3/app/api/manageintl__SetConsentStatus", retryOnFailure)) {
                addRequest(new ApiRequest("https://api.voice.example/pr/manageintl/3/app/api/manageintl__SetConsentStatus", callback, consentType, consent));
            }
        } catch (Throwable e) {
            e.printStackTrace();
            LogManager.getInstance().logEntry(1, -1, "setUserConsents", e.getLocalizedMessage());
            if (callback != null) {
                callback.onError(2, e.getMessage());
            }
        }
    }

    /**
     * callback must not be null. billingRequest is used both to build the parameters and to stay
     * in the ApiRequest.
     */
    public void getBillingHistory(final ApiCallback callback, TimeRangePagedRequest billingRequest) {
        try {
            RequestSender sender = new RequestSender(new ResponseCallback() {
                @Override
                public void onSuccess(String url, String result) {
                    BillingHistoryResponse resp = null;
                    try {
                        resp = new Gson().fromJson(url, BillingHistoryResponse.class);
                    } catch (Exception e) {
                        LogManager.getInstance().logWithError(1, getTag(), "getBillingHistory:Gson().fromJson", e);
                    }
                    if (!checkServerError(url, resp)) {
                        removeRequest("https://api.voice.example/pr/manageintl/3/app/api/manageintl__GetBillingHistory");

                        if (resp != null && resp.isSuccess()) {
                            try {
                                // A failure to store the list is only logged. The caller still
                                // gets onSuccess with the parsed response, so it must not assume
                                // the user object holds the history.
                                UserAccount user = UserDataManager.getInstance().getResponse().getUser();
                                user.setBillingHistoryList(resp.getBillingHistory());

                            } catch (Exception e) {
                                LogManager.getInstance().logWithError(1, getTag(), "getBillingHistory:setBillingHistoryList", e);
                            }

                            callback.onSuccess(resp);
                        } else {
                            callback.onError(1, result);
                        }
                    }
                }

                @Override
                public void onError(int error, String message) {
                    if (!retryOnError(error, "https://api.voice.example/pr/manageintl/3/app/api/manageintl__GetBillingHistory")) {
                        callback.onError(1, message);
                    }
                }
            });
            if (sender.sendRequestIfConnected("https://api.voice.example/pr/manageintl/3/app/api/manageintl__GetBillingHistory", billingRequest.getParameters(UserDataManager.getInstance().getResponse()),
                    billingRequest.getParameters((Object) UserDataManager.getInstance().getResponse()),
                    "https://api.voice.example/pr/manageintl/3/app/api/manageintl__GetBillingHistory", retryOnFailure)) {
                addRequest(new ApiRequest("https://api.voice.example/pr/manageintl/3/app/api/manageintl__GetBillingHistory", callback, billingRequest));
            }
        } catch (Throwable e) {
            e.printStackTrace();
            LogManager.getInstance().logEntry(1, -1, "getBillingHistory", e.getLocalizedMessage());
            callback.onError(2, e.getMessage());
        }
    }

    /**
     * callback must not be null. The same pattern as getBillingHistory applies, with the call
     * history stored on the user.
     */
    public void getCallHistory(final ApiCallback callback, PagedTimeRangeRequest callHistoryRequest) {
        try {
            RequestSender sender = new RequestSender(new ResponseCallback() {
                @Override
                public void onSuccess(String url, String result) {
                    CallHistoryResponse resp = null;
                    try {
                        resp = new Gson().fromJson(url, CallHistoryResponse.class);
                    } catch (Exception e) {
                        LogManager.getInstance().logWithError(1, getTag(), "getCallHistory:Gson().fromJson", e);
                    }
                    if (!checkServerError(url, resp)) {
                        removeRequest("https://api.voice.example/pr/manageintl/3/app/api/manageintl__GetCallHistory");

                        if (resp != null && resp.isSuccess()) {
                            try {
                                UserAccount user = UserDataManager.getInstance().getResponse().getUser();
                                // As with billing history, a storage failure is logged and success
                                // is still reported.
                                user.setCallHistoryList(resp.getCall_history());
                            } catch (Exception e) {
                                LogManager.getInstance().logWithError(1, getTag(), "getCallHistory:setCallHistoryList", e);
                            }

                            callback.onSuccess(resp);
                        } else {
                            callback.onError(1, result);
                        }
                    }
                }

                @Override
                public void onError(int error, String message) {
                    if (!retryOnError(error, "https://api.voice.example/pr/manageintl/3/app/api/manageintl__GetCallHistory")) {
                        callback.onError(1, message);
                    }
                }
            });
            if (sender.sendRequestIfConnected("https://api.voice.example/pr/manageintl/3/app/api/manageintl__GetCallHistory", callHistoryRequest.getParameters(UserDataManager.getInstance().getResponse()),
                    callHistoryRequest.getParameters((Object) UserDataManager.getInstance().getResponse()),
                    "https://api.voice.example/pr/manageintl/3/app/api/manageintl__GetCallHistory", retryOnFailure)) {
                addRequest(new ApiRequest("https://api.voice.example/pr/manageintl/3/app/api/manageintl__GetCallHistory", callback, callHistoryRequest));
            }
        } catch (Throwable e) {
            e.printStackTrace();
            LogManager.getInstance().logEntry(1, -1, "getBillingHistory", e.getLocalizedMessage());
            callback.onError(2, e.getMessage());
        }
    }

    /**
     * The parameters come from EmptyRequest2. callback must not be null.
     */
    public void getAttachUserDid(final ApiCallback callback) {
        try {
            RequestSender sender = new RequestSender(new ResponseCallback() {
                @Override
                public void onSuccess(String url, String result) {
                    AttachDidResponse resp = null;
                    try {
                        resp = new Gson().fromJson(url, AttachDidResponse.class);
                    } catch (Exception e) {
                        LogManager.getInstance().logWithError(1, getTag(), "getAttachUserDid:Gson().fromJson", e);
                    }
                    if (!checkServerError(url, resp)) {
                        removeRequest("https://api.voice.example/pr/manageintl/3/app/api/manageintl__AttachUserDID");


                        // Expiry, number and voicemail info are stored before the broadcast so
                        // receivers read the new values. If any step in this block throws, the
                        // remaining steps are skipped, including the broadcast and the analytics.
                        // onSuccess is still called below.
                        if (resp != null && resp.isSuccess()) {
                            try {
                                UserDataManager.getInstance().setDidExpires(resp.getDid_expires());
                                UserDataManager.getInstance().setDid2(resp.getDirect_dial_in());
                                UserDataManager.getInstance().setVoiceMailInfo2(resp.getYoumail_info());
                                LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).sendBroadcast(new Intent().setAction("com.primo.mobile.android.app.onUserDataReload"));

                                AnalyticsTracker.getInstance().onObjectEvent("Primo US Phone Number", (Object) resp.getDirect_dial_in());
                                // Reports "yes" when the response carries voicemail info and "no"
                                // when it is null.
                                AnalyticsTracker.getInstance().onObjectEvent("VoiceMail Enabled", (Object) (resp.getYoumail_info() != null ? "yes" : "no"));
                                AnalyticsTracker.getInstance().trackExpirationDate(resp.getDid_expires());
                            } catch (Exception e) {
                                LogManager.getInstance().logWithError(1, getTag(), "getAttachUserDid:setDid", e);
                            }

                            callback.onSuccess(resp);
                        } else {
                            callback.onError(1, result);
                        }
                    }
                }

                @Override
                public void onError(int error, String message) {
                    if (!retryOnError(error, "https://api.voice.example/pr/manageintl/3/app/api/manageintl__AttachUserDID")) {
                        callback.onError(1, message);
                    }
                }
            });

            if (sender.sendRequestIfConnected("https://api.voice.example/pr/manageintl/3/app/api/manageintl__AttachUserDID",
                    new EmptyRequest2().getParameters(UserDataManager.getInstance().getResponse()),
                    new EmptyRequest2().getParameters((Object) UserDataManager.getInstance().getResponse()),
                    "https://api.voice.example/pr/manageintl/3/app/api/manageintl__AttachUserDID", retryOnFailure)) {
                addRequest(new ApiRequest("https://api.voice.example/pr/manageintl/3/app/api/manageintl__AttachUserDID", callback));
            }
        } catch (Throwable e) {
            e.printStackTrace();
            LogManager.getInstance().logEntry(1, -1, "getAttachUserDid", e.getLocalizedMessage());
            callback.onError(2, e.getMessage());
        }
    }

}
