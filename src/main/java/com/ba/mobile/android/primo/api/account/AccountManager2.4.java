package com.ba.mobile.android.primo.api.account;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.api.ResponseCallback;
import com.ba.mobile.android.primo.api.account2.AccountProfile;
import com.ba.mobile.android.primo.api.account2.SocialProvider;
import com.ba.mobile.android.primo.api.account2.UserAccount;
import com.ba.mobile.android.primo.api.request.LogoutRequest;
import com.ba.mobile.android.primo.api.request.PinlessAccountInfoRequest;
import com.ba.mobile.android.primo.api.request.PushTokenRequest;
import com.ba.mobile.android.primo.api.request.RefreshTokenRequest;
import com.ba.mobile.android.primo.api.request.SocialLoginRequest;
import com.ba.mobile.android.primo.api.account.request.UnlinkSocialAccountRequest;
import com.ba.mobile.android.primo.api.account.response.ApiResponse;
import com.ba.mobile.android.primo.api.account.response.BaseResponse;
import com.ba.mobile.android.primo.api.account.response.LinkAccountResponse;
import com.ba.mobile.android.primo.api.account.response.LogoutResponse;
import com.ba.mobile.android.primo.api.account.response.PushTokenResponse;
import com.ba.mobile.android.primo.api.account.response.RefreshTokenResponse;
import com.ba.mobile.android.primo.api.gcm.GcmRegistrationManager;
import com.ba.mobile.android.primo.profile.ImageManager;
import com.ba.mobile.android.primo.manager.AccountDataManager;
import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.prefs.UserPreferences;
import com.crashlytics.android.Crashlytics;
import com.facebook.login.o;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Entry point for account calls. Each call wraps one endpoint in a RequestSender, tracks it by a
 * string key while it is in flight, and reports through the ApiCallback. Error code 1 marks a
 * failed or rejected request. Code 2 marks an exception thrown while building or sending it.
 */
public class AccountManager2 {

    private static final String TAG = AccountManager2.class.getSimpleName();
    private static AccountManager2 instance;

    /**
     * Holds requests the sender accepted that have not finished. Entries are added only after a
     * send returns true, and the response handlers remove them by key.
     */
    private List<ApiRequest> pendingRequests = new ArrayList<>();
    private List<ApiRequest> retryRequests = new ArrayList<>();
    /**
     * Passed to every sendRequestIfConnected call. It starts false, so the sender is not asked to
     * retry on failure unless this is changed.
     */
    private boolean retryOnFailure = false;
    private boolean retryScheduled = false;

    /**
     * Social Requests
     */

    public void linkGoogle(final ApiCallback callback,
                           GoogleSignInAccount account) {
        // Links a Google account through the social login endpoint. A null account fails at once
        // with code 1 and an empty message, and nothing is sent.
        try {
            if (account == null) {
                callback.onError(1, "");
                return;
            }

            final SocialLoginRequest request =
                    new SocialLoginRequest(SocialProvider.google, true);

            RequestSender sender = new RequestSender(new ResponseCallback() {
                @Override
                public void onSuccess(String response, String message) {
                    LinkAccountResponse apiResponse = null;
                    try {
                        // Gson is tried first, and parseJson is the fallback for bodies Gson
                        // rejects. If both fail, the callback gets "Server Error" and handling
                        // continues with a null response.
                        apiResponse = new Gson().fromJson(response, LinkAccountResponse.class);
                    } catch (Exception e) {
                        try {
                            apiResponse = (LinkAccountResponse) new LinkAccountResponse().parseJson(response);
                        } catch (Exception e1) {
                            LogManager.getInstance().logEntry(1, -1, "linkGoogle",
                                    response);
                            callback.onError(1, "Server Error");
                            apiResponse = null;
                        }
                    }
                    // Also runs when parsing failed, so it can receive a null response.
                    checkServerError(response, apiResponse);
                    AccountProfile accountProfile = AccountDataManager.getInstance().getResponse();
                    if (apiResponse != null && apiResponse.isSuccess()) {
                        UserAccount userAccount = accountProfile.getUser();
                        // accountProfile is the object just read from the data manager. Writing it
                        // back keeps the stored profile and the user edited below the same
                        // instance.
                        AccountDataManager.getInstance().setResponse(accountProfile);
                        // A missing or empty username leaves the stored username unchanged.
                        if (apiResponse.getUsername() != null
                                && !apiResponse.getUsername().isEmpty()) {
                            userAccount.setUsername(apiResponse.getUsername());
                            // Crashlytics gets the username only when user properties are allowed.
                            // Otherwise it is set to an empty string, replacing any username set
                            // earlier.
                            if (AccountDataManager.getInstance().isUserPropertiesAllowed()) {
                                Crashlytics.setUserName(apiResponse.getUsername());
                            } else {
                                Crashlytics.setUserName("");
                            }
                        }
                        // Applied for every successful link, whether or not a username came back.
                        // It runs before the callback and the broadcast, so both see the updated
                        // account.
                        applyLoginResponse(apiResponse, userAccount);
                        callback.onSuccess(apiResponse);
                        LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).sendBroadcast(new Intent().setAction("com.primo.mobile.android.app.onUserDataReload"));
                    } else {
                        callback.onError(1, message);
                    }
                    // The key is the endpoint URL plus "linkGoogle". It must match the key given
                    // to retryOnError and addRequest in this method, which keeps it apart from a
                    // Facebook link sent to the same endpoint.
                    removeRequest("https://api.service.example/pr/manageintl/3/app/api/manageintl__CreateAndLoginSocialAccountlinkGoogle");
                }

                @Override
                public void onError(int errorCode, String response) {
                    // When retryOnError returns true it has taken the request over for another
                    // attempt. Only when it returns false is the failure passed to the callback.
                    if (!retryOnError(errorCode,
                            "https://api.service.example/pr/manageintl/3/app/api/manageintl__CreateAndLoginSocialAccountlinkGoogle")) {
                        callback.onError(1, response);
                    }
                    // The stored password is cleared on every failure, retried or not.
                    AccountDataManager.getInstance().getResponse().setPassword(null);
                }
            });

            // The two getParameters calls differ only in their casts, which select different
            // overloads; both results go to the sender.
            boolean success = sender.sendRequestIfConnected(
                    "https://api.service.example/pr/manageintl/3/app/api/manageintl__CreateAndLoginSocialAccount",
                    request.getParameters(null,
                            AccountDataManager.getInstance().getResponse(), account),
                    request.getParameters((o) null,
                            (Object) AccountDataManager.getInstance().getResponse(), account),
                    "https://api.service.example/pr/manageintl/3/app/api/manageintl__CreateAndLoginSocialAccount",
                    retryOnFailure);

            // The request is tracked only when the send returned true, and the account is kept
            // with it.
            if (success) {
                addRequest(new ApiRequest(
                        "https://api.service.example/pr/manageintl/3/app/api/manageintl__CreateAndLoginSocialAccountlinkGoogle",
                        callback, account));
            }

        } catch (Throwable e) {
            e.printStackTrace();
            LogManager.getInstance().logEntry(1, -1, "linkGoogle", e.getLocalizedMessage());
            // Code 2 separates an exception here from a failed request, which uses code 1.
            callback.onError(2, e.getMessage());
            AccountDataManager.getInstance().getResponse().setPassword(null);
        }
    }

    /**
     * Same flow as linkGoogle, for Facebook. Its tracking key ends in "link", not "linkFacebook".
     */
    public void linkFacebook(final ApiCallback callback, o loginResult) {
        try {
            // Fails with code 1 and sends nothing when loginResult is null or its a().l() is true.
            if (loginResult == null || loginResult.a().l()) {
                callback.onError(1, "");
                return;
            }

            SocialLoginRequest request =
                    new SocialLoginRequest(SocialProvider.facebook, true);

            RequestSender sender = new RequestSender(new ResponseCallback() {
                @Override
                public void onSuccess(String response, String message) {
                    LinkAccountResponse apiResponse = null;
                    try {
                        apiResponse = new Gson().fromJson(response, LinkAccountResponse.class);
                    } catch (Exception e) {
                        try {
                            apiResponse = (LinkAccountResponse) new LinkAccountResponse().parseJson(response);
                        } catch (Exception e1) {
                            LogManager.getInstance().logEntry(1, -1, "linkFacebook",
                                    response);
                            callback.onError(1, "Server Error");
                            apiResponse = null;
                        }
                    }
                    checkServerError(response, apiResponse);
                    AccountProfile accountProfile = AccountDataManager.getInstance().getResponse();
                    if (apiResponse != null && apiResponse.isSuccess()) {
                        UserAccount userAccount = accountProfile.getUser();
                        AccountDataManager.getInstance().setResponse(accountProfile);
                        if (apiResponse.getUsername() != null
                                && !apiResponse.getUsername().isEmpty()) {
                            userAccount.setUsername(apiResponse.getUsername());
                            if (AccountDataManager.getInstance().isUserPropertiesAllowed()) {
                                Crashlytics.setUserName(apiResponse.getUsername());
                            } else {
                                Crashlytics.setUserName("");
                            }
                        }
                        applyLoginResponse(apiResponse, userAccount);
                        callback.onSuccess(apiResponse);
                        LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).sendBroadcast(new Intent().setAction("com.primo.mobile.android.app.onUserDataReload"));
                    } else {
                        callback.onError(1, message);
                    }
                    // Must stay equal to the keys passed to retryOnError and addRequest in this
                    // method.
                    removeRequest("https://api.service.example/pr/manageintl/3/app/api/manageintl__CreateAndLoginSocialAccountlink");
                }

                @Override
                public void onError(int errorCode, String response) {
                    if (!retryOnError(errorCode,
                            "https://api.service.example/pr/manageintl/3/app/api/manageintl__CreateAndLoginSocialAccountlink")) {
                        callback.onError(1, response);
                    }
                    AccountDataManager.getInstance().getResponse().setPassword(null);
                }
            });

            boolean success = sender.sendRequestIfConnected(
                    "https://api.service.example/pr/manageintl/3/app/api/manageintl__CreateAndLoginSocialAccount",
                    request.getParameters(loginResult,
                            AccountDataManager.getInstance().getResponse(), null),
                    request.getParameters(loginResult,
                            (Object) AccountDataManager.getInstance().getResponse(), (GoogleSignInAccount) null),
                    "https://api.service.example/pr/manageintl/3/app/api/manageintl__CreateAndLoginSocialAccount",
                    retryOnFailure);

            if (success) {
                addRequest(new ApiRequest(
                        "https://api.service.example/pr/manageintl/3/app/api/manageintl__CreateAndLoginSocialAccountlink",
                        callback, loginResult));
            }

        } catch (Throwable e) {
            e.printStackTrace();
            LogManager.getInstance().logEntry(1, -1, "linkFacebook", e.getLocalizedMessage());
            callback.onError(2, e.getMessage());
            AccountDataManager.getInstance().getResponse().setPassword(null);
        }
    }

    /**
     * Unlinks the given provider. This method uses the plain ApiResponse with no parseJson
     * fallback, and a success does not change the stored profile.
     */
    public void unlinkSocialAccount(final ApiCallback callback, SocialProvider provider) {
        try {
            UnlinkSocialAccountRequest request =
                    new UnlinkSocialAccountRequest(provider);

            RequestSender sender = new RequestSender(new ResponseCallback() {
                @Override
                public void onSuccess(String response, String message) {
                    ApiResponse apiResponse = null;
                    try {
                        apiResponse = new Gson().fromJson(response, ApiResponse.class);
                    } catch (Exception e) {
                        LogManager.getInstance().logEntry(1, -1, "unlinkSocialAccount",
                                response);
                        callback.onError(1, "Server Error");
                        apiResponse = null;
                    }
                    checkServerError(response, apiResponse);
                    if (apiResponse != null && apiResponse.isSuccess()) {
                        callback.onSuccess(apiResponse);
                    } else {
                        callback.onError(1, message);
                    }
                    removeRequest("https://api.service.example/pr/manageintl/3/app/api/manageintl__UnlinkSocialAccount");
                }

                @Override
                public void onError(int errorCode, String response) {
                    if (!retryOnError(errorCode,
                            "https://api.service.example/pr/manageintl/3/app/api/manageintl__UnlinkSocialAccount")) {
                        callback.onError(1, response);
                    }
                }
            });

            boolean success = sender.sendRequestIfConnected(
                    "https://api.service.example/pr/manageintl/3/app/api/manageintl__UnlinkSocialAccount",
                    request.getParameters(AccountDataManager.getInstance().getResponse()),
                    request.getParameters((Object) AccountDataManager.getInstance().getResponse()),
                    "https://api.service.example/pr/manageintl/3/app/api/manageintl__UnlinkSocialAccount",
                    retryOnFailure);

            if (success) {
                addRequest(new ApiRequest(
                        "https://api.service.example/pr/manageintl/3/app/api/manageintl__UnlinkSocialAccount",
                        callback, provider));
            }

        } catch (Throwable e) {
            e.printStackTrace();
            LogManager.getInstance().logEntry(1, -1, "unlinkSocialAccount", e.getLocalizedMessage());
            callback.onError(2, e.getMessage());
            // Here only the exception path clears the stored password; the response handlers leave
            // it as it is.
            AccountDataManager.getInstance().getResponse().setPassword(null);
        }
    }

    /**
     * Exchanges the saved refresh token for new tokens. The callback may be null, so every call on
     * it is guarded.
     */
    public void refreshLoginToken(final ApiCallback callback) {
        try {

            RefreshTokenRequest request =
                    new RefreshTokenRequest(UserPreferences.getInstance().getRefreshToken());

            RequestSender sender = new RequestSender(new ResponseCallback() {
                @Override
                public void onSuccess(String response, String message) {
                    RefreshTokenResponse apiResponse = null;
                    try {
                        apiResponse = new Gson().fromJson(response, RefreshTokenResponse.class);
                    } catch (Exception e) {
                        if (callback != null) {
                            callback.onError(1, message);
                        }
                        apiResponse = null;
                    }
                    checkServerError(response, apiResponse);
                    boolean authSetup = false;
                    if (apiResponse != null && apiResponse.isSuccess()) {
                        // Neither token is saved unless both are non-empty. A success response
                        // that lacks either token is still reported to the callback as an error,
                        // with a null message.
                        if (apiResponse.getLogin_token() != null && !apiResponse.getLogin_token().equals("")
                                && apiResponse.getRefresh_token() != null && !apiResponse.getRefresh_token().equals("")) {
                            SessionManager.getInstance().saveLoginToken(apiResponse.getLogin_token());
                            SessionManager.getInstance().saveSecondaryToken(apiResponse.getRefresh_token());
                            authSetup = true;
                        }

                        // The user identifier, gateway values and refresh delay are applied on any
                        // success response, even when the tokens were not saved.
                        if (apiResponse.getUser_identifier() != null) {
                            UserPreferences.getInstance().setUserIdentifier(apiResponse.getUser_identifier());
                        }
                        if (apiResponse.getGateway_host() != null) {
                            AccountDataManager.getInstance().setGatewayHost(apiResponse.getGateway_host(), true);
                        }
                        if (apiResponse.getGateway_token() != null) {
                            AccountDataManager.getInstance().setGatewayToken(apiResponse.getGateway_token());
                        }
                        AccountDataManager.getInstance().setRefreshDelay(apiResponse.getToken_ttl());
                    }
                    if (callback != null) {
                        if (authSetup) {
                            callback.onSuccess(apiResponse);
                        } else {
                            callback.onError(1, null);
                        }
                    }
                    removeRequest("https://api.service.example/pr/manageintl/3/app/api/manageintl__RefreshLoginPinlessAccount");
                }

                @Override
                public void onError(int errorCode, String response) {
                    if (!retryOnError(errorCode,
                            "https://api.service.example/pr/manageintl/3/app/api/manageintl__RefreshLoginPinlessAccount")) {
                        if (callback != null) {
                            callback.onError(1, response);
                        }
                    }
                }
            });

            // Uses sendRequestIfAllowed, which takes no retry flag, unlike the other sends in this
            // class except logout.
            boolean success = sender.sendRequestIfAllowed(
                    "https://api.service.example/pr/manageintl/3/app/api/manageintl__RefreshLoginPinlessAccount",
                    request.getParameters(AccountDataManager.getInstance().getResponse()),
                    request.getParameters((Object) AccountDataManager.getInstance().getResponse()),
                    "https://api.service.example/pr/manageintl/3/app/api/manageintl__RefreshLoginPinlessAccount");

            if (success) {
                addRequest(new ApiRequest(
                        "https://api.service.example/pr/manageintl/3/app/api/manageintl__RefreshLoginPinlessAccount",
                        callback));
            }

        } catch (Throwable e) {
            e.printStackTrace();
            LogManager.getInstance().logEntry(1, -1, "refreshLoginToken", e.getLocalizedMessage());
            if (callback != null) {
                callback.onError(2, e.getMessage());
            }
        }
    }

    /**
     * Local session and account data are cleared on every outcome: success, failed request and
     * exception. The user therefore ends up logged out locally even if the server call fails. This
     * request is never added to the pending list.
     */
    public void logout(final ApiCallback callback, String loginToken) {
        try {
            RequestSender sender = new RequestSender(new ResponseCallback() {
                @Override
                public void onSuccess(String response, String message) {
                    // The session is cleared before the body is parsed, so a parse failure still
                    // leaves it cleared.
                    SessionManager.clearSession();
                    AccountDataManager.clearInstance();
                    try {
                        LogoutResponse apiResponse = new Gson().fromJson(response, LogoutResponse.class);
                        callback.onSuccess(apiResponse);
                    } catch (Exception e) {
                        callback.onError(1, message);
                    }
                }

                @Override
                public void onError(int errorCode, String response) {
                    SessionManager.clearSession();
                    AccountDataManager.clearInstance();
                    callback.onError(1, response);
                }
            });
            sender.sendRequestIfAllowed(
                    "https://api.service.example/pr/manageintl/3/app/api/manageintl__LogoutPinlessAccount",
                    new LogoutRequest(loginToken)
                    .getParameters(AccountDataManager.getInstance().getResponse()),
                    new LogoutRequest(loginToken)
                    .getParameters((Object) AccountDataManager.getInstance().getResponse()),
                    "https://api.service.example/pr/manageintl/3/app/api/manageintl__LogoutPinlessAccount");
        } catch (Throwable e) {
            SessionManager.clearSession();
            AccountDataManager.clearInstance();
            e.printStackTrace();
            LogManager.getInstance().logEntry(1, -1, "logout", e.getLocalizedMessage());
            callback.onError(2, e.getMessage());
        }
    }

    /**
     * Returns true only when the request was sent. The result arrives later through the callback.
     */
    public boolean getPinlessAccountInfo(final Context context, final ApiCallback callback) {
        boolean success = false;
        try {
            RequestSender sender = new RequestSender(new ResponseCallback() {
                @Override
                public void onSuccess(String response, String message) {
                    BaseResponse apiResponse = null;
                    try {
                        apiResponse = new Gson().fromJson(response, BaseResponse.class);
                    } catch (Exception e) {
                        LogManager.getInstance().logWithError(1, TAG,
                                "getPinlessAccountInfo:Gson().fromJson", e);
                        apiResponse = null;
                    }
                    // When checkServerError reports an error, this handler does nothing further.
                    // The request stays tracked and the callback is not called.
                    if (!checkServerError(response, apiResponse)) {
                        // The request is removed before either callback runs, for success and
                        // failure alike.
                        removeRequest("https://api.service.example/pr/manageintl/3/app/api/manageintl__GetPinlessAccountInfo");
                        if (apiResponse != null && apiResponse.isSuccess()) {
                            // Consents are fetched with no callback. The account info is then
                            // copied into the stored profile before the direct dial-in, YouMail
                            // and no-ads values are set.
                            getUserConsents(null);
                            apiResponse.getAccountInfoFromRespond(AccountDataManager.getInstance().getResponse());
                            AccountDataManager.getInstance().setDirectDialIn(apiResponse.getDirect_dial_in());
                            AccountDataManager.getInstance().setYoumailInfo(apiResponse.getYoumail_info());
                            AccountDataManager.getInstance().setNoAdsInfo(apiResponse.getNoad_info());

                            // The local avatar path is used only when that file exists.
                            if (ImageManager.getAvatarPath(context) != null) {
                                final File imageFile = new File(ImageManager.getAvatarPath(context));
                                if (imageFile.exists()) {
                                    AccountDataManager.getInstance().getResponse().getUser()
                                            .setProfile_picture_path(imageFile.getPath());
                                }
                            }
                            // The app language is compared with the server's value ignoring case.
                            // When they differ it is sent in upper case, so "en" is sent as "EN".
                            // A failed update is ignored.
                            if (PrimoApplication.getInstance().getLanguage() != null &&
                                    !PrimoApplication.getInstance().getLanguage().equalsIgnoreCase(apiResponse.getPreferred_language())) {
                                setPreferredLanguage(new ApiCallback() {
                                    @Override
                                    public void onSuccess(ApiResponse response) {
                                        // The stored profile or user may be gone by the time this
                                        // reply arrives, hence the null checks.
                                        if (AccountDataManager.getInstance().getResponse() != null &&
                                                AccountDataManager.getInstance().getResponse().getUser() != null) {
                                            AccountDataManager.getInstance().getResponse().getUser()
                                                    .setPreferred_language(PrimoApplication.getInstance().getLanguage().toUpperCase());
                                        }
                                    }

                                    @Override
                                    public void onError(int code, String response) {

                                    }
                                }, PrimoApplication.getInstance().getLanguage().toUpperCase());
                            }
                            // The callback runs before the reload broadcast, so listeners see data
                            // that is already stored.
                            callback.onSuccess(apiResponse);
                            LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).sendBroadcast(new Intent().setAction("com.primo.mobile.android.app.onUserDataReload"));
                        } else {
                            callback.onError(1, message);
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String response) {
                    if (!retryOnError(errorCode,
                            "https://api.service.example/pr/manageintl/3/app/api/manageintl__GetPinlessAccountInfo")) {
                        callback.onError(1, response);
                    }
                }
            });
            success = sender.sendRequestIfConnected(
                    "https://api.service.example/pr/manageintl/3/app/api/manageintl__GetPinlessAccountInfo",
                    new PinlessAccountInfoRequest().getParameters(AccountDataManager.getInstance().getResponse()),
                    new PinlessAccountInfoRequest().getParameters((Object) AccountDataManager.getInstance().getResponse()),
                    "https://api.service.example/pr/manageintl/3/app/api/manageintl__GetPinlessAccountInfo",
                    retryOnFailure);
            if (success) {
                addRequest(new ApiRequest(
                        "https://api.service.example/pr/manageintl/3/app/api/manageintl__GetPinlessAccountInfo",
                        callback));
            }
        } catch (Throwable e) {
            e.printStackTrace();
            LogManager.getInstance().logEntry(1, -1, "getPinlessAccountInfo", e.getLocalizedMessage());
            callback.onError(2, e.getMessage());
        }

        return success;
    }

    /**
     * Sends the push registration id. With a null or empty id, the saved id is reset and the
     * method returns without sending anything or calling the callback. The callback may be null.
     */
    public void setPushToken(final ApiCallback callback) {
        try {
            if (GcmRegistrationManager.getInstance().getRegistrationId() == null
                    || GcmRegistrationManager.getInstance().getRegistrationId().isEmpty()) {
                GcmRegistrationManager.getInstance().saveRegistrationId(null);
                LogManager.getInstance().logEntry(3, -1, TAG,
                        "setPushToken: but token is null");
                return;
            }

            RequestSender sender = new RequestSender(new ResponseCallback() {
                @Override
                public void onSuccess(String response, String message) {
                    PushTokenResponse apiResponse = null;
                    try {
                        apiResponse = new Gson().fromJson(response, PushTokenResponse.class);
                    } catch (Exception e) {
                        LogManager.getInstance().logWithError(1, TAG,
                                "setPushToken:Gson().fromJson", e);
                        apiResponse = null;
                    }
                    // Same rule as getPinlessAccountInfo: a reported server error leaves the
                    // request tracked and the callback uncalled.
                    if (!checkServerError(response, apiResponse)) {
                        removeRequest("https://api.service.example/pr/manageintl/3/app/api/manageintl__SetPushNotificationToken");
                        if (apiResponse != null && apiResponse.isSuccess()) {
                            if (callback != null) {
                                callback.onSuccess(apiResponse);
                            }
                        } else {
                            if (callback != null) {
                                callback.onError(1, message);
                            }
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String response) {
                    // A retry taken over by retryOnError keeps the callback silent until a later
                    // attempt reports.
                    if (!retryOnError(errorCode,
                            "https://api.service.example/pr/manageintl/3/app/api/manageintl__SetPushNotificationToken")) {
                        if (callback != null) {
                            callback.onError(1, response);
                        }
                    }
                }
            });

            boolean success = sender.sendRequestIfConnected(
                    "https://api.service.example/pr/manageintl/3/app/api/manageintl__SetPushNotificationToken",
                    new PushTokenRequest().getParameters(AccountDataManager.getInstance().getResponse()),
                    new PushTokenRequest().getParameters((Object) AccountDataManager.getInstance().getResponse()),
                    "https://api.service.example/pr/manageintl/3/app/api/manageintl__SetPushNotificationToken",
                    retryOnFailure);

            if (success) {
                addRequest(new ApiRequest(
                        "https://api.service.example/pr/manageintl/3/app/api/manageintl__SetPushNotificationToken",
                        callback));
            }
        } catch (Throwable e) {
            e.printStackTrace();
            LogManager.getInstance().logEntry(1, -1, "setPushToken", e.getLocalizedMessage());
            if (callback != null) {
                callback.onError(2, e.getMessage());
            }
        }
    }

}
