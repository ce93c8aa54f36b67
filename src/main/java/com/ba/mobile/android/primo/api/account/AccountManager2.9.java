package com.ba.mobile.android.primo.api.account;
import com.ba.mobile.android.primo.account.AccountDataManager;
import com.ba.mobile.android.primo.account.AnalyticsTracker;
import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.api.ResponseCallback;
import com.ba.mobile.android.primo.api.account.request.AccessStringRequest;
import com.ba.mobile.android.primo.api.request.EasyDialAccessNumberRequest;
import com.ba.mobile.android.primo.api.request.EmptyRequest;
import com.ba.mobile.android.primo.api.request.PartnerTokenRequest;
import com.ba.mobile.android.primo.api.request.ProductRequest;
import com.ba.mobile.android.primo.api.request.ReassignRequest;
import com.ba.mobile.android.primo.api.request.RetrievePublicInfoRequest;
import com.ba.mobile.android.primo.api.request.RewardsDetailsRequest;
import com.ba.mobile.android.primo.api.account.response.AccessStringResponse;
import com.ba.mobile.android.primo.api.account.response.AvailabilityResponse;
import com.ba.mobile.android.primo.api.account.response.BraintreeTokenResponse;
import com.ba.mobile.android.primo.api.account.response.DetachUserDIDResponse;
import com.ba.mobile.android.primo.api.account.response.EasyDialAccessNumberResponse;
import com.ba.mobile.android.primo.api.account.response.ForgetMeResponse;
import com.ba.mobile.android.primo.api.account.response.PublicInfoResponse;
import com.ba.mobile.android.primo.api.account.response.RewardDetailsResponse;
import com.ba.mobile.android.primo.api.account.response.ViewDataResponse;
import com.google.gson.Gson;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends account and directory API calls and reports each result through an ApiCallback. Type 1 is
 * used for server or response failures, and type 2 for local failures such as exceptions or a
 * request that was not sent.
 */
public class AccountManager2 {
    private static final String TAG;
    private static AccountManager2 instance;

    private List<ApiRequest> pendingRequests = new ArrayList<>();

    private List<ApiRequest> retryRequests = new ArrayList<>();
    /**
     * Passed unchanged to every sendRequestIfConnected call. It starts false and is not changed in
     * this class's shown methods.
     */
    private boolean retryOnFailure = false;
    private boolean retryInProgress = false;

    /**
     * Detaches the user's direct-dial number. On success the number from the response is stored as
     * the second DID and reported to analytics before the callback runs.
     */
    public void detachUserDID(final ApiCallback callback, boolean isInternational) {
        try {
            final ReassignRequest request = new ReassignRequest(isInternational);

            // The second getParameters call casts the stored response to Object, which selects a
            // different overload. Both results go to the sender, together with the current
            // retryOnFailure flag.
            if (new RequestSender(new ResponseCallback() {
                @Override
                public void onSuccess(String output, String error) {
                    DetachUserDIDResponse response = null;
                    // A parse failure here is only logged. The response stays null and, unless
                    // checkServerError claims the output, the caller gets onError(1, error) below.
                    try {
                        response = new Gson().fromJson(output, DetachUserDIDResponse.class);
                    } catch (Exception e) {
                        LogManager.getInstance().logWithError(1, getTag(),
                                "detachUserDID:Gson().fromJson", e);
                    }

                    // When checkServerError returns true, this handler neither removes the
                    // recorded request nor calls the callback. The response it receives is null
                    // whenever parsing failed.
                    if (!checkServerError(output, response)) {
                        removeRequest("https://api.voip.example/pr/manageintl/3/app/api/manageintl__DetachUserDID");

                        if (response != null && response.isSuccess()) {
                            // Storing the number and sending the analytics event share their own
                            // try, so a failure in either is only logged and the caller still gets
                            // onSuccess with the parsed response.
                            try {
                                AccountDataManager.getInstance().setDid2(response.getDirect_dial_in());
                                AnalyticsTracker.getInstance().onObjectEvent("Primo US Phone Number", (Object) response.getDirect_dial_in());
                            } catch (Exception e) {
                                LogManager.getInstance().logWithError(1, getTag(),
                                        "detachUserDID:setDid", e);
                            }
                            callback.onSuccess(response);
                        } else {
                            callback.onError(1, error);
                        }
                    }
                }

                @Override
                public void onError(int type, String output) {
                    // A true result from retryOnError means this failure is left to a retry, so
                    // the caller hears nothing here. Only when no retry is taken does the callback
                    // get the error, and always as type 1, whatever type arrived.
                    if (!retryOnError(type, "https://api.voip.example/pr/manageintl/3/app/api/manageintl__DetachUserDID")) {
                        callback.onError(1, output);
                    }
                }
            }).sendRequestIfConnected("https://api.voip.example/pr/manageintl/3/app/api/manageintl__DetachUserDID", request.getParameters(AccountDataManager.getInstance().getResponse()), request.getParameters((Object) AccountDataManager.getInstance().getResponse()), "https://api.voip.example/pr/manageintl/3/app/api/manageintl__DetachUserDID", retryOnFailure)) {
                // The request is recorded only when sendRequestIfConnected returns true. The same
                // URL string is also passed to removeRequest and retryOnError, so every use of it
                // in this method must stay identical, or the recorded entry and the later response
                // no longer refer to the same call.
                addRequest(new ApiRequest("https://api.voip.example/pr/manageintl/3/app/api/manageintl__DetachUserDID", callback, isInternational));
            }

        } catch (Throwable t) {
            // Any Throwable raised while building or sending ends here as type 2. getMessage can
            // be null, so the callback may receive a null message.
            t.printStackTrace();
            LogManager.getInstance().logEntry(1, -1, "detachUserDID", t.getLocalizedMessage());
            callback.onError(2, t.getMessage());
        }
    }

    /**
     * Fetches reward details for the given phone number. Success requires both a parsed response
     * and isSuccess, otherwise the server's error text is passed on.
     */
    public void getRewardsDetails(final ApiCallback callback, String phone) {
        try {
            final RewardsDetailsRequest request = new RewardsDetailsRequest(phone);

            if (new RequestSender(new ResponseCallback() {
                @Override
                public void onSuccess(String output, String error) {
                    RewardDetailsResponse response = null;
                    try {
                        response = new Gson().fromJson(output, RewardDetailsResponse.class);
                    } catch (Exception e) {
                        LogManager.getInstance().logEntry(1, -1, "getRewardsDetails",
                                output);
                        callback.onError(1, "Server Error");
                    }

                    if (!checkServerError(output, response)) {
                        // The recorded request is removed only after checkServerError returns
                        // false, before the callback runs.
                        removeRequest("https://api.voip.example/pr/manageintl/3/app/api/manageintl__GetRewardDetails");

                        if (response != null && response.isSuccess()) {
                            callback.onSuccess(response);
                        } else {
                            callback.onError(1, error);
                        }
                    }
                }

                @Override
                public void onError(int type, String output) {
                    if (!retryOnError(type, "https://api.voip.example/pr/manageintl/3/app/api/manageintl__GetRewardDetails")) {
                        callback.onError(1, output);
                    }
                }
            }).sendRequestIfConnected("https://api.voip.example/pr/manageintl/3/app/api/manageintl__GetRewardDetails", request.getParameters(AccountDataManager.getInstance().getResponse()), request.getParameters((Object) AccountDataManager.getInstance().getResponse()), "https://api.voip.example/pr/manageintl/3/app/api/manageintl__GetRewardDetails", retryOnFailure)) {
                // The recorded ApiRequest carries the same phone value the request was built from,
                // together with the URL and callback.
                addRequest(new ApiRequest("https://api.voip.example/pr/manageintl/3/app/api/manageintl__GetRewardDetails", callback, phone));
            }
        } catch (Throwable t) {
            t.printStackTrace();
            LogManager.getInstance().logEntry(1, -1, "getRewardsDetails", t.getLocalizedMessage());
            callback.onError(2, t.getMessage());
        }
    }

    /**
     * Fetches the access string. It takes no arguments beyond the callback, so the recorded
     * ApiRequest holds only the URL and callback.
     */
    public void getAccessString(final ApiCallback callback) {
        try {
            final AccessStringRequest request = new AccessStringRequest();

            if (new RequestSender(new ResponseCallback() {
                @Override
                public void onSuccess(String output, String error) {
                    AccessStringResponse response = null;
                    try {
                        response = new Gson().fromJson(output, AccessStringResponse.class);
                    } catch (Exception e) {
                        LogManager.getInstance().logEntry(1, -1, "getAccessString",
                                output);

                        callback.onError(1, "Server Error");
                    }

                    if (!checkServerError(output, response)) {
                        removeRequest("https://api.voip.example/pr/manageintl/3/app/api/manageintl__GetAccessString");

                        if (response != null && response.isSuccess()) {
                            callback.onSuccess(response);
                        } else {
                            callback.onError(1, error);
                        }
                    }
                }

                @Override
                public void onError(int type, String output) {
                    if (!retryOnError(type, "https://api.voip.example/pr/manageintl/3/app/api/manageintl__GetAccessString")) {
                        callback.onError(1, output);
                    }
                }
            }).sendRequestIfConnected("https://api.voip.example/pr/manageintl/3/app/api/manageintl__GetAccessString", request.getParameters(AccountDataManager.getInstance().getResponse()), request.getParameters((Object) AccountDataManager.getInstance().getResponse()), "https://api.voip.example/pr/manageintl/3/app/api/manageintl__GetAccessString", retryOnFailure)) {
                addRequest(new ApiRequest("https://api.voip.example/pr/manageintl/3/app/api/manageintl__GetAccessString", callback));
            }
        } catch (Throwable t) {
            t.printStackTrace();
            LogManager.getInstance().logEntry(1, -1, "getAccessString", t.getLocalizedMessage());
            callback.onError(2, t.getMessage());
        }
    }

    /**
     * Fetches the easy-dial access number for a country code. The same code is stored in the
     * recorded ApiRequest.
     */
    public void getEasyDialAccessNumberString(final ApiCallback callback, String countryCode) {
        try {
            final EasyDialAccessNumberRequest request = new EasyDialAccessNumberRequest(countryCode);

            if (new RequestSender(new ResponseCallback() {
                @Override
                public void onSuccess(String output, String error) {
                    EasyDialAccessNumberResponse response = null;
                    try {
                        response = new Gson().fromJson(output, EasyDialAccessNumberResponse.class);
                    } catch (Exception e) {
                        LogManager.getInstance().logEntry(1, -1, "getEasyDialAccessNumberString",
                                output);
                        callback.onError(1, "Server Error");
                    }

                    if (!checkServerError(output, response)) {
                        removeRequest("https://api.voip.example/pr/manageintl/3/app/api/manageintl__GetEasyDialAccessNumber");

                        if (response != null && response.isSuccess()) {
                            callback.onSuccess(response);
                        } else {
                            callback.onError(1, error);
                        }
                    }
                }

                @Override
                public void onError(int type, String output) {
                    if (!retryOnError(type, "https://api.voip.example/pr/manageintl/3/app/api/manageintl__GetEasyDialAccessNumber")) {
                        callback.onError(1, output);
                    }

                }
            }).sendRequestIfConnected("https://api.voip.example/pr/manageintl/3/app/api/manageintl__GetEasyDialAccessNumber", request.getParameters(AccountDataManager.getInstance().getResponse()), request.getParameters((Object) AccountDataManager.getInstance().getResponse()), "https://api.voip.example/pr/manageintl/3/app/api/manageintl__GetEasyDialAccessNumber", retryOnFailure)) {
                addRequest(new ApiRequest("https://api.voip.example/pr/manageintl/3/app/api/manageintl__GetEasyDialAccessNumber", callback, countryCode));
            }

        } catch (Throwable t) {
            t.printStackTrace();
            LogManager.getInstance().logEntry(1, -1, "getEasyDialAccessNumberString", t.getLocalizedMessage());
            callback.onError(2, t.getMessage());
        }
    }

    /**
     * The request object is built by the caller and recorded as is. On success the PUID is copied
     * into the stored account response as the customer ID before the callback runs.
     */
    public void getPartnerToken(final ApiCallback callback, PartnerTokenRequest request) {
        try {
            if (new RequestSender(new ResponseCallback() {
                @Override
                public void onSuccess(String output, String error) {
                    BraintreeTokenResponse response = null;
                    try {
                        response = new Gson().fromJson(output, BraintreeTokenResponse.class);
                    } catch (Exception e) {
                        LogManager.getInstance().logEntry(1, -1, "getPartnerToken",
                                output);
                        callback.onError(1, "Server Error");
                    }

                    if (!checkServerError(output, response)) {
                        removeRequest("https://api.voip.example/pr/manageintl/3/app/api/manageintl__GetPartnerToken");

                        if (response != null && response.isSuccess()) {
                            String customerId = response.getPUID();
                            // A null PUID leaves the stored customer ID as it was instead of
                            // clearing it.
                            if (customerId != null) {
                                // The customer ID is written into the object returned by
                                // getResponse, the same object whose parameters are sent with
                                // every request in this class.
                                AccountDataManager.getInstance().getResponse().setCustomerID(customerId);
                            }
                            callback.onSuccess(response);
                        } else {
                            callback.onError(1, error);
                        }
                    }
                }

                @Override
                public void onError(int type, String output) {
                    if (!retryOnError(type, "https://api.voip.example/pr/manageintl/3/app/api/manageintl__GetPartnerToken")) {
                        callback.onError(1, output);
                    }
                }
            }).sendRequestIfConnected("https://api.voip.example/pr/manageintl/3/app/api/manageintl__GetPartnerToken", request.getParameters(AccountDataManager.getInstance().getResponse()), request.getParameters((Object) AccountDataManager.getInstance().getResponse()), "https://api.voip.example/pr/manageintl/3/app/api/manageintl__GetPartnerToken", retryOnFailure)) {
                addRequest(new ApiRequest("https://api.voip.example/pr/manageintl/3/app/api/manageintl__GetPartnerToken", callback, request));
            } else {
                // A request that was not sent is reported as type 2 with an empty message, the
                // same type used for exceptions thrown while building or sending.
                callback.onError(2, "");
            }
        } catch (Throwable t) {
            t.printStackTrace();
            LogManager.getInstance().logEntry(1, -1, "getPartnerToken", t.getLocalizedMessage());
            callback.onError(2, t.getMessage());
        }
    }

    /**
     * Checks whether a named product is available in a country. Both values are kept in the
     * recorded ApiRequest. Unlike some calls above, an unsent request is reported to the caller.
     */
    public void checkProductAvailability(final ApiCallback callback, String productName, String countryCode) {
        try {
            final ProductRequest request = new ProductRequest(productName, countryCode);

            if (new RequestSender(new ResponseCallback() {
                @Override
                public void onSuccess(String output, String error) {
                    AvailabilityResponse response = null;
                    try {
                        response = new Gson().fromJson(output, AvailabilityResponse.class);
                    } catch (Exception e) {
                        LogManager.getInstance().logEntry(1, -1, "checkProductAvailability",
                                output);
                        callback.onError(1, "Server Error");
                    }

                    if (!checkServerError(output, response)) {
                        removeRequest("https://api.voip.example/pr/manageintl/3/app/api/manageintl__CheckProductAvailability");

                        if (response != null && response.isSuccess()) {
                            callback.onSuccess(response);
                        } else {
                            callback.onError(1, error);
                        }
                    }
                }

                @Override
                public void onError(int type, String output) {
                    if (!retryOnError(type, "https://api.voip.example/pr/manageintl/3/app/api/manageintl__CheckProductAvailability")) {
                        callback.onError(1, output);
                    }
                }
            }).sendRequestIfConnected("https://api.voip.example/pr/manageintl/3/app/api/manageintl__CheckProductAvailability", request.getParameters(AccountDataManager.getInstance().getResponse()), request.getParameters((Object) AccountDataManager.getInstance().getResponse()), "https://api.voip.example/pr/manageintl/3/app/api/manageintl__CheckProductAvailability", retryOnFailure)) {
                addRequest(new ApiRequest("https://api.voip.example/pr/manageintl/3/app/api/manageintl__CheckProductAvailability", callback, productName, countryCode));
            } else {
                callback.onError(2, "");
            }

        } catch (Throwable t) {
            t.printStackTrace();
            LogManager.getInstance().logEntry(1, -1, "checkProductAvailability", t.getLocalizedMessage());
            callback.onError(2, t.getMessage());
        }
    }

    /**
     * Sends the forget request with an EmptyRequest. A new EmptyRequest is built for each of the
     * two parameter sets.
     */
    public void requestToBeForgotten(final ApiCallback callback) {
        try {
            if (new RequestSender(new ResponseCallback() {
                @Override
                public void onSuccess(String output, String error) {
                    ForgetMeResponse response = null;
                    try {
                        response = new Gson().fromJson(output, ForgetMeResponse.class);
                    } catch (Exception e) {
                        LogManager.getInstance().logEntry(1, -1, "requestToBeForgotten",
                                output);
                        callback.onError(1, "Server Error");
                    }

                    if (!checkServerError(output, response)) {
                        removeRequest("https://api.voip.example/pr/manageintl/3/app/api/manageintl__RequestToBeForgotten");

                        // Any response that parses counts as success here, without an isSuccess
                        // check, so the caller has to inspect the result itself.
                        if (response != null) {
                            callback.onSuccess(response);
                        } else {
                            callback.onError(1, error);
                        }
                    }
                }

                @Override
                public void onError(int type, String output) {
                    if (!retryOnError(type, "https://api.voip.example/pr/manageintl/3/app/api/manageintl__RequestToBeForgotten")) {
                        callback.onError(1, output);
                    }
                }
            }).sendRequestIfConnected("https://api.voip.example/pr/manageintl/3/app/api/manageintl__RequestToBeForgotten", new EmptyRequest().getParameters(AccountDataManager.getInstance().getResponse()), new EmptyRequest().getParameters((Object) AccountDataManager.getInstance().getResponse()), "https://api.voip.example/pr/manageintl/3/app/api/manageintl__RequestToBeForgotten", retryOnFailure)) {
                addRequest(new ApiRequest("https://api.voip.example/pr/manageintl/3/app/api/manageintl__RequestToBeForgotten", callback));
            } else {
                callback.onError(2, "");
            }

        } catch (Throwable t) {
            t.printStackTrace();
            LogManager.getInstance().logEntry(1, -1, "requestToBeForgotten", t.getLocalizedMessage());
            callback.onError(2, t.getMessage());
        }
    }

    /**
     * Sends the view-data request with an EmptyRequest, following the same pattern as
     * requestToBeForgotten.
     */
    public void requestToViewData(final ApiCallback callback) {
        try {
            if (new RequestSender(new ResponseCallback() {
                @Override
                public void onSuccess(String output, String error) {
                    ViewDataResponse response = null;
                    try {
                        response = new Gson().fromJson(output, ViewDataResponse.class);
                    } catch (Exception e) {
                        LogManager.getInstance().logEntry(1, -1, "requestToViewData",
                                output);
                        callback.onError(1, "Server Error");
                    }

                    if (!checkServerError(output, response)) {
                        removeRequest("https://api.voip.example/pr/manageintl/3/app/api/manageintl__RequestToViewData");

                        // As with the forget request, a parsed response goes to onSuccess whether
                        // or not the server marked it successful.
                        if (response != null) {
                            callback.onSuccess(response);
                        } else {
                            callback.onError(1, error);
                        }
                    }
                }

                @Override
                public void onError(int type, String output) {
                    if (!retryOnError(type, "https://api.voip.example/pr/manageintl/3/app/api/manageintl__RequestToViewData")) {
                        callback.onError(1, output);
                    }
                }
            }).sendRequestIfConnected("https://api.voip.example/pr/manageintl/3/app/api/manageintl__RequestToViewData", new EmptyRequest().getParameters(AccountDataManager.getInstance().getResponse()), new EmptyRequest().getParameters((Object) AccountDataManager.getInstance().getResponse()), "https://api.voip.example/pr/manageintl/3/app/api/manageintl__RequestToViewData", retryOnFailure)) {
                addRequest(new ApiRequest("https://api.voip.example/pr/manageintl/3/app/api/manageintl__RequestToViewData", callback));
            } else {
                callback.onError(2, "");
            }

        } catch (Throwable t) {
            t.printStackTrace();
            LogManager.getInstance().logEntry(1, -1, "requestToViewData", t.getLocalizedMessage());
            callback.onError(2, t.getMessage());
        }
    }

    /**
     * This call goes to the directory path rather than the account path used by the other methods.
     * Success requires isSuccess, and an unsent request produces no callback here.
     */
    public void retrievePublicInfoRequest(final ApiCallback callback, RetrievePublicInfoRequest request) {
        try {
            if (new RequestSender(new ResponseCallback() {
                @Override
                public void onSuccess(String output, String error) {
                    PublicInfoResponse response = null;
                    try {
                        response = new Gson().fromJson(output, PublicInfoResponse.class);
                    } catch (Exception e) {
                        // As in detachUserDID, a parse failure is only logged, and the null
                        // response leads to onError(1, error) if checkServerError does not claim
                        // the output.
                        LogManager.getInstance().logWithError(1, getTag(),
                                "retrievePublicInfoRequest:Gson().fromJson", e);
                    }

                    if (!checkServerError(output, response)) {
                        removeRequest("https://api.voip.example/pr/directoryintl/3/app/api/directoryintl__RetrievePublicInfo");

                        if (response != null && response.isSuccess()) {
                            callback.onSuccess(response);
                        } else {
                            callback.onError(1, error);
                        }
                    }
                }

                @Override
                public void onError(int type, String output) {
                    // The directory URL is used as the retry key here, so it must match the URL
                    // given to addRequest and removeRequest in this method.
                    if (!retryOnError(type, "https://api.voip.example/pr/directoryintl/3/app/api/directoryintl__RetrievePublicInfo")) {
                        callback.onError(1, output);
                    }
                }
            }).sendRequestIfConnected("https://api.voip.example/pr/directoryintl/3/app/api/directoryintl__RetrievePublicInfo", request.getParameters(AccountDataManager.getInstance().getResponse()), request.getParameters((Object) AccountDataManager.getInstance().getResponse()), "https://api.voip.example/pr/directoryintl/3/app/api/directoryintl__RetrievePublicInfo", retryOnFailure)) {
                addRequest(new ApiRequest("https://api.voip.example/pr/directoryintl/3/app/api/directoryintl__RetrievePublicInfo", callback, request));
            }
        } catch (Throwable t) {
            t.printStackTrace();
            LogManager.getInstance().logEntry(1, -1, "retrievePublicInfoRequest", t.getLocalizedMessage());
            callback.onError(2, t.getMessage());
        }
    }
}
