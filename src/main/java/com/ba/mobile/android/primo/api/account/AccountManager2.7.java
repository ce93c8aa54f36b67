package com.ba.mobile.android.primo.api.account;
import android.graphics.Bitmap;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.account.FileTransferManager;
import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.api.ResponseCallback;
import com.ba.mobile.android.primo.api.account2.AccountProfile;
import com.ba.mobile.android.primo.api.request.Base64DataRequest;
import com.ba.mobile.android.primo.api.request.ChangePasswordRequest;
import com.ba.mobile.android.primo.api.request.DialLogicRequest;
import com.ba.mobile.android.primo.api.request.GetProfileImageRequest;
import com.ba.mobile.android.primo.api.request.LanguageUpdateRequest;
import com.ba.mobile.android.primo.api.request.PlainRequest;
import com.ba.mobile.android.primo.api.request.RecoverUsernameRequest;
import com.ba.mobile.android.primo.api.request.ResidenceUpdateRequest;
import com.ba.mobile.android.primo.api.account.response.ChangePasswordResponse;
import com.ba.mobile.android.primo.api.account.response.DeleteAccountResponse;
import com.ba.mobile.android.primo.api.account.response.DialLogicResponse;
import com.ba.mobile.android.primo.api.account.response.PinlessFieldsResponse;
import com.ba.mobile.android.primo.api.account.response.ProfileImageResponse;
import com.ba.mobile.android.primo.api.account.response.RecoverUsernameResponse;
import com.ba.mobile.android.primo.api.account.response.SetProfileImageResponse;
import com.ba.mobile.android.primo.profile.ImageManager;
import com.ba.mobile.android.primo.util2.NetworkUtils;
import com.ba.mobile.android.primo.prefs.DialerPreferences;
import com.ba.mobile.android.primo.prefs.UserPreferences;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Provides access to server side remote calls logic
 */
public class AccountManager2 {

    /**
     * This class and com.ba.mobile.android.primo.account.AccountManager2 share a simple name, so
     * every profile lookup below spells out the other package in full.
     */
    private static final String TAG;
    private static AccountManager2 instance;

    private List<ApiRequest> pendingRequests = new ArrayList<ApiRequest>();

    private List<ApiRequest> retryRequests = new ArrayList<ApiRequest>();

    /**
     * Passed unchanged to every send except recoverUsername, whose sendRequestIfAllowed call takes
     * no such flag.
     */
    private boolean retryOnFailure = false;
    private boolean refreshing = false;

    /**
     * Sends only the residence fields that differ from the cached profile to the shared
     * SetPinlessAccountFields endpoint. Success requires isSuccess() only, with no check on
     * warnings.
     */
    public void setCityAndResidence(final ApiCallback callback, final String city,
                                    final String residence_location, final String longitude, final String latitude) {
        ResidenceUpdateRequest request = new ResidenceUpdateRequest();
        // These lookups sit outside the try, so an exception from a missing profile or user
        // reaches the caller instead of callback.onError(2, ...).
        AccountProfile accountProfile = com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse();

        // A null argument is skipped, and so is a value equal to the cached one ignoring case. For
        // example, city "paris" against cached "Paris" is left unset, so the request can go out
        // with none of the four fields set.
        if(city != null && !city.equalsIgnoreCase(accountProfile.getUser().getCity())) {
            request.setNew_city(city);
        }
        if(residence_location != null && !residence_location.equalsIgnoreCase(accountProfile.getUser().getResidence_location_string())) {
            request.setResidence_location_string(residence_location);
        }
        if(longitude != null && !longitude.equalsIgnoreCase(accountProfile.getUser().getResidence_longitude())) {
            request.setResidence_longitude(longitude);
        }
        if(latitude != null && !latitude.equalsIgnoreCase(accountProfile.getUser().getResidence_latitude())) {
            request.setResidence_latitude(latitude);
        }

        try {

            RequestSender sender = new RequestSender(new ResponseCallback() {

                @Override
                public void onSuccess(String content, String errorMessage) {
                    PinlessFieldsResponse responseObject = null;
                    try {
                        responseObject = new Gson().fromJson(content, PinlessFieldsResponse.class);
                    } catch (Exception ex) {
                        LogManager.getInstance().logWithError(3, AccountManager2.getTag(), "updatePinlessAccountResidence:Gson().fromJson", ex);
                    }

                    // If checkServerError returns true, this callback neither removes the queued
                    // entry nor notifies the caller.
                    if (!checkServerError(content, responseObject)) {
                        // The queue key adds "residence" to the send URL so this entry stays apart
                        // from the language entry, which posts to the same endpoint. addRequest,
                        // removeRequest and retryOnError must all use this exact string.
                        removeRequest("https://api.voip.example/pr/manageintl/3/app/api/manageintl__SetPinlessAccountFieldsresidence");
                        if (responseObject != null && responseObject.isSuccess()) {
                            callback.onSuccess(responseObject);
                        } else {
                            // A null response from failed parsing also ends here, with code 1 and
                            // the transport's errorMessage.
                            callback.onError(1, errorMessage);
                        }
                    }
                }

                @Override
                public void onError(int code, String errorMessage) {
                    // When retryOnError returns true, the caller is not told anything at this
                    // point.
                    if (!retryOnError(code, "https://api.voip.example/pr/manageintl/3/app/api/manageintl__SetPinlessAccountFieldsresidence")) {
                        callback.onError(1, errorMessage);
                    }
                }
            });

            // The (Object) cast picks the getParameters(Object) overload at compile time, so the
            // two arguments can differ. The profile is read again here rather than reusing
            // accountProfile.
            boolean shouldQueue = sender.sendRequestIfConnected("https://api.voip.example/pr/manageintl/3/app/api/manageintl__SetPinlessAccountFields", request.getParameters(com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
                request.getParameters((Object) com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()), "https://api.voip.example/pr/manageintl/3/app/api/manageintl__SetPinlessAccountFields", retryOnFailure);
            // When the sender reports the call should be queued, the original arguments are stored
            // under the suffixed key.
            if (shouldQueue) {
                addRequest(new ApiRequest("https://api.voip.example/pr/manageintl/3/app/api/manageintl__SetPinlessAccountFieldsresidence", callback, city, residence_location, longitude, latitude));
            }
        } catch (final Throwable t) {
            // Code 2 marks an exception thrown while building or sending the request, and code 1 a
            // server or transport failure. t.getMessage() may be null.
            t.printStackTrace();
            LogManager.getInstance().logEntry(1, -1, "updatePinlessAccountChangeResidence", t.getLocalizedMessage());
            callback.onError(2, t.getMessage());
        }
    }

    /**
     * Posts to the same endpoint as setCityAndResidence but queues under a "language" key. Success
     * here also requires an empty or absent warnings list.
     */
    public void setPreferredLanguage(final ApiCallback callback, final String language) {
        LanguageUpdateRequest request = new LanguageUpdateRequest();
        AccountProfile accountProfile = com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse();
        // Unlike the residence fields, the language is always set, even when null or equal to the
        // cached value.
        request.setPreferred_language(language);
        try {

            RequestSender sender = new RequestSender(new ResponseCallback() {
                @Override
                public void onSuccess(String content, String errorMessage) {
                    PinlessFieldsResponse responseObject = null;
                    try {
                        responseObject = new Gson().fromJson(content, PinlessFieldsResponse.class);
                    } catch (Exception ex) {
                        LogManager.getInstance().logWithError(1, AccountManager2.getTag(), "updatePinlessAccountPreferredLanguage:Gson().fromJson", ex);
                    }

                    if (!checkServerError(content, responseObject)) {
                        removeRequest("https://api.voip.example/pr/manageintl/3/app/api/manageintl__SetPinlessAccountFieldslanguage");
                        // A response with isSuccess() true but any warning is reported as
                        // onError(1, ...).
                        if (responseObject != null && responseObject.isSuccess() && (responseObject.getWarnings() == null || responseObject.getWarnings().isEmpty())) {
                            callback.onSuccess(responseObject);
                        } else {
                            callback.onError(1, errorMessage);
                        }
                    }
                }

                @Override
                public void onError(int code, String errorMessage) {
                    if (!retryOnError(code, "https://api.voip.example/pr/manageintl/3/app/api/manageintl__SetPinlessAccountFieldslanguage")) {
                        callback.onError(1, errorMessage);
                    }
                }
            });

            // Uses the profile captured above for both parameter overloads.
            boolean shouldQueue = sender.sendRequestIfConnected("https://api.voip.example/pr/manageintl/3/app/api/manageintl__SetPinlessAccountFields", request.getParameters(accountProfile),
                request.getParameters((Object) accountProfile), "https://api.voip.example/pr/manageintl/3/app/api/manageintl__SetPinlessAccountFields", retryOnFailure);
            if (shouldQueue) {
                addRequest(new ApiRequest("https://api.voip.example/pr/manageintl/3/app/api/manageintl__SetPinlessAccountFieldslanguage", callback, language));
            }
        } catch (final Throwable t) {
            t.printStackTrace();
            LogManager.getInstance().logEntry(1, -1, "updatePinlessAccountPreferredLanguage", t.getLocalizedMessage());
            callback.onError(2, t.getMessage());
        }
    }

    /**
     * Upload profile image to the server
     * @param callback Responds with server message
     */
    public void setProfileImage(final ApiCallback callback) {
        try {
            // The picture is read from the cached profile path, not passed in by the caller.
            Bitmap image = ImageManager.decodeFile(com.ba.mobile.android.primo.account.AccountManager2
                .getInstance().getResponse().getUser().getProfile_picture_path());
            // When decoding yields null, nothing is sent and the callback is never called.
            if (image != null) {
                Base64DataRequest request = new Base64DataRequest(ImageManager.encodeBase64(image));
                RequestSender sender = new RequestSender(new ResponseCallback() {
                    @Override
                    public void onSuccess(String content, String errorMessage) {
                        SetProfileImageResponse responseObject = null;
                        try {
                            responseObject = new Gson().fromJson(content, SetProfileImageResponse.class);
                        } catch (Exception ex) {
                            LogManager.getInstance().logWithError(1, AccountManager2.getTag(), "setProfileImage:Gson().fromJson", ex);
                        }

                        if (!checkServerError(content, responseObject)) {
                            removeRequest("https://api.voip.example/pr/manageintl/3/app/api/manageintl__SetProfileImage");
                            if (responseObject != null && responseObject.isSuccess()) {
                                callback.onSuccess(responseObject);
                            } else {
                                callback.onError(1, errorMessage);
                            }
                        }
                    }

                    @Override
                    public void onError(int code, String errorMessage) {
                        if (!retryOnError(code, "https://api.voip.example/pr/manageintl/3/app/api/manageintl__SetProfileImage")) {
                            callback.onError(1, errorMessage);
                        }
                    }
                });

                // Uses sendRequestWithRetry with an extra 60000 argument. getProfileImage passes
                // the same value; the other calls here use sendRequestIfConnected without it.
                boolean shouldQueue = sender
                    .sendRequestWithRetry("https://api.voip.example/pr/manageintl/3/app/api/manageintl__SetProfileImage", request.getParameters(
                        com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
                        request.getParameters((Object) com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
                        "https://api.voip.example/pr/manageintl/3/app/api/manageintl__SetProfileImage", 60000, retryOnFailure);
                if (shouldQueue) {
                    addRequest(new ApiRequest("https://api.voip.example/pr/manageintl/3/app/api/manageintl__SetProfileImage", callback));
                }

            }
        } catch (final Throwable t) {
            t.printStackTrace();
            LogManager.getInstance().logEntry(1, -1, "setProfileImage", t.getLocalizedMessage());
            callback.onError(2, t.getMessage());
        }
    }
    /**
     * Retrieve profile image from the server
     * @param callback Responds with server message
     */
    public void getProfileImage(final ApiCallback callback) {
        try {
            AccountProfile accountProfile = com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse();
            // The request is made only when has_profile_pic is exactly 1. Otherwise nothing is
            // sent and the callback is never called.
            if (accountProfile.getUser().getHas_profile_pic() != null && accountProfile.getUser().getHas_profile_pic().intValue() == 1) {
                RequestSender sender = new RequestSender(new ResponseCallback() {
                    @Override
                    public void onSuccess(String content, String errorMessage) {
                        ProfileImageResponse responseObject = null;
                        try {
                            responseObject = new Gson().fromJson(content, ProfileImageResponse.class);
                        } catch (Exception ex) {
                            LogManager.getInstance().logWithError(1, AccountManager2.getTag(), "getProfileImage:Gson().fromJson", ex);
                        }

                        if (!checkServerError(content, responseObject)) {
                            removeRequest("https://api.voip.example/pr/manageintl/3/app/api/manageintl__GetProfileImage");
                            if (responseObject != null && responseObject.isSuccess()) {
                                // On success, the image at the returned URL is fetched under the
                                // current user name, using the avatar file's name as its id.
                                String picPath = ImageManager.getAvatarPath(PrimoApplication.getInstance().getApplicationContext());
                                String userName = UserPreferences.getInstance().getCurrentUserName();
                                // The id is the last path element, e.g. "/files/avatar.jpg" gives
                                // "avatar.jpg". It is "" when there is no avatar path.
                                String fileId =  picPath != null ? new File(picPath).getName() : "";
                                FileTransferManager.getInstance().downloadFileByUrl(responseObject.getUrl(),
                                        userName, fileId);

                                // With no avatar path, the cached profile path is left unchanged
                                // but onSuccess still fires.
                                if(picPath != null) {
                                    com.ba.mobile.android.primo.account.AccountManager2.getInstance()
                                            .getResponse().getUser().setProfile_picture_path(picPath);
                                }

                                callback.onSuccess(responseObject);
                            } else {
                                callback.onError(1, errorMessage);
                            }
                        }
                    }

                    @Override
                    public void onError(int code, String errorMessage) {
                        if (!retryOnError(code, "https://api.voip.example/pr/manageintl/3/app/api/manageintl__GetProfileImage")) {
                            callback.onError(1, errorMessage);
                        }
                    }
                });

                boolean shouldQueue = sender
                        .sendRequestWithRetry("https://api.voip.example/pr/manageintl/3/app/api/manageintl__GetProfileImage", new GetProfileImageRequest().getParameters(accountProfile),
                                new GetProfileImageRequest().getParameters((Object) accountProfile),
                            "https://api.voip.example/pr/manageintl/3/app/api/manageintl__GetProfileImage", 60000, retryOnFailure);
                if (shouldQueue) {
                    addRequest(new ApiRequest("https://api.voip.example/pr/manageintl/3/app/api/manageintl__GetProfileImage", callback));
                }
            }
        } catch (final Throwable t) {
            t.printStackTrace();
            LogManager.getInstance().logEntry(1, -1, "getProfileImage", t.getLocalizedMessage());
            callback.onError(2, t.getMessage());
        }
    }

    /**
     * Sends only the profile-derived parameters from PlainRequest. Success requires isSuccess().
     */
    public void deletePinlessAccount(final ApiCallback callback) {
        try {
            RequestSender sender = new RequestSender(
                new ResponseCallback() {
                    @Override
                    public void onSuccess(String content, String errorMessage) {
                        DeleteAccountResponse responseObject = null;
                        try {
                            responseObject = new Gson().fromJson(content,
                                DeleteAccountResponse.class);
                        } catch (Exception ex) {
                            LogManager.getInstance().logWithError(1, AccountManager2.getTag(),
                                "deletePinlessAccount:Gson().fromJson", ex);
                        }

                        if (!checkServerError(content, responseObject)) {
                            removeRequest("https://api.voip.example/pr/manageintl/3/app/api/manageintl__DeletePinlessAccount");
                            if (responseObject != null && responseObject.isSuccess()) {
                                callback.onSuccess(responseObject);
                            } else {
                                callback.onError(1,
                                    errorMessage);
                            }
                        }
                    }

                    @Override
                    public void onError(int code, String errorMessage) {
                        if (!retryOnError(code, "https://api.voip.example/pr/manageintl/3/app/api/manageintl__DeletePinlessAccount")) {
                            callback.onError(1,
                                errorMessage);
                        }
                    }
                });

            // Both parameter sets come from a fresh PlainRequest, one per overload.
            boolean shouldQueue = sender
                .sendRequestIfConnected("https://api.voip.example/pr/manageintl/3/app/api/manageintl__DeletePinlessAccount",
                    new PlainRequest().getParameters(
                        com.ba.mobile.android.primo.account.AccountManager2.getInstance()
                            .getResponse()), new PlainRequest().getParameters(
                    (Object) com.ba.mobile.android.primo.account.AccountManager2.getInstance()
                        .getResponse()), "https://api.voip.example/pr/manageintl/3/app/api/manageintl__DeletePinlessAccount",
                    retryOnFailure);
            if (shouldQueue) {
                addRequest(new ApiRequest("https://api.voip.example/pr/manageintl/3/app/api/manageintl__DeletePinlessAccount", callback));
            }

        } catch (final Throwable t) {
            t.printStackTrace();
            LogManager.getInstance().logEntry(1, -1, "deletePinlesAccount",
                t.getLocalizedMessage());
            callback.onError(2, t.getMessage());
        }
    }

    /**
     * Sends the new password and its confirmation. Whether they match is not checked here.
     */
    public void changePassword(final ApiCallback callback, final String password, final String confirmPassword) {
        try {
            ChangePasswordRequest changePasswordRequest = new ChangePasswordRequest(password, confirmPassword);
            RequestSender sender = new RequestSender(new ResponseCallback() {
                @Override
                public void onSuccess(String content, String errorMessage) {
                    ChangePasswordResponse responseObject = null;
                    try {
                         responseObject = new Gson().fromJson(content, ChangePasswordResponse.class);
                    } catch (JsonSyntaxException ex) {
                        LogManager.getInstance().logWithError(3, AccountManager2.getTag(), "changePassword:Gson().fromJson", ex);
                    }
                    if (!checkServerError(content, responseObject)) {
                        removeRequest("https://api.voip.example/pr/manageintl/3/app/api/manageintl__ChangePinlessAccountPassword");
                        if (responseObject != null && responseObject.isSuccess()) {
                            callback.onSuccess(responseObject);
                        } else {
                            callback.onError(1, errorMessage);
                        }
                    }
                }

                @Override
                public void onError(int code, String errorMessage) {
                    if (!retryOnError(code, "https://api.voip.example/pr/manageintl/3/app/api/manageintl__ChangePinlessAccountPassword")) {
                        callback.onError(1,
                            errorMessage);
                    }
                }
            });
            boolean shouldQueue = sender.sendRequestIfConnected("https://api.voip.example/pr/manageintl/3/app/api/manageintl__ChangePinlessAccountPassword",
                changePasswordRequest.getParameters(com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
                changePasswordRequest.getParameters((Object) com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
                "https://api.voip.example/pr/manageintl/3/app/api/manageintl__ChangePinlessAccountPassword", retryOnFailure);
            if (shouldQueue) {
                // The queued entry keeps both password strings alongside the callback.
                addRequest(new ApiRequest("https://api.voip.example/pr/manageintl/3/app/api/manageintl__ChangePinlessAccountPassword", callback,
                    password, confirmPassword));
            }
        } catch (final Throwable t) {
            t.printStackTrace();
            LogManager.getInstance().logEntry(1, -1, "changePassword",
                t.getLocalizedMessage());
            callback.onError(2, t.getMessage());
        }
    }

    /**
     * Sent through sendRequestIfAllowed rather than sendRequestIfConnected, without the
     * retryOnFailure flag. The callback parameter is named controller.
     */
    public void recoverUsername(final ApiCallback controller, final String email,
                                final String birth) {

        // The request takes birth before email, while the queued ApiRequest below stores email
        // before birth.
        RecoverUsernameRequest recoverUsername = new RecoverUsernameRequest(birth, email);
        try {
            boolean shouldQueue = new RequestSender(new ResponseCallback() {

                @Override
                public void onSuccess(String content, String errorMessage) {
                    RecoverUsernameResponse responseObject = null;
                    try {
                        responseObject = new Gson().fromJson(content,
                            RecoverUsernameResponse.class);
                    } catch (Exception ex) {
                        LogManager.getInstance().logWithError(1, AccountManager2.getTag(),
                            "getRecoverUsername:Gson().fromJson", ex);
                    }
                    if (!checkServerError(content, responseObject)) {
                        removeRequest("https://api.voip.example/pr/manageintl/3/app/api/manageintl__RecoverUsername");
                        if (responseObject != null && responseObject.isSuccess()) {
                            controller.onSuccess(responseObject);
                        } else {
                            controller.onError(1,
                                errorMessage);
                        }
                    }
                }

                @Override
                public void onError(int code, String errorMessage) {
                    if (!retryOnError(code, "https://api.voip.example/pr/manageintl/3/app/api/manageintl__RecoverUsername")) {
                        controller.onError(1,
                            errorMessage);
                    }
                }
            }).sendRequestIfAllowed("https://api.voip.example/pr/manageintl/3/app/api/manageintl__RecoverUsername",
                recoverUsername.getParameters(
                    com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
                recoverUsername.getParameters(
                    (Object) com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
                "https://api.voip.example/pr/manageintl/3/app/api/manageintl__RecoverUsername");
            if (shouldQueue) {
                // Stored in email, birth order, the reverse of the RecoverUsernameRequest
                // constructor.
                this.addRequest(new ApiRequest("https://api.voip.example/pr/manageintl/3/app/api/manageintl__RecoverUsername", controller,
                    email, birth));
            }
        } catch (final Throwable t) {
            t.printStackTrace();
            LogManager.getInstance().logEntry(1, -1, "getRecoverUsername",
                t.getLocalizedMessage());
            controller.onError(2, t.getMessage());
        }
    }

    /**
     * Requests dialing rules for the current network, then records a key for that network state
     * once a response passes checkServerError.
     */
    public void getDialLogic(final ApiCallback callback) {
        try {
            // The network values are captured once, before sending, so the stored key describes
            // the state at request time, not at response time.
            String currentCountryCode = NetworkUtils.getCurrentCountryCode();
            String operatorName = NetworkUtils.getOperatorName();
            String networkType = NetworkUtils.getNetworkTypeName();
            // Sent as 1 for roaming and 0 otherwise.
            int isRoaming = NetworkUtils.isNetworkRoaming() ? 1 : 0;
            // The device type is always "Mobile".
            final DialLogicRequest dialLogicRequest = new DialLogicRequest(currentCountryCode, operatorName, networkType, "Mobile", isRoaming);
            RequestSender sender = new RequestSender(new ResponseCallback() {

                @Override
                public void onSuccess(String content, String errorMessage) {
                    DialLogicResponse responseObject = null;
                    try {
                        responseObject = new Gson().fromJson(content,
                            DialLogicResponse.class);
                    } catch (Exception ex) {
                        LogManager.getInstance().logWithError(1, AccountManager2.getTag(),
                            "getDialLogic:Gson().fromJson", ex);
                    }
                    // Unlike the other calls, this skips isSuccess(), so onSuccess may receive an
                    // unsuccessful or null response. The rules key is stored in either case.
                    if (!checkServerError(content, responseObject)) {
                        removeRequest("https://api.voip.example/pr/manageintl/3/app/api/manageintl__GetDialLogic");
                        // Plain concatenation with no separator, e.g. "US" + "Carrier" + "LTE" + 1
                        // gives "USCarrierLTE1".
                        String currentHash = currentCountryCode + operatorName + networkType + isRoaming;
                        DialerPreferences.getInstance().setLastDialingRules(currentHash);
                        callback.onSuccess(responseObject);
                    }
                }

                @Override
                public void onError(int code, String errorMessage) {
                    if (!retryOnError(code, "https://api.voip.example/pr/manageintl/3/app/api/manageintl__GetDialLogic")) {
                        callback.onError(1,
                            errorMessage);
                    }
                }
            });
            boolean shouldQueue = sender.sendRequestIfConnected("https://api.voip.example/pr/manageintl/3/app/api/manageintl__GetDialLogic",
                dialLogicRequest.getParameters(com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
                dialLogicRequest.getParameters((Object) com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
                "https://api.voip.example/pr/manageintl/3/app/api/manageintl__GetDialLogic", retryOnFailure);
            if (shouldQueue) {
                addRequest(new ApiRequest("https://api.voip.example/pr/manageintl/3/app/api/manageintl__GetDialLogic", callback));
            }
        } catch (final Throwable t) {
            t.printStackTrace();
            LogManager.getInstance().logEntry(1, -1, "getDialLogic",
                t.getLocalizedMessage());
            callback.onError(2, t.getMessage());
        }
    }

}
