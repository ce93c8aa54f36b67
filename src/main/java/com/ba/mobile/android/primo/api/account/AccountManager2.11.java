package com.ba.mobile.android.primo.api.account;
import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.account.SessionManager;
import com.ba.mobile.android.primo.api.ResponseCallback;
import com.ba.mobile.android.primo.api.request.ContactTransferRequest;
import com.ba.mobile.android.primo.api.request.GetInternationalRatesRequest;
import com.ba.mobile.android.primo.api.request.GetServiceProductsRequest;
import com.ba.mobile.android.primo.api.request.GetSupportedLocalitiesRequest;
import com.ba.mobile.android.primo.api.request.RemoveAddressBookContactRequest;
import com.ba.mobile.android.primo.api.request.RemoveAddressBookContactsRequest;
import com.ba.mobile.android.primo.api.request.ReportAbuseRequest;
import com.ba.mobile.android.primo.api.request.RetrieveContactInfoRequest;
import com.ba.mobile.android.primo.api.request.UpdateContactsRequest;
import com.ba.mobile.android.primo.api.account.response.ContactResponse;
import com.ba.mobile.android.primo.api.account.response.CountriesResponse;
import com.ba.mobile.android.primo.api.account.response.GetInternationalRatesResponse;
import com.ba.mobile.android.primo.api.account.response.GetServiceProductsResponse;
import com.ba.mobile.android.primo.api.account.response.RemoveAddressBookContactResponse;
import com.ba.mobile.android.primo.api.account.response.RemoveAddressBookContactsResponse;
import com.ba.mobile.android.primo.api.account.response.ReportAbuseResponse;
import com.ba.mobile.android.primo.api.account.response.UpdateAddressBookContactResponse;
import com.ba.mobile.android.primo.api.account.response.UpdateAddressBookContactsResponse;
import com.ba.mobile.android.primo.contacts.ContactEntry;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends the address-book, abuse-report and public rate or product calls. Every method follows one
 * pattern: build the request, send it with a ResponseCallback, and record it with addRequest only
 * when sendRequestIfConnected returns true. Results reach the ApiCallback as onSuccess with the
 * parsed response, or as onError(code, detail). Code 1 means the server reported an error, the
 * body did not parse, or a failed send was not retried. Code 2 means a Throwable was thrown while
 * building or sending the request.
 */
public class AccountManager2 {
    private static final String TAG;
    private static AccountManager2 instance;

    private List<ApiRequest> pendingRequests = new ArrayList<>();
    private List<ApiRequest> retryRequests = new ArrayList<>();

    /**
     * Passed as the last argument of every sendRequestIfConnected call that takes one. The methods
     * here only read it.
     */
    private boolean retryOnFailure = false;

    /**
     * Retrieve Address Book Contact info from the server
     */
    public void retrieveContactInfo(final ApiCallback callback, String ph_number, String contactId) {
        // Unlike the other calls, success here only needs a parsed body. isSuccess() is never
        // consulted, so any non-null response goes to onSuccess.
        try {
            RetrieveContactInfoRequest retrieveContactInfoRequest =
                    new RetrieveContactInfoRequest(ph_number, contactId);

            RequestSender requestSender = new RequestSender(new ResponseCallback() {
                @Override
                public void onSuccess(String response, String internalErrorCode) {
                    ContactResponse contactResponse;
                    // Every exception from parsing is caught, so a malformed body becomes null and
                    // reaches the onError(1) branch. Gson also yields null for an empty body,
                    // which takes the same branch.
                    try {
                        contactResponse = (new Gson()).fromJson(response, ContactResponse.class);
                    } catch (Exception e) {
                        LogManager.getInstance().logEntry(1,
                                -1, "retrieveContactInfo:Gson().fromJson", e.getLocalizedMessage());
                        contactResponse = null;
                    }
                    // When checkServerError returns true, this callback does nothing more. Neither
                    // removeRequest nor the caller's callback runs, so the recorded entry stays in
                    // the list and the caller gets no result from this path.
                    if (!checkServerError(response, contactResponse)) {
                        // The same URL string is passed to sendRequestIfConnected, addRequest,
                        // removeRequest and retryOnError. Change every copy together, or the entry
                        // recorded after sending will no longer match the one removed or retried.
                        removeRequest("https://api.calls.example/svc/abintl/3/app/api/abintl__RetrieveContactInfo");
                        if (contactResponse != null) {
                            callback.onSuccess(contactResponse);
                        } else {
                            callback.onError(1, internalErrorCode);
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String internalErrorCode) {
                    // When retryOnError returns true, the caller is not notified here. Only a
                    // false return reports onError(1) with the internal error code.
                    if (!retryOnError(errorCode, "https://api.calls.example/svc/abintl/3/app/api/abintl__RetrieveContactInfo")) {
                        callback.onError(1, internalErrorCode);
                    }
                }
            });

            // The cast to Object makes Java pick a different getParameters overload. The two
            // arguments therefore come from two different methods, even though both get the same
            // session response.
            if (requestSender.sendRequestIfConnected(
                    "https://api.calls.example/svc/abintl/3/app/api/abintl__RetrieveContactInfo",
                    retrieveContactInfoRequest.getParameters(SessionManager.getInstance().getResponse()),
                    retrieveContactInfoRequest.getParameters((Object) SessionManager.getInstance().getResponse()),
                    "https://api.calls.example/svc/abintl/3/app/api/abintl__RetrieveContactInfo",
                    retryOnFailure)) {
                // Only requests that were actually handed off are recorded. The entry keeps the
                // raw phone number and contact id, not the request object built above.
                addRequest(new ApiRequest("https://api.calls.example/svc/abintl/3/app/api/abintl__RetrieveContactInfo", callback, ph_number, contactId));
            }
        } catch (Throwable e) {
            e.printStackTrace();
            LogManager.getInstance().logEntry(1, -1,
                    "retrieveContactInfo", e.getLocalizedMessage());
            // The exception's message, not the localized one that was logged, is what the caller
            // receives.
            callback.onError(2, e.getMessage());
        }
    }

    /**
     * Remove an address book contact on the server, and trigger response to the callback
     */
    public void removeAddressBookContact(final ApiCallback callback,
                                         RemoveAddressBookContactRequest removeAddressBookContactRequest) {
        try {
            RequestSender requestSender = new RequestSender(new ResponseCallback() {
                @Override
                public void onSuccess(String response, String internalErrorCode) {
                    RemoveAddressBookContactResponse saveResponse;
                    // Only JsonSyntaxException is caught here. Any other exception thrown while
                    // parsing leaves onSuccess uncaught, unlike retrieveContactInfo, which catches
                    // every Exception.
                    try {
                        saveResponse = (new Gson()).fromJson(response,
                                RemoveAddressBookContactResponse.class);
                    } catch (JsonSyntaxException e) {
                        saveResponse = null;
                        LogManager.getInstance().logWithError(3, AccountManager2.getTag(),
                                "removeAddressBookContact:Gson().fromJson", e);
                    }
                    if (!checkServerError(response, saveResponse)) {
                        removeRequest("https://api.calls.example/svc/abintl/3/app/api/abintl__RemoveAddressBookContact");
                        // the error code "ND0001" is treated as success
                        if (saveResponse == null) {
                            callback.onError(1, internalErrorCode);
                        } else if (saveResponse.isSuccess() || (saveResponse.getError_codes() != null && !saveResponse.getError_codes().isEmpty()
                                && saveResponse.getError_codes().get(0).equals("ND0001"))) {
                            // Only the first error code is compared. ND0001 later in the list
                            // still ends in onError, and so does a null or empty list.
                            callback.onSuccess(saveResponse);
                        } else {
                            callback.onError(1, internalErrorCode);
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String internalErrorCode) {
                    if (!retryOnError(errorCode, "https://api.calls.example/svc/abintl/3/app/api/abintl__RemoveAddressBookContact")) {
                        callback.onError(1, internalErrorCode);
                    }
                }
            });

            if (requestSender.sendRequestIfConnected(
                    "https://api.calls.example/svc/abintl/3/app/api/abintl__RemoveAddressBookContact",
                    removeAddressBookContactRequest.getParameters(SessionManager.getInstance().getResponse()),
                    removeAddressBookContactRequest.getParameters((Object) SessionManager.getInstance().getResponse()),
                    "https://api.calls.example/svc/abintl/3/app/api/abintl__RemoveAddressBookContact",
                    retryOnFailure)) {
                // The recorded entry keeps the request object itself, so anything reading it later
                // sees that same object.
                addRequest(new ApiRequest("https://api.calls.example/svc/abintl/3/app/api/abintl__RemoveAddressBookContact", callback, removeAddressBookContactRequest));
            }
        } catch (Throwable e) {
            e.printStackTrace();
            LogManager.getInstance().logEntry(1, -1,
                    "removeAddressBookContact", e.getLocalizedMessage());
            callback.onError(2, e.getMessage());
        }
    }

    /**
     * Remove multiple address book contacts on the server
     */
    public void removeAddressBookContacts(final ApiCallback callback,
                                          RemoveAddressBookContactsRequest removeAddressBookContactsRequest) {
        try {
            RequestSender requestSender = new RequestSender(new ResponseCallback() {
                @Override
                public void onSuccess(String response, String internalErrorCode) {
                    RemoveAddressBookContactsResponse saveResponse;
                    try {
                        saveResponse = (new Gson()).fromJson(response,
                                RemoveAddressBookContactsResponse.class);
                    } catch (JsonSyntaxException e) {
                        saveResponse = null;
                        LogManager.getInstance().logWithError(3, AccountManager2.getTag(),
                                "removeMultipleAddressBookContacts:Gson().fromJson", e);
                    }
                    if (!checkServerError(response, saveResponse)) {
                        removeRequest("https://api.calls.example/svc/abintl/3/app/api/abintl__RemoveAddressBookContacts");
                        // the error code "ND0001" is treated as success
                        if (saveResponse == null) {
                            callback.onError(1, internalErrorCode);
                        } else if (saveResponse.isSuccess() || (saveResponse.getError_codes() != null && !saveResponse.getError_codes().isEmpty()
                                && saveResponse.getError_codes().get(0).equals("ND0001"))) {
                            callback.onSuccess(saveResponse);
                        } else {
                            callback.onError(1, internalErrorCode);
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String internalErrorCode) {
                    if (!retryOnError(errorCode, "https://api.calls.example/svc/abintl/3/app/api/abintl__RemoveAddressBookContacts")) {
                        callback.onError(1, internalErrorCode);
                    }
                }
            });

            if (requestSender.sendRequestIfConnected(
                    "https://api.calls.example/svc/abintl/3/app/api/abintl__RemoveAddressBookContacts",
                    removeAddressBookContactsRequest.getParameters(SessionManager.getInstance().getResponse()),
                    removeAddressBookContactsRequest.getParameters((Object) SessionManager.getInstance().getResponse()),
                    "https://api.calls.example/svc/abintl/3/app/api/abintl__RemoveAddressBookContacts",
                    retryOnFailure)) {
                addRequest(new ApiRequest("https://api.calls.example/svc/abintl/3/app/api/abintl__RemoveAddressBookContacts", callback, removeAddressBookContactsRequest));
            }
        } catch (Throwable e) {
            e.printStackTrace();
            LogManager.getInstance().logEntry(1, -1,
                    "removeMultipleAddressBookContacts", e.getLocalizedMessage());
            callback.onError(2, e.getMessage());
        }
    }

    /**
     * Update address book contact
     *
     * @param forwardToCotnact  Contact that will recive the forward
     * @param updatedContact    Updated contact
     */
    public void updateAddressBookContact(ApiCallback callback,
                                         ContactEntry forwardToCotnact,
                                         ContactEntry updatedContact) {
        try {
            // ContactTransferRequest takes the updated contact first and the forward target
            // second, the reverse of this method's parameter order. The ApiRequest recorded below
            // keeps the method's order: forward target, then updated contact.
            ContactTransferRequest contactTransferRequest =
                    new ContactTransferRequest(updatedContact, forwardToCotnact);

            RequestSender requestSender = new RequestSender(new ResponseCallback() {
                @Override
                public void onSuccess(String response, String internalErrorCode) {
                    UpdateAddressBookContactResponse saveResponse;
                    try {
                        saveResponse = (new Gson()).fromJson(response,
                                UpdateAddressBookContactResponse.class);
                    } catch (JsonSyntaxException e) {
                        saveResponse = null;
                        LogManager.getInstance().logWithError(3, AccountManager2.getTag(),
                                "updateAddressBookContact:Gson().fromJson", e);
                    }
                    if (!checkServerError(response, saveResponse)) {
                        removeRequest("https://api.calls.example/svc/abintl/3/app/api/abintl__UpdateAddressBookContact");
                        // The entry is removed before either branch, so a failed update is no
                        // longer tracked once the body has been read.
                        if (saveResponse != null && saveResponse.isSuccess()) {
                            callback.onSuccess(saveResponse);
                        } else {
                            // On this path the raw response body, not internalErrorCode, is passed
                            // as the error detail, so callers get the server text here.
                            callback.onError(1, response);
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String internalErrorCode) {
                    if (!retryOnError(errorCode, "https://api.calls.example/svc/abintl/3/app/api/abintl__UpdateAddressBookContact")) {
                        callback.onError(1, internalErrorCode);
                    }
                }
            });

            if (requestSender.sendRequestIfConnected(
                    "https://api.calls.example/svc/abintl/3/app/api/abintl__UpdateAddressBookContact",
                    contactTransferRequest.getParameters(SessionManager.getInstance().getResponse()),
                    contactTransferRequest.getParameters((Object) SessionManager.getInstance().getResponse()),
                    "https://api.calls.example/svc/abintl/3/app/api/abintl__UpdateAddressBookContact",
                    retryOnFailure)) {
                // The contacts are stored in the method's own parameter order, which differs from
                // the order given to ContactTransferRequest above.
                addRequest(new ApiRequest("https://api.calls.example/svc/abintl/3/app/api/abintl__UpdateAddressBookContact", callback, forwardToCotnact, updatedContact));
            }
        } catch (Throwable e) {
            e.printStackTrace();
            LogManager.getInstance().logEntry(1, -1,
                    "updateAddressBookContact", e.getLocalizedMessage());
            callback.onError(2, e.getMessage());
        }
    }

    /**
     * Update contact information for multiple contacts
     */
    public void updateAddressBookContacts(ApiCallback callback,
                                          UpdateContactsRequest updateContactsRequest) {
        try {
            RequestSender requestSender = new RequestSender(new ResponseCallback() {
                @Override
                public void onSuccess(String response, String internalErrorCode) {
                    UpdateAddressBookContactsResponse saveResponse;
                    try {
                        saveResponse = (new Gson()).fromJson(response,
                                UpdateAddressBookContactsResponse.class);
                    } catch (JsonSyntaxException e) {
                        saveResponse = null;
                        LogManager.getInstance().logWithError(3, AccountManager2.getTag(),
                                "updateMultipleAddressBookContacts:Gson().fromJson", e);
                    }
                    if (!checkServerError(response, saveResponse)) {
                        removeRequest("https://api.calls.example/svc/abintl/3/app/api/abintl__UpdateAddressBookContacts");
                        // Success needs a parsed response with isSuccess() true; a null response
                        // takes the error branch with the raw body.
                        if (saveResponse != null && saveResponse.isSuccess()) {
                            callback.onSuccess(saveResponse);
                        } else {
                            // As in the single-contact update, failure passes the raw response
                            // body as the error detail instead of internalErrorCode.
                            callback.onError(1, response);
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String internalErrorCode) {
                    if (!retryOnError(errorCode, "https://api.calls.example/svc/abintl/3/app/api/abintl__UpdateAddressBookContacts")) {
                        callback.onError(1, internalErrorCode);
                    }
                }
            });

            if (requestSender.sendRequestIfConnected(
                    "https://api.calls.example/svc/abintl/3/app/api/abintl__UpdateAddressBookContacts",
                    updateContactsRequest.getParameters(SessionManager.getInstance().getResponse()),
                    updateContactsRequest.getParameters((Object) SessionManager.getInstance().getResponse()),
                    "https://api.calls.example/svc/abintl/3/app/api/abintl__UpdateAddressBookContacts",
                    retryOnFailure)) {
                addRequest(new ApiRequest("https://api.calls.example/svc/abintl/3/app/api/abintl__UpdateAddressBookContacts", callback, updateContactsRequest));
            }
        } catch (Throwable e) {
            e.printStackTrace();
            LogManager.getInstance().logEntry(1, -1,
                    "updateMultipleAddressBookContacts", e.getLocalizedMessage());
            callback.onError(2, e.getMessage());
        }
    }


    /**
     * API call to report an abuse.
     */
    public void reportAbuse(ApiCallback callback, ReportAbuseRequest reportAbuseRequest) {
        try {
            RequestSender requestSender = new RequestSender(new ResponseCallback() {
                @Override
                public void onSuccess(String response, String internalErrorCode) {
                    ReportAbuseResponse reportAbuseResponse;
                    try {
                        // Every exception from parsing is caught here, so any unparseable body is
                        // logged and handled as a null response.
                        reportAbuseResponse = (new Gson()).fromJson(response,
                                ReportAbuseResponse.class);
                    } catch (Exception e) {
                        LogManager.getInstance().logWithError(1, AccountManager2.getTag(),
                                "reportAbuse:Gson().fromJson", e);
                        reportAbuseResponse = null;
                    }
                    if (!checkServerError(response, reportAbuseResponse)) {
                        removeRequest("https://api.calls.example/svc/abintl/3/app/api/abintl__ReportAbuse");
                        // Both a null response and a parsed response whose isSuccess() is false
                        // end in onError(1) with the internal error code.
                        if (reportAbuseResponse != null && reportAbuseResponse.isSuccess()) {
                            callback.onSuccess(reportAbuseResponse);
                        } else {
                            callback.onError(1, internalErrorCode);
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String internalErrorCode) {
                    if (!retryOnError(errorCode, "https://api.calls.example/svc/abintl/3/app/api/abintl__ReportAbuse")) {
                        callback.onError(1, internalErrorCode);
                    }
                }
            });

            if (requestSender.sendRequestIfConnected(
                    "https://api.calls.example/svc/abintl/3/app/api/abintl__ReportAbuse",
                    reportAbuseRequest.getParameters(SessionManager.getInstance().getResponse()),
                    reportAbuseRequest.getParameters((Object) SessionManager.getInstance().getResponse()),
                    "https://api.calls.example/svc/abintl/3/app/api/abintl__ReportAbuse",
                    retryOnFailure)) {
                addRequest(new ApiRequest("https://api.calls.example/svc/abintl/3/app/api/abintl__ReportAbuse", callback, reportAbuseRequest));
            }
        } catch (Throwable e) {
            e.printStackTrace();
            LogManager.getInstance().logEntry(1, -1,
                    "reportAbuse", e.getLocalizedMessage());
            callback.onError(2, e.getMessage());
        }
    }


    /**
     * Requests the international call rates.
     */
    public void getInternationalRates(ApiCallback callback) {
        try {
            RequestSender requestSender = new RequestSender(new ResponseCallback() {
                @Override
                public void onSuccess(String response, String internalErrorCode) {
                    GetInternationalRatesResponse getInternationalRatesResponse;
                    try {
                        getInternationalRatesResponse = (new Gson()).fromJson(response,
                                GetInternationalRatesResponse.class);
                    } catch (Exception e) {
                        LogManager.getInstance().logWithError(1, AccountManager2.getTag(),
                                "getInternationalRates:Gson().fromJson", e);
                        getInternationalRatesResponse = null;
                    }
                    if (!checkServerError(response, getInternationalRatesResponse)) {
                        removeRequest("https://api.calls.example/svc/publicintl/3/app/api/publicintl__GetInternationalRates");
                        // A null or unsuccessful response is reported as onError(1) after the
                        // entry is removed.
                        if (getInternationalRatesResponse != null && getInternationalRatesResponse.isSuccess()) {
                            callback.onSuccess(getInternationalRatesResponse);
                        } else {
                            callback.onError(1, internalErrorCode);
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String internalErrorCode) {
                    if (!retryOnError(errorCode, "https://api.calls.example/svc/publicintl/3/app/api/publicintl__GetInternationalRates")) {
                        callback.onError(1, internalErrorCode);
                    }
                }
            });

            // This call uses the overload without retryOnFailure, unlike the address-book calls
            // and getServiceProducts.
            if (requestSender.sendRequestIfConnected(
                    "https://api.calls.example/svc/publicintl/3/app/api/publicintl__GetInternationalRates",
                    new GetInternationalRatesRequest().getParameters(SessionManager.getInstance().getResponse()),
                    new GetInternationalRatesRequest().getParameters((Object) SessionManager.getInstance().getResponse()),
                    "https://api.calls.example/svc/publicintl/3/app/api/publicintl__GetInternationalRates")) {
                // Only the URL and callback are recorded, since this request carries no caller
                // arguments.
                addRequest(new ApiRequest("https://api.calls.example/svc/publicintl/3/app/api/publicintl__GetInternationalRates", callback));
            }
        } catch (Throwable e) {
            e.printStackTrace();
            LogManager.getInstance().logEntry(1, -1,
                    "getInternationalRatesRequest", e.getLocalizedMessage());
            callback.onError(2, e.getMessage());
        }
    }


    /**
     * Requests the list of supported localities.
     */
    public void getSupportedLocalities(ApiCallback callback) {
        try {
            RequestSender requestSender = new RequestSender(new ResponseCallback() {
                @Override
                public void onSuccess(String response, String internalErrorCode) {
                    CountriesResponse getSupportedLocalitiesResponse;
                    try {
                        getSupportedLocalitiesResponse = (new Gson()).fromJson(response,
                                CountriesResponse.class);
                    } catch (Exception e) {
                        LogManager.getInstance().logWithError(1, AccountManager2.getTag(),
                                "getSupportedLocalities:Gson().fromJson", e);
                        getSupportedLocalitiesResponse = null;
                    }
                    if (!checkServerError(response, getSupportedLocalitiesResponse)) {
                        removeRequest("https://api.calls.example/svc/publicintl/3/app/api/publicintl__GetSupportedLocalities");
                        // Success needs both a parsed CountriesResponse and isSuccess() true;
                        // anything else is onError(1).
                        if (getSupportedLocalitiesResponse != null && getSupportedLocalitiesResponse.isSuccess()) {
                            callback.onSuccess(getSupportedLocalitiesResponse);
                        } else {
                            callback.onError(1, internalErrorCode);
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String internalErrorCode) {
                    if (!retryOnError(errorCode, "https://api.calls.example/svc/publicintl/3/app/api/publicintl__GetSupportedLocalities")) {
                        callback.onError(1, internalErrorCode);
                    }
                }
            });

            // Like the rates call, this uses the overload without retryOnFailure.
            if (requestSender.sendRequestIfConnected(
                    "https://api.calls.example/svc/publicintl/3/app/api/publicintl__GetSupportedLocalities",
                    new GetSupportedLocalitiesRequest().getParameters(SessionManager.getInstance().getResponse()),
                    new GetSupportedLocalitiesRequest().getParameters((Object) SessionManager.getInstance().getResponse()),
                    "https://api.calls.example/svc/publicintl/3/app/api/publicintl__GetSupportedLocalities")) {
                // Only the URL and callback are recorded; the request object has no caller input
                // to keep.
                addRequest(new ApiRequest("https://api.calls.example/svc/publicintl/3/app/api/publicintl__GetSupportedLocalities", callback));
            }
        } catch (Throwable e) {
            e.printStackTrace();
            LogManager.getInstance().logEntry(1, -1,
                    "getSupportedLocalities", e.getLocalizedMessage());
            callback.onError(2, e.getMessage());
        }
    }

    /**
     * Requests the service products for the given country.
     */
    public void getServiceProducts(ApiCallback callback, String countryCode) {
        try {
            // The request is built before the sender, so an exception from the constructor skips
            // sending and is reported as code 2.
            GetServiceProductsRequest getServiceProductsRequest = new GetServiceProductsRequest(countryCode);
            RequestSender requestSender = new RequestSender(new ResponseCallback() {
                @Override
                public void onSuccess(String response, String internalErrorCode) {
                    GetServiceProductsResponse getServiceProductsResponse;
                    try {
                        getServiceProductsResponse = (new Gson()).fromJson(response,
                                GetServiceProductsResponse.class);
                    } catch (Exception e) {
                        LogManager.getInstance().logWithError(1, AccountManager2.getTag(),
                                "getServiceProducts:Gson().fromJson", e);
                        getServiceProductsResponse = null;
                    }
                    if (!checkServerError(response, getServiceProductsResponse)) {
                        removeRequest("https://api.calls.example/svc/publicintl/3/app/api/publicintl__GetServiceProducts");
                        // As with the other public calls, a null or unsuccessful response still
                        // removes the entry before onError(1).
                        if (getServiceProductsResponse != null && getServiceProductsResponse.isSuccess()) {
                            callback.onSuccess(getServiceProductsResponse);
                        } else {
                            callback.onError(1, internalErrorCode);
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String internalErrorCode) {
                    if (!retryOnError(errorCode, "https://api.calls.example/svc/publicintl/3/app/api/publicintl__GetServiceProducts")) {
                        callback.onError(1, internalErrorCode);
                    }
                }
            });

            if (requestSender.sendRequestIfConnected(
                    "https://api.calls.example/svc/publicintl/3/app/api/publicintl__GetServiceProducts",
                    getServiceProductsRequest.getParameters(SessionManager.getInstance().getResponse()),
                    getServiceProductsRequest.getParameters((Object) SessionManager.getInstance().getResponse()),
                    "https://api.calls.example/svc/publicintl/3/app/api/publicintl__GetServiceProducts",
                    retryOnFailure)) {
                // The entry keeps the raw countryCode string rather than the request object built
                // from it.
                addRequest(new ApiRequest("https://api.calls.example/svc/publicintl/3/app/api/publicintl__GetServiceProducts", callback, countryCode));
            }
        } catch (Throwable e) {
            e.printStackTrace();
            LogManager.getInstance().logEntry(1, -1,
                    "getServiceProducts", e.getLocalizedMessage());
            callback.onError(2, e.getMessage());
        }
    }
}
