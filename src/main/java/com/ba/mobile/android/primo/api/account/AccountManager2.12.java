package com.ba.mobile.android.primo.api.account;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.account.AccountManager;
import com.ba.mobile.android.primo.account.AnalyticsTracker;
import com.ba.mobile.android.primo.account.EventTracker;
import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.account.ZendeskManager;
import com.ba.mobile.android.primo.api.ResponseCallback;
import com.ba.mobile.android.primo.api.account2.UserAccount;
import com.ba.mobile.android.primo.api.request.BareRequest;
import com.ba.mobile.android.primo.api.request.GetServiceProductsRequest;
import com.ba.mobile.android.primo.api.request.GoogleProductIdsParams;
import com.ba.mobile.android.primo.api.request.PaymentNonceParams;
import com.ba.mobile.android.primo.api.request.PublicUrlsParams;
import com.ba.mobile.android.primo.api.request.RatePlansParams;
import com.ba.mobile.android.primo.api.request.ServicePlansParams;
import com.ba.mobile.android.primo.api.account.response.BraintreePurchases;
import com.ba.mobile.android.primo.api.account.response.ClientTokenResponse;
import com.ba.mobile.android.primo.api.account.response.GoogleProductIdsResponse;
import com.ba.mobile.android.primo.api.account.response.PublicUrlsResponse;
import com.ba.mobile.android.primo.api.account.response.RatePlansResponse;
import com.ba.mobile.android.primo.api.account.response.ServicePlansResponse;
import com.ba.mobile.android.primo.api.account.response.ServiceProductsResponse;
import com.ba.mobile.android.primo.prefs.UserPreferences;
import com.google.gson.Gson;
import java.util.ArrayList;
import java.util.List;

/**
 * Client for account and billing API calls. Each call is sent through RequestSender, recorded with
 * addRequest when sendRequestIfConnected returns true, and removed with removeRequest once a
 * response is handled. addRequest, removeRequest and retryOnError within one method must use the
 * same URL string as the key. The caller's callback gets onSuccess only when the parsed response
 * reports isSuccess().
 */
public class AccountManager2 {
    private static final String TAG = AccountManager2.class.getSimpleName();

    private static AccountManager2 instance;
    private List<ApiRequest> pendingRequests = new ArrayList<ApiRequest>();
    private List<ApiRequest> retryRequests = new ArrayList<ApiRequest>();
    /**
     * Passed to most sendRequestIfConnected calls below. It starts out false.
     */
    private boolean retryOnFailure = false;
    private boolean refreshing = false;

    /**
     * The request goes to the GetServiceProducts endpoint, but addRequest, removeRequest and
     * retryOnError all use the GetNewServiceProducts string as the key. Those three must keep the
     * same string.
     */
    public void getNewServiceProducts(final ApiCallback callback, String deviceType) {
        try {
            GetServiceProductsRequest request = new GetServiceProductsRequest(deviceType);
            // Parameters are built twice from the same account response. The (Object) cast selects
            // the getParameters(Object) overload instead of the more specific one, so two separate
            // parameter forms are passed.
            if (new RequestSender(new ResponseCallback() {
                @Override
                public void onSuccess(String response, String rawResponse) {
                    ServiceProductsResponse serviceProductsResponse = null;
                    // A parse failure is only logged. The object stays null and the call ends in
                    // the error branch, unless checkServerError stops it first.
                    try {
                        serviceProductsResponse = new Gson().fromJson(response, ServiceProductsResponse.class);
                    } catch (Exception ge) {
                        LogManager.getInstance().logWithError(1, getTag(), "getNewServiceProducts:Gson().fromJson", ge);
                    }
                    // When checkServerError returns true, nothing more runs here. The request
                    // stays recorded and the callback is not called.
                    if (checkServerError(response, serviceProductsResponse)) {
                        return;
                    }
                    // The request is removed before the callback runs, so the callback already
                    // sees it gone.
                    removeRequest("https://api.callapp.example/pr/publicintl/3/callapp/api/publicintl__GetNewServiceProducts");
                    if (serviceProductsResponse != null && serviceProductsResponse.isSuccess()) {
                        callback.onSuccess(serviceProductsResponse);
                    } else {
                        // A parsed response that is unsuccessful or null is reported as code 1,
                        // together with the raw body.
                        callback.onError(1, rawResponse);
                    }
                }

                @Override
                public void onError(int errorCode, String rawResponse) {
                    // A retry that has been taken consumes the error. Otherwise the transport's
                    // errorCode is not forwarded, and the caller always gets code 1.
                    if (retryOnError(errorCode, "https://api.callapp.example/pr/publicintl/3/callapp/api/publicintl__GetNewServiceProducts")) {
                        return;
                    }
                    callback.onError(1, rawResponse);
                }
            }).sendRequestIfConnected("https://api.callapp.example/pr/publicintl/3/callapp/api/publicintl__GetServiceProducts", request.getParameters(AccountManager.getInstance().getResponse()), request.getParameters((Object) AccountManager.getInstance().getResponse()),
                    "https://api.callapp.example/pr/publicintl/3/callapp/api/publicintl__GetServiceProducts", retryOnFailure)) {
                // Stores the callback and deviceType, so the call is recorded with the same inputs
                // it was sent with.
                addRequest(new ApiRequest("https://api.callapp.example/pr/publicintl/3/callapp/api/publicintl__GetNewServiceProducts", callback, deviceType));
            }
        } catch (Throwable error) {
            // Code 2 marks a Throwable raised while building or sending the request, for example
            // while reading the account response. getMessage() may be null.
            error.printStackTrace();
            LogManager.getInstance().logEntry(1, -1, "getNewServiceProducts", error.getLocalizedMessage());
            callback.onError(2, error.getMessage());
        }
    }

    /**
     * Fetches public page URLs and stores each of them in UserPreferences. This call uses the
     * sendRequestIfConnected overload without the retryOnFailure flag.
     */
    public void getPublicURLs(final ApiCallback callback) {
        try {
            if (new RequestSender(new ResponseCallback() {
                @Override
                public void onSuccess(String response, String rawResponse) {
                    PublicUrlsResponse publicUrlsResponse = null;
                    try {
                        publicUrlsResponse = new Gson().fromJson(response, PublicUrlsResponse.class);
                    } catch (Exception ge) {
                        LogManager.getInstance().logWithError(1, getTag(), "getPublicURLs:Gson().fromJson", ge);
                    }
                    // The return value is not checked here, so a flagged response still reaches
                    // removal and the success test below.
                    checkServerError(response, publicUrlsResponse);
                    removeRequest("https://api.callapp.example/pr/publicintl/3/callapp/api/publicintl__GetPublicURLs");
                    if (publicUrlsResponse != null && publicUrlsResponse.isSuccess()) {
                        // If the app is logging out when the URLs arrive, the end of maintenance
                        // mode is broadcast first and services are registered again afterwards.
                        if (PrimoApplication.getInstance().isLoggingOut()) {
                            LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).sendBroadcast(new Intent().setAction("com.primo.mobile.android.app.onApiMaintanceModeEnd"));
                            PrimoApplication.getInstance().registerToServices();
                        }
                        // All URLs are saved before onSuccess, so the callback reads the new
                        // values from UserPreferences.
                        UserPreferences.getInstance().setUrlTermsOfService(publicUrlsResponse.getTerms_of_service());
                        UserPreferences.getInstance().setUrlNumberInfo(publicUrlsResponse.getNumber_info());
                        UserPreferences.getInstance().setUrlReferralsInfo(publicUrlsResponse.getReferral_info());
                        UserPreferences.getInstance().setUrlRateSheet(publicUrlsResponse.getRate_sheet());
                        UserPreferences.getInstance().setUrlPlansInfo(publicUrlsResponse.getPlans_info());
                        UserPreferences.getInstance().setUrlChatBot(publicUrlsResponse.getAda_bot());
                        UserPreferences.getInstance().setUrlSubs10(publicUrlsResponse.getSUB_10());
                        UserPreferences.getInstance().setUrlRefAnnMinutes(publicUrlsResponse.getPrimo_minutes());
                        UserPreferences.getInstance().setUrlPrivacyPolicy(publicUrlsResponse.getPrivacy_policy());
                        callback.onSuccess(publicUrlsResponse);
                    } else {
                        callback.onError(1, rawResponse);
                    }
                }

                @Override
                public void onError(int errorCode, String rawResponse) {
                    if (retryOnError(errorCode, "https://api.callapp.example/pr/publicintl/3/callapp/api/publicintl__GetPublicURLs")) {
                        return;
                    }
                    callback.onError(1, rawResponse);
                }
            }).sendRequestIfConnected("https://api.callapp.example/pr/publicintl/3/callapp/api/publicintl__GetPublicURLs",
                    new PublicUrlsParams().getParameters(AccountManager.getInstance().getResponse()),
                    new PublicUrlsParams().getParameters((Object) AccountManager.getInstance().getResponse()),
                    "https://api.callapp.example/pr/publicintl/3/callapp/api/publicintl__GetPublicURLs")) {
                addRequest(new ApiRequest("https://api.callapp.example/pr/publicintl/3/callapp/api/publicintl__GetPublicURLs", callback));
            }
        } catch (Throwable error) {
            error.printStackTrace();
            LogManager.getInstance().logEntry(1, -1, "getPublicURLs", error.getLocalizedMessage());
            callback.onError(2, error.getMessage());
        }
    }

    public void getGoogleProductIds(final ApiCallback callback) {
        try {
            if (new RequestSender(new ResponseCallback() {
                @Override
                public void onSuccess(String response, String rawResponse) {
                    GoogleProductIdsResponse responseObject = null;
                    try {
                        responseObject = new Gson().fromJson(response, GoogleProductIdsResponse.class);
                    } catch (Exception ge) {
                        LogManager.getInstance().logWithError(1, getTag(), "getGoogleProductIds:Gson().fromJson", ge);
                    }
                    if (checkServerError(response, responseObject)) {
                        return;
                    }
                    removeRequest("https://api.callapp.example/pr/billingintl/3/callapp/api/billingintl__GetGoogleProductIDs");
                    if (responseObject != null && responseObject.isSuccess()) {
                        callback.onSuccess(responseObject);
                    } else {
                        callback.onError(1, rawResponse);
                    }
                }

                @Override
                public void onError(int errorCode, String rawResponse) {
                    if (retryOnError(errorCode, "https://api.callapp.example/pr/billingintl/3/callapp/api/billingintl__GetGoogleProductIDs")) {
                        return;
                    }
                    callback.onError(1, rawResponse);
                }
            }).sendRequestIfConnected(
                    "https://api.callapp.example/pr/billingintl/3/callapp/api/billingintl__GetGoogleProductIDs",
                    new GoogleProductIdsParams().getParameters(AccountManager.getInstance().getResponse()),
                    new GoogleProductIdsParams().getParameters((Object) AccountManager.getInstance().getResponse()),
                    "https://api.callapp.example/pr/billingintl/3/callapp/api/billingintl__GetGoogleProductIDs",
                    retryOnFailure)) {
                addRequest(new ApiRequest("https://api.callapp.example/pr/billingintl/3/callapp/api/billingintl__GetGoogleProductIDs", callback));
            }
        } catch (Throwable error) {
            error.printStackTrace();
            LogManager.getInstance().logEntry(1, -1, "getGoogleProductIds", error.getLocalizedMessage());
            callback.onError(2, error.getMessage());
        }
    }

    /**
     * Fetches rate plans. It follows the same parse, check, remove and callback sequence as the
     * other calls.
     */
    public void getRatePlans(final ApiCallback callback) {
        try {
            new RequestSender(new ResponseCallback() {
                @Override
                public void onSuccess(String response, String rawResponse) {
                    RatePlansResponse responseObject = null;
                    try {
                        responseObject = new Gson().fromJson(response, RatePlansResponse.class);
                    } catch (Exception ge) {
                        LogManager.getInstance().logWithError(1, getTag(), "getRatePlans:Gson().fromJson", ge);
                    }
                    if (checkServerError(response, responseObject)) {
                        return;
                    }
                    removeRequest("https://api.callapp.example/pr/billingintl/3/callapp/api/billingintl__GetRatePlans");
                    if (responseObject != null && responseObject.isSuccess()) {
                        callback.onSuccess(responseObject);
                    } else {
                        callback.onError(1, rawResponse);
                    }
                }

                @Override
                public void onError(int errorCode, String rawResponse) {
                    if (retryOnError(errorCode, "https://api.callapp.example/pr/billingintl/3/callapp/api/billingintl__GetRatePlans")) {
                        return;
                    }
                    callback.onError(1, rawResponse);
                }
            }).sendRequestIfConnected("https://api.callapp.example/pr/billingintl/3/callapp/api/billingintl__GetRatePlans",
                    new RatePlansParams().getParameters(AccountManager.getInstance().getResponse()),
                    new RatePlansParams().getParameters((Object) AccountManager.getInstance().getResponse()),
                    "https://api.callapp.example/pr/billingintl/3/callapp/api/billingintl__GetRatePlans",
                    retryOnFailure);
            // addRequest runs after every send here, whatever sendRequestIfConnected returns.
            addRequest(new ApiRequest("https://api.callapp.example/pr/billingintl/3/callapp/api/billingintl__GetRatePlans", callback));
        } catch (Throwable error) {
            error.printStackTrace();
            LogManager.getInstance().logEntry(1, -1, "getRatePlans", error.getLocalizedMessage());
            callback.onError(2, error.getMessage());
        }
    }

    /**
     * Service plans are always requested with the fixed "voice" and "unlimited" arguments, so
     * callers cannot pick another type. The request is recorded after every send, whatever
     * sendRequestIfConnected returns.
     */
    public void getServicePlans(final ApiCallback callback) {
        try {
            new RequestSender(new ResponseCallback() {
                @Override
                public void onSuccess(String response, String rawResponse) {
                    ServicePlansResponse responseObject = null;
                    try {
                        responseObject = new Gson().fromJson(response, ServicePlansResponse.class);
                    } catch (Exception ge) {
                        LogManager.getInstance().logWithError(1, getTag(), "getServicePlans:Gson().fromJson", ge);
                    }
                    if (checkServerError(response, responseObject)) {
                        return;
                    }
                    removeRequest("https://api.callapp.example/pr/billingintl/3/callapp/api/billingintl__GetServicePlans");
                    if (responseObject != null && responseObject.isSuccess()) {
                        callback.onSuccess(responseObject);
                    } else {
                        callback.onError(1, rawResponse);
                    }
                }

                @Override
                public void onError(int errorCode, String rawResponse) {
                    if (retryOnError(errorCode, "https://api.callapp.example/pr/billingintl/3/callapp/api/billingintl__GetServicePlans")) {
                        return;
                    }
                    callback.onError(1, rawResponse);
                }
            }).sendRequestIfConnected("https://api.callapp.example/pr/billingintl/3/callapp/api/billingintl__GetServicePlans",
                    new ServicePlansParams("voice", "unlimited").getParameters(AccountManager.getInstance().getResponse()),
                    new ServicePlansParams("voice", "unlimited").getParameters((Object) AccountManager.getInstance().getResponse()),
                    "https://api.callapp.example/pr/billingintl/3/callapp/api/billingintl__GetServicePlans",
                    retryOnFailure);
            addRequest(new ApiRequest("https://api.callapp.example/pr/billingintl/3/callapp/api/billingintl__GetServicePlans", callback));
        } catch (Throwable error) {
            error.printStackTrace();
            LogManager.getInstance().logEntry(1, -1, "getServicePlans", error.getLocalizedMessage());
            callback.onError(2, error.getMessage());
        }
    }

    /**
     * Fetches a Braintree client token. It is tracked under the ConveyCreditCardRegistration key,
     * which is also the URL it is sent to.
     */
    public void getClientTokenBrainTree(final ApiCallback callback) {
        try {
            if (new RequestSender(new ResponseCallback() {
                @Override
                public void onSuccess(String response, String rawResponse) {
                    ClientTokenResponse responseObject = null;
                    try {
                        responseObject = new Gson().fromJson(response, ClientTokenResponse.class);
                    } catch (Exception ge) {
                        LogManager.getInstance().logWithError(1, getTag(), "getClientTokenForBrainTree:Gson().fromJson", ge);
                    }
                    if (checkServerError(response, responseObject)) {
                        return;
                    }
                    removeRequest("https://api.callapp.example/pr/billingintl/3/callapp/api/billingintl__ConveyCreditCardRegistration");
                    if (responseObject != null && responseObject.isSuccess()) {
                        callback.onSuccess(responseObject);
                    } else {
                        callback.onError(1, rawResponse);
                    }
                }

                @Override
                public void onError(int errorCode, String rawResponse) {
                    if (retryOnError(errorCode, "https://api.callapp.example/pr/billingintl/3/callapp/api/billingintl__ConveyCreditCardRegistration")) {
                        return;
                    }
                    callback.onError(1, rawResponse);
                }
            }).sendRequestIfConnected("https://api.callapp.example/pr/billingintl/3/callapp/api/billingintl__ConveyCreditCardRegistration",
                    new BareRequest().getParameters(AccountManager.getInstance().getResponse()),
                    new BareRequest().getParameters((Object) AccountManager.getInstance().getResponse()),
                    "https://api.callapp.example/pr/billingintl/3/callapp/api/billingintl__ConveyCreditCardRegistration",
                    retryOnFailure)) {
                addRequest(new ApiRequest("https://api.callapp.example/pr/billingintl/3/callapp/api/billingintl__ConveyCreditCardRegistration", callback));
            }
        } catch (Throwable error) {
            error.printStackTrace();
            LogManager.getInstance().logEntry(1, -1, "getClientTokenBrainTree", error.getLocalizedMessage());
            callback.onError(2, error.getMessage());
        }
    }

    /**
     * Submits a payment nonce and applies the resulting account changes. Progress and outcome are
     * broadcast as purchaseVerification intents. Status "2" is sent on success and "4" on failure.
     */
    public void sendPaymentMethodNonce(final ApiCallback callback, final int paymentMethodType, final String paymentMethodNonce, final String serviceId, final String amount, final String deviceType) {
        try {
            final Context context = PrimoApplication.getInstance().getApplicationContext();
            // Sent before the request is built, so listeners see progress even if building or
            // sending throws.
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent().setAction("com.primo.mobile.android.app.purchaseVerificationInProgress"));

            final PaymentNonceParams request = new PaymentNonceParams(paymentMethodNonce, paymentMethodType, serviceId, amount, deviceType);
            if (new RequestSender(new ResponseCallback() {
                @Override
                public void onSuccess(String response, String rawResponse) {
                    // The inner onError uses the context captured from the outer method.
                    final Context context = PrimoApplication.getInstance().getApplicationContext();
                    BraintreePurchases responseObject = null;
                    try {
                        responseObject = new Gson().fromJson(response, BraintreePurchases.class);
                    } catch (Exception ge) {
                        LogManager.getInstance().logWithError(1, getTag(), "sendPaymentMethodNonce:Gson().fromJson", ge);
                        // A parse failure broadcasts status "4" immediately. The response then
                        // still goes through checkServerError.
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent().setAction("com.primo.mobile.android.app.purchaseVerification").putExtra(".purchaseVerificationStatus", "4"));
                    }
                    if (checkServerError(response, responseObject)) {
                        return;
                    }
                    removeRequest("https://api.callapp.example/pr/billingintl/3/callapp/api/billingintl__ProcessBraintreePayment");
                    if (responseObject != null && responseObject.isSuccess()) {
                        // Status "2" is broadcast before the account state is updated below.
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent()
                                .setAction("com.primo.mobile.android.app.purchaseVerification")
                                .putExtra(".purchaseVerificationStatus", "2")
                                .putExtra(".purchaseVerificationInfoMessage", responseObject.getInfo_message()));
                        AnalyticsTracker.getInstance().trackBraintreePurchases(responseObject, deviceType);
                        EventTracker.getInstance().trackBraintreePurchases(responseObject, deviceType);
                        UserAccount user = AccountManager.getInstance().getResponse().getUser();
                        // A null balance keeps the user's current balance.
                        if (responseObject.getBalance() != null) {
                            user.setBalance(responseObject.getBalance());
                        }
                        // The paying flag is changed only when it differs. The user object,
                        // preferences and lock screen options are kept in step. isAdFree() is read
                        // after the flag changes.
                        if (user.is_paying() != responseObject.is_paying()) {
                            user.setIs_paying(responseObject.is_paying());
                            UserPreferences.getInstance().setPayingUser(responseObject.is_paying());
                            UserPreferences.getInstance().updateLockScreenOptions(responseObject.is_paying(), AccountManager.getInstance().isAdFree());
                            // reset() is followed by getInstance(), so a new Zendesk instance is
                            // created after a paying-status change.
                            ZendeskManager.reset();
                            ZendeskManager.getInstance();
                        }
                        if (responseObject.getDirect_dial_in() != null) {
                            // The number and its expiry are set together, and only when a number
                            // is returned.
                            AccountManager.getInstance().setDid2(responseObject.getDirect_dial_in());
                            AccountManager.getInstance().setDidExpires(responseObject.getDid_expires());
                            AnalyticsTracker.getInstance().onObjectEvent("Primo US Phone Number", (Object) responseObject.getDirect_dial_in());
                            AnalyticsTracker.getInstance().trackExpirationDate(responseObject.getDid_expires());
                        }
                        if (responseObject.getYoumail_info() != null) {
                            AccountManager.getInstance().setVoiceMailInfo2(responseObject.getYoumail_info());
                        }
                        if (responseObject.getNoad_info() != null) {
                            AccountManager.getInstance().setNoAdsInfo2(responseObject.getNoad_info());
                        }
                        if (responseObject.getSMS_Bolton_data() != null) {
                            user.setSMS_Bolton_data(responseObject.getSMS_Bolton_data());
                        }
                        // Reports "yes" only when youmail_info is present in this response.
                        // Earlier voicemail state is not considered.
                        AnalyticsTracker.getInstance().onObjectEvent("VoiceMail Enabled", (Object) ((responseObject.getYoumail_info() != null) ? "yes" : "no"));
                        // Balances are stored before the tracking calls below, which report the
                        // updated values.
                        AccountManager.getInstance().setBalancesValidated(responseObject.getNew_balance(),
                                responseObject.getGift_credit(),
                                responseObject.getIntl_minutes(),
                                responseObject.getCurrent_plan(),
                                responseObject.getFree_minutes(),
                                responseObject.getPlan_minutes(),
                                responseObject.getSubscription_plan());
                        AnalyticsTracker.getInstance().trackCreditsBalance();
                        AnalyticsTracker.getInstance().trackRatePlan();
                        AnalyticsTracker.getInstance().trackPlanBalances();
                        EventTracker.getInstance().sendAllUserProperties();
                        // Broadcast after every account field above is set, so receivers reload
                        // complete data before the callback runs.
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent().setAction("com.primo.mobile.android.app.onUserDataReload"));
                        callback.onSuccess(responseObject);
                    } else {
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent().setAction("com.primo.mobile.android.app.purchaseVerification").putExtra(".purchaseVerificationStatus", "4"));
                        // A non-empty error string from the response is preferred. If it is null
                        // or empty, the raw body is sent instead.
                        boolean hasCorrectErrorMessage = (responseObject != null) && (responseObject.getErrorStringForErrorCodes() != null) && (!responseObject.getErrorStringForErrorCodes().isEmpty());
                        String errorMsg = hasCorrectErrorMessage ? responseObject.getErrorStringForErrorCodes() : rawResponse;
                        callback.onError(1, errorMsg);
                    }
                }

                @Override
                public void onError(int errorCode, String rawResponse) {
                    if (retryOnError(errorCode, "https://api.callapp.example/pr/billingintl/3/callapp/api/billingintl__ProcessBraintreePayment")) {
                        return;
                    }
                    // Failure is broadcast only when no retry was taken, so a retried payment does
                    // not report status "4".
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent().setAction("com.primo.mobile.android.app.purchaseVerification").putExtra(".purchaseVerificationStatus", "4"));
                    callback.onError(1, rawResponse);
                }
            }).sendRequestIfConnected(
                    "https://api.callapp.example/pr/billingintl/3/callapp/api/billingintl__ProcessBraintreePayment",
                    request.getParameters(AccountManager.getInstance().getResponse()),
                    request.getParameters((Object) AccountManager.getInstance().getResponse()),
                    "https://api.callapp.example/pr/billingintl/3/callapp/api/billingintl__ProcessBraintreePayment",
                    retryOnFailure)) {
                // All payment arguments are stored with the callback, so the recorded call holds
                // everything this method was given.
                addRequest(new ApiRequest("https://api.callapp.example/pr/billingintl/3/callapp/api/billingintl__ProcessBraintreePayment",
                        callback,
                        paymentMethodType,
                        paymentMethodNonce,
                        serviceId,
                        amount,
                        deviceType));
            }
        } catch (Throwable error) {
            error.printStackTrace();
            LogManager.getInstance().logEntry(1, -1, "sendPaymentMethodNonce", error.getLocalizedMessage());
            callback.onError(2, error.getMessage());
        }
    }

}
