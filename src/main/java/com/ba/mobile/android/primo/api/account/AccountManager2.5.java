package com.ba.mobile.android.primo.api.account;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.account.SessionManager;
import com.ba.mobile.android.primo.api.ResponseCallback;
import com.ba.mobile.android.primo.api.account2.UserAccount;
import com.ba.mobile.android.primo.api.request.DigitsLoginRequest;
import com.ba.mobile.android.primo.api.request.InitiateMsisdnRequest;
import com.ba.mobile.android.primo.api.request.PinRequest;
import com.ba.mobile.android.primo.api.request.ResetPasswordRequest;
import com.ba.mobile.android.primo.api.request.RewardRequest;
import com.ba.mobile.android.primo.api.request.SipAccountRequest;
import com.ba.mobile.android.primo.api.request.UpdateProfileRequest;
import com.ba.mobile.android.primo.api.account.response.ApplyRewardResponse;
import com.ba.mobile.android.primo.api.account.response.InitiateMsisdnResponse;
import com.ba.mobile.android.primo.api.account.response.PinlessFieldsResponse;
import com.ba.mobile.android.primo.api.account.response.ResetPasswordResponse;
import com.ba.mobile.android.primo.api.account.response.SipAccountResponse;
import com.ba.mobile.android.primo.api.account.response.VerifyDigitsResponse;
import com.ba.mobile.android.primo.api.account.response.VerifyEmailResponse;
import com.ba.mobile.android.primo.api.account.response.VerifyMsisdnResponse;
import com.ba.mobile.android.primo.prefs.DialerPreferences;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sends account API calls. Each call builds a RequestSender with its own reply handler and records
 * the request once the sender reports it as sent. The record is removed by URL when a reply passes
 * the server-error check. Callback error codes: 1 for a failed or unsuccessful reply, 2 for an
 * exception while building or sending, and 3 when a verify-number request could not be sent.
 */
public class AccountManager2 {
    private static final String TAG = AccountManager2.class.getSimpleName();

    private static AccountManager2 instance = null;

    private List<ApiRequest> pendingRequests = new ArrayList<ApiRequest>();
    private List<ApiRequest> retryRequests = new ArrayList<ApiRequest>();

    /**
     * Passed to every sendRequestIfConnected call in this class. The sendRequestIfAllowed calls
     * take no such flag.
     */
    private boolean retryOnFailure = false;
    private boolean refreshing = false;

    /**
     * Applies a reward code. The callback may be null here, while every other method in this class
     * calls it without a check. On success it also stores voicemail data when present and
     * broadcasts a user-data reload.
     */
    public void applyReward(final ApiCallback callback, final String code) {
        try {
            final RewardRequest rrequest = new RewardRequest(code);
            RequestSender rs = new RequestSender(new ResponseCallback() {
                @Override
                public void onSuccess(String responseString, String url) {

                    ApplyRewardResponse response = null;

                    try {
                        response = new Gson().fromJson(responseString, ApplyRewardResponse.class);
                    } catch (Exception e) {
                        LogManager.getInstance().logWithError(1, getTag(), "applyReward:Gson().fromJson", e);
                    }

                    // If checkServerError takes the reply, this handler returns without removing
                    // the recorded request and without calling the callback.
                    if (checkServerError(responseString, response))
                        return;

                    // Removal comes after the server-error check and before either outcome reaches
                    // the callback.
                    removeRequest("https://api.voip.example/pr/manageintl/3/app/api/manageintl__ApplyReward");

                    if (response != null && response.isSuccess()) {
                        if (callback != null) callback.onSuccess(response);
                        if (response.getYou_mail() != null) {
                            SessionManager.getInstance().setVoiceMailInfo2(response.getYou_mail());
                        }
                        // Sent after the callback and after the voicemail info is stored, so
                        // receivers reloading user data see the new voicemail info.
                        LocalBroadcastManager.getInstance(PrimoApplication.getInstance()
                                .getApplicationContext()).sendBroadcast(new Intent()
                                .setAction("com.primo.mobile.android.app.onUserDataReload"));
                    } else {
                        if (callback != null) callback.onError(1, url);
                    }
                }

                @Override
                public void onError(int code, String url) {
                    // retryOnError returning true means the failure was taken up by the retry
                    // path. Only otherwise is the caller told, always with code 1 whatever the
                    // transport code was.
                    if (!retryOnError(code, "https://api.voip.example/pr/manageintl/3/app/api/manageintl__ApplyReward"))
                        if (callback != null) callback.onError(1, url);
                }
            });
            // the Object overload of getParameters builds the JSON body
            if (rs.sendRequestIfConnected("https://api.voip.example/pr/manageintl/3/app/api/manageintl__ApplyReward",
                    rrequest.getParameters(SessionManager.getInstance().getResponse()),
                    rrequest.getParameters((Object) SessionManager.getInstance().getResponse()),
                    "https://api.voip.example/pr/manageintl/3/app/api/manageintl__ApplyReward",
                    retryOnFailure))
                addRequest(new ApiRequest("https://api.voip.example/pr/manageintl/3/app/api/manageintl__ApplyReward", callback, code));

        } catch (Throwable e) {
            // Any Throwable thrown while building or sending, Errors included, ends here as code
            // 2. The message passed on may be null.
            e.printStackTrace();
            LogManager.getInstance().logEntry(1, -1, "applyReward", e.getLocalizedMessage());
            if (callback != null) {
                callback.onError(2, e.getMessage());
            }
        }
    }

    /**
     * Asks the server to verify the account email. The callback must not be null, because every
     * path calls it without a check.
     */
    public void verifyEmail(final ApiCallback callback) {
        try {
            Map<String, String> params = new HashMap<>();
            params.put("validity_token", "");
            RequestSender rs = new RequestSender(new ResponseCallback() {
                @Override
                public void onSuccess(String responseString, String url) {

                    VerifyEmailResponse response = new Gson().fromJson(responseString, VerifyEmailResponse.class);

                    if (checkServerError(responseString, response))
                        return;

                    removeRequest("https://api.voip.example/pr/manageintl/3/app/api/manageintl__VerifyEmailAddress");

                    // Success needs both a parsed body and isSuccess. A null body from an empty
                    // reply falls to code 1.
                    if (response != null && response.isSuccess()) {
                        callback.onSuccess(response);
                    } else {
                        callback.onError(1, url);
                    }
                }

                @Override
                public void onError(int code, String url) {
                    if (!retryOnError(code, "https://api.voip.example/pr/manageintl/3/app/api/manageintl__VerifyEmailAddress"))
                        callback.onError(1, url);
                }
            });
            // The form parameters and the JSON body both come from the same single-entry map.
            if (rs.sendRequestIfConnected("https://api.voip.example/pr/manageintl/3/app/api/manageintl__VerifyEmailAddress",
                    params, new JSONObject(params),
                    "https://api.voip.example/pr/manageintl/3/app/api/manageintl__VerifyEmailAddress",
                    retryOnFailure))
                addRequest(new ApiRequest("https://api.voip.example/pr/manageintl/3/app/api/manageintl__VerifyEmailAddress", callback));
        } catch (Throwable e) {
            e.printStackTrace();
            LogManager.getInstance().logEntry(1, -1, "verifyEmail", e.getLocalizedMessage());
            callback.onError(2, e.getMessage());
        }
    }

    /**
     * Verifies a caller-id number. The callback must not be null, and the caller id is kept with
     * the recorded request.
     */
    public void verifyMsisdn(final ApiCallback callback, final String msisdn_callerid) {
        try {
            final PinRequest prrequest = new PinRequest(msisdn_callerid);
            RequestSender rs = new RequestSender(new ResponseCallback() {
                @Override
                public void onSuccess(String responseString, String url) {

                    VerifyMsisdnResponse response = null;
                    try {
                        response = new Gson().fromJson(responseString, VerifyMsisdnResponse.class);
                    } catch (Exception e) {
                        LogManager.getInstance().logWithError(1, getTag(), "verifyMSISDN:Gson().fromJson", e);
                    }

                    if (checkServerError(responseString, response))
                        return;

                    removeRequest("https://api.voip.example/pr/manageintl/3/app/api/manageintl__VerifyMSISDN");

                    if (response != null && response.isSuccess()) {
                        callback.onSuccess(response);
                    } else {
                        callback.onError(1, url);
                    }
                }

                @Override
                public void onError(int code, String url) {
                    if (!retryOnError(code, "https://api.voip.example/pr/manageintl/3/app/api/manageintl__VerifyMSISDN"))
                        callback.onError(1, url);
                }
            });
            if (rs.sendRequestIfConnected("https://api.voip.example/pr/manageintl/3/app/api/manageintl__VerifyMSISDN",
                    prrequest.getParameters(SessionManager.getInstance().getResponse()),
                    prrequest.getParameters((Object) SessionManager.getInstance().getResponse()),
                    "https://api.voip.example/pr/manageintl/3/app/api/manageintl__VerifyMSISDN",
                    retryOnFailure))
                addRequest(new ApiRequest("https://api.voip.example/pr/manageintl/3/app/api/manageintl__VerifyMSISDN", callback, msisdn_callerid));

        } catch (Throwable e) {
            e.printStackTrace();
            LogManager.getInstance().logEntry(1, -1, "verifyMSISDN", e.getLocalizedMessage());
            callback.onError(2, e.getMessage());
        }
    }

    /**
     * Verifies a number with a digits token. When logged in it sends the session-based parameters;
     * when logged out it sends the create-account parameters.
     */
    public void verifyDigitsMsisdn(final ApiCallback callback, String msisdn, String digits_token) {
        try {
            final DigitsLoginRequest prequest = new DigitsLoginRequest(msisdn, digits_token);

            ResponseCallback digitsCallback = new ResponseCallback() {
                @Override
                public void onSuccess(String responseString, String url) {

                    VerifyDigitsResponse response = null;
                    try {
                        response = new Gson().fromJson(responseString, VerifyDigitsResponse.class);
                    } catch (Exception e) {
                        LogManager.getInstance().logWithError(1, getTag(), "verifyDigitsMSISDN:Gson().fromJson", e);
                    }

                    if (checkServerError(responseString, response))
                        return;

                    removeRequest("https://api.voip.example/pr/manageintl/3/app/api/manageintl__VerifyDigitsMSISDN");

                    // Any parsed body counts as success here, with no isSuccess check. The
                    // callback also receives unsuccessful responses and must inspect them itself.
                    if (response != null) {
                        callback.onSuccess(response);
                    } else {
                        callback.onError(1, url);
                    }
                }

                @Override
                public void onError(int code, String url) {
                    if (!retryOnError(code, "https://api.voip.example/pr/manageintl/3/app/api/manageintl__VerifyDigitsMSISDN"))
                        callback.onError(1, url);
                }
            };
            RequestSender crs = new RequestSender(digitsCallback);
            boolean isSent;
            // a logged-out user goes through the create-account parameters
            if (SessionManager.getInstance().isLoggedIn()) {
                isSent = crs.sendRequestIfConnected("https://api.voip.example/pr/manageintl/3/app/api/manageintl__VerifyDigitsMSISDN",
                        prequest.getParameters(SessionManager.getInstance().getResponse()),
                        prequest.getParameters((Object) SessionManager.getInstance().getResponse()),
                        "https://api.voip.example/pr/manageintl/3/app/api/manageintl__VerifyDigitsMSISDN",
                        retryOnFailure);
            } else {
                // This path passes no retry flag. A false return from sendRequestIfAllowed is
                // handled below like a false return from the logged-in branch.
                isSent = crs.sendRequestIfAllowed("https://api.voip.example/pr/manageintl/3/app/api/manageintl__VerifyDigitsMSISDN",
                        prequest.getCreateAccountParameters(),
                        prequest.getCreateAccountJson(),
                        "https://api.voip.example/pr/manageintl/3/app/api/manageintl__VerifyDigitsMSISDN");
            }

            // A false result from either branch is logged as "App deprecated" and reported as code
            // 3 rather than recorded.
            if (isSent) {
                addRequest(new ApiRequest("https://api.voip.example/pr/manageintl/3/app/api/manageintl__VerifyDigitsMSISDN", callback, msisdn, digits_token));
            } else {
                LogManager.getInstance().logEntry(1, -1, "verifyDigitsMSISDN", "App deprecated");
                callback.onError(3, "Error");
            }

        } catch (Throwable e) {
            e.printStackTrace();
            LogManager.getInstance().logEntry(1, -1, "verifyDigitsMSISDN", e.getLocalizedMessage());
            callback.onError(2, e.getMessage());
        }
    }

    /**
     * Starts number verification for msisdn and phoneNumber, choosing the parameter set by login
     * state in the same way as verifyDigitsMsisdn.
     */
    public void verifySinchMsisdn(final ApiCallback callback, String msisdn, String phoneNumber) {
        try {
            final InitiateMsisdnRequest prequest = new InitiateMsisdnRequest(msisdn, phoneNumber);

            ResponseCallback initiateCallback = new ResponseCallback() {
                @Override
                public void onSuccess(String responseString, String url) {

                    InitiateMsisdnResponse response = null;
                    try {
                        response = new Gson().fromJson(responseString, InitiateMsisdnResponse.class);
                    } catch (Exception e) {
                        LogManager.getInstance().logWithError(1, getTag(), "verifySinchMSISDN:Gson().fromJson", e);
                    }

                    if (checkServerError(responseString, response))
                        return;

                    removeRequest("https://api.voip.example/pr/manageintl/3/app/api/manageintl__InitiateMSISDNVerification");

                    // As in verifyDigitsMsisdn, any parsed body reaches onSuccess whether or not
                    // the server reported success.
                    if (response != null) {
                        callback.onSuccess(response);
                    } else {
                        callback.onError(1, url);
                    }
                }

                @Override
                public void onError(int code, String url) {
                    if (!retryOnError(code, "https://api.voip.example/pr/manageintl/3/app/api/manageintl__InitiateMSISDNVerification"))
                        callback.onError(1, url);
                }
            };
            RequestSender irs = new RequestSender(initiateCallback);
            boolean isSent;
            // Same split as verifyDigitsMsisdn: session parameters with the retry flag when logged
            // in, otherwise create-account parameters without it.
            if (SessionManager.getInstance().isLoggedIn()) {
                isSent = irs.sendRequestIfConnected("https://api.voip.example/pr/manageintl/3/app/api/manageintl__InitiateMSISDNVerification",
                        prequest.getParameters(SessionManager.getInstance().getResponse()),
                        prequest.getParameters((Object) SessionManager.getInstance().getResponse()),
                        "https://api.voip.example/pr/manageintl/3/app/api/manageintl__InitiateMSISDNVerification",
                        retryOnFailure);
            } else {
                isSent = irs.sendRequestIfAllowed("https://api.voip.example/pr/manageintl/3/app/api/manageintl__InitiateMSISDNVerification",
                        prequest.getCreateAccountParameters(),
                        prequest.getCreateAccountJson(),
                        "https://api.voip.example/pr/manageintl/3/app/api/manageintl__InitiateMSISDNVerification");
            }

            // Both arguments are kept with the recorded request.
            if (isSent) {
                addRequest(new ApiRequest("https://api.voip.example/pr/manageintl/3/app/api/manageintl__InitiateMSISDNVerification", callback, msisdn, phoneNumber));
            } else {
                LogManager.getInstance().logEntry(1, -1, "verifySinchMSISDN", "App deprecated");
                callback.onError(3, "Error");
            }

        } catch (Throwable e) {
            e.printStackTrace();
            LogManager.getInstance().logEntry(1, -1, "verifySinchMSISDN", e.getLocalizedMessage());
            callback.onError(2, e.getMessage());
        }
    }

    /**
     * Fetches SIP and XMPP credentials and spreads them over the session user account,
     * DialerPreferences and SessionManager.
     */
    public void getSipAccount(final ApiCallback callback) {
        try {
            RequestSender irs = new RequestSender(new ResponseCallback() {
                @Override
                public void onSuccess(String responseString, String url) {

                    SipAccountResponse response = null;
                    try {
                        response = new Gson().fromJson(responseString, SipAccountResponse.class);
                    } catch (Exception e) {
                        LogManager.getInstance().logWithError(1,
                                getTag(),
                                "getSIPAccount:Gson().fromJson",
                                e);
                    }

                    if (checkServerError(responseString, response))
                        return;

                    removeRequest("https://api.voip.example/pr/manageintl/3/app/api/manageintl__GetSIPAccount");

                    // Session fields are written only for a successful reply. An unsuccessful one
                    // leaves them untouched and reports code 1.
                    if (response != null && response.isSuccess()) {
                        try {
                            // If the session has no response or user, the exception is caught
                            // below and success is still reported.
                            UserAccount ua = SessionManager.getInstance().getResponse().getUser();
                            DialerPreferences preferences = DialerPreferences.getInstance();
                            // Each field is copied only when present, so an absent field keeps its
                            // previous value in the user account and preferences.
                            if (response.getAlias() != null) {
                                ua.setSipAlias(response.getAlias());
                                preferences.setSipAlias(response.getAlias());
                            }
                            if (response.getPassword() != null) {
                                ua.setSipPassword(response.getPassword());
                                preferences.setSipPassword(response.getPassword());
                            }
                            // XMPP credentials go only to the user account, not to
                            // DialerPreferences.
                            if (response.getXmpp_password() != null) {
                                ua.setXmpp_password(response.getXmpp_password());
                            }
                            if (response.getXmpp_username() != null) {
                                ua.setXmpp_username(response.getXmpp_username());
                            }
                            if (response.getPps_token() != null) {
                                SessionManager.getInstance().setSipServer(response.getPps_token());
                            }
                            if (response.getGateway_host() != null) {
                                SessionManager.getInstance().setPhoneNumber(response.getGateway_host(), true);
                            }
                            if (response.getGateway_token() != null) {
                                SessionManager.getInstance().setCountryCode(response.getGateway_token());
                            }
                            // The refresh delay is set on every successful reply, whatever
                            // token_ttl holds.
                            SessionManager.getInstance().setRefreshDelay(response.getToken_ttl());
                        } catch (Exception e) {
                            LogManager.getInstance().logWithError(1, getTag(), "getSIPAccount", e);
                        }
                        // Reached even when storing the credentials above failed.
                        callback.onSuccess(response);
                    } else {
                        callback.onError(1, url);
                    }
                }

                @Override
                public void onError(int code, String url) {
                    if (!retryOnError(code, "https://api.voip.example/pr/manageintl/3/app/api/manageintl__GetSIPAccount"))
                        callback.onError(1, url);
                }
            });
            if (irs.sendRequestIfConnected("https://api.voip.example/pr/manageintl/3/app/api/manageintl__GetSIPAccount",
                    new SipAccountRequest().getParameters(SessionManager.getInstance().getResponse()),
                    new SipAccountRequest().getParameters((Object) SessionManager.getInstance().getResponse()),
                    "https://api.voip.example/pr/manageintl/3/app/api/manageintl__GetSIPAccount",
                    retryOnFailure))
                addRequest(new ApiRequest("https://api.voip.example/pr/manageintl/3/app/api/manageintl__GetSIPAccount", callback));

        } catch (Throwable e) {
            e.printStackTrace();
            LogManager.getInstance().logEntry(1, -1, "getSIPAccount", e.getLocalizedMessage());
            callback.onError(2, e.getMessage());
        }
    }

    /**
     * Requests a password reset for the given email. It goes through sendRequestIfAllowed, so no
     * retry flag is passed.
     */
    public void resetPinlessAccountPassword(final ApiCallback callback, String email) {
        try {
            final ResetPasswordRequest req = new ResetPasswordRequest(email);
            RequestSender irs = new RequestSender(new ResponseCallback() {

                @Override
                public void onSuccess(String responseString, String url) {

                    ResetPasswordResponse response = null;
                    try {
                        response = new Gson().fromJson(responseString, ResetPasswordResponse.class);
                    } catch (JsonSyntaxException e) {
                        LogManager.getInstance().logWithError(3, getTag(), "resetPinlessAccountPassword:Gson().fromJson", e);
                    }

                    if (checkServerError(responseString, response))
                        return;

                    removeRequest("https://api.voip.example/pr/manageintl/3/app/api/manageintl__ResetPinlessAccountPassword");

                    if (response != null && response.isSuccess()) {
                        callback.onSuccess(response);
                    } else {
                        callback.onError(1, url);
                    }

                }

                @Override
                public void onError(int code, String url) {
                    if (!retryOnError(code, "https://api.voip.example/pr/manageintl/3/app/api/manageintl__ResetPinlessAccountPassword"))
                        callback.onError(1, url);
                }
            });
            if (irs.sendRequestIfAllowed("https://api.voip.example/pr/manageintl/3/app/api/manageintl__ResetPinlessAccountPassword",
                    req.getParameters(SessionManager.getInstance().getResponse()),
                    req.getParameters((Object) SessionManager.getInstance().getResponse()),
                    "https://api.voip.example/pr/manageintl/3/app/api/manageintl__ResetPinlessAccountPassword"))
                addRequest(new ApiRequest("https://api.voip.example/pr/manageintl/3/app/api/manageintl__ResetPinlessAccountPassword", callback, email));

        } catch (Throwable e) {
            e.printStackTrace();
            LogManager.getInstance().logEntry(1, -1, "resetPinlessAccountPassword", e.getLocalizedMessage());
            callback.onError(2, e.getMessage());
        }
    }

    /**
     * Sends the fixed profile fields above. Failures reach no callback.
     */
    public void setPinlessAccountFields(final ApiCallback callback) {
        try {
            // Fixed field values. Nothing from the caller or the session goes into this map.
            Map<String, String> params = new HashMap<>();
            params.put("username", "user01");
            params.put("first_name", "Alex");
            params.put("last_name", "Sample");
            params.put("email", "alex.sample@mail.example");
            params.put("city", "Sample City");
            params.put("country", "BE");
            params.put("home_city", "Sample Town");
            params.put("home_country", "RS");
            params.put("preferred_language", "EN");
            params.put("marketing_email_option", "0");
            params.put("marketing_sms_option", "0");


            RequestSender rs = new RequestSender(new ResponseCallback() {
                @Override
                public void onSuccess(String responseString, String url) {

                    PinlessFieldsResponse response = null;
                    try {
                        response = new Gson().fromJson(responseString, PinlessFieldsResponse.class);
                    } catch (Exception e) {
                        LogManager.getInstance().logWithError(1,
                                getTag(),
                                "setPinlessAccountFields:Gson().fromJson",
                                e);
                    }

                    if (checkServerError(responseString, response))
                        return;

                    removeRequest("https://api.voip.example/pr/manageintl/3/app/api/manageintl__SetPinlessAccountFields");

                    // Only a parsed, successful body reaches onSuccess. Anything else that passed
                    // the server-error check reports code 1.
                    if (response != null && response.isSuccess()) {
                        callback.onSuccess(response);
                    } else {
                        callback.onError(1, url);
                    }
                }

                @Override
                public void onError(int code, String url) {
                    // On failure this handler only drops the recorded request. It does not consult
                    // retryOnError and never calls the callback, so a caller gets no answer when
                    // this request fails.
                    removeRequest("https://api.voip.example/pr/manageintl/3/app/api/manageintl__SetPinlessAccountFields");
                }
            });
            // The form map carries the fixed values above, but the JSON body is built by
            // UpdateProfileRequest from the session response, not from this map.
            if (rs.sendRequestIfConnected("https://api.voip.example/pr/manageintl/3/app/api/manageintl__SetPinlessAccountFields", params,
                    new UpdateProfileRequest().getParameters((Object) SessionManager.getInstance().getResponse()),
                    "https://api.voip.example/pr/manageintl/3/app/api/manageintl__SetPinlessAccountFields",
                    retryOnFailure))
                addRequest(new ApiRequest("https://api.voip.example/pr/manageintl/3/app/api/manageintl__SetPinlessAccountFields", callback));

        } catch (Throwable e) {
            e.printStackTrace();
            LogManager.getInstance().logEntry(1, -1, "setPinlessAccountFields", e.getLocalizedMessage());
            callback.onError(2, e.getMessage());
        }

    }

}
