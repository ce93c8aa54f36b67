package com.ba.mobile.android.primo.api.account;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Patterns;
import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.account.AnalyticsTracker;
import com.ba.mobile.android.primo.account.EventTracker;
import com.ba.mobile.android.primo.account.FileTransferManager;
import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.account.VoiceMailManager;
import com.ba.mobile.android.primo.account.ZendeskManager;
import com.ba.mobile.android.primo.activity.actionbar.NavigationManager;
import com.ba.mobile.android.primo.api.ResponseCallback;
import com.ba.mobile.android.primo.api.account2.AccountProfile;
import com.ba.mobile.android.primo.api.account2.SocialProvider;
import com.ba.mobile.android.primo.api.account2.UserAccount;
import com.ba.mobile.android.primo.api.account3.AccessStringResponse;
import com.ba.mobile.android.primo.api.account3.AddressBookContactInfo;
import com.ba.mobile.android.primo.api.account3.AdyenPurchases;
import com.ba.mobile.android.primo.api.account3.ApiResponse;
import com.ba.mobile.android.primo.api.account3.ApplyRewardResponse;
import com.ba.mobile.android.primo.api.account3.AttachDidResponse;
import com.ba.mobile.android.primo.api.account3.AvailabilityResponse;
import com.ba.mobile.android.primo.api.account3.AvatarResponse;
import com.ba.mobile.android.primo.api.account3.BaseResponse;
import com.ba.mobile.android.primo.api.account3.BillingHistoryResponse;
import com.ba.mobile.android.primo.api.account3.BraintreePurchases;
import com.ba.mobile.android.primo.api.account3.BraintreeTokenResponse;
import com.ba.mobile.android.primo.api.account3.CallHistoryResponse;
import com.ba.mobile.android.primo.api.account3.ChangePasswordResponse;
import com.ba.mobile.android.primo.api.account3.ConsentSuccessResponse;
import com.ba.mobile.android.primo.api.account3.ConsentsListResponse;
import com.ba.mobile.android.primo.api.account3.ContactResponse;
import com.ba.mobile.android.primo.api.account3.CountriesResponse;
import com.ba.mobile.android.primo.api.account3.DeleteAccountResponse;
import com.ba.mobile.android.primo.api.account3.DetachUserDIDResponse;
import com.ba.mobile.android.primo.api.account3.DialLogicResponse;
import com.ba.mobile.android.primo.api.account3.EasyDialAccessNumberResponse;
import com.ba.mobile.android.primo.api.account3.EmptyResponse;
import com.ba.mobile.android.primo.api.account3.ForgetMeResponse;
import com.ba.mobile.android.primo.api.account3.GetInternationalRatesResponse;
import com.ba.mobile.android.primo.api.account3.GetServiceProductsResponse;
import com.ba.mobile.android.primo.api.account3.InitiateMsisdnResponse;
import com.ba.mobile.android.primo.api.account3.LinkAccountResponse;
import com.ba.mobile.android.primo.api.account3.LinkAccountResult;
import com.ba.mobile.android.primo.api.account3.LogoutResponse;
import com.ba.mobile.android.primo.api.account3.NameAvailabilityResponse;
import com.ba.mobile.android.primo.api.account3.PinlessFieldsResponse;
import com.ba.mobile.android.primo.api.account3.PlayStorePurchases;
import com.ba.mobile.android.primo.api.account3.ProductGroupsResponse;
import com.ba.mobile.android.primo.api.account3.ProductInfoResponse;
import com.ba.mobile.android.primo.api.account3.ProfileImageResponse;
import com.ba.mobile.android.primo.api.account3.PublicInfoResponse;
import com.ba.mobile.android.primo.api.account3.PushTokenResponse;
import com.ba.mobile.android.primo.api.account3.RecoverUsernameResponse;
import com.ba.mobile.android.primo.api.account3.ReferralResponse;
import com.ba.mobile.android.primo.api.account3.RefreshTokenResponse;
import com.ba.mobile.android.primo.api.account3.RemoveAddressBookContactResponse;
import com.ba.mobile.android.primo.api.account3.RemoveAddressBookContactsResponse;
import com.ba.mobile.android.primo.api.account3.ReportAbuseResponse;
import com.ba.mobile.android.primo.api.account3.ResetPasswordResponse;
import com.ba.mobile.android.primo.api.account3.RewardDetailsResponse;
import com.ba.mobile.android.primo.api.account3.RewardResponse;
import com.ba.mobile.android.primo.api.account3.SearchResultsResponse;
import com.ba.mobile.android.primo.api.account3.SendSmsResponse;
import com.ba.mobile.android.primo.api.account3.SetProfileImageResponse;
import com.ba.mobile.android.primo.api.account3.SipAccountResponse;
import com.ba.mobile.android.primo.api.account3.SipBalanceResponse;
import com.ba.mobile.android.primo.api.account3.UpdateAddressBookContactResponse;
import com.ba.mobile.android.primo.api.account3.UpdateAddressBookContactsResponse;
import com.ba.mobile.android.primo.api.account3.VerifyDigitsResponse;
import com.ba.mobile.android.primo.api.account3.VerifyEmailResponse;
import com.ba.mobile.android.primo.api.account3.VerifyMsisdnResponse;
import com.ba.mobile.android.primo.api.account3.VerifyUsernameResponse;
import com.ba.mobile.android.primo.api.account3.ViewDataResponse;
import com.ba.mobile.android.primo.api.gcm.GcmRegistrationManager;
import com.ba.mobile.android.primo.api.request.AddAddressBookContactRequest;
import com.ba.mobile.android.primo.api.request.BareRequest2;
import com.ba.mobile.android.primo.api.request.BareRequest;
import com.ba.mobile.android.primo.api.request.Base64DataRequest;
import com.ba.mobile.android.primo.api.request.BirthdayFields;
import com.ba.mobile.android.primo.api.request.ChangePasswordRequest;
import com.ba.mobile.android.primo.api.request.ContactInfoParams;
import com.ba.mobile.android.primo.api.request.ContactRequest;
import com.ba.mobile.android.primo.api.request.ContactTransferRequest;
import com.ba.mobile.android.primo.api.request.CustomerCareMessage;
import com.ba.mobile.android.primo.api.request.DeviceInfoRequest;
import com.ba.mobile.android.primo.api.request.DialLogicRequest;
import com.ba.mobile.android.primo.api.request.DigitsLoginRequest;
import com.ba.mobile.android.primo.api.request.EasyDialAccessNumberRequest;
import com.ba.mobile.android.primo.api.request.EmailFields;
import com.ba.mobile.android.primo.api.request.EmptyRequest2;
import com.ba.mobile.android.primo.api.request.EmptyRequest3;
import com.ba.mobile.android.primo.api.request.EmptyRequest;
import com.ba.mobile.android.primo.api.request.EmptyRequestSeven;
import com.ba.mobile.android.primo.api.request.EmptyRequestSix;
import com.ba.mobile.android.primo.api.request.EmptyRequestTwo;
import com.ba.mobile.android.primo.api.request.ForwardToEmailFields;
import com.ba.mobile.android.primo.api.request.GenderFields;
import com.ba.mobile.android.primo.api.request.GetAddressBookContactsRequest;
import com.ba.mobile.android.primo.api.request.GetAddressBookRequest;
import com.ba.mobile.android.primo.api.request.GetInternationalRatesRequest;
import com.ba.mobile.android.primo.api.request.GetProfileImageRequest;
import com.ba.mobile.android.primo.api.request.GetServiceProductsRequest;
import com.ba.mobile.android.primo.api.request.GetSupportedCountriesRequest;
import com.ba.mobile.android.primo.api.request.GetSupportedLocalitiesRequest;
import com.ba.mobile.android.primo.api.request.GiftCreditRequest;
import com.ba.mobile.android.primo.api.request.GoogleProductIdsParams;
import com.ba.mobile.android.primo.api.request.HomeLocationFields;
import com.ba.mobile.android.primo.api.request.InitiateMsisdnRequest;
import com.ba.mobile.android.primo.api.request.LanguageUpdateRequest;
import com.ba.mobile.android.primo.api.request.LoginRequest;
import com.ba.mobile.android.primo.api.request.LogoutRequest;
import com.ba.mobile.android.primo.api.request.MarketingOptionFields;
import com.ba.mobile.android.primo.api.request.MobileNumberFields;
import com.ba.mobile.android.primo.api.request.NameFields;
import com.ba.mobile.android.primo.api.request.PagedTimeRangeRequest;
import com.ba.mobile.android.primo.api.request.PartnerTokenRequest;
import com.ba.mobile.android.primo.api.request.PaymentNonceParams;
import com.ba.mobile.android.primo.api.request.PaymentRequest;
import com.ba.mobile.android.primo.api.request.PinRequest;
import com.ba.mobile.android.primo.api.request.PinlessAccountInfoRequest;
import com.ba.mobile.android.primo.api.request.PlainRequest;
import com.ba.mobile.android.primo.api.request.ProductRequest;
import com.ba.mobile.android.primo.api.request.PublicUrlsParams;
import com.ba.mobile.android.primo.api.request.PurchasePayloadRequest;
import com.ba.mobile.android.primo.api.request.PushTokenRequest;
import com.ba.mobile.android.primo.api.request.RatePlansParams;
import com.ba.mobile.android.primo.api.request.ReassignRequest;
import com.ba.mobile.android.primo.api.request.RecoverUsernameRequest;
import com.ba.mobile.android.primo.api.request.ReferralRequest;
import com.ba.mobile.android.primo.api.request.RefreshTokenRequest;
import com.ba.mobile.android.primo.api.request.RegisterRequest;
import com.ba.mobile.android.primo.api.request.RemoveAddressBookContactRequest;
import com.ba.mobile.android.primo.api.request.RemoveAddressBookContactsRequest;
import com.ba.mobile.android.primo.api.request.ReportAbuseRequest;
import com.ba.mobile.android.primo.api.request.ReportAbuseStatusRequest;
import com.ba.mobile.android.primo.api.request.ResetPasswordRequest;
import com.ba.mobile.android.primo.api.request.ResidenceUpdateRequest;
import com.ba.mobile.android.primo.api.request.RetrieveContactInfoRequest;
import com.ba.mobile.android.primo.api.request.RetrievePublicInfoRequest;
import com.ba.mobile.android.primo.api.request.RewardRequest;
import com.ba.mobile.android.primo.api.request.RewardsDetailsRequest;
import com.ba.mobile.android.primo.api.request.SendAddressBookContactsRequest;
import com.ba.mobile.android.primo.api.request.SendOutboundSmsRequest;
import com.ba.mobile.android.primo.api.request.ServicePlansParams;
import com.ba.mobile.android.primo.api.request.SetConsentStatusRequest;
import com.ba.mobile.android.primo.api.request.SignUpRequest;
import com.ba.mobile.android.primo.api.request.SipAccountRequest;
import com.ba.mobile.android.primo.api.request.SocialLoginRequest2;
import com.ba.mobile.android.primo.api.request.SocialLoginRequest;
import com.ba.mobile.android.primo.api.request.TagListRequest;
import com.ba.mobile.android.primo.api.request.TimeRangePagedRequest;
import com.ba.mobile.android.primo.api.request.UpdateContactsRequest;
import com.ba.mobile.android.primo.api.request.UpdateProfileRequest;
import com.ba.mobile.android.primo.api.request.UserConsentsRequest;
import com.ba.mobile.android.primo.api.request.UserSearchRequest;
import com.ba.mobile.android.primo.api.request.UsernameRequest;
import com.ba.mobile.android.primo.api.request.VerifyPurchaseRequest;
import com.ba.mobile.android.primo.contacts.ContactEntry;
import com.ba.mobile.android.primo.contacts.ContactSyncManager;
import com.ba.mobile.android.primo.managers.PayingStateManager;
import com.ba.mobile.android.primo.prefs.DialerPreferences;
import com.ba.mobile.android.primo.prefs.UserPreferences;
import com.ba.mobile.android.primo.profile.ImageManager;
import com.ba.mobile.android.primo.util2.NetworkUtils;
import com.crashlytics.android.Crashlytics;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.primo.mobile.android.app.R;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

public class AccountManager2 {

    private static final String TAG = "";

    private static AccountManager2 instance;

    private List<ApiRequest> pendingRequests = new ArrayList<>();
    private List<ApiRequest> retryRequests = new ArrayList<>();
    private boolean retryOnFailure = false;
    private boolean refreshing = false;
    private boolean retryScheduled = false;
    private boolean retryInProgress = false;

    static String getTag() {
        return TAG;
    }

    private AccountManager2() {

    }

    public static synchronized AccountManager2 getInstance() {

        if (instance == null) {
            instance = new AccountManager2();
        }
        return instance;
    }

    private synchronized void addRequest(ApiRequest item) {

        boolean itemExists = false;
        if (!pendingRequests.isEmpty()) {
            for (ApiRequest request : pendingRequests) {
                if (item.getUrl().equals(request.getUrl())) {
                    itemExists = true;
                    break;
                }
            }
        }

        if (!itemExists) {
            pendingRequests.add(item);
        }
    }

    private synchronized void removeRequest(String url) {

        if (!pendingRequests.isEmpty() && null != url) {
            for (int i = pendingRequests.size() - 1; i >= 0; i--) {
                ApiRequest item = pendingRequests.get(i);
                if (null == item || item.getUrl().equals(url)) {
                    pendingRequests.remove(i);
                    break;
                }
            }
        }
    }

    // Handles error codes of a failed response; returns true when a token refresh
    // was needed or the user was signed out.
    private boolean checkServerError(String dataString, ApiResponse data) {

        boolean needsLogin = false;
        boolean signedOut = false;

        final Context context = PrimoApplication.getInstance().getApplicationContext();

        if (null == data && null != dataString) {
            try {
                data = new Gson().fromJson(dataString, ApiResponse.class);
            } catch (Exception e) {
                try {
                    data = (ApiResponse) new ApiResponse().parseJson(dataString);
                } catch (Exception ex) {
                    LogManager.getInstance().logWithError(1, TAG, "checkServerError", ex);
                }
            }
        }


        if (null != data && !data.isSuccess()) {
            if (null != data.getError_codes() && !data.getError_codes().isEmpty()) {
                for (String code : data.getError_codes()) {
                    if (code.equals("") || code
                            .equals("")) {
                        PrimoApplication.getInstance().setRegistering(true);
                        PrimoApplication.getInstance().disconnectAll();
                        LocalBroadcastManager
                                .getInstance(context)
                                .sendBroadcast(new Intent()
                                        .setAction("com.primo.mobile.android.app.needUpdateApp"));
                        break;
                    } else if (code.equals("") || code.equals(
                            "") || code
                            .equals("")) {
                        needsLogin = true;
                        break;
                    } else if (code.equals("") || code
                            .equals("")) {

                        LocalBroadcastManager
                                .getInstance(context)
                                .sendBroadcast(new Intent().setPackage("com.primo.mobile.android.app").setAction("com.primo.mobile.android.app.signOut")
                                        .putExtra("skipLogOutApi", true));

                        PrimoApplication.getInstance().logout(true);
                        signedOut = true;
                        break;
                    } else if (code.equals("")) {
                        LocalBroadcastManager.getInstance(context).sendBroadcast(
                                new Intent()
                                        .setAction("com.primo.mobile.android.app.onApiMaintanceMode"));
                        PrimoApplication.getInstance().disconnectAll();
                        break;
                    }
                }
            }
        }

        if (needsLogin && !retryOnFailure) {
            String refresh = UserPreferences.getInstance().getRefreshToken();
            if (null != refresh && !refresh.equals("")) {
                LogManager.getInstance().logEntry(2, -1, TAG,
                        "checkServerError - starting token refresh");
                retryOnFailure = true;
                RequestSender.cancelQueue();
                refreshLoginToken(new ApiCallback() {
                    @Override
                    public void onSuccess(ApiResponse object) {
                        retryOnFailure = false;
                        refreshing = true;
                        LogManager.getInstance()
                                .logEntry(2, -1, getTag(),
                                        "checkServerError - refresh token resending requests started");
                        for (ApiRequest request : pendingRequests) {
                            dispatchRequest(request);
                        }
                        LogManager.getInstance().logEntry(2, -1, getTag(),
                                "checkServerError - finisshed token resending requests");

                        refreshing = false;
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        retryOnFailure = false;
                        LogManager.getInstance().logEntry(2, -1, getTag(),
                                "checkServerError - error refreshing token");

                        LocalBroadcastManager.getInstance(context).sendBroadcast(
                                new Intent().setPackage("com.primo.mobile.android.app").setAction("com.primo.mobile.android.app.signOut").putExtra("skipLogOutApi", true));

                        PrimoApplication.getInstance().logout(true);
                    }
                });

            } else {
                LogManager.getInstance().logEntry(1, -1, TAG,
                        "no refresh token found - can't perform successful API call -> SIGN OUT");

                LocalBroadcastManager.getInstance(context)
                        .sendBroadcast(new Intent().setPackage("com.primo.mobile.android.app").setAction("com.primo.mobile.android.app.signOut")
                                .putExtra("skipLogOutApi", true));
                PrimoApplication.getInstance().logout(true);
            }
        }

        return needsLogin || signedOut;
    }

    // Resends a pending request once when its call failed with status -2.
    private boolean retryOnError(int statusCode, String url) {
        if (statusCode == -2 && null != pendingRequests && pendingRequests.size() > 0) {
            for (int i = pendingRequests.size() - 1; i >= 0; i--) {
                ApiRequest item = pendingRequests.get(i);
                if (item.getUrl().equals(url)) {
                    if (item.getRetryCount() < 1) {
                        item.setRetryCount(item.getRetryCount() + 1);
                        dispatchRequest(item);
                        return true;
                    } else {
                        pendingRequests.remove(i);
                        return false;
                    }
                }
            }
        }
        return false;
    }

    // Logs a failure's error codes and user errors, or its raw body when it did not parse; a
    // success body, which carries tokens and passwords, is never logged.
    private void logResponse(String rawResponse, ApiResponse response) {
        LogManager.getInstance().logEntry(4, -1, TAG, response != null && response.isSuccess() ? "success"
                : "failure: " + (response != null ? response.getError_codes() + " " + response.getUser_errors() : rawResponse));
    }

/*
 * Account, directory, address book and billing API entry point. dispatchRequest rebuilds a stored
 * ApiRequest into a call from its URL and saved parameters.
 */
   // The calls store their URLs under several hosts and path forms of one service; the dispatch
   // keys use one form per service, so the host and service prefix are brought to that form.
   private static String dispatchKey(String url) {
      return url.replaceFirst("^https://api\\.[a-z]+\\.example/(?:pr|svc)/(\\w+)/3/(?:app|callapp)/api/",
            "https://api.voip.example/pr/$1/3/app/api/");
   }

   // Routes a stored request to the API call matching its URL, using its saved parameters.
   private void dispatchRequest(ApiRequest request) {
      // The callback is read from the stored request and passed on unchanged, so the dispatched
      // call reports to the same callback the request was stored with.
      ApiCallback currentCallback = request.getCallback();
      // params may be null or shorter than a case needs. Every case that reads it checks null,
      // length and element types before casting, so a bad shape cannot throw ClassCastException or
      // ArrayIndexOutOfBoundsException here.
      Object[] params = request.getParams();
      // A string switch compares with equals, so the stored URL, brought to the key form by
      // dispatchKey, must match a key exactly, including case and any suffix. A null URL throws
      // NullPointerException here. Java rejects duplicate case labels, so each key leads to
      // exactly one call.
      switch (dispatchKey(request.getUrl())) {
         case "https://api.voip.example/pr/manageintl/3/app/api/manageintl__LoginPinlessAccount":
            // Length checks use "greater than the highest index read": length > 0 needs one
            // element, length > 4 needs five. Elements past the checked ones are ignored, so a
            // params array of length 3 passes here and only params[0] is used. When the shape does
            // not match, the case just breaks and this method never calls the callback.
            if (params != null && params.length > 0 && params[0] instanceof AccountProfile) {
               loginPinlessAccount(currentCallback, (AccountProfile) params[0]);
            }
            break;
         case "https://api.voip.example/pr/manageintl/3/app/api/manageintl__CreateAndLoginSocialAccount":
            // The base key expects a LoginResult in params[0]. The link key below takes the same argument
            // type but calls linkFacebook, so only the key decides between login and link.
            if (params != null && params.length > 0 && params[0] instanceof LoginResult) {
               loginFacebook(currentCallback, (LoginResult) params[0]);
            }
            break;
         case "https://api.voip.example/pr/manageintl/3/app/api/manageintl__CreateAndLoginSocialAccountlink":
            if (params != null && params.length > 0 && params[0] instanceof LoginResult) {
               linkFacebook(currentCallback, (LoginResult) params[0]);
            }
            break;
         // The Google keys differ from the Facebook ones only by the google or linkGoogle suffix.
         // Both need a GoogleSignInAccount, and the suffix decides between loginGoogle and
         // linkGoogle.
         case "https://api.voip.example/pr/manageintl/3/app/api/manageintl__CreateAndLoginSocialAccountgoogle":
            if (params != null && params.length > 0 && params[0] instanceof GoogleSignInAccount) {
               loginGoogle(currentCallback, (GoogleSignInAccount) params[0]);
            }
            break;
         case "https://api.voip.example/pr/manageintl/3/app/api/manageintl__CreateAndLoginSocialAccountlinkGoogle":
            if (params != null && params.length > 0 && params[0] instanceof GoogleSignInAccount) {
               linkGoogle(currentCallback, (GoogleSignInAccount) params[0]);
            }
            break;
         case "https://api.voip.example/pr/manageintl/3/app/api/manageintl__VerifyMSISDN":
            if (params != null && params.length > 0 && params[0] instanceof String) {
               verifyMsisdn(currentCallback, (String) params[0]);
            }
            break;
         case "https://api.voip.example/pr/manageintl/3/app/api/manageintl__VerifyDigitsMSISDN":
            // Both arguments are Strings and are passed by position. A swapped pair still passes
            // every instanceof check, so the order in params must match the order of
            // verifyDigitsMsisdn's arguments.
            if (params != null && params.length > 1 && params[0] instanceof String && params[1] instanceof String) {
               verifyDigitsMsisdn(currentCallback, (String) params[0], (String) params[1]);
            }
            break;
         case "https://api.voip.example/pr/manageintl/3/app/api/manageintl__InitiateMSISDNVerification":
            if (params != null && params.length > 1 && params[0] instanceof String && params[1] instanceof String) {
               verifySinchMsisdn(currentCallback, (String) params[0], (String) params[1]);
            }
            break;
         case "https://api.voip.example/pr/manageintl/3/app/api/manageintl__VerifyEmailAddress":
            // Cases like this one read no parameters and run even when params is null or holds
            // extra elements.
            verifyEmail(currentCallback);
            break;
         case "https://api.voip.example/pr/manageintl/3/app/api/manageintl__GetUserIdentifier":
            getUserIdentifier(currentCallback);
            break;
         case "https://api.voip.example/pr/manageintl/3/app/api/manageintl__GetSIPAccount":
            getSipAccount(currentCallback);
            break;
         case "https://api.voip.example/pr/manageintl/3/app/api/manageintl__GetUserConsents":
            getUserConsents(currentCallback);
            break;
         case "https://api.voip.example/pr/manageintl/3/app/api/manageintl__GetPinlessAccountInfo":
            // No context is stored in params. The application context is fetched at dispatch time,
            // so this case runs whatever params holds.
            getPinlessAccountInfo(PrimoApplication.getInstance().getApplicationContext(), currentCallback);
            break;
         case "https://api.voip.example/pr/manageintl/3/app/api/manageintl__SetPinlessAccountFields":
            setPinlessAccountFields(currentCallback);
            break;
         // The SetPinlessAccountFields keys carry a suffix naming one field, such as update, name,
         // email or gender. Each suffix routes to its own method with its own parameter shape,
         // while the bare key above takes no parameters.
         case "https://api.voip.example/pr/manageintl/3/app/api/manageintl__SetPinlessAccountFieldsupdate":
            if (params != null && params.length > 0 && params[0] instanceof AccountProfile) {
               updatePinlessAccount(currentCallback, (AccountProfile) params[0]);
            }
            break;
         case "https://api.voip.example/pr/manageintl/3/app/api/manageintl__SetPinlessAccountFieldsname":
            if (params != null && params.length > 1 && params[0] instanceof String && params[1] instanceof String) {
               updatePinlessAccountFirstLastName(currentCallback, (String) params[0], (String) params[1]);
            }
            break;
         case "https://api.voip.example/pr/manageintl/3/app/api/manageintl__SetConsentStatus":
            // params[1] must be a Boolean object. A primitive boolean stored in an Object[] is
            // autoboxed and passes. The instanceof check also keeps a null from reaching
            // setConsentStatus.
            if (params != null && params.length > 1 && params[0] instanceof String && params[1] instanceof Boolean) {
               setConsentStatus(currentCallback, (String) params[0], (Boolean) params[1]);
            }
            break;
         case "https://api.voip.example/pr/manageintl/3/app/api/manageintl__SetPinlessAccountFieldsemail":
            if (params != null && params.length > 0 && params[0] instanceof String) {
               updatePinlessAccountEmail(currentCallback, (String) params[0]);
            }
            break;
         case "https://api.voip.example/pr/manageintl/3/app/api/manageintl__SetPinlessAccountFieldsforwardToEmail":
            if (params != null && params.length > 0 && params[0] instanceof Boolean) {
               updatePinlessAccountForwardToEmail(currentCallback, (Boolean) params[0]);
            }
            break;
         case "https://api.voip.example/pr/manageintl/3/app/api/manageintl__SetPinlessAccountFieldsgender":
            if (params != null && params.length > 0 && params[0] instanceof String) {
               updatePinlessAccountGender(currentCallback, (String) params[0]);
            }
            break;
         case "https://api.voip.example/pr/manageintl/3/app/api/manageintl__SetPinlessAccountFieldsbirthday":
            if (params != null && params.length > 0 && params[0] instanceof String) {
               updatePinlessAccountBirthday(currentCallback, (String) params[0]);
            }
            break;
         case "https://api.voip.example/pr/manageintl/3/app/api/manageintl__SetPinlessAccountFieldsmarketingOptions":
            if (params != null && params.length > 0 && params[0] instanceof Boolean) {
               updateAccountMarketingOption(currentCallback, (Boolean) params[0]);
            }
            break;
         case "https://api.voip.example/pr/manageintl/3/app/api/manageintl__SetPinlessAccountFieldsmsisdn":
            // Three Strings in fixed order; length > 2 means at least three elements.
            if (params != null && params.length > 2 && params[0] instanceof String && params[1] instanceof String && params[2] instanceof String) {
               updatePinlessAccountMobileNumber(currentCallback, (String) params[0], (String) params[1], (String) params[2]);
            }
            break;
         case "https://api.voip.example/pr/manageintl/3/app/api/manageintl__SetPinlessAccountFieldshome":
            // Five Strings, so length > 4 means at least five elements. instanceof is false for
            // null, so any null element skips the update; a blank field has to be stored as a
            // String, not as null.
            if (params != null && params.length > 4 && params[0] instanceof String && params[1] instanceof String &&
                  params[2] instanceof String && params[3] instanceof String && params[4] instanceof String) {
               updatePinlessAccountHome(currentCallback, (String) params[0], (String) params[1], (String) params[2], (String) params[3], (String) params[4]);
            }
            break;
         case "https://api.voip.example/pr/manageintl/3/app/api/manageintl__SetPinlessAccountFieldsresidence":
            if (params != null && params.length > 3 && params[0] instanceof String && params[1] instanceof String &&
                  params[2] instanceof String && params[3] instanceof String) {
               setCityAndResidence(currentCallback, (String) params[0], (String) params[1], (String) params[2], (String) params[3]);
            }
            break;
         case "https://api.voip.example/pr/manageintl/3/app/api/manageintl__DeletePinlessAccount":
            deletePinlessAccount(currentCallback);
            break;
         case "https://api.voip.example/pr/manageintl/3/app/api/manageintl__ResetPinlessAccountPassword":
            if (params != null && params.length > 0 && params[0] instanceof String) {
               resetPinlessAccountPassword(currentCallback, (String) params[0]);
            }
            break;
         case "https://api.voip.example/pr/manageintl/3/app/api/manageintl__SetProfileImage":
            setProfileImage(currentCallback);
            break;
         case "https://api.voip.example/pr/manageintl/3/app/api/manageintl__GetProfileImage":
            getProfileImage(currentCallback);
            break;
         case "https://api.voip.example/pr/manageintl/3/app/api/manageintl__ChangePinlessAccountPassword":
            // As with the other two-String cases, swapped old and new values pass the checks and
            // reach changePassword in the wrong order; only the stored params fix the order.
            if (params != null && params.length > 1 && params[0] instanceof String && params[1] instanceof String) {
               changePassword(currentCallback, (String) params[0], (String) params[1]);
            }
            break;
         case "https://api.voip.example/pr/manageintl/3/app/api/manageintl__RecoverUsername":
            if (params != null && params.length > 1 && params[0] instanceof String && params[1] instanceof String) {
               recoverUsername(currentCallback, (String) params[0], (String) params[1]);
            }
            break;
         case "https://api.voip.example/pr/manageintl/3/app/api/manageintl__GetDialLogic":
            getDialLogic(currentCallback);
            break;
         case "https://api.voip.example/pr/directoryintl/3/app/api/directoryintl__SearchUsers":
            if (params != null && params.length > 0 && params[0] instanceof UserSearchRequest) {
               searchUsers(currentCallback, (UserSearchRequest) params[0]);
            }
            break;
         case "https://api.voip.example/pr/directoryintl/3/app/api/directoryintl__SearchUserDirectory":
            // The two numbers must be boxed Integer. A Long or Short with the same value fails
            // instanceof, and the search is skipped.
            if (params != null && params.length > 2 && params[0] instanceof String && params[1] instanceof Integer && params[2] instanceof Integer) {
               searchUserDirectory(currentCallback, (String) params[0], (Integer) params[1], (Integer) params[2]);
            }
            break;
         case "https://api.voip.example/pr/directoryintl/3/app/api/directoryintl__RemoveUserTags":
            removeUserTags(currentCallback);
            break;
         case "https://api.voip.example/pr/directoryintl/3/app/api/directoryintl__AddUserTags":
            addUserTags(currentCallback);
            break;
         case "https://api.voip.example/pr/billingintl/3/app/api/billingintl__GiftCredit":
            if (params != null && params.length > 0 && params[0] instanceof GiftCreditRequest) {
               sendGiftCreditRequest(currentCallback, (GiftCreditRequest) params[0]);
            }
            break;
         case "https://api.voip.example/pr/abintl/3/app/api/abintl__SendAddressBookContacts":
            if (params != null && params.length > 0 && params[0] instanceof SendAddressBookContactsRequest) {
               sendAddressBookContacts(currentCallback, (SendAddressBookContactsRequest) params[0]);
            }
            break;
         case "https://api.voip.example/pr/abintl/3/app/api/abintl__AddAddressBookContact":
            if (params != null && params.length > 0 && params[0] instanceof AddAddressBookContactRequest) {
               addAddressBookContact(currentCallback, (AddAddressBookContactRequest) params[0]);
            }
            break;
         case "https://api.voip.example/pr/abintl/3/app/api/abintl__UpdateAddressBookContact":
            // Both elements are ContactEntry, so their position in params is the only thing
            // telling the two apart.
            if (params != null && params.length > 1 && params[0] instanceof ContactEntry && params[1] instanceof ContactEntry) {
               updateAddressBookContact(currentCallback, (ContactEntry) params[0], (ContactEntry) params[1]);
            }
            break;
         case "https://api.voip.example/pr/abintl/3/app/api/abintl__UpdateAddressBookContacts":
            if (params != null && params.length > 0 && params[0] instanceof UpdateContactsRequest) {
               updateAddressBookContacts(currentCallback, (UpdateContactsRequest) params[0]);
            }
            break;
         case "https://api.voip.example/pr/abintl/3/app/api/abintl__RemoveAddressBookContact":
            if (params != null && params.length > 0 && params[0] instanceof RemoveAddressBookContactRequest) {
               removeAddressBookContact(currentCallback, (RemoveAddressBookContactRequest) params[0]);
            }
            break;
         case "https://api.voip.example/pr/abintl/3/app/api/abintl__RemoveAddressBookContacts":
            if (params != null && params.length > 0 && params[0] instanceof RemoveAddressBookContactsRequest) {
               removeAddressBookContacts(currentCallback, (RemoveAddressBookContactsRequest) params[0]);
            }
            break;
         case "https://api.voip.example/pr/abintl/3/app/api/abintl__GetAddressBookDevices":
            getAddressBookDevices(currentCallback);
            break;
         case "https://api.voip.example/pr/abintl/3/app/api/abintl__GetAddressBookContactsByDevice":
            getAddressBookContactsByDevice(currentCallback);
            break;
         case "https://api.voip.example/pr/abintl/3/app/api/abintl__RequestSynchAddressBook":
            requestSynchAddressBook(currentCallback);
            break;
         case "https://api.voip.example/pr/abintl/3/app/api/abintl__RetrieveContactInfo":
            if (params != null && params.length > 1 && params[0] instanceof String && params[1] instanceof String) {
               retrieveContactInfo(currentCallback, (String) params[0], (String) params[1]);
            }
            break;
         case "https://api.voip.example/pr/abintl/3/app/api/abintl__ReportAbuse":
            if (params != null && params.length > 0 && params[0] instanceof ReportAbuseRequest) {
               reportAbuse(currentCallback, (ReportAbuseRequest) params[0]);
            }
            break;
         case "https://api.voip.example/pr/referral/3/app/api/referral__InitiateReferral":
            initiateReferral(currentCallback);
            break;
         case "https://api.voip.example/pr/referral/3/app/api/referral__ConfirmReferral":
            confirmReferral(currentCallback);
            break;
         // Here and in a few other cases, such as ResendRingCaptcha, GetTSIPBalance and
         // AttachUserDID, the key name differs from the method it calls. Searching by method name
         // will not find the key.
         case "https://api.voip.example/pr/billingintl/3/app/api/billingintl__ConveyCreditCardRegistration":
            getClientTokenBrainTree(currentCallback);
            break;
         case "https://api.voip.example/pr/billingintl/3/app/api/billingintl__GetGoogleProductIDs":
            getGoogleProductIds(currentCallback);
            break;
         case "https://api.voip.example/pr/billingintl/3/app/api/billingintl__GetRatePlans":
            getRatePlans(currentCallback);
            break;
         case "https://api.voip.example/pr/billingintl/3/app/api/billingintl__GetServicePlans":
            getServicePlans(currentCallback);
            break;
         case "https://api.voip.example/pr/billingintl/3/app/api/billingintl__ProcessBraintreePayment":
            // params[0] is an Integer and the other four are Strings. The Integer must come first,
            // or the check on params[0] fails and nothing is sent.
            if (params != null && params.length > 4 && params[0] instanceof Integer && params[1] instanceof String
                  && params[2] instanceof String && params[3] instanceof String && params[4] instanceof String) {
               sendPaymentMethodNonce(currentCallback, (Integer) params[0], (String) params[1], (String) params[2], (String) params[3], (String) params[4]);
            }
            break;
         case "https://api.voip.example/pr/billingintl/3/app/api/billingintl__ValidateGooglePayment":
            // Unlike the Braintree case, all five elements are Strings, so the checks cannot catch
            // a wrong order here.
            if (params != null && params.length > 4 && params[0] instanceof String
                  && params[1] instanceof String && params[2] instanceof String && params[3] instanceof String && params[4] instanceof String) {
               validateGooglePayment(currentCallback, (String) params[0], (String) params[1], (String) params[2], (String) params[3], (String) params[4]);
            }
            break;
         case "https://api.voip.example/pr/manageintl/3/app/api/manageintl__ResendRingCaptcha":
            if (params != null && params.length > 0 && params[0] instanceof Boolean) {
               resendVerificationCode(currentCallback, (Boolean) params[0]);
            }
            break;
         case "https://api.voip.example/pr/manageintl/3/app/api/manageintl__GetContactProfileImage":
            if (params != null && params.length > 1 && params[0] instanceof String && params[1] instanceof Integer) {
               getContactProfileImage(currentCallback, (String) params[0], (Integer) params[1]);
            }
            break;
         case "https://api.voip.example/pr/manageintl/3/app/api/manageintl__GetTSIPBalance":
            getSipBalance(currentCallback);
            break;
         case "https://api.voip.example/pr/manageintl/3/app/api/manageintl__GetBillingHistory":
            if (params != null && params.length > 0 && params[0] instanceof TimeRangePagedRequest) {
               getBillingHistory(currentCallback, (TimeRangePagedRequest) params[0]);
            }
            break;
         case "https://api.voip.example/pr/messageintl/3/app/api/messageintl__SendOutboundSMS":
            if (params != null && params.length > 0 && params[0] instanceof SendOutboundSmsRequest) {
               sendOutboundSMS(currentCallback, (SendOutboundSmsRequest) params[0]);
            }
            break;
         case "https://api.voip.example/pr/manageintl/3/app/api/manageintl__UnlinkSocialAccount":
            if (params != null && params.length > 0 && params[0] instanceof SocialProvider) {
               unlinkSocialAccount(currentCallback, (SocialProvider) params[0]);
            }
            break;
         case "https://api.voip.example/pr/messageintl/3/app/api/messageintl__SendCustomerCareEmail":
            if (params != null && params.length > 0 && params[0] instanceof String) {
               sendCustomerCareEmail(currentCallback, (String) params[0]);
            }
            break;
         case "https://api.voip.example/pr/manageintl/3/app/api/manageintl__GetCallHistory":
            if (params != null && params.length > 0 && params[0] instanceof PagedTimeRangeRequest) {
               getCallHistory(currentCallback, (PagedTimeRangeRequest) params[0]);
            }
            break;
         case "https://api.voip.example/pr/manageintl/3/app/api/manageintl__AttachUserDID":
            getAttachUserDid(currentCallback);
            break;
         case "https://api.voip.example/pr/manageintl/3/app/api/manageintl__DetachUserDID":
            if (params != null && params.length > 0 && params[0] instanceof Boolean) {
               // The cast to primitive boolean unboxes params[0]. The instanceof Boolean test
               // before it guarantees a non-null value, so the unboxing cannot throw.
               detachUserDID(currentCallback, (boolean) params[0]);
            }
            break;
         case "https://api.voip.example/pr/directoryintl/3/app/api/directoryintl__RetrievePublicInfo":
            if (params != null && params.length > 0 && params[0] instanceof RetrievePublicInfoRequest) {
               retrievePublicInfoRequest(currentCallback, (RetrievePublicInfoRequest) params[0]);
            }
            break;
         case "https://api.voip.example/pr/manageintl/3/app/api/manageintl__SetPinlessAccountFieldslanguage":
            if (params != null && params.length > 0 && params[0] instanceof String) {
               setPreferredLanguage(currentCallback, (String) params[0]);
            }
            break;
         case "https://api.voip.example/pr/referral/3/app/api/referral__GetRewardTriggers":
            getRewardTriggers(currentCallback);
            break;
         case "https://api.voip.example/pr/manageintl/3/app/api/manageintl__GetRewardDetails":
            if (params != null && params.length > 0 && params[0] instanceof String) {
               getRewardsDetails(currentCallback, (String) params[0]);
            }
            break;
         case "https://api.voip.example/pr/manageintl/3/app/api/manageintl__GetAccessString":
            getAccessString(currentCallback);
            break;
         case "https://api.voip.example/pr/manageintl/3/app/api/manageintl__RequestToBeForgotten":
            requestToBeForgotten(currentCallback);
            break;
         case "https://api.voip.example/pr/manageintl/3/app/api/manageintl__RequestToViewData":
            requestToViewData(currentCallback);
            break;
         case "https://api.voip.example/pr/manageintl/3/app/api/manageintl__GetEasyDialAccessNumber":
            if (params != null && params.length > 0 && params[0] instanceof String) {
               getEasyDialAccessNumberString(currentCallback, (String) params[0]);
            }
            break;
         case "https://api.voip.example/pr/publicintl/3/app/api/publicintl__GetPublicURLs":
            getPublicURLs(currentCallback);
            break;
         case "https://api.voip.example/pr/publicintl/3/app/api/publicintl__GetSupportedLocalities":
            getSupportedLocalities(currentCallback);
            break;
         case "https://api.voip.example/pr/manageintl/3/app/api/manageintl__ClaimAccount":
            // params[0] must be a UserAccount, followed by three Strings, so at least four
            // elements are needed.
            if (params != null && params.length > 3 && params[0] instanceof UserAccount && params[1] instanceof String
                  && params[2] instanceof String && params[3] instanceof String) {
               claimAccount(currentCallback, (UserAccount) params[0], (String) params[1], (String) params[2], (String) params[3]);
            }
            break;
         case "https://api.voip.example/pr/manageintl/3/app/api/manageintl__SetPushNotificationToken":
            setPushToken(currentCallback);
            break;
         case "https://api.voip.example/pr/manageintl/3/app/api/manageintl__GetPartnerToken":
            if (params != null && params.length > 0 && params[0] instanceof PartnerTokenRequest) {
               getPartnerToken(currentCallback, (PartnerTokenRequest) params[0]);
            }
            break;
         case "https://api.voip.example/pr/publicintl/3/app/api/publicintl__GetServiceProducts":
            if (params != null && params.length > 0 && params[0] instanceof String) {
               getServiceProducts(currentCallback, (String)params[0]);
            }
            break;
         case "https://api.voip.example/pr/publicintl/3/app/api/publicintl__GetNewServiceProducts":
            if (params != null && params.length > 0 && params[0] instanceof String) {
               getNewServiceProducts(currentCallback, (String)params[0]);
            }
            break;
         case "https://api.voip.example/pr/manageintl/3/app/api/manageintl__ApplyReward":
            if (params != null && params.length > 0 && params[0] instanceof String) {
               applyReward(currentCallback, (String)params[0]);
            }
            break;
         case "https://api.voip.example/pr/manageintl/3/app/api/manageintl__CheckProductAvailability":
            if (params != null && params.length > 1 && params[0] instanceof String && params[1] instanceof String) {
               checkProductAvailability(currentCallback, (String)params[0], (String)params[1]);
            }
            break;
         case "https://api.voip.example/pr/billingintl/3/app/api/billingintl__AdYenPaymentSetup":
            // Setup takes an Integer first and then two Strings. Verify below takes three Strings,
            // so an Integer stored for verify fails its check.
            if (params != null && params.length > 2 && params[0] instanceof Integer
                  && params[1] instanceof String && params[2] instanceof String) {
               setupAdyenPayment(currentCallback, (Integer) params[0], (String)params[1], (String)params[2]);
            }
            break;
         case "https://api.voip.example/pr/billingintl/3/app/api/billingintl__AdYenPaymentVerify":
            if (params != null && params.length > 2 && params[0] instanceof String
                  && params[1] instanceof String && params[2] instanceof String) {
               verifyAdyenPayment(currentCallback, (String)params[0], (String)params[1], (String)params[2]);
            }
            break;
         // An unknown URL reaches default and does nothing. No call is made and the callback is
         // not invoked, so a stored request whose URL has no case here is dropped without any
         // error.
         default:
            break;
      }
   }

  /**
   * Creates an account without a PIN. This call has no retry and no pending-request bookkeeping,
   * and it is the only one here that passes an explicit timeout of 30000 to the sender. Error code
   * 2 always means an exception while preparing or sending, and 1 is used for every other failure.
   */
  public void createPinlessAccount(final ApiCallback callback, String userLanguage) {
    try {
      SignUpRequest request = new SignUpRequest(userLanguage);
      new RequestSender(new ResponseCallback() {
        @Override
        public void onSuccess(String genericResponse, String error) {
          EmptyResponse response = null;
          try {
            response = (new Gson()).fromJson(genericResponse, EmptyResponse.class);
          } catch (Exception e) {
            LogManager.getInstance().logWithCodeError(1, -1, getTag(), "createPinlessAccount - onSuccess", e);
          }
          logResponse(genericResponse, response);
          // A parse failure leaves the response null. With no transport error that case is
          // reported as "Server Error".
          if (error == null) {
            if (response != null && response.isSuccess()) {
              callback.onSuccess(response);
              storeUserEmail();
            } else {
              callback.onError(1, "Server Error");
            }
          } else {
            callback.onError(1, error);
          }
        }

        @Override
        public void onError(int errorcode, String message) {
          callback.onError(1, message);
        }
      }).sendRequestIfAllowed("https://api.calls.example/pr/manageintl/3/app/api/manageintl__CreatePinlessAccount",
        request.getParameters(com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
        request.getParameters((Object) com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
        "https://api.calls.example/pr/manageintl/3/app/api/manageintl__CreatePinlessAccount", 30000);
    } catch (Throwable e) {
      callback.onError(2, e.getMessage());
    }
  }


  /**
   * Sends the claim for the current account with a new username and password. The request is built
   * before the try, so an exception while building it reaches the caller instead of
   * callback.onError.
   */
  public void claimAccount(final ApiCallback callback,
                           final UserAccount userAccount,
                           final String newUsername,
                           final String newPassword,
                           String userLanguage) {
    RegisterRequest registerRequest = new RegisterRequest(userLanguage);
    registerRequest.setNew_username(newUsername);
    registerRequest.setNew_password(newPassword);
    if (userAccount != null) {
      registerRequest.setUsername(userAccount.getUsername());
      registerRequest.setFirst_name(userAccount.getFirst_name());
      registerRequest.setLast_name(userAccount.getLast_name());
      registerRequest.setEmail(userAccount.getEmail());
    }
    try {
      String url = "https://api.calls.example/pr/manageintl/3/app/api/manageintl__ClaimAccount";

      RequestSender sender = new RequestSender(new ResponseCallback() {
        @Override
        public void onSuccess(String genericResponse, String error) {
          LinkAccountResult response = null;
          try {
            response = (new Gson()).fromJson(genericResponse, LinkAccountResult.class);
          } catch (Exception e) {
            LogManager.getInstance().logWithCodeError(1, -1, getTag(), "claimAccount - onSuccess", e);
          }

          logResponse(genericResponse, response);
          if (response == null) {
            callback.onError(1, error);
          } else if (response.isSuccess()) {
            AnalyticsTracker.getInstance().refreshCustomer();
            // The new username is set before applyLoginResponse runs, so that call already sees
            // it.
            if (userAccount != null) {
              userAccount.setUsername(newUsername);
            }

            // When reporting the user to Crashlytics is disabled, the name is reset to "" so that
            // a name set earlier is not kept.
            if (com.ba.mobile.android.primo.account.AccountManager2.getInstance().isUserPropertiesAllowed()) {
              Crashlytics.setUserName(newUsername);
            } else {
              Crashlytics.setUserName("");
            }
            // The callback is told only after the login response has been applied. The push token
            // and stored email follow the callback.
            applyLoginResponse(response, userAccount);
            callback.onSuccess(response);
            AccountManager2.getInstance().setPushToken((ApiCallback) null);
            storeUserEmail();
          } else {
            callback.onError(1, error);
          }
          // Every server reply, whether success or failure, ends the bookkeeping for this
          // endpoint. Transport errors leave it to retryOnError.
          removeRequest("https://api.calls.example/pr/manageintl/3/app/api/manageintl__ClaimAccount");
        }

        @Override
        public void onError(int errorcode, String message) {
          if (!retryOnError(errorcode, "https://api.calls.example/pr/manageintl/3/app/api/manageintl__ClaimAccount")) {
            callback.onError(1, message);
          }
        }
      });

      boolean sent = sender.sendRequestIfAllowed("https://api.calls.example/pr/manageintl/3/app/api/manageintl__ClaimAccount",
        registerRequest.getParameters(com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
        registerRequest.getParameters((Object) com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
        url);

      // Only a request that was actually sent is recorded. The ApiRequest keeps every argument of
      // this call under the endpoint key that removeRequest and retryOnError use.
      if (sent) {
        ApiRequest apiRequest = new ApiRequest("https://api.calls.example/pr/manageintl/3/app/api/manageintl__ClaimAccount", callback, userAccount, newUsername, newPassword, userLanguage);
        addRequest(apiRequest);
      }
    } catch (Throwable e) {
      callback.onError(2, e.getMessage());
    }
  }

  /**
   * Asks whether a username is free. Uses the device language from PrimoApplication, not a
   * caller-supplied one.
   */
  public void checkUsernameAvailable(final ApiCallback callback, final String username) {
    try {
      UsernameRequest request = new UsernameRequest(username, PrimoApplication.getInstance().getLanguage());
      new RequestSender(new ResponseCallback() {
        @Override
        public void onSuccess(String genericResponse, String error) {
          NameAvailabilityResponse response = null;
          try {
            response = (new Gson()).fromJson(genericResponse, NameAvailabilityResponse.class);
          } catch (Exception e) {
            // When Gson cannot parse the reply, the response type's own parseJson is tried. The
            // response stays null only if both fail.
            try {
              response = (NameAvailabilityResponse) new NameAvailabilityResponse().parseJson(genericResponse);
            } catch (Exception e2) {
              LogManager.getInstance().logEntry(1, -1, "checkUsernameAvailable", genericResponse);
              callback.onError(1, "Server Error");
              response = null;
            }
          }
          logResponse(genericResponse, response);
          if (response == null) {
            callback.onError(1, error);
          } else if (error == null) {
            callback.onSuccess(response);
          } else if (!response.isAvailable()) {
            response.setMessage(error);
            callback.onSuccess(response);
          } else {
            callback.onError(1, error);
          }
        }

        @Override
        public void onError(int errorcode, String message) {
          if (!retryOnError(errorcode, "https://api.calls.example/pr/manageintl/3/app/api/manageintl__VerifyUsername")) {
            callback.onError(1, message);
          }
        }
      }).sendRequestIfAllowed("https://api.calls.example/pr/manageintl/3/app/api/manageintl__CheckUsernameAvailable",
        request.getParameters(com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
        request.getParameters((Object) com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
        "https://api.calls.example/pr/manageintl/3/app/api/manageintl__CheckUsernameAvailable");
    } catch (Throwable e) {
      e.printStackTrace();
      LogManager.getInstance().logEntry(1, -1, "checkUsernameAvailable", e.getLocalizedMessage());
      callback.onError(2, e.getMessage());
    }
  }

  /**
   * Checks a username against the server. It follows the same parse and error rules as
   * checkUsernameAvailable, with AC000 in place of the availability flag.
   */
  public void verifyUsername(final ApiCallback callback, final String username) {
    try {
      UsernameRequest request = new UsernameRequest(username, PrimoApplication.getInstance().getLanguage());
      new RequestSender(new ResponseCallback() {
        @Override
        public void onSuccess(String genericResponse, String error) {
          VerifyUsernameResponse response = null;
          try {
            response = (new Gson()).fromJson(genericResponse, VerifyUsernameResponse.class);
          } catch (Exception e) {
            try {
              response = (VerifyUsernameResponse) new VerifyUsernameResponse().parseJson(genericResponse);
            } catch (Exception e2) {
              LogManager.getInstance().logEntry(1, -1, "verifyUsername", genericResponse);
              callback.onError(1, "Server Error");
              response = null;
            }
          }
          logResponse(genericResponse, response);
          if (response == null) {
            callback.onError(1, error);
          } else if (error == null) {
            callback.onSuccess(response);
          } else if (response.hasAC000()) {
            response.setMessage(error);
            callback.onSuccess(response);
          } else {
            callback.onError(1, error);
          }
        }

        @Override
        public void onError(int errorcode, String message) {
          if (!retryOnError(errorcode, "https://api.calls.example/pr/manageintl/3/app/api/manageintl__VerifyUsername")) {
            callback.onError(1, message);
          }
        }
      }).sendRequestIfAllowed("https://api.calls.example/pr/manageintl/3/app/api/manageintl__VerifyUsername",
        request.getParameters(com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
        request.getParameters((Object) com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
        "https://api.calls.example/pr/manageintl/3/app/api/manageintl__VerifyUsername");
    } catch (Throwable e) {
      e.printStackTrace();
      LogManager.getInstance().logEntry(1, -1, "verifyUsername", e.getLocalizedMessage());
      callback.onError(2, e.getMessage());
    }
  }

  /**
   * Logs in with a stored profile. A null profile is rejected with code 1 and an empty message
   * before anything is sent.
   */
  public void loginPinlessAccount(final ApiCallback callback, final AccountProfile userProfile) {
    try {
      if (userProfile == null) {
        callback.onError(1, "");
        return;
      }

      String registrationId = GcmRegistrationManager.getInstance().getRegistrationId();
      // An empty registration id leaves the profile's stored id as it is. A null id would throw
      // here and end in the catch below with code 2.
      if (registrationId.length() != 0) {
        userProfile.setRegistration_id(registrationId);
        com.ba.mobile.android.primo.account.AccountManager2.getInstance().setResponse(userProfile);
      }

      String url = "https://api.calls.example/pr/manageintl/3/app/api/manageintl__LoginPinlessAccount";
      RequestSender sender = new RequestSender(new ResponseCallback() {
        @Override
        public void onSuccess(String genericResponse, String error) {
          LinkAccountResponse response = null;
          try {
            response = (new Gson()).fromJson(genericResponse, LinkAccountResponse.class);
          } catch (Exception e) {
            try {
              response = (LinkAccountResponse) new LinkAccountResponse().parseJson(genericResponse);
            } catch (Exception e2) {
              LogManager.getInstance().logEntry(1, -1, "login", genericResponse);
              callback.onError(1, "Server Error");
              response = null;
            }
          }

          logResponse(genericResponse, response);
          if (response == null) {
            callback.onError(1, error);
          } else if (response.hasAC0002()) {
            response.setSuccess(true);
            response.setMessage(error);
            callback.onSuccess(response);
          } else if (response.isSuccess()) {
            UserAccount oldUserAccount = userProfile.getUser();
            com.ba.mobile.android.primo.account.AccountManager2.getInstance().setResponse(userProfile);

            if (response.getUsername() != null && !response.getUsername().isEmpty()) {
              oldUserAccount.setUsername(response.getUsername());
              if (com.ba.mobile.android.primo.account.AccountManager2.getInstance().isUserPropertiesAllowed()) {
                Crashlytics.setUserName(response.getUsername());
              } else {
                Crashlytics.setUserName("");
              }
            }

            applyLoginResponse(response, oldUserAccount);
            AnalyticsTracker.getInstance().refreshCustomer();
            AnalyticsTracker.getInstance().trackLogin();
            EventTracker.getInstance().trackSignIn((String) null);
            callback.onSuccess(response);
            AccountManager2.getInstance().setPushToken((ApiCallback) null);
          } else {
            callback.onError(1, error);
          }
          // The password is cleared after every reply, including failures and AC0002.
          userProfile.setPassword(null);
          removeRequest("https://api.calls.example/pr/manageintl/3/app/api/manageintl__LoginPinlessAccount");
        }

        @Override
        public void onError(int errorcode, String message) {
          // The password is cleared only when retryOnError declines, so the profile still holds it
          // while the request is retried. The success path clears it after every outcome.
          if (!retryOnError(errorcode, "https://api.calls.example/pr/manageintl/3/app/api/manageintl__LoginPinlessAccount")) {
            callback.onError(1, message);
            userProfile.setPassword(null);
          }
        }
      });
      boolean sent = sender.sendRequestIfAllowed("https://api.calls.example/pr/manageintl/3/app/api/manageintl__LoginPinlessAccount",
        new LoginRequest().getParameters(userProfile), new LoginRequest().getParameters((Object) userProfile), url);
      if (sent) {
        ApiRequest apiRequest = new ApiRequest("https://api.calls.example/pr/manageintl/3/app/api/manageintl__LoginPinlessAccount", callback, userProfile);
        addRequest(apiRequest);
      }
    } catch (Throwable e) {
      e.printStackTrace();
      LogManager.getInstance().logEntry(1, -1, "login", e.getLocalizedMessage());
      callback.onError(2, e.getMessage());
      if (userProfile != null) {
        userProfile.setPassword(null);
      }
    }
  }


  /**
   * Logs in or signs up through Facebook. The request and retry key are the shared social endpoint
   * without a suffix.
   */
  public void loginFacebook(final ApiCallback callback, final LoginResult loginResult) {
    try {
      // The null test comes first, so getAccessToken is never called on a null result. An expired
      // token is rejected before any request with code 1 and an empty message.
      if (loginResult == null || loginResult.getAccessToken().isExpired()) {
        callback.onError(1, "");
        return;
      }


      SocialLoginRequest2 loginRequest =
        new SocialLoginRequest2(SocialProvider.facebook);
      RequestSender sender = new RequestSender(new ResponseCallback() {
        @Override
        public void onSuccess(String genericResponse, String error) {
          LinkAccountResponse response = null;
          try {
            response = (new Gson()).fromJson(genericResponse, LinkAccountResponse.class);
          } catch (Exception e) {
            try {
              response = (LinkAccountResponse) new LinkAccountResponse().parseJson(genericResponse);
            } catch (Exception e2) {
              LogManager.getInstance().logEntry(1, -1, "login", genericResponse);
              callback.onError(1, "Server Error");
              response = null;
            }
          }
          logResponse(genericResponse, response);
          // The profile is read when the reply arrives, not when the request was sent, so any
          // change made in between is what gets saved.
          AccountProfile userProfile = com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse();
          if (response == null) {
            callback.onError(1, error);
          } else if (response.hasAC0002()) {
            response.setSuccess(true);
            response.setMessage(error);
            callback.onSuccess(response);
          } else if (response.isSuccess()) {
            AnalyticsTracker.getInstance().refreshCustomer();
            UserAccount oldUserAccount = userProfile.getUser();
            com.ba.mobile.android.primo.account.AccountManager2.getInstance().setResponse(userProfile);
            if (response.getUsername() != null && !response.getUsername().isEmpty()) {
              oldUserAccount.setUsername(response.getUsername());
              if (com.ba.mobile.android.primo.account.AccountManager2.getInstance().isUserPropertiesAllowed()) {
                Crashlytics.setUserName(response.getUsername());
              } else {
                Crashlytics.setUserName("");
              }
            }
            applyLoginResponse(response, oldUserAccount);
            // Sign-up is tracked before login, so a first Facebook login records both events.
            if (response.isIs_signup()) {
              AnalyticsTracker.getInstance().trackSocialSignUp("Facebook");
              EventTracker.getInstance().trackSignUp("Facebook");
            }
            AnalyticsTracker.getInstance().trackLogin();
            EventTracker.getInstance().trackSignIn("Facebook");
            callback.onSuccess(response);
            AccountManager2.getInstance().setPushToken((ApiCallback) null);
          } else {
            callback.onError(1, error);
          }
          userProfile.setPassword(null);
          removeRequest("https://api.calls.example/pr/manageintl/3/app/api/manageintl__CreateAndLoginSocialAccount");
        }

        @Override
        public void onError(int errorcode, String message) {
          // Unlike the pinless login, the password here is cleared whether or not the request is
          // retried.
          if (!retryOnError(errorcode, "https://api.calls.example/pr/manageintl/3/app/api/manageintl__CreateAndLoginSocialAccount")) {
            callback.onError(1, message);
          }
          com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse().setPassword(null);
        }
      });
      boolean sent = sender.sendRequestIfAllowed("https://api.calls.example/pr/manageintl/3/app/api/manageintl__CreateAndLoginSocialAccount",
        loginRequest.getParameters(loginResult, com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse(), null),
        loginRequest.getParameters(loginResult, (Object) com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse(), (GoogleSignInAccount) null),
        "https://api.calls.example/pr/manageintl/3/app/api/manageintl__CreateAndLoginSocialAccount");
      if (sent) {
        ApiRequest apiRequest = new ApiRequest("https://api.calls.example/pr/manageintl/3/app/api/manageintl__CreateAndLoginSocialAccount", callback, loginResult);
        addRequest(apiRequest);
      }
    } catch (Throwable e) {
      e.printStackTrace();
      LogManager.getInstance().logEntry(1, -1, "loginFacebook", e.getLocalizedMessage());
      callback.onError(2, e.getMessage());
      // A failure before or during sending clears the password on the profile currently held by
      // ProfileManager.
      com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse().setPassword(null);
    }
  }

  /**
   * Logs in or signs up through Google. It is sent to the same endpoint as Facebook with the
   * Google account in place of the Facebook result.
   */
  public void loginGoogle(final ApiCallback callback, final GoogleSignInAccount googleAccount) {
    try {
      if (googleAccount == null) {
        callback.onError(1, "");
        return;
      }

      SocialLoginRequest2 loginRequest =
        new SocialLoginRequest2(SocialProvider.google);
      RequestSender sender = new RequestSender(new ResponseCallback() {
        @Override
        public void onSuccess(String genericResponse, String error) {
          LinkAccountResponse response = null;
          try {
            response = (new Gson()).fromJson(genericResponse, LinkAccountResponse.class);
          } catch (Exception e) {
            try {
              response = (LinkAccountResponse) new LinkAccountResponse().parseJson(genericResponse);
            } catch (Exception e2) {
              LogManager.getInstance().logEntry(1, -1, "loginGoogle", genericResponse);
              callback.onError(1, "Server Error");
              response = null;
            }
          }
          logResponse(genericResponse, response);
          AccountProfile userProfile = com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse();
          if (response == null) {
            callback.onError(1, error);
          } else if (response.hasAC0002()) {
            response.setSuccess(true);
            response.setMessage(error);
            callback.onSuccess(response);
          } else if (response.isSuccess()) {
            AnalyticsTracker.getInstance().refreshCustomer();
            UserAccount oldUserAccount = userProfile.getUser();
            com.ba.mobile.android.primo.account.AccountManager2.getInstance().setResponse(userProfile);
            if (response.getUsername() != null && !response.getUsername().isEmpty()) {
              oldUserAccount.setUsername(response.getUsername());
              if (com.ba.mobile.android.primo.account.AccountManager2.getInstance().isUserPropertiesAllowed()) {
                Crashlytics.setUserName(response.getUsername());
              } else {
                Crashlytics.setUserName("");
              }
            }
            applyLoginResponse(response, oldUserAccount);
            // A first Google login records a sign-up and then a login, both labelled "G+".
            if (response.isIs_signup()) {
              AnalyticsTracker.getInstance().trackSocialSignUp("G+");
              EventTracker.getInstance().trackSignUp("G+");
            }
            AnalyticsTracker.getInstance().trackLogin();
            EventTracker.getInstance().trackSignIn("G+");
            callback.onSuccess(response);
            AccountManager2.getInstance().setPushToken((ApiCallback) null);
          } else {
            callback.onError(1, error);
          }
          userProfile.setPassword(null);
          removeRequest("https://api.calls.example/pr/manageintl/3/app/api/manageintl__CreateAndLoginSocialAccountgoogle");
        }

        @Override
        public void onError(int errorcode, String message) {
          if (!retryOnError(errorcode, "https://api.calls.example/pr/manageintl/3/app/api/manageintl__CreateAndLoginSocialAccountgoogle")) {
            callback.onError(1, message);
          }
          com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse().setPassword(null);
        }
      });
      boolean sent = sender.sendRequestIfAllowed("https://api.calls.example/pr/manageintl/3/app/api/manageintl__CreateAndLoginSocialAccount",
        loginRequest.getParameters(null, com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse(), googleAccount),
        loginRequest.getParameters((LoginResult) null, (Object) com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse(), googleAccount),
        "https://api.calls.example/pr/manageintl/3/app/api/manageintl__CreateAndLoginSocialAccount");
      if (sent) {
        // The bookkeeping key adds a "google" suffix to the endpoint the request is actually
        // posted to. This keeps it apart from the Facebook login entry, which posts to the same
        // endpoint. The callbacks above use the same suffixed key for removeRequest and
        // retryOnError, so all three must change together.
        ApiRequest apiRequest = new ApiRequest("https://api.calls.example/pr/manageintl/3/app/api/manageintl__CreateAndLoginSocialAccountgoogle", callback, googleAccount);
        addRequest(apiRequest);
      }
    } catch (Throwable e) {
      e.printStackTrace();
      LogManager.getInstance().logEntry(1, -1, "loginGoogle", e.getLocalizedMessage());
      callback.onError(2, e.getMessage());
      com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse().setPassword(null);
    }
  }


/*
 * Entry point for account calls. Each call wraps one endpoint in a RequestSender, tracks it by a
 * string key while it is in flight, and reports through the ApiCallback. Error code 1 marks a
 * failed or rejected request. Code 2 marks an exception thrown while building or sending it.
 */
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

            final SocialLoginRequest2 request =
                    new SocialLoginRequest2(SocialProvider.google, true);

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
                    AccountProfile accountProfile = com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse();
                    if (apiResponse != null && apiResponse.isSuccess()) {
                        UserAccount userAccount = accountProfile.getUser();
                        // accountProfile is the object just read from the data manager. Writing it
                        // back keeps the stored profile and the user edited below the same
                        // instance.
                        com.ba.mobile.android.primo.account.AccountManager2.getInstance().setResponse(accountProfile);
                        // A missing or empty username leaves the stored username unchanged.
                        if (apiResponse.getUsername() != null
                                && !apiResponse.getUsername().isEmpty()) {
                            userAccount.setUsername(apiResponse.getUsername());
                            // Crashlytics gets the username only when user properties are allowed.
                            // Otherwise it is set to an empty string, replacing any username set
                            // earlier.
                            if (com.ba.mobile.android.primo.account.AccountManager2.getInstance().isUserPropertiesAllowed()) {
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
                    com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse().setPassword(null);
                }
            });

            // The two getParameters calls differ only in their casts, which select different
            // overloads; both results go to the sender.
            boolean success = sender.sendRequestIfConnected(
                    "https://api.service.example/pr/manageintl/3/app/api/manageintl__CreateAndLoginSocialAccount",
                    request.getParameters(null,
                            com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse(), account),
                    request.getParameters((LoginResult) null,
                            (Object) com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse(), account),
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
            com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse().setPassword(null);
        }
    }

    /**
     * Same flow as linkGoogle, for Facebook. Its tracking key ends in "link", not "linkFacebook".
     */
    public void linkFacebook(final ApiCallback callback, LoginResult loginResult) {
        try {
            // Fails with code 1 and sends nothing when loginResult is null or its access token is expired.
            if (loginResult == null || loginResult.getAccessToken().isExpired()) {
                callback.onError(1, "");
                return;
            }

            SocialLoginRequest2 request =
                    new SocialLoginRequest2(SocialProvider.facebook, true);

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
                    AccountProfile accountProfile = com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse();
                    if (apiResponse != null && apiResponse.isSuccess()) {
                        UserAccount userAccount = accountProfile.getUser();
                        com.ba.mobile.android.primo.account.AccountManager2.getInstance().setResponse(accountProfile);
                        if (apiResponse.getUsername() != null
                                && !apiResponse.getUsername().isEmpty()) {
                            userAccount.setUsername(apiResponse.getUsername());
                            if (com.ba.mobile.android.primo.account.AccountManager2.getInstance().isUserPropertiesAllowed()) {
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
                    com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse().setPassword(null);
                }
            });

            boolean success = sender.sendRequestIfConnected(
                    "https://api.service.example/pr/manageintl/3/app/api/manageintl__CreateAndLoginSocialAccount",
                    request.getParameters(loginResult,
                            com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse(), null),
                    request.getParameters(loginResult,
                            (Object) com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse(), (GoogleSignInAccount) null),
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
            com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse().setPassword(null);
        }
    }

    /**
     * Unlinks the given provider. This method uses the plain ApiResponse with no parseJson
     * fallback, and a success does not change the stored profile.
     */
    public void unlinkSocialAccount(final ApiCallback callback, SocialProvider provider) {
        try {
            SocialLoginRequest request =
                    new SocialLoginRequest(provider);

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
                    request.getParameters(com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
                    request.getParameters((Object) com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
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
            com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse().setPassword(null);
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
                            SessionManager.getInstance().saveRefreshToken(apiResponse.getRefresh_token());
                            authSetup = true;
                        }

                        // The user identifier, gateway values and refresh delay are applied on any
                        // success response, even when the tokens were not saved.
                        if (apiResponse.getUser_identifier() != null) {
                            UserPreferences.getInstance().setUserIdentifier(apiResponse.getUser_identifier());
                        }
                        if (apiResponse.getGateway_host() != null) {
                            com.ba.mobile.android.primo.account.AccountManager2.getInstance().setSipGatewayHost(apiResponse.getGateway_host(), true);
                        }
                        if (apiResponse.getGateway_token() != null) {
                            com.ba.mobile.android.primo.account.AccountManager2.getInstance().setSipGatewayToken(apiResponse.getGateway_token());
                        }
                        com.ba.mobile.android.primo.account.AccountManager2.getInstance().setRefreshDelay(apiResponse.getToken_ttl());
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
                    request.getParameters(com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
                    request.getParameters((Object) com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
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
                    com.ba.mobile.android.primo.account.AccountManager2.clearInstance();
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
                    com.ba.mobile.android.primo.account.AccountManager2.clearInstance();
                    callback.onError(1, response);
                }
            });
            sender.sendRequestIfAllowed(
                    "https://api.service.example/pr/manageintl/3/app/api/manageintl__LogoutPinlessAccount",
                    new LogoutRequest(loginToken)
                    .getParameters(com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
                    new LogoutRequest(loginToken)
                    .getParameters((Object) com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
                    "https://api.service.example/pr/manageintl/3/app/api/manageintl__LogoutPinlessAccount");
        } catch (Throwable e) {
            SessionManager.clearSession();
            com.ba.mobile.android.primo.account.AccountManager2.clearInstance();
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
                            apiResponse.getAccountInfoFromRespond(com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse());
                            com.ba.mobile.android.primo.account.AccountManager2.getInstance().setDid2(apiResponse.getDirect_dial_in());
                            com.ba.mobile.android.primo.account.AccountManager2.getInstance().setVoiceMailInfo2(apiResponse.getYoumail_info());
                            com.ba.mobile.android.primo.account.AccountManager2.getInstance().setNoAdsInfo2(apiResponse.getNoad_info());

                            // The local avatar path is used only when that file exists.
                            if (ImageManager.getAvatarPath(context) != null) {
                                final File imageFile = new File(ImageManager.getAvatarPath(context));
                                if (imageFile.exists()) {
                                    com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse().getUser()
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
                                        if (com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse() != null &&
                                                com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse().getUser() != null) {
                                            com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse().getUser()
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
                    new PinlessAccountInfoRequest().getParameters(com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
                    new PinlessAccountInfoRequest().getParameters((Object) com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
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
                    new PushTokenRequest().getParameters(com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
                    new PushTokenRequest().getParameters((Object) com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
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


/*
 * Sends account API calls. Each call builds a RequestSender with its own reply handler and records
 * the request once the sender reports it as sent. The record is removed by URL when a reply passes
 * the server-error check. Callback error codes: 1 for a failed or unsuccessful reply, 2 for an
 * exception while building or sending, and 3 when a verify-number request could not be sent.
 */
    /**
     * Applies a reward code. The callback may be null here, while every other method in this class
     * calls it without a check. On success it also stores voicemail data when present and
     * broadcasts a user-data reload.
     */
    public void applyReward(final ApiCallback callback, final String code) {
        try {
            final RewardRequest request = new RewardRequest(code);
            RequestSender sender = new RequestSender(new ResponseCallback() {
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
                            com.ba.mobile.android.primo.account.AccountManager2.getInstance().setVoiceMailInfo2(response.getYou_mail());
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
            if (sender.sendRequestIfConnected("https://api.voip.example/pr/manageintl/3/app/api/manageintl__ApplyReward",
                    request.getParameters(com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
                    request.getParameters((Object) com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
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
            RequestSender sender = new RequestSender(new ResponseCallback() {
                @Override
                public void onSuccess(String responseString, String url) {

                    VerifyEmailResponse response = null;

                    try {
                        response = new Gson().fromJson(responseString, VerifyEmailResponse.class);
                    } catch (Exception e) {
                        LogManager.getInstance().logWithError(1, getTag(), "verifyEmail:Gson().fromJson", e);
                    }

                    if (checkServerError(responseString, response))
                        return;

                    removeRequest("https://api.voip.example/pr/manageintl/3/app/api/manageintl__VerifyEmailAddress");

                    // Success needs both a parsed body and isSuccess. A null body from an empty
                    // or malformed reply falls to code 1.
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
            if (sender.sendRequestIfConnected("https://api.voip.example/pr/manageintl/3/app/api/manageintl__VerifyEmailAddress",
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
            final PinRequest request = new PinRequest(msisdn_callerid);
            RequestSender sender = new RequestSender(new ResponseCallback() {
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
            if (sender.sendRequestIfConnected("https://api.voip.example/pr/manageintl/3/app/api/manageintl__VerifyMSISDN",
                    request.getParameters(com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
                    request.getParameters((Object) com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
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
            final DigitsLoginRequest request = new DigitsLoginRequest(msisdn, digits_token);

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
            RequestSender sender = new RequestSender(digitsCallback);
            boolean isSent;
            // a logged-out user goes through the create-account parameters
            if (com.ba.mobile.android.primo.account.AccountManager2.getInstance().isLoggedIn()) {
                isSent = sender.sendRequestIfConnected("https://api.voip.example/pr/manageintl/3/app/api/manageintl__VerifyDigitsMSISDN",
                        request.getParameters(com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
                        request.getParameters((Object) com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
                        "https://api.voip.example/pr/manageintl/3/app/api/manageintl__VerifyDigitsMSISDN",
                        retryOnFailure);
            } else {
                // This path passes no retry flag. A false return from sendRequestIfAllowed is
                // handled below like a false return from the logged-in branch.
                isSent = sender.sendRequestIfAllowed("https://api.voip.example/pr/manageintl/3/app/api/manageintl__VerifyDigitsMSISDN",
                        request.getCreateAccountParameters(),
                        request.getCreateAccountJson(),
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
            final InitiateMsisdnRequest request = new InitiateMsisdnRequest(msisdn, phoneNumber);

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
            RequestSender sender = new RequestSender(initiateCallback);
            boolean isSent;
            // Same split as verifyDigitsMsisdn: session parameters with the retry flag when logged
            // in, otherwise create-account parameters without it.
            if (com.ba.mobile.android.primo.account.AccountManager2.getInstance().isLoggedIn()) {
                isSent = sender.sendRequestIfConnected("https://api.voip.example/pr/manageintl/3/app/api/manageintl__InitiateMSISDNVerification",
                        request.getParameters(com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
                        request.getParameters((Object) com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
                        "https://api.voip.example/pr/manageintl/3/app/api/manageintl__InitiateMSISDNVerification",
                        retryOnFailure);
            } else {
                isSent = sender.sendRequestIfAllowed("https://api.voip.example/pr/manageintl/3/app/api/manageintl__InitiateMSISDNVerification",
                        request.getCreateAccountParameters(),
                        request.getCreateAccountJson(),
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
            RequestSender sender = new RequestSender(new ResponseCallback() {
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
                            UserAccount ua = com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse().getUser();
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
                                com.ba.mobile.android.primo.account.AccountManager2.getInstance().setPpsToken(response.getPps_token());
                            }
                            if (response.getGateway_host() != null) {
                                com.ba.mobile.android.primo.account.AccountManager2.getInstance().setSipGatewayHost(response.getGateway_host(), true);
                            }
                            if (response.getGateway_token() != null) {
                                com.ba.mobile.android.primo.account.AccountManager2.getInstance().setSipGatewayToken(response.getGateway_token());
                            }
                            // The refresh delay is set on every successful reply, whatever
                            // token_ttl holds.
                            com.ba.mobile.android.primo.account.AccountManager2.getInstance().setRefreshDelay(response.getToken_ttl());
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
            if (sender.sendRequestIfConnected("https://api.voip.example/pr/manageintl/3/app/api/manageintl__GetSIPAccount",
                    new SipAccountRequest().getParameters(com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
                    new SipAccountRequest().getParameters((Object) com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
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
            RequestSender sender = new RequestSender(new ResponseCallback() {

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
            if (sender.sendRequestIfAllowed("https://api.voip.example/pr/manageintl/3/app/api/manageintl__ResetPinlessAccountPassword",
                    req.getParameters(com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
                    req.getParameters((Object) com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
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


            RequestSender sender = new RequestSender(new ResponseCallback() {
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
            if (sender.sendRequestIfConnected("https://api.voip.example/pr/manageintl/3/app/api/manageintl__SetPinlessAccountFields", params,
                    new UpdateProfileRequest().getParameters((Object) com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
                    "https://api.voip.example/pr/manageintl/3/app/api/manageintl__SetPinlessAccountFields",
                    retryOnFailure))
                addRequest(new ApiRequest("https://api.voip.example/pr/manageintl/3/app/api/manageintl__SetPinlessAccountFields", callback));

        } catch (Throwable e) {
            e.printStackTrace();
            LogManager.getInstance().logEntry(1, -1, "setPinlessAccountFields", e.getLocalizedMessage());
            callback.onError(2, e.getMessage());
        }

    }


/*
 * Sends single-field updates of the pinless account to one endpoint. Each method appends its own
 * suffix to the endpoint to form the key under which the pending request is stored and later
 * removed. Two updates of the same field in flight at once therefore share a key.
 */
    /**
     * Sends the profile's fields with the "update" key. If the profile's msisdn is null,
     * new_msisdn is not set on the request.
     */
    public void updatePinlessAccount(final ApiCallback callback, AccountProfile profileFields)
    {
        try
        {
            // The same endpoint is used by every method here. Only the key suffix tells the field
            // updates apart.
            final String requestUrl = "https://api.voip.example/pr/manageintl/3/app/api/manageintl__SetPinlessAccountFields";
            final String retryKey;

            UpdateProfileRequest updatePinlessRequest = new UpdateProfileRequest();
            if (profileFields.getMsisdn() != null)
            {
                updatePinlessRequest.setNew_msisdn(profileFields.getMsisdn());
            }

            // key under which the request is kept for a later retry
            retryKey = requestUrl + "update";

            ResponseCallback responseCallback = new ResponseCallback()
            {
                @Override
                public void onSuccess(String ba_async_id, String response)
                {
                    PinlessFieldsResponse pinlessFieldsResponse = null;
                    try
                    {
                        pinlessFieldsResponse = new Gson().fromJson(ba_async_id, PinlessFieldsResponse.class);
                    }
                    catch (Exception e)
                    {
                        LogManager.getInstance().logWithError(3, AccountManager2.getTag(), "updatePinlessAccount:Gson().fromJson", e);
                    }

                    // When checkServerError returns true, this response neither removes the stored
                    // request nor notifies the caller.
                    if (!checkServerError(ba_async_id, pinlessFieldsResponse))
                    {
                        // The stored request is removed before the caller is told. A new update of
                        // the same field started from inside the callback is therefore added after
                        // this removal and is not affected by it.
                        removeRequest(retryKey);

                        // A null parse result is treated like an unsuccessful one. The caller gets
                        // code 1 with the raw response.
                        if (pinlessFieldsResponse != null && pinlessFieldsResponse.isSuccess())
                        {
                            callback.onSuccess(pinlessFieldsResponse);
                        }
                        else
                        {
                            callback.onError(1, response);
                        }
                    }
                }

                @Override
                public void onError(int retriesRemaining, String response)
                {
                    // The caller is told only when retryOnError returns false. While a retry is in
                    // progress, no error reaches the callback.
                    if (!retryOnError(retriesRemaining, retryKey))
                    {
                        callback.onError(1, response);
                    }
                }
            };

            RequestSender requestSender = new RequestSender(responseCallback);
            // The second argument uses the AccountProfile overload of getParameters. The cast to
            // Object picks the other overload at compile time, so removing the cast would send the
            // same map twice.
            if (requestSender.sendRequestIfConnected(requestUrl, updatePinlessRequest.getParameters(profileFields),
                    updatePinlessRequest.getParameters((Object) profileFields), requestUrl, retryOnFailure))
            {
                // A record is kept only when sendRequestIfConnected returns true. When it returns
                // false, nothing is stored and this method reports nothing to the callback.
                ApiRequest apiRequest = new ApiRequest(retryKey, callback, profileFields);
                addRequest(apiRequest);
            }

        }
        catch (Throwable e)
        {
            e.printStackTrace();
            LogManager.getInstance().logEntry(1, -1, "updatePinlessAccount", e.getLocalizedMessage());
            // The message passed on can be null, because getMessage may return null.
            callback.onError(2, e.getMessage());
        }

    }


    /**
     * Builds the name update against the cached profile. Only names that pass the checks below are
     * set; the other name field stays unset.
     */
    public void updatePinlessAccountFirstLastName(final ApiCallback callback, String firstName, String lastName)
    {
        final String requestUrl = "https://api.voip.example/pr/manageintl/3/app/api/manageintl__SetPinlessAccountFields";
        final String retryKey;

        NameFields nameFields = new NameFields();

        // The profile and its user must be non-null. These lines run outside the try, so a
        // NullPointerException here reaches the caller instead of callback.onError.
        AccountProfile profile = com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse();
        // Five rules apply: the name must not be null, must not be empty, and must be at least 2
        // characters after trimming. It must also differ from the stored name when case is
        // ignored. For example, " A" is skipped (length 1 after trimming) and "ann" is skipped
        // when "Ann" is stored. The untrimmed string is what gets set.
        if (firstName != null && !firstName.equalsIgnoreCase("") && firstName.trim().length() >= 2 && !firstName.equalsIgnoreCase(profile.getUser().getFirst_name()))
        {
            nameFields.setFirst_name(firstName);
        }
        if (lastName != null && !lastName.equalsIgnoreCase("") && lastName.trim().length() >= 2 && !lastName.equalsIgnoreCase(profile.getUser().getLast_name()))
        {
            nameFields.setLast_name(lastName);
        }

        try
        {
            // The "name" key is shared by first- and last-name changes.
            retryKey = requestUrl + "name";
            ResponseCallback responseCallback = new ResponseCallback()
            {
                @Override
                public void onSuccess(String ba_async_id, String response)
                {

                    PinlessFieldsResponse pinlessFieldsResponse = null;
                    try
                    {
                        pinlessFieldsResponse = new Gson().fromJson(ba_async_id, PinlessFieldsResponse.class);
                    }
                    catch (Exception e)
                    {
                        LogManager.getInstance().logWithError(1, AccountManager2.getTag(), "updatePinlessAccountFirstLastName:Gson().fromJson", e);
                    }

                    if (!checkServerError(ba_async_id, pinlessFieldsResponse))
                    {
                        removeRequest(retryKey);

                        if (pinlessFieldsResponse != null && pinlessFieldsResponse.isSuccess())
                        {
                            callback.onSuccess(pinlessFieldsResponse);
                        }
                        else
                        {
                            callback.onError(1, response);
                        }
                    }

                }

                @Override
                public void onError(int retriesRemaining, String response)
                {
                    if (!retryOnError(retriesRemaining, retryKey))
                    {
                        callback.onError(1, response);
                    }
                }
            };

            RequestSender requestSender = new RequestSender(responseCallback);
            if (requestSender.sendRequestIfConnected(requestUrl,
                    nameFields.getParameters(profile),
                    nameFields.getParameters((Object) profile),
                    requestUrl,
                    retryOnFailure))
            {
                // The record keeps the raw arguments, including names that the checks above left
                // out of the request.
                ApiRequest apiRequest = new ApiRequest(retryKey, callback, firstName, lastName);
                addRequest(apiRequest);
            }

        }
        catch (Throwable e)
        {
            e.printStackTrace();
            LogManager.getInstance().logEntry(1, -1, "updatePinlessAccountChangeName", e.getLocalizedMessage());
            callback.onError(2, e.getMessage());
        }

    }

    /**
     * Sends the voicemail forwarding flag with the "forwardToEmail" key. The flag is always set,
     * including when it is false.
     */
    public void updatePinlessAccountForwardToEmail(final ApiCallback callback, final boolean forwardThisVoicemailToEmail)
    {
        final String requestUrl = "https://api.voip.example/pr/manageintl/3/app/api/manageintl__SetPinlessAccountFields";
        final String retryKey;
        ForwardToEmailFields forwardToEmailFields = new ForwardToEmailFields();
        forwardToEmailFields.setVm_email_fwd(forwardThisVoicemailToEmail);

        try
        {
            retryKey = requestUrl + "forwardToEmail";
            ResponseCallback responseCallback = new ResponseCallback()
            {
                @Override
                public void onSuccess(String ba_async_id, String response)
                {

                    PinlessFieldsResponse pinlessFieldsResponse = null;
                    try
                    {
                        pinlessFieldsResponse = new Gson().fromJson(ba_async_id, PinlessFieldsResponse.class);
                    }
                    catch (Exception e)
                    {
                        LogManager.getInstance().logWithError(1, AccountManager2.getTag(), "updatePinlessAccountForwardToEmail:Gson().fromJson", e);
                    }

                    if (!checkServerError(ba_async_id, pinlessFieldsResponse))
                    {
                        removeRequest(retryKey);

                        if (pinlessFieldsResponse != null && pinlessFieldsResponse.isSuccess())
                        {
                            callback.onSuccess(pinlessFieldsResponse);
                        }
                        else
                        {
                            callback.onError(1, response);
                        }
                    }

                }

                @Override
                public void onError(int retriesRemaining, String response)
                {
                    if (!retryOnError(retriesRemaining, retryKey))
                    {
                        callback.onError(1, response);
                    }
                }
            };

            RequestSender requestSender = new RequestSender(responseCallback);
            // The profile is fetched twice here, once for each overload of getParameters.
            if (requestSender.sendRequestIfConnected(requestUrl,
                    forwardToEmailFields.getParameters(com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
                    forwardToEmailFields.getParameters((Object) com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
                    requestUrl,
                    retryOnFailure))
            {
                // The flag is boxed before it is stored in the record.
                ApiRequest apiRequest = new ApiRequest(retryKey, callback, Boolean.valueOf(forwardThisVoicemailToEmail));
                addRequest(apiRequest);
            }

        }
        catch (Throwable e)
        {
            e.printStackTrace();
            LogManager.getInstance().logEntry(1, -1, "updatePinlessAccountForwardToEmail", e.getLocalizedMessage());
            callback.onError(2, e.getMessage());
        }

    }

    /**
     * Sends an email change with the "email" key.
     */
    public void updatePinlessAccountEmail(final ApiCallback callback, String email)
    {
        final String requestUrl = "https://api.voip.example/pr/manageintl/3/app/api/manageintl__SetPinlessAccountFields";
        final String retryKey;

        EmailFields emailFields = new EmailFields();

        // The email is set only when it is non-null and differs from the stored one when case is
        // ignored. A null email skips the profile lookup. A non-null email needs a non-null
        // profile and user, and because this runs outside the try, a NullPointerException here
        // reaches the caller.
        if (email != null && !email.equalsIgnoreCase(com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse().getUser().getEmail()))
        {
            emailFields.setEmail(email);
        }

        try
        {
            retryKey = requestUrl + "email";
            ResponseCallback responseCallback = new ResponseCallback()
            {
                @Override
                public void onSuccess(String ba_async_id, String response)
                {

                    PinlessFieldsResponse pinlessFieldsResponse = null;
                    try
                    {
                        pinlessFieldsResponse = new Gson().fromJson(ba_async_id, PinlessFieldsResponse.class);
                    }
                    catch (Exception e)
                    {
                        LogManager.getInstance().logWithError(3, AccountManager2.getTag(), "updatePinlessAccountEmail:Gson().fromJson", e);
                    }

                    if (!checkServerError(ba_async_id, pinlessFieldsResponse))
                    {
                        removeRequest(retryKey);
                        if (pinlessFieldsResponse != null && pinlessFieldsResponse.isSuccess())
                        {
                            callback.onSuccess(pinlessFieldsResponse);
                        }
                        else
                        {
                            callback.onError(1, response);
                        }
                    }

                }

                @Override
                public void onError(int retriesRemaining, String response)
                {
                    if (!retryOnError(retriesRemaining, retryKey))
                    {
                        callback.onError(1, response);
                    }
                }
            };

            RequestSender requestSender = new RequestSender(responseCallback);
            if (requestSender.sendRequestIfConnected(requestUrl,
                    emailFields.getParameters(com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
                    emailFields.getParameters((Object) com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
                    requestUrl,
                    retryOnFailure))
            {
                ApiRequest apiRequest = new ApiRequest(retryKey, callback, email);
                addRequest(apiRequest);
            }

        }
        catch (Throwable e)
        {
            e.printStackTrace();
            LogManager.getInstance().logEntry(1, -1, "updatePinlessAccountChangeEmail", e.getLocalizedMessage());
            callback.onError(2, e.getMessage());
        }

    }

    /**
     * Sends a gender change with the "gender" key. The value goes to GenderFields unchecked, so
     * null and empty strings are passed through.
     */
    public void updatePinlessAccountGender(final ApiCallback callback, String gender)
    {

        final String requestUrl = "https://api.voip.example/pr/manageintl/3/app/api/manageintl__SetPinlessAccountFields";
        final String retryKey;

        // Unlike the name and email updates, nothing here compares the value with the stored
        // profile.
        GenderFields genderFields = new GenderFields(gender);

        try
        {
            retryKey = requestUrl + "gender";
            ResponseCallback responseCallback = new ResponseCallback()
            {
                @Override
                public void onSuccess(String ba_async_id, String response)
                {

                    PinlessFieldsResponse pinlessFieldsResponse = null;
                    try
                    {
                        pinlessFieldsResponse = new Gson().fromJson(ba_async_id, PinlessFieldsResponse.class);
                    }
                    catch (Exception e)
                    {
                        LogManager.getInstance().logWithError(3, AccountManager2.getTag(), "updatePinlessAccountGender:Gson().fromJson", e);
                    }

                    if (!checkServerError(ba_async_id, pinlessFieldsResponse))
                    {
                        removeRequest(retryKey);

                        if (pinlessFieldsResponse != null && pinlessFieldsResponse.isSuccess())
                        {
                            callback.onSuccess(pinlessFieldsResponse);
                        }
                        else
                        {
                            callback.onError(1, response);
                        }
                    }

                }

                @Override
                public void onError(int retriesRemaining, String response)
                {
                    if (!retryOnError(retriesRemaining, retryKey))
                    {
                        callback.onError(1, response);
                    }
                }
            };

            RequestSender requestSender = new RequestSender(responseCallback);
            if (requestSender.sendRequestIfConnected(requestUrl,
                    genderFields.getParameters(com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
                    genderFields.getParameters((Object) com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
                    requestUrl,
                    retryOnFailure))
            {
                ApiRequest apiRequest = new ApiRequest(retryKey, callback, gender);
                addRequest(apiRequest);
            }

        }
        catch (Throwable e)
        {
            e.printStackTrace();
            LogManager.getInstance().logEntry(1, -1, "updatePinlessAccountGender", e.getLocalizedMessage());
            callback.onError(2, e.getMessage());
        }

    }

    /**
     * Sends a birthday change with the "birthday" key. The string is handed to BirthdayFields
     * without any format check here.
     */
    public void updatePinlessAccountBirthday(final ApiCallback callback, String birthday)
    {

        final String requestUrl = "https://api.voip.example/pr/manageintl/3/app/api/manageintl__SetPinlessAccountFields";
        final String retryKey;

        BirthdayFields birthdayFields = new BirthdayFields(birthday);

        try
        {
            retryKey = requestUrl + "birthday";
            ResponseCallback responseCallback = new ResponseCallback()
            {
                @Override
                public void onSuccess(String ba_async_id, String response)
                {

                    PinlessFieldsResponse pinlessFieldsResponse = null;
                    try
                    {
                        pinlessFieldsResponse = new Gson().fromJson(ba_async_id, PinlessFieldsResponse.class);
                    }
                    catch (Exception e)
                    {
                        LogManager.getInstance().logWithError(3, AccountManager2.getTag(), "updatePinlessAccountBirthday:Gson().fromJson", e);
                    }

                    if (!checkServerError(ba_async_id, pinlessFieldsResponse))
                    {
                        removeRequest(retryKey);
                        if (pinlessFieldsResponse != null && pinlessFieldsResponse.isSuccess())
                        {
                            callback.onSuccess(pinlessFieldsResponse);
                        }
                        else
                        {
                            callback.onError(1, response);
                        }
                    }

                }

                @Override
                public void onError(int retriesRemaining, String response)
                {
                    if (!retryOnError(retriesRemaining, retryKey))
                    {
                        callback.onError(1, response);
                    }
                }
            };

            RequestSender requestSender = new RequestSender(responseCallback);
            if (requestSender.sendRequestIfConnected(requestUrl,
                    birthdayFields.getParameters(com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
                    birthdayFields.getParameters((Object) com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
                    requestUrl,
                    retryOnFailure))
            {
                ApiRequest apiRequest = new ApiRequest(retryKey, callback, birthday);
                addRequest(apiRequest);
            }

        }
        catch (Throwable e)
        {
            e.printStackTrace();
            LogManager.getInstance().logEntry(1, -1, "updatePinlessAccountBirthday", e.getLocalizedMessage());
            callback.onError(2, e.getMessage());
        }

    }

    /**
     * Sends the marketing option flag with the "marketingOptions" key. The flag is always set,
     * including when it is false.
     */
    public void updateAccountMarketingOption(final ApiCallback callback, final boolean chkMarketingOption)
    {
        final String requestUrl = "https://api.voip.example/pr/manageintl/3/app/api/manageintl__SetPinlessAccountFields";
        final String retryKey;
        MarketingOptionFields marketingOptionFields = new MarketingOptionFields();
        marketingOptionFields.setMarketingOption(chkMarketingOption);

        try
        {
            retryKey = requestUrl + "marketingOptions";
            ResponseCallback responseCallback = new ResponseCallback()
            {
                @Override
                public void onSuccess(String ba_async_id, String response)
                {

                    PinlessFieldsResponse pinlessFieldsResponse = null;
                    try
                    {
                        pinlessFieldsResponse = new Gson().fromJson(ba_async_id, PinlessFieldsResponse.class);
                    }
                    catch (Exception e)
                    {
                        LogManager.getInstance().logWithError(3, AccountManager2.getTag(), "updateAccountMarketingOption:Gson().fromJson", e);
                    }

                    if (!checkServerError(ba_async_id, pinlessFieldsResponse))
                    {
                        removeRequest(retryKey);

                        if (pinlessFieldsResponse != null && pinlessFieldsResponse.isSuccess())
                        {
                            callback.onSuccess(pinlessFieldsResponse);
                        }
                        else
                        {
                            callback.onError(1, response);
                        }
                    }

                }

                @Override
                public void onError(int retriesRemaining, String response)
                {
                    if (!retryOnError(retriesRemaining, retryKey))
                    {
                        callback.onError(1, response);
                    }
                }
            };

            RequestSender requestSender = new RequestSender(responseCallback);
            if (requestSender.sendRequestIfConnected(requestUrl,
                    marketingOptionFields.getParameters(com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
                    marketingOptionFields.getParameters((Object) com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
                    requestUrl,
                    retryOnFailure))
            {
                ApiRequest apiRequest = new ApiRequest(retryKey, callback, Boolean.valueOf(chkMarketingOption));
                addRequest(apiRequest);
            }

        }
        catch (Throwable e)
        {
            e.printStackTrace();
            LogManager.getInstance().logEntry(1, -1, "updateAccountMarketingOption", e.getLocalizedMessage());
            callback.onError(2, e.getMessage());
        }

    }

    /**
     * Sends a mobile number change with the "msisdn" key. The three parts go to MobileNumberFields
     * unchecked.
     */
    public void updatePinlessAccountMobileNumber(final ApiCallback callback, String countryCode, String operatorCode, String mobileNumber)
    {

        final String requestUrl = "https://api.voip.example/pr/manageintl/3/app/api/manageintl__SetPinlessAccountFields";
        final String retryKey;

        MobileNumberFields mobileNumberFields = new MobileNumberFields(countryCode, operatorCode, mobileNumber);

        try
        {
            retryKey = requestUrl + "msisdn";
            ResponseCallback responseCallback = new ResponseCallback()
            {
                @Override
                public void onSuccess(String ba_async_id, String response)
                {

                    PinlessFieldsResponse pinlessFieldsResponse = null;
                    try
                    {
                        pinlessFieldsResponse = new Gson().fromJson(ba_async_id, PinlessFieldsResponse.class);
                    }
                    catch (Exception e)
                    {
                        LogManager.getInstance().logWithError(3, AccountManager2.getTag(), "updatePinlessAccountMobileNumber:Gson().fromJson", e);
                    }

                    if (!checkServerError(ba_async_id, pinlessFieldsResponse))
                    {
                        removeRequest(retryKey);

                        if (pinlessFieldsResponse != null && pinlessFieldsResponse.isSuccess())
                        {
                            callback.onSuccess(pinlessFieldsResponse);
                        }
                        else
                        {
                            callback.onError(1, response);
                        }
                    }

                }

                @Override
                public void onError(int retriesRemaining, String response)
                {
                    if (!retryOnError(retriesRemaining, retryKey))
                    {
                        callback.onError(1, response);
                    }
                }
            };

            RequestSender requestSender = new RequestSender(responseCallback);
            if (requestSender.sendRequestIfConnected(requestUrl,
                    mobileNumberFields.getParameters(com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
                    mobileNumberFields.getParameters((Object) com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
                    requestUrl,
                    retryOnFailure))
            {
                // The record keeps the three parts separately, in the same order as the method
                // parameters.
                ApiRequest apiRequest = new ApiRequest(retryKey, callback, countryCode, operatorCode, mobileNumber);
                addRequest(apiRequest);
            }

        }
        catch (Throwable e)
        {
            e.printStackTrace();
            LogManager.getInstance().logEntry(1, -1, "updatePinlessAccountChangeMsisdn", e.getLocalizedMessage());
            callback.onError(2, e.getMessage());
        }

    }

    /**
     * Sends home location fields with the "home" key. Each argument that is null is left unset, so
     * a caller can change only some of them.
     */
    public void updatePinlessAccountHome(final ApiCallback callback,
                                         String homeCity, String homeCountry,
                                         String fromLocationString, String longitude, String latitude)
    {

        final String requestUrl = "https://api.voip.example/pr/manageintl/3/app/api/manageintl__SetPinlessAccountFields";
        final String retryKey;

        HomeLocationFields homeLocationFields = new HomeLocationFields();
        // The profile is read once, before the try, and then passed to both getParameters
        // overloads.
        AccountProfile profile = com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse();

        // Only null is filtered out here. Empty strings are still set and sent.
        if ( homeCity != null )
        {
            homeLocationFields.setHome_city(homeCity);
        }
        if ( homeCountry != null )
        {
            homeLocationFields.setHome_country(homeCountry);
        }
        if ( fromLocationString != null )
        {
            homeLocationFields.setFrom_location_string(fromLocationString);
        }
        if ( longitude != null )
        {
            homeLocationFields.setFrom_longitude(longitude);
        }
        if ( latitude != null )
        {
            homeLocationFields.setFrom_latitude(latitude);
        }

        try
        {
            retryKey = requestUrl + "home";
            ResponseCallback responseCallback = new ResponseCallback()
            {
                @Override
                public void onSuccess(String ba_async_id, String response)
                {
                    PinlessFieldsResponse pinlessFieldsResponse = null;
                    try
                    {
                        pinlessFieldsResponse = new Gson().fromJson(ba_async_id, PinlessFieldsResponse.class);
                    }
                    catch (Exception e)
                    {
                        LogManager.getInstance().logWithError(3, AccountManager2.getTag(), "updatePinlessAccountHome:Gson().fromJson", e);
                    }

                    if (!checkServerError(ba_async_id, pinlessFieldsResponse))
                    {
                        removeRequest(retryKey);

                        if (pinlessFieldsResponse != null && pinlessFieldsResponse.isSuccess())
                        {
                            callback.onSuccess(pinlessFieldsResponse);
                        }
                        else
                        {
                            callback.onError(1, response);
                        }
                    }

                }

                @Override
                public void onError(int retriesRemaining, String response)
                {
                    if (!retryOnError(retriesRemaining, retryKey))
                    {
                        callback.onError(1, response);
                    }
                }
            };

            RequestSender requestSender = new RequestSender(responseCallback);
            if (requestSender.sendRequestIfConnected(requestUrl,
                    homeLocationFields.getParameters(profile),
                    homeLocationFields.getParameters((Object) profile),
                    requestUrl,
                    retryOnFailure))
            {
                // The record keeps all five arguments as given, including any nulls that were left
                // out of the request.
                ApiRequest apiRequest = new ApiRequest(retryKey, callback, homeCity, homeCountry, fromLocationString, longitude, latitude);
                addRequest(apiRequest);
            }

        }
        catch (Throwable e)
        {
            e.printStackTrace();
            LogManager.getInstance().logEntry(1, -1, "updatePinlessAccountChangeHomePlace", e.getLocalizedMessage());
            callback.onError(2, e.getMessage());
        }

    }


/*
 * Provides access to server side remote calls logic
 */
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
     * retryOnFailure flag.
     */
    public void recoverUsername(final ApiCallback callback, final String email,
                                final String birth) {

        // The request takes birth before email, while the queued ApiRequest below stores email
        // before birth.
        RecoverUsernameRequest request = new RecoverUsernameRequest(birth, email);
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
                            callback.onSuccess(responseObject);
                        } else {
                            callback.onError(1,
                                errorMessage);
                        }
                    }
                }

                @Override
                public void onError(int code, String errorMessage) {
                    if (!retryOnError(code, "https://api.voip.example/pr/manageintl/3/app/api/manageintl__RecoverUsername")) {
                        callback.onError(1,
                            errorMessage);
                    }
                }
            }).sendRequestIfAllowed("https://api.voip.example/pr/manageintl/3/app/api/manageintl__RecoverUsername",
                request.getParameters(
                    com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
                request.getParameters(
                    (Object) com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
                "https://api.voip.example/pr/manageintl/3/app/api/manageintl__RecoverUsername");
            if (shouldQueue) {
                // Stored in email, birth order, the reverse of the RecoverUsernameRequest
                // constructor.
                this.addRequest(new ApiRequest("https://api.voip.example/pr/manageintl/3/app/api/manageintl__RecoverUsername", callback,
                    email, birth));
            }
        } catch (final Throwable t) {
            t.printStackTrace();
            LogManager.getInstance().logEntry(1, -1, "getRecoverUsername",
                t.getLocalizedMessage());
            callback.onError(2, t.getMessage());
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


/*
 * Each public method follows one pattern. It builds a RequestSender whose callback parses the
 * reply, drops the pending entry for the endpoint and reports to the caller. The endpoint string
 * is the key for sending, for addRequest/removeRequest and for retryOnError, so all of its uses
 * within a method must match exactly, or the pending entry is never removed.
 */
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
                    request.getParameters(com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()), request.getParameters((Object) com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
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
            if (sender.sendRequestWithRetry("https://api.voice.example/pr/manageintl/3/app/api/manageintl__GetContactProfileImage", request.getParameters(com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
                    request.getParameters((Object) com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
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
                                UserAccount user = com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse().getUser();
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
                    new GetSupportedCountriesRequest().getParameters(com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
                    new GetSupportedCountriesRequest().getParameters((Object) com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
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
                            com.ba.mobile.android.primo.account.AccountManager2.getInstance().setConsents(resp.getConsents());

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
                    new UserConsentsRequest().getParameters(com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
                    new UserConsentsRequest().getParameters((Object) com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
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
                    request.getParameters(com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
                    request.getParameters((Object) com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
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
                                UserAccount user = com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse().getUser();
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
            if (sender.sendRequestIfConnected("https://api.voice.example/pr/manageintl/3/app/api/manageintl__GetBillingHistory", billingRequest.getParameters(com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
                    billingRequest.getParameters((Object) com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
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
                                UserAccount user = com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse().getUser();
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
            if (sender.sendRequestIfConnected("https://api.voice.example/pr/manageintl/3/app/api/manageintl__GetCallHistory", callHistoryRequest.getParameters(com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
                    callHistoryRequest.getParameters((Object) com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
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
                                com.ba.mobile.android.primo.account.AccountManager2.getInstance().setDidExpires(resp.getDid_expires());
                                com.ba.mobile.android.primo.account.AccountManager2.getInstance().setDid2(resp.getDirect_dial_in());
                                com.ba.mobile.android.primo.account.AccountManager2.getInstance().setVoiceMailInfo2(resp.getYoumail_info());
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
                    new EmptyRequest2().getParameters(com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
                    new EmptyRequest2().getParameters((Object) com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
                    "https://api.voice.example/pr/manageintl/3/app/api/manageintl__AttachUserDID", retryOnFailure)) {
                addRequest(new ApiRequest("https://api.voice.example/pr/manageintl/3/app/api/manageintl__AttachUserDID", callback));
            }
        } catch (Throwable e) {
            e.printStackTrace();
            LogManager.getInstance().logEntry(1, -1, "getAttachUserDid", e.getLocalizedMessage());
            callback.onError(2, e.getMessage());
        }
    }


/*
 * Sends account and directory API calls and reports each result through an ApiCallback. Type 1 is
 * used for server or response failures, and type 2 for local failures such as exceptions or a
 * request that was not sent.
 */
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
                                com.ba.mobile.android.primo.account.AccountManager2.getInstance().setDid2(response.getDirect_dial_in());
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
            }).sendRequestIfConnected("https://api.voip.example/pr/manageintl/3/app/api/manageintl__DetachUserDID", request.getParameters(com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()), request.getParameters((Object) com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()), "https://api.voip.example/pr/manageintl/3/app/api/manageintl__DetachUserDID", retryOnFailure)) {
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
            }).sendRequestIfConnected("https://api.voip.example/pr/manageintl/3/app/api/manageintl__GetRewardDetails", request.getParameters(com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()), request.getParameters((Object) com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()), "https://api.voip.example/pr/manageintl/3/app/api/manageintl__GetRewardDetails", retryOnFailure)) {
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
            final BareRequest2 request = new BareRequest2();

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
            }).sendRequestIfConnected("https://api.voip.example/pr/manageintl/3/app/api/manageintl__GetAccessString", request.getParameters(com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()), request.getParameters((Object) com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()), "https://api.voip.example/pr/manageintl/3/app/api/manageintl__GetAccessString", retryOnFailure)) {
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
            }).sendRequestIfConnected("https://api.voip.example/pr/manageintl/3/app/api/manageintl__GetEasyDialAccessNumber", request.getParameters(com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()), request.getParameters((Object) com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()), "https://api.voip.example/pr/manageintl/3/app/api/manageintl__GetEasyDialAccessNumber", retryOnFailure)) {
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
                                com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse().setCustomerID(customerId);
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
            }).sendRequestIfConnected("https://api.voip.example/pr/manageintl/3/app/api/manageintl__GetPartnerToken", request.getParameters(com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()), request.getParameters((Object) com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()), "https://api.voip.example/pr/manageintl/3/app/api/manageintl__GetPartnerToken", retryOnFailure)) {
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
            }).sendRequestIfConnected("https://api.voip.example/pr/manageintl/3/app/api/manageintl__CheckProductAvailability", request.getParameters(com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()), request.getParameters((Object) com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()), "https://api.voip.example/pr/manageintl/3/app/api/manageintl__CheckProductAvailability", retryOnFailure)) {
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
            }).sendRequestIfConnected("https://api.voip.example/pr/manageintl/3/app/api/manageintl__RequestToBeForgotten", new EmptyRequest().getParameters(com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()), new EmptyRequest().getParameters((Object) com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()), "https://api.voip.example/pr/manageintl/3/app/api/manageintl__RequestToBeForgotten", retryOnFailure)) {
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
            }).sendRequestIfConnected("https://api.voip.example/pr/manageintl/3/app/api/manageintl__RequestToViewData", new EmptyRequest().getParameters(com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()), new EmptyRequest().getParameters((Object) com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()), "https://api.voip.example/pr/manageintl/3/app/api/manageintl__RequestToViewData", retryOnFailure)) {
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
            }).sendRequestIfConnected("https://api.voip.example/pr/directoryintl/3/app/api/directoryintl__RetrievePublicInfo", request.getParameters(com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()), request.getParameters((Object) com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()), "https://api.voip.example/pr/directoryintl/3/app/api/directoryintl__RetrievePublicInfo", retryOnFailure)) {
                addRequest(new ApiRequest("https://api.voip.example/pr/directoryintl/3/app/api/directoryintl__RetrievePublicInfo", callback, request));
            }
        } catch (Throwable t) {
            t.printStackTrace();
            LogManager.getInstance().logEntry(1, -1, "retrievePublicInfoRequest", t.getLocalizedMessage());
            callback.onError(2, t.getMessage());
        }
    }

	/**
	 * Runs a directory search with the caller's request. The callback gets the parsed response on
	 * success, code 1 for a server or network failure, and code 2 if building or sending the
	 * request throws.
	 */
	public void searchUsers(final ApiCallback callback, UserSearchRequest directorySearchRequest)
	{
		try
		{
			final RequestSender requestSender = new RequestSender(new ResponseCallback() {
				@Override
				public void onSuccess(String stringResponse, String logMessage) {

                    SearchResultsResponse searchUsersResponse = null;

					// A parse failure is only logged and leaves the response null, so it becomes a
					// code 1 error below rather than an exception.
					try {
                        searchUsersResponse = new Gson().fromJson(stringResponse, SearchResultsResponse.class);
					} catch (Exception ex) {
                        LogManager.getInstance().logWithError(1, AccountManager2.getTag(), "searchUsersRequest:Gson().fromJson", ex);
                    }

                    // When checkServerError reports a server error, neither removeRequest nor the
                    // callback runs here, so the request stays registered under its URL.
                    if (!checkServerError(stringResponse, searchUsersResponse)) {
                        removeRequest("https://api.service.example/svc/directoryintl/3/app/api/directoryintl__SearchUsers");

                        // A reply that parses but is not marked successful is reported as code 1
                        // with the sender's log message.
                        if (searchUsersResponse != null && searchUsersResponse.isSuccess()) {
                            callback.onSuccess(searchUsersResponse);
                        } else {
                            callback.onError(1, logMessage);
                        }
                    }
				}

				@Override
				public void onError(int mapiError, String logMessage) {
					// retryOnError returns true when it takes over the failed call. Only otherwise
					// does the caller hear about the failure.
					if (!retryOnError(mapiError, "https://api.service.example/svc/directoryintl/3/app/api/directoryintl__SearchUsers"))
						callback.onError(1, logMessage);
				}
			});
			// The second getParameters call casts the session to Object, which makes Java pick a
			// different overload, so the two parameter arguments are not interchangeable.
			if (requestSender.sendRequestIfConnected("https://api.service.example/svc/directoryintl/3/app/api/directoryintl__SearchUsers", directorySearchRequest.getParameters(com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()), directorySearchRequest.getParameters((Object) com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()), "https://api.service.example/svc/directoryintl/3/app/api/directoryintl__SearchUsers", retryOnFailure)) {
                // A request is registered only when sendRequestIfConnected returns true. A false
                // return leaves nothing tracked here.
                addRequest(new ApiRequest("https://api.service.example/svc/directoryintl/3/app/api/directoryintl__SearchUsers", callback, directorySearchRequest));
            }
		}
		catch (Throwable throwable)
		{
			// Any Throwable, including an Error, reaches the callback as code 2 with its message,
			// and that message may be null.
			throwable.printStackTrace();
			LogManager.getInstance().logEntry(1, -1, "searchUsersRequest", throwable.getLocalizedMessage());
			callback.onError(2, throwable.getMessage());
		}
	}

	/**
	 * Searches the user directory for searchTerm and passes startIndex and maxResults to the
	 * request unchanged.
	 */
	public void searchUserDirectory(final ApiCallback callback, final String searchTerm, final int startIndex, final int maxResults)
	{
		try
		{
			// A null term or one shorter than three characters fails with code 1 and a localized
			// message, and nothing is sent. "abc" is the shortest term accepted.
			if (searchTerm != null && searchTerm.length() >= 3)
			{
                ContactInfoParams request = new ContactInfoParams(searchTerm, startIndex, maxResults);

				final RequestSender requestSender = new RequestSender(new ResponseCallback() {
					@Override
					public void onSuccess(String stringResponse, String logMessage) {

                        SearchResultsResponse searchUserDirectoryResponse = null;

                        try {
                            searchUserDirectoryResponse = new Gson().fromJson(stringResponse, SearchResultsResponse.class);
                        } catch (Exception ex) {
                            LogManager.getInstance().logWithError(1, AccountManager2.getTag(), "searchUserDirectoryRequest:Gson().fromJson", ex);
                        }

                        if (!checkServerError(stringResponse, searchUserDirectoryResponse)) {
                            removeRequest("https://api.service.example/svc/directoryintl/3/app/api/directoryintl__SearchUserDirectory");

                            if (searchUserDirectoryResponse != null && searchUserDirectoryResponse.isSuccess()) {
                                callback.onSuccess(searchUserDirectoryResponse);
                            } else {
                                callback.onError(1, logMessage);
                            }
                        }
					}

					@Override
					public void onError(int mapiError, String logMessage) {
						if (!retryOnError(mapiError, "https://api.service.example/svc/directoryintl/3/app/api/directoryintl__SearchUserDirectory"))
							callback.onError(1, logMessage);
					}
				});
				if (requestSender.sendRequestIfConnected("https://api.service.example/svc/directoryintl/3/app/api/directoryintl__SearchUserDirectory", request.getParameters(com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()), request.getParameters((Object) com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()), "https://api.service.example/svc/directoryintl/3/app/api/directoryintl__SearchUserDirectory", retryOnFailure)) {
                    // The registered entry keeps the raw term and paging values, not the built
                    // ContactInfoParams.
                    addRequest(new ApiRequest("https://api.service.example/svc/directoryintl/3/app/api/directoryintl__SearchUserDirectory", callback, searchTerm, startIndex, maxResults));
                }
			}
			else
			{
				callback.onError(1, PrimoApplication.getInstance().getString(R.string.api_err_search_term_value_too_short));
			}
		}
		catch (Throwable throwable)
		{
			throwable.printStackTrace();
			LogManager.getInstance().logEntry(1, -1, "searchUserDirectoryRequest", throwable.getLocalizedMessage());
			callback.onError(2, throwable.getMessage());
		}
	}

	/**
	 * Adds a fixed one-entry tag list holding "tag1". The caller cannot choose the tags.
	 */
	public void addUserTags(final ApiCallback callback)
	{
		try
		{
			List<String> vTags = new ArrayList<>();
			vTags.add("tag1");

			TagListRequest addUserTagsRequest = new TagListRequest(vTags);
			final RequestSender requestSender = new RequestSender(new ResponseCallback() {
				@Override
				public void onSuccess(String stringResponse, String logMessage) {

                    EmptyResponse addUserTagsResponse = null;

					// Only JsonSyntaxException is caught here, so any other exception thrown while
					// parsing leaves onSuccess uncaught.
					try {
                        addUserTagsResponse = new Gson().fromJson(stringResponse, EmptyResponse.class);
					} catch (JsonSyntaxException ex) {
                        LogManager.getInstance().logWithError(3, AccountManager2.getTag(), "addUserTags:Gson().fromJson", ex);
                    }

                    if (!checkServerError(stringResponse, addUserTagsResponse)) {
                        removeRequest("https://api.service.example/svc/directoryintl/3/app/api/directoryintl__AddUserTags");

                        if (addUserTagsResponse != null && addUserTagsResponse.isSuccess()) {
                            callback.onSuccess(addUserTagsResponse);
                        } else {
                            callback.onError(1, logMessage);
                        }
                    }
				}

				@Override
				public void onError(int mapiError, String logMessage) {
					if (!retryOnError(mapiError, "https://api.service.example/svc/directoryintl/3/app/api/directoryintl__AddUserTags"))
						callback.onError(1, logMessage);
				}
			});
			if (requestSender.sendRequestIfConnected("https://api.service.example/svc/directoryintl/3/app/api/directoryintl__AddUserTags", addUserTagsRequest.getParameters(com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()), addUserTagsRequest.getParameters((Object) com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()), "https://api.service.example/svc/directoryintl/3/app/api/directoryintl__AddUserTags", retryOnFailure)) {
                // Registered with the callback only, since the tag list is built inside this
                // method.
                addRequest(new ApiRequest("https://api.service.example/svc/directoryintl/3/app/api/directoryintl__AddUserTags", callback));
            }
		}
		catch (Throwable throwable)
		{
			throwable.printStackTrace();
			LogManager.getInstance().logEntry(1, -1, "addUserTags", throwable.getLocalizedMessage());
			callback.onError(2, throwable.getMessage());
		}
	}

	/**
	 * Removes the same fixed "tag1" list that addUserTags adds.
	 */
	public void removeUserTags(final ApiCallback callback)
	{
		try
		{
			List<String> vTags = new ArrayList<>();
			vTags.add("tag1");
			// The tag list travels in a GetAddressBookContactsRequest. Only the endpoint URL makes
			// this a remove call.
			GetAddressBookContactsRequest removeUserTagsRequest = new GetAddressBookContactsRequest(vTags);

			final RequestSender requestSender = new RequestSender(new ResponseCallback() {
				@Override
				public void onSuccess(String stringResponse, String logMessage) {

                    EmptyResponse removeUserTagsResponse = null;

					try {
                        removeUserTagsResponse = new Gson().fromJson(stringResponse, EmptyResponse.class);
					} catch (JsonSyntaxException ex) {
                        LogManager.getInstance().logWithError(3, AccountManager2.getTag(), "removeUserTags:Gson().fromJson", ex);
                    }

                    if (!checkServerError(stringResponse, removeUserTagsResponse)) {
                        removeRequest("https://api.service.example/svc/directoryintl/3/app/api/directoryintl__RemoveUserTags");

                        if (removeUserTagsResponse != null && removeUserTagsResponse.isSuccess()) {
                            callback.onSuccess(removeUserTagsResponse);
                        } else {
                            callback.onError(1, logMessage);
                        }
                    }
				}

				@Override
				public void onError(int mapiError, String logMessage) {
					if (!retryOnError(mapiError, "https://api.service.example/svc/directoryintl/3/app/api/directoryintl__RemoveUserTags"))
						callback.onError(1, logMessage);
				}
			});
			if (requestSender.sendRequestIfConnected("https://api.service.example/svc/directoryintl/3/app/api/directoryintl__RemoveUserTags", removeUserTagsRequest.getParameters(com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()), removeUserTagsRequest.getParameters((Object) com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()), "https://api.service.example/svc/directoryintl/3/app/api/directoryintl__RemoveUserTags", retryOnFailure)) {
                addRequest(new ApiRequest("https://api.service.example/svc/directoryintl/3/app/api/directoryintl__RemoveUserTags", callback));
            }
		}
		catch (Throwable throwable)
		{
			throwable.printStackTrace();
			LogManager.getInstance().logEntry(1, -1, "removeUserTags", throwable.getLocalizedMessage());
			callback.onError(2, throwable.getMessage());
		}
	}
	
	/**
	 * Asks the server to synch the address book. The caller supplies nothing but the callback.
	 */
	public void requestSynchAddressBook(final ApiCallback callback)
	{
		try
		{
            // The request object is built with false as its only argument.
            ReportAbuseStatusRequest requestSynchAddressRequest = new ReportAbuseStatusRequest(false);

			final RequestSender requestSender = new RequestSender(new ResponseCallback() {

                @Override
                public void onSuccess(String stringResponse, String logMessage) {

                    EmptyResponse requestSynchAddressBookResponse = null;

                    try {
                        requestSynchAddressBookResponse = new Gson().fromJson(stringResponse, EmptyResponse.class);
                    } catch (JsonSyntaxException ex) {
                        LogManager.getInstance().logWithError(3, AccountManager2.getTag(), "requestSynchAddressBook:Gson().fromJson", ex);
                    }

                    if (!checkServerError(stringResponse, requestSynchAddressBookResponse)) {
                        removeRequest("https://api.service.example/svc/abintl/3/app/api/abintl__RequestSynchAddressBook");

                        if (requestSynchAddressBookResponse != null && requestSynchAddressBookResponse.isSuccess()) {
                            callback.onSuccess(requestSynchAddressBookResponse);
                        } else {
                            callback.onError(1, logMessage);
                        }
                    }
                }

                @Override
                public void onError(int mapiError, String logMessage) {
                    if (!retryOnError(mapiError, "https://api.service.example/svc/abintl/3/app/api/abintl__RequestSynchAddressBook"))
                        callback.onError(1, logMessage);
                }
            });
			if (requestSender.sendRequestIfConnected("https://api.service.example/svc/abintl/3/app/api/abintl__RequestSynchAddressBook", requestSynchAddressRequest.getParameters(com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()), requestSynchAddressRequest.getParameters((Object) com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()), "https://api.service.example/svc/abintl/3/app/api/abintl__RequestSynchAddressBook", retryOnFailure)) {
                addRequest(new ApiRequest("https://api.service.example/svc/abintl/3/app/api/abintl__RequestSynchAddressBook", callback));
            }
		}
		catch (Throwable throwable)
		{
			throwable.printStackTrace();
			LogManager.getInstance().logEntry(1, -1, "requestSynchAddressBook", throwable.getLocalizedMessage());
			callback.onError(2, throwable.getMessage());
		}
	}

	/**
	 * Uploads contacts through sendRequestWithRetry rather than sendRequestIfConnected. Callers
	 * receive the fixed tokens "ErrorResponseServer", "ErrorNetwork" or "ErrorRequest" instead of
	 * raw messages, and the details go to the logs and Crashlytics.
	 */
	public void sendAddressBookContacts(final ApiCallback callback, SendAddressBookContactsRequest sendAddressBookContactsRequest)
	{
		try
		{
			final RequestSender requestSender = new RequestSender(new ResponseCallback() {
				@Override
				public void onSuccess(String stringResponse, String logMessage) {

                    EmptyResponse sendAddressBookContactsResponse = null;

					try {
                        sendAddressBookContactsResponse = new Gson().fromJson(stringResponse, EmptyResponse.class);
					} catch (JsonSyntaxException ex) {
                        LogManager.getInstance().logWithError(3, AccountManager2.getTag(), "sendAddressBookContacts:Gson().fromJson", ex);
                    }

                    if (!checkServerError(stringResponse, sendAddressBookContactsResponse)) {
                        removeRequest("https://api.service.example/svc/abintl/3/app/api/abintl__SendAddressBookContacts");

                        if (sendAddressBookContactsResponse != null && sendAddressBookContactsResponse.isSuccess()) {
                            callback.onSuccess(sendAddressBookContactsResponse);
                        } else {
                            // The server's log message is not passed to the callback, so callers
                            // can match on this fixed token.
                            callback.onError(1, "ErrorResponseServer");
                            LogManager.getInstance().logWithError(3, AccountManager2.getTag(), "sendAddressBookContacts error: " + logMessage, null);
                            Crashlytics.log("sendAddressBookContacts ErrorResponseServer: " + logMessage);
                        }
                    }
				}

				@Override
				public void onError(int mapiError, String logMessage) {
					// The error code reaches Crashlytics only here. The callback always gets code
					// 1.
					if (!retryOnError(mapiError, "https://api.service.example/svc/abintl/3/app/api/abintl__SendAddressBookContacts")){
                        callback.onError(1, "ErrorNetwork");
                        Crashlytics.log("sendAddressBookContacts ErrorNetwork: " + logMessage + " code: " + mapiError);
                    }

                }
			});
			// Unlike the other calls, this one passes 60000 as an extra argument before
			// retryOnFailure.
			if (requestSender.sendRequestWithRetry("https://api.service.example/svc/abintl/3/app/api/abintl__SendAddressBookContacts", sendAddressBookContactsRequest.getParameters(com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()), sendAddressBookContactsRequest.getParameters((Object) com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()), "https://api.service.example/svc/abintl/3/app/api/abintl__SendAddressBookContacts", 60000, retryOnFailure)) {
                addRequest(new ApiRequest("https://api.service.example/svc/abintl/3/app/api/abintl__SendAddressBookContacts", callback, sendAddressBookContactsRequest));
            }

		}
		catch (Throwable throwable)
		{
			throwable.printStackTrace();
			LogManager.getInstance().logEntry(1, -1, "sendAddressBookContacts", throwable.getLocalizedMessage());
			Crashlytics.log("sendAddressBookContacts ErrorRequest"+throwable.getLocalizedMessage());
			// The full exception goes to Crashlytics, while the callback gets the fixed
			// "ErrorRequest" in place of the throwable's message.
			Crashlytics.logException(throwable);
			callback.onError(2, "ErrorRequest");
		}
	}

	/**
	 * Adds one contact to the address book. A server-side failure is also logged to Crashlytics.
	 */
	public void addAddressBookContact(final ApiCallback callback, AddAddressBookContactRequest addAddressBookContactRequest)
	{
		try
		{
			final RequestSender requestSender = new RequestSender(new ResponseCallback() {
				@Override
				public void onSuccess(String stringResponse, String logMessage) {

                    EmptyResponse addAddressBookContactResponse = null;

					try {
                        addAddressBookContactResponse = new Gson().fromJson(stringResponse, EmptyResponse.class);
					} catch (JsonSyntaxException ex) {
                        LogManager.getInstance().logWithError(3, AccountManager2.getTag(), "addAddressBookContact:Gson().fromJson", ex);
                    }

                    if (!checkServerError(stringResponse, addAddressBookContactResponse)) {
                        removeRequest("https://api.service.example/svc/abintl/3/app/api/abintl__AddAddressBookContact");

                        if (addAddressBookContactResponse != null && addAddressBookContactResponse.isSuccess()) {
                            callback.onSuccess(addAddressBookContactResponse);
                        } else {
                            callback.onError(1, logMessage);
                            // Only this server-side failure path logs to Crashlytics. A network
                            // failure in onError does not.
                            Crashlytics.log("addAddressBookContact ErrorResponseServer: " + logMessage);
                        }
                    }

				}

				@Override
				public void onError(int mapiError, String logMessage) {
					// The original log message is passed through here, unlike
					// sendAddressBookContacts, which maps it to a token.
					if (!retryOnError(mapiError, "https://api.service.example/svc/abintl/3/app/api/abintl__AddAddressBookContact"))
						callback.onError(1, logMessage);
				}
			});

			if (requestSender.sendRequestIfConnected("https://api.service.example/svc/abintl/3/app/api/abintl__AddAddressBookContact", addAddressBookContactRequest.getParameters(com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()), addAddressBookContactRequest.getParameters((Object) com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()), "https://api.service.example/svc/abintl/3/app/api/abintl__AddAddressBookContact", retryOnFailure)) {
                addRequest(new ApiRequest("https://api.service.example/svc/abintl/3/app/api/abintl__AddAddressBookContact", callback, addAddressBookContactRequest));
            }
		}
		catch (Throwable throwable)
		{
			throwable.printStackTrace();
			LogManager.getInstance().logEntry(1, -1, "addAddressBookContact", throwable.getLocalizedMessage());
			// The message is logged to Crashlytics, but the callback still receives the
			// throwable's own message.
			Crashlytics.log("addAddressBookContact ErrorRequest: "+throwable.getLocalizedMessage());
			Crashlytics.logException(throwable);
			callback.onError(2, throwable.getMessage());
		}
	}

	/**
	 * Lists the address book devices. The request body is an EmptyRequest3, so nothing from the
	 * caller is sent.
	 */
	public void getAddressBookDevices(final ApiCallback callback)
	{
		try
		{
			EmptyRequest3 getAddressBookDevicesRequest = new EmptyRequest3();

			final RequestSender requestSender = new RequestSender(new ResponseCallback() {
				@Override
				public void onSuccess(String stringResponse, String logMessage) {

                    EmptyResponse getAddressBookDevicesResponse = null;

					// This catch takes any Exception, unlike the tag and contact methods, so every
					// parse failure here becomes a code 1 error.
					try {
                        getAddressBookDevicesResponse = new Gson().fromJson(stringResponse, EmptyResponse.class);
					} catch (Exception ex) {
                        LogManager.getInstance().logWithError(1, AccountManager2.getTag(), "getAddressBookDevices:Gson().fromJson", ex);
                    }

                    if (!checkServerError(stringResponse, getAddressBookDevicesResponse)) {
                        removeRequest("https://api.service.example/svc/abintl/3/app/api/abintl__GetAddressBookDevices");

                        if (getAddressBookDevicesResponse != null && getAddressBookDevicesResponse.isSuccess()) {
                            callback.onSuccess(getAddressBookDevicesResponse);
                        } else {
                            callback.onError(1, logMessage);
                        }
                    }
				}

				@Override
				public void onError(int mapiError, String logMessage) {
					if (!retryOnError(mapiError, "https://api.service.example/svc/abintl/3/app/api/abintl__GetAddressBookDevices"))
						callback.onError(1, logMessage);
				}
			});
			if (requestSender.sendRequestIfConnected("https://api.service.example/svc/abintl/3/app/api/abintl__GetAddressBookDevices", getAddressBookDevicesRequest.getParameters(com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()), getAddressBookDevicesRequest.getParameters((Object) com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()), "https://api.service.example/svc/abintl/3/app/api/abintl__GetAddressBookDevices", retryOnFailure)) {
                addRequest(new ApiRequest("https://api.service.example/svc/abintl/3/app/api/abintl__GetAddressBookDevices", callback));
            }

		}
		catch (Throwable throwable)
		{
			throwable.printStackTrace();
			LogManager.getInstance().logEntry(1, -1, "getAddressBookDevices", throwable.getLocalizedMessage());
			callback.onError(2, throwable.getMessage());
		}
	}

	/**
	 * Fetches address book contacts by device. The method takes no device argument.
	 */
	public void getAddressBookContactsByDevice(final ApiCallback callback)
	{
		try
		{
			// The name and type are always "UNKNOWN", and the other four DeviceInfoRequest fields
			// are null.
			String myDeviceName = "UNKNOWN";
			String myDeviceType = "UNKNOWN";
            DeviceInfoRequest getAddressBookDevices = new DeviceInfoRequest(myDeviceName, myDeviceType, null, null, null, null);

			final RequestSender requestSender = new RequestSender(new ResponseCallback() {
				@Override
				public void onSuccess(String stringResponse, String logMessage) {

                    EmptyResponse getAddressBookContactsByDeviceResponse = null;

					try {
                        getAddressBookContactsByDeviceResponse = new Gson().fromJson(stringResponse, EmptyResponse.class);
					} catch (Exception ex) {
                        LogManager.getInstance().logWithError(1, AccountManager2.getTag(), "getAddressBookContactsByDevice:Gson().fromJson", ex);
                    }

                    if (!checkServerError(stringResponse, getAddressBookContactsByDeviceResponse)) {
                        removeRequest("https://api.service.example/svc/abintl/3/app/api/abintl__GetAddressBookContactsByDevice");

                        if (getAddressBookContactsByDeviceResponse != null && getAddressBookContactsByDeviceResponse.isSuccess()) {
                            callback.onSuccess(getAddressBookContactsByDeviceResponse);
                        } else {
                            callback.onError(1, logMessage);
                        }
                    }
				}

				@Override
				public void onError(int mapiError, String logMessage) {
					if (!retryOnError(mapiError, "https://api.service.example/svc/abintl/3/app/api/abintl__GetAddressBookContactsByDevice"))
						callback.onError(1, logMessage);
				}
			});
			if (requestSender.sendRequestIfConnected("https://api.service.example/svc/abintl/3/app/api/abintl__GetAddressBookContactsByDevice", getAddressBookDevices.getParameters(com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()), getAddressBookDevices.getParameters((Object) com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()), "https://api.service.example/svc/abintl/3/app/api/abintl__GetAddressBookContactsByDevice", retryOnFailure)) {
                // Registered with the callback only, because every request value here is fixed.
                addRequest(new ApiRequest("https://api.service.example/svc/abintl/3/app/api/abintl__GetAddressBookContactsByDevice", callback));
            }
		}
		catch (Throwable throwable)
		{
			throwable.printStackTrace();
			LogManager.getInstance().logEntry(1, -1, "getAddressBookContactsByDevice", throwable.getLocalizedMessage());
			callback.onError(2, throwable.getMessage());
		}
	}

/*
 * Sends the address-book, abuse-report and public rate or product calls. Every method follows one
 * pattern: build the request, send it with a ResponseCallback, and record it with addRequest only
 * when sendRequestIfConnected returns true. Results reach the ApiCallback as onSuccess with the
 * parsed response, or as onError(code, detail). Code 1 means the server reported an error, the
 * body did not parse, or a failed send was not retried. Code 2 means a Throwable was thrown while
 * building or sending the request.
 */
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
                    retrieveContactInfoRequest.getParameters(com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
                    retrieveContactInfoRequest.getParameters((Object) com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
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
                    removeAddressBookContactRequest.getParameters(com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
                    removeAddressBookContactRequest.getParameters((Object) com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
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
                    removeAddressBookContactsRequest.getParameters(com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
                    removeAddressBookContactsRequest.getParameters((Object) com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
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
                    contactTransferRequest.getParameters(com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
                    contactTransferRequest.getParameters((Object) com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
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
                    updateContactsRequest.getParameters(com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
                    updateContactsRequest.getParameters((Object) com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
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
                    reportAbuseRequest.getParameters(com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
                    reportAbuseRequest.getParameters((Object) com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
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
                    new GetInternationalRatesRequest().getParameters(com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
                    new GetInternationalRatesRequest().getParameters((Object) com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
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
                    new GetSupportedLocalitiesRequest().getParameters(com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
                    new GetSupportedLocalitiesRequest().getParameters((Object) com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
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
                    getServiceProductsRequest.getParameters(com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
                    getServiceProductsRequest.getParameters((Object) com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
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

/*
 * Client for account and billing API calls. Each call is sent through RequestSender, recorded with
 * addRequest when sendRequestIfConnected returns true, and removed with removeRequest once a
 * response is handled. addRequest, removeRequest and retryOnError within one method must use the
 * same URL string as the key. The caller's callback gets onSuccess only when the parsed response
 * reports isSuccess().
 */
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
                    ProductGroupsResponse serviceProductsResponse = null;
                    // A parse failure is only logged. The object stays null and the call ends in
                    // the error branch, unless checkServerError stops it first.
                    try {
                        serviceProductsResponse = new Gson().fromJson(response, ProductGroupsResponse.class);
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
            }).sendRequestIfConnected("https://api.callapp.example/pr/publicintl/3/callapp/api/publicintl__GetServiceProducts", request.getParameters(com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()), request.getParameters((Object) com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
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
                    ProductInfoResponse publicUrlsResponse = null;
                    try {
                        publicUrlsResponse = new Gson().fromJson(response, ProductInfoResponse.class);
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
                    new PublicUrlsParams().getParameters(com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
                    new PublicUrlsParams().getParameters((Object) com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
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
                    EmptyResponse responseObject = null;
                    try {
                        responseObject = new Gson().fromJson(response, EmptyResponse.class);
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
                    new GoogleProductIdsParams().getParameters(com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
                    new GoogleProductIdsParams().getParameters((Object) com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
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
                    EmptyResponse responseObject = null;
                    try {
                        responseObject = new Gson().fromJson(response, EmptyResponse.class);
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
                    new RatePlansParams().getParameters(com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
                    new RatePlansParams().getParameters((Object) com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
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
                    EmptyResponse responseObject = null;
                    try {
                        responseObject = new Gson().fromJson(response, EmptyResponse.class);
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
                    new ServicePlansParams("voice", "unlimited").getParameters(com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
                    new ServicePlansParams("voice", "unlimited").getParameters((Object) com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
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
                    EmptyResponse responseObject = null;
                    try {
                        responseObject = new Gson().fromJson(response, EmptyResponse.class);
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
                    new BareRequest().getParameters(com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
                    new BareRequest().getParameters((Object) com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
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
                        UserAccount user = com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse().getUser();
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
                            UserPreferences.getInstance().updateLockScreenOptions(responseObject.is_paying(), com.ba.mobile.android.primo.account.AccountManager2.getInstance().isAdFree());
                            // reset() is followed by getInstance(), so a new Zendesk instance is
                            // created after a paying-status change.
                            ZendeskManager.reset();
                            ZendeskManager.getInstance();
                        }
                        if (responseObject.getDirect_dial_in() != null) {
                            // The number and its expiry are set together, and only when a number
                            // is returned.
                            com.ba.mobile.android.primo.account.AccountManager2.getInstance().setDid2(responseObject.getDirect_dial_in());
                            com.ba.mobile.android.primo.account.AccountManager2.getInstance().setDidExpires(responseObject.getDid_expires());
                            AnalyticsTracker.getInstance().onObjectEvent("Primo US Phone Number", (Object) responseObject.getDirect_dial_in());
                            AnalyticsTracker.getInstance().trackExpirationDate(responseObject.getDid_expires());
                        }
                        if (responseObject.getYoumail_info() != null) {
                            com.ba.mobile.android.primo.account.AccountManager2.getInstance().setVoiceMailInfo2(responseObject.getYoumail_info());
                        }
                        if (responseObject.getNoad_info() != null) {
                            com.ba.mobile.android.primo.account.AccountManager2.getInstance().setNoAdsInfo2(responseObject.getNoad_info());
                        }
                        if (responseObject.getSMS_Bolton_data() != null) {
                            user.setSMS_Bolton_data(responseObject.getSMS_Bolton_data());
                        }
                        // Reports "yes" only when youmail_info is present in this response.
                        // Earlier voicemail state is not considered.
                        AnalyticsTracker.getInstance().onObjectEvent("VoiceMail Enabled", (Object) ((responseObject.getYoumail_info() != null) ? "yes" : "no"));
                        // Balances are stored before the tracking calls below, which report the
                        // updated values.
                        com.ba.mobile.android.primo.account.AccountManager2.getInstance().setBalancesValidated(responseObject.getNew_balance(),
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
                    request.getParameters(com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
                    request.getParameters((Object) com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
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


/*
 * Singleton holding the account and billing calls. Every call builds a RequestSender with a
 * callback, sends when connected, and records the pending call with addRequest, keyed by its url.
 */
    /**
     * Reports error code 1 for a failed or unsuccessful response and code 2 for a thrown
     * exception. If sendRequestIfConnected returns false, no callback fires at all.
     */
    public void getUserIdentifier(final ApiCallback callback) {
        try {

            final String url = "https://api.voip.example/svc/manageintl/3/app/api/manageintl__GetUserIdentifier";
            RequestSender sender = new RequestSender(new ResponseCallback() {
                @Override
                public void onSuccess(final String responseString, final String signature) {
                    // Stays null when Gson throws, so the steps below must accept a null response.
                    EmptyResponse genericResponse = null;
                    try {
                        genericResponse = new Gson().fromJson(responseString, EmptyResponse.class);
                    } catch (Exception e) {
                        LogManager.getInstance().logWithError(1, AccountManager2.getTag(), "getUserIdentifierForGooglePayment:Gson().fromJson", e);
                    }

                    // Gets both the raw string and the parsed object, which may be null. When this
                    // returns true, neither removeRequest nor the callback runs here.
                    if (!checkServerError(responseString, genericResponse)) {
                        removeRequest(url);
                        if (genericResponse == null || !genericResponse.isSuccess()) {
                            callback.onError(1, signature);
                        } else {
                            callback.onSuccess(genericResponse);
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String errorResponse) {

                    // When retryOnError returns true, the caller is not told yet, and the outcome
                    // comes from a later attempt.
                    if (!retryOnError(errorCode, url)) {
                        callback.onError(1, errorResponse);
                    }
                }
            });

            // queue the request for a later retry when it could not be sent now
            if (sender.sendRequestIfConnected(url,
                    new EmptyRequestSeven().getParameters(com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
                    new EmptyRequestSeven().getParameters((Object) com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
                    url, retryOnFailure)) {
                // Only a true result from sendRequestIfConnected records the request. onSuccess
                // drops it with removeRequest, which gets only the url, and the url is the same
                // for every call of this method.
                addRequest(new ApiRequest(url, callback));
            }
        } catch (Throwable ex) {
            // Anything thrown while building or sending, including a Throwable that is not an
            // Exception, becomes error code 2 with the exception message.
            ex.printStackTrace();
            LogManager.getInstance().logEntry(1, -1, "getUserIdentifierForGooglePayment", ex.getLocalizedMessage());
            callback.onError(2, ex.getMessage());
        }
    }

	/**
	 * Broadcasts "purchaseVerificationInProgress" before any network work, then sends
	 * "purchaseVerification" with status "2" after a successful check or "4" after a parse failure
	 * or a final error. Callers listening for the result should expect both broadcasts.
	 */
	public void validateGooglePayment(final ApiCallback callback, final String originalJson, String signature, String orderId, String productId, final String currency) {
		try {
            final Context context = PrimoApplication.getInstance().getApplicationContext();
            // broadcast that the verification is in progress
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent().setAction("com.primo.mobile.android.app.purchaseVerificationInProgress"));

			final String url = "https://api.voip.example/svc/billingintl/3/app/api/billingintl__ValidateGooglePayment";
			VerifyPurchaseRequest generic = new VerifyPurchaseRequest(originalJson, signature, orderId, productId, currency);
			RequestSender sender = new RequestSender(new ResponseCallback() {
				@Override
				public void onSuccess(final String responseString, final String signature) {
                    final Context context = PrimoApplication.getInstance().getApplicationContext();
					// May stay null after a parse failure. In that case status "4" has already
					// been broadcast, but the code still falls through to checkServerError and
					// onSuccess below.
					PlayStorePurchases genericResponse = null;
					try {
						genericResponse = new Gson().fromJson(responseString, PlayStorePurchases.class);
					} catch (Exception e) {
						LogManager.getInstance().logWithError(1, AccountManager2.getTag(), "validateGooglePayment:Gson().fromJson", e);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent().setAction("com.primo.mobile.android.app.purchaseVerification").putExtra(".purchaseVerificationStatus", "4"));
					}

					if (!checkServerError(responseString, genericResponse)) {
						removeRequest(url);
						// Local account state changes only for a parsed response whose isSuccess()
						// is true. A response with isSuccess() false changes nothing.
						if (genericResponse != null && genericResponse.isSuccess()) {
                            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent().setAction("com.primo.mobile.android.app.purchaseVerification").putExtra(".purchaseVerificationStatus", "2").putExtra(".purchaseVerificationInfoMessage", genericResponse.getInfo_message()));

                            AnalyticsTracker.getInstance().trackPlayStorePurchases(genericResponse, currency);
							EventTracker.getInstance().trackGooglePlayPurchases(genericResponse, currency);

							// Needs the account response to be loaded already, because its user
							// object is updated in place.
							UserAccount ua = com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse().getUser();
							// assign new balance
							if (genericResponse.getNew_balance() != null) {
								ua.setBalance(genericResponse.getNew_balance());
							}
							// Paying state is written only when it changes: to the user object, to
							// the global preference, and to the preference for the current user
							// id. PayingStateManager is reset before refresh.
							if (ua.is_paying() != genericResponse.is_paying()) {
								ua.setIs_paying(genericResponse.is_paying());
								UserPreferences.getInstance().setPayingUser(genericResponse.is_paying());
								UserPreferences.getInstance().updatePayingUser(genericResponse.is_paying(), com.ba.mobile.android.primo.account.AccountManager2.getInstance().getUsername2());
								PayingStateManager.reset();
								PayingStateManager.refresh();
							}
							// assign new direct dial in if any
							if (genericResponse.getDirect_dial_in() != null) {
								// The expiry is taken from the same response and is stored only
								// when a dial-in number came back.
								com.ba.mobile.android.primo.account.AccountManager2.getInstance().setDid2(genericResponse.getDirect_dial_in());
								com.ba.mobile.android.primo.account.AccountManager2.getInstance().setDidExpires(genericResponse.getDid_expires());
								AnalyticsTracker.getInstance().onObjectEvent("Primo US Phone Number", (Object) genericResponse.getDirect_dial_in());
								AnalyticsTracker.getInstance().trackExpirationDate(genericResponse.getDid_expires());
							}
							// assign new voicemail if any
							if (genericResponse.getYoumail_info() != null) {
								com.ba.mobile.android.primo.account.AccountManager2.getInstance().setVoiceMailInfo2(genericResponse.getYoumail_info());
							}
							if (genericResponse.getNoad_info() != null) {
								com.ba.mobile.android.primo.account.AccountManager2.getInstance().setNoAdsInfo2(genericResponse.getNoad_info());
							}
							if (genericResponse.getSMS_Bolton_data() != null) {
								ua.setSMS_Bolton_data(genericResponse.getSMS_Bolton_data());
							}
							// track voicemail
							AnalyticsTracker.getInstance().onObjectEvent("VoiceMail Enabled", (Object) (genericResponse.getYoumail_info() != null ? "yes" : "no"));
							// reset all balances
                            com.ba.mobile.android.primo.account.AccountManager2.getInstance().setBalancesValidated(genericResponse.getNew_balance(), genericResponse.getGift_credit(), genericResponse.getIntl_minutes(), genericResponse.getCurrent_plan(), genericResponse.getFree_minutes(), genericResponse.getPlan_minutes(), genericResponse.getSubscription_plan());

							// These are called with no arguments after setBalances, which receives
							// every balance field as it came back, null included.
							AnalyticsTracker.getInstance().trackCreditsBalance();
							AnalyticsTracker.getInstance().trackRatePlan();
							AnalyticsTracker.getInstance().trackPlanBalances();

							EventTracker.getInstance().sendAllUserProperties();

                            // Sent last, after all account fields are updated, so listeners reload
                            // complete data.
                            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent().setAction("com.primo.mobile.android.app.onUserDataReload"));
						}
						// Runs whenever checkServerError returns false, even if the response is
						// null or isSuccess() is false, so callers must check the object they
						// receive.
						callback.onSuccess(genericResponse);
					}
				}

				@Override
				public void onError(int errorCode, String errorResponse) {
					if (!retryOnError(errorCode, url)) {
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent().setAction("com.primo.mobile.android.app.purchaseVerification").putExtra(".purchaseVerificationStatus", "4"));
						callback.onError(1, errorResponse);
					}
				}
			});

			// getParameters is called twice with the same response. The cast to Object selects the
			// other overload at compile time.
			if (sender.sendRequestIfConnected(url,
					generic.getParameters(com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
					generic.getParameters((Object) com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
					url, retryOnFailure)) {
				addRequest(new ApiRequest(url, callback, originalJson, signature, productId, currency));
			} else {
				// The callback is null-checked here, while the response and catch paths call it
				// directly.
				if (callback != null) {
					callback.onError(1, null);
				}
                // A send that returns false is also logged to Crashlytics with a log header.
                String error = LogManager.getInstance().buildLogHeader("validateGooglePayment error");
                Crashlytics.logException(new Throwable(error));
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
			LogManager.getInstance().logEntry(1, -1, "validateGooglePayment", ex.getLocalizedMessage());
			callback.onError(2, ex.getMessage());
		}
	}

    /**
     * Code 1 covers an unsuccessful setup response or a false return from sendRequestIfConnected.
     * A final network error also broadcasts status "4".
     */
    public void setupAdyenPayment(final ApiCallback callback, final int amount, final String locale, final String merchantReference) {
        try {
            final String url = "https://api.voip.example/svc/billingintl/3/app/api/billingintl__AdYenPaymentSetup";
            PaymentRequest generic = new PaymentRequest(locale, amount, merchantReference);
            RequestSender sender = new RequestSender(new ResponseCallback() {
                @Override
                public void onSuccess(final String responseString, final String signature) {
                    EmptyResponse genericResponse = null;
                    Context context = PrimoApplication.getInstance().getApplicationContext();
                    try {
                        genericResponse = new Gson().fromJson(responseString, EmptyResponse.class);
                    } catch (Exception e) {
                        LogManager.getInstance().logWithError(1, AccountManager2.getTag(), "EmptyResponse:Gson().fromJson", e);
                        // A parse failure broadcasts status "4" here. The null response then
                        // reaches the callback as onError(1, signature) after checkServerError.
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent().setAction("com.primo.mobile.android.app.purchaseVerification").putExtra(".purchaseVerificationStatus", "4"));
                    }

                    if (!checkServerError(responseString, genericResponse)) {
                        removeRequest(url);
                        if (genericResponse == null || !genericResponse.isSuccess()) {
                            callback.onError(1, signature);
                        } else {
                            callback.onSuccess(genericResponse);
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String errorResponse) {

                    if (!retryOnError(errorCode, url)) {
                        LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).sendBroadcast(new Intent().setAction("com.primo.mobile.android.app.purchaseVerification").putExtra(".purchaseVerificationStatus", "4"));
                        callback.onError(1, errorResponse);
                    }
                }
            });

            if (sender.sendRequestIfConnected(url,
                    generic.getParameters(com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
                    generic.getParameters((Object) com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
                    url, retryOnFailure)) {
                addRequest(new ApiRequest(url, callback, Integer.valueOf(amount), locale, merchantReference));
            } else {
                if (callback != null) {
                    callback.onError(1, null);
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
            LogManager.getInstance().logEntry(1, -1, "setupAdyenPayment", ex.getLocalizedMessage());
            callback.onError(2, ex.getMessage());
        }
    }

	/**
	 * Follows the same flow as validateGooglePayment, without EventTracker, ad-free info or
	 * sendAllUserProperties, and it adds a PayPal flag to the result broadcast.
	 */
	public void verifyAdyenPayment(final ApiCallback callback, final String originalJson, String signature, final String currency) {
		try {
            Context context = PrimoApplication.getInstance().getApplicationContext();
			LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent().setAction("com.primo.mobile.android.app.purchaseVerificationInProgress"));

			final String url = "https://api.voip.example/svc/billingintl/3/app/api/billingintl__AdYenPaymentVerify";
			PurchasePayloadRequest generic = new PurchasePayloadRequest(originalJson, signature, currency);
			RequestSender sender = new RequestSender(new ResponseCallback() {
				@Override
				public void onSuccess(final String responseString, final String signature) {
					AdyenPurchases genericResponse = null;
                    Context context = PrimoApplication.getInstance().getApplicationContext();
					try {
						genericResponse = new Gson().fromJson(responseString, AdyenPurchases.class);
					} catch (Exception e) {
						LogManager.getInstance().logWithError(1, AccountManager2.getTag(), "VerifyAdyenPaymentResponse:Gson().fromJson", e);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent().setAction("com.primo.mobile.android.app.purchaseVerification").putExtra(".purchaseVerificationStatus", "4"));

					}

					if (!checkServerError(responseString, genericResponse)) {
						removeRequest(url);
						if (genericResponse != null && genericResponse.isSuccess()) {
                            // Derived as the negation of isPayment_processed(): a processed
                            // payment gives false, an unprocessed one gives true.
                            boolean isPaypalPayment = !genericResponse.isPayment_processed();
                            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent().setAction("com.primo.mobile.android.app.purchaseVerification").putExtra(".purchaseVerificationStatus", "2").putExtra(".purchaseVerificationPaypal", isPaypalPayment).putExtra(".purchaseVerificationInfoMessage", genericResponse.getInfo_message()));

                            AnalyticsTracker.getInstance().trackAdyenPurchases(genericResponse, currency);

							UserAccount ua = com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse().getUser();
							// assign new balance
							if (genericResponse.getNew_balance() != null) {
								ua.setBalance(genericResponse.getNew_balance());
							}
							if (ua.is_paying() != genericResponse.is_paying()) {
								ua.setIs_paying(genericResponse.is_paying());
								UserPreferences.getInstance().setPayingUser(genericResponse.is_paying());
								UserPreferences.getInstance().updatePayingUser(genericResponse.is_paying(), com.ba.mobile.android.primo.account.AccountManager2.getInstance().getUsername2());
								PayingStateManager.reset();
								PayingStateManager.refresh();
							}
							// assign new direct dial in if any
							if (genericResponse.getDirect_dial_in() != null) {
								com.ba.mobile.android.primo.account.AccountManager2.getInstance().setDid2(genericResponse.getDirect_dial_in());
								com.ba.mobile.android.primo.account.AccountManager2.getInstance().setDidExpires(genericResponse.getDid_expires());
								AnalyticsTracker.getInstance().onObjectEvent("Primo US Phone Number", (Object) genericResponse.getDirect_dial_in());
								AnalyticsTracker.getInstance().trackExpirationDate(genericResponse.getDid_expires());
							}
							// assign new voicemail if any
							if (genericResponse.getYoumail_info() != null) {
								com.ba.mobile.android.primo.account.AccountManager2.getInstance().setVoiceMailInfo2(genericResponse.getYoumail_info());
							}
							if (genericResponse.getSMS_Bolton_data() != null) {
								ua.setSMS_Bolton_data(genericResponse.getSMS_Bolton_data());
							}
							// track voicemail
							AnalyticsTracker.getInstance().onObjectEvent("VoiceMail Enabled", (Object) (genericResponse.getYoumail_info() != null ? "yes" : "no"));
							// reset all balances
                            com.ba.mobile.android.primo.account.AccountManager2.getInstance().setBalancesValidated(genericResponse.getNew_balance(), genericResponse.getGift_credit(), genericResponse.getIntl_minutes(), genericResponse.getCurrent_plan(), genericResponse.getFree_minutes(), genericResponse.getPlan_minutes(), genericResponse.getSubscription_plan());

							AnalyticsTracker.getInstance().trackCreditsBalance();
							AnalyticsTracker.getInstance().trackRatePlan();
							AnalyticsTracker.getInstance().trackPlanBalances();

                            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent().setAction("com.primo.mobile.android.app.onUserDataReload"));
						}
						// As in validateGooglePayment, this runs for null or unsuccessful
						// responses too, once checkServerError returns false.
						callback.onSuccess(genericResponse);
					}
				}

				@Override
				public void onError(int errorCode, String errorResponse) {

					if (!retryOnError(errorCode, url)) {
                        LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).sendBroadcast(new Intent().setAction("com.primo.mobile.android.app.purchaseVerification").putExtra(".purchaseVerificationStatus", "4"));
						callback.onError(1, errorResponse);
					}
				}
			});

			if (sender.sendRequestIfConnected(url,
					generic.getParameters(com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
					generic.getParameters((Object) com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
					url, retryOnFailure)) {
				addRequest(new ApiRequest(url, callback, originalJson, signature, currency));
			} else {
				if (callback != null) {
					callback.onError(1, null);
				}
                String error = LogManager.getInstance().buildLogHeader("VerifyAdyenPayment error");
                Crashlytics.logException(new Throwable(error));
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
			LogManager.getInstance().logEntry(1, -1, "verifyAdyenPayment", ex.getLocalizedMessage());
			callback.onError(2, ex.getMessage());
		}
	}

    /**
     * The request object supplies its own parameters and is kept with the pending entry. No
     * account state is changed here, whatever the result.
     */
    public void sendGiftCreditRequest(final ApiCallback callback, GiftCreditRequest request) {
        try {
            final String url = "https://api.voip.example/svc/billingintl/3/app/api/billingintl__GiftCredit";
            RequestSender sender = new RequestSender(new ResponseCallback() {
                @Override
                public void onSuccess(final String responseString, final String signature) {
                    EmptyResponse genericResponse = null;
                    try {
                        genericResponse = new Gson().fromJson(responseString, EmptyResponse.class);
                    } catch (Exception e) {
                        LogManager.getInstance().logWithError(1, AccountManager2.getTag(), "sendGiftCreditRequest:Gson().fromJson", e);
                    }

                    if (!checkServerError(responseString, genericResponse)) {
                        removeRequest(url);
                        if (genericResponse == null || !genericResponse.isSuccess()) {
                            callback.onError(1, signature);
                        } else {
                            callback.onSuccess(genericResponse);
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String errorResponse) {

                    if (!retryOnError(errorCode, url)) {
                        callback.onError(1, errorResponse);
                    }
                }
            });

            if (sender.sendRequestIfConnected(url,
                    request.getParameters(com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
                    request.getParameters((Object) com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
                    url, retryOnFailure)) {
                // When sendRequestIfConnected returns false, nothing is recorded and no callback
                // fires.
                addRequest(new ApiRequest(url, callback, request));
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
            LogManager.getInstance().logEntry(1, -1, "sendGiftCreditRequest", ex.getLocalizedMessage());
            callback.onError(2, ex.getMessage());
        }
    }


/*
 * Singleton-style client for referral, reward, outbound SMS and customer care email calls. Each
 * call registers its request under the endpoint URL only once sending has started, and answers the
 * caller through ApiCallback, with code 1 for server or parse errors and 2 for exceptions raised
 * while building or sending.
 */
    /**
     * Asks the server to start a referral and passes the parsed InitiateReferralResponse to the
     * callback when isSuccess() is true.
     */
    public void initiateReferral(final ApiCallback callback) {
        try {
            EmptyRequestSix request = new EmptyRequestSix();
            RequestSender sender = new RequestSender(new ResponseCallback() {
				@Override
				public void onSuccess(String response, String error) {
					ReferralResponse initReferralResponse = null;
					try {
						initReferralResponse = new Gson().fromJson(response, ReferralResponse.class);
					} catch (Exception exception) {
						// A parse failure is only logged here. The null response then reaches
						// checkServerError and falls through to callback.onError.
						LogManager.getInstance().logWithError(1, getTag(), "initiateReferral:Gson().fromJson", exception);
					}

					// When checkServerError returns true, the handler returns before
					// removeRequest, so the entry stays registered and the caller is not called
					// from here.
					if (checkServerError(response, initReferralResponse)) return;
					// This URL must match the one given to addRequest and retryOnError character
					// for character, or the entry is never found.
					removeRequest("https://api.service.example/pr/referral/3/app/api/referral__InitiateReferral");
					if(initReferralResponse != null && initReferralResponse.isSuccess()){
						callback.onSuccess(initReferralResponse);
					}else {
						callback.onError(1, error);
					}
				}

				@Override
				public void onError(int code, String error) {
					// A true result means the failure is handled by retry, so the caller hears
					// nothing now.
					if (retryOnError(code, "https://api.service.example/pr/referral/3/app/api/referral__InitiateReferral")) return;
					callback.onError(1, error);
				}
			});

            /* send request */
			if (sender.sendRequestIfConnected("https://api.service.example/pr/referral/3/app/api/referral__InitiateReferral", request.getParameters(com.ba.mobile.android.primo.account.AccountManager2
							.getInstance().getResponse()),
					request.getParameters((Object) com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
					"https://api.service.example/pr/referral/3/app/api/referral__InitiateReferral", retryOnFailure)) {
				// Registered only when sendRequestIfConnected returns true. With no connection
				// nothing is tracked and no callback fires from this method.
				addRequest(new ApiRequest("https://api.service.example/pr/referral/3/app/api/referral__InitiateReferral", callback));
			}
		} catch (Throwable throwable) {
			throwable.printStackTrace();
			LogManager.getInstance().logEntry(1, -1, "initiateReferral", throwable.getLocalizedMessage());
			// Code 2 marks a local exception, as opposed to code 1 for server answers.
			callback.onError(2, throwable.getMessage());
		}
	}

	/**
	 * Confirms a referral using the stored auth key. It follows the same parse, check, remove and
	 * notify order as initiateReferral.
	 */
	public void confirmReferral(final ApiCallback callback) {
		try {
			ReferralRequest request = new ReferralRequest(com.ba.mobile.android.primo.account.AccountManager2.getInstance().getAuthKey());
			RequestSender sender = new RequestSender(new ResponseCallback() {
				@Override
				public void onSuccess(String response, String error) {
					ApiResponse apiResponse = null;

                    try {
						apiResponse = new Gson().fromJson(response, ApiResponse.class);
					} catch (Exception exception) {
                        try {
                            // Fallback parser used when Gson cannot read the body. onError is
                            // called only when both parsers fail.
                            apiResponse = (ApiResponse) new ApiResponse().parseJson(response);
                        } catch (Exception exception2) {
                            LogManager.getInstance().logEntry(1, -1, "confirmReferral", response);
							callback.onError(1, "Server Error");
						}
					}

                    // Runs even after a double parse failure, with apiResponse still null.
                    if (checkServerError(response, apiResponse)) return;
                            removeRequest("https://api.service.example/pr/referral/3/app/api/referral__ConfirmReferral");

                            if (apiResponse != null && apiResponse.isSuccess()) {
                                    callback.onSuccess(apiResponse);
                            } else {
                                callback.onError(1, error);
                            }
										
				}

				@Override
				public void onError(int code, String error) {
					if (retryOnError(code, "https://api.service.example/pr/referral/3/app/api/referral__ConfirmReferral")) return;
					callback.onError(1, error);
				}
			});

            /* send request */
			if (sender.sendRequestIfConnected("https://api.service.example/pr/referral/3/app/api/referral__ConfirmReferral", request.getParameters(com.ba.mobile.android.primo.account.AccountManager2
							.getInstance().getResponse()),
					request.getParameters((Object) com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
					"https://api.service.example/pr/referral/3/app/api/referral__ConfirmReferral", retryOnFailure)) {
				addRequest(new ApiRequest("https://api.service.example/pr/referral/3/app/api/referral__ConfirmReferral", callback));
			}
		} catch (Throwable throwable) {
			throwable.printStackTrace();
			LogManager.getInstance().logEntry(1, -1, "confirmReferral", throwable.getLocalizedMessage());
			callback.onError(2, throwable.getMessage());
		}
	}



	/**
	 * Fetches reward triggers. The same RewardResponse is also passed to analytics, but only on
	 * success.
	 */
	public void getRewardTriggers(final ApiCallback callback) {
		try {
			EmptyRequestTwo request = new EmptyRequestTwo();
			RequestSender sender = new RequestSender(new ResponseCallback() {
				@Override
				public void onSuccess(String response, String error) {
					RewardResponse rewardResponse = null;
					try {
						rewardResponse = new Gson().fromJson(response, RewardResponse.class);
					} catch (Exception exception) {
						LogManager.getInstance().logEntry(1, -1, "getRewardsTriggers", response);
						callback.onError(1, "Server Error");
					}

					if (checkServerError(response, rewardResponse)) return;
					removeRequest("https://api.service.example/pr/referral/3/app/api/referral__GetRewardTriggers");
					if(rewardResponse != null && rewardResponse.isSuccess()){
						callback.onSuccess(rewardResponse);
						// Runs after the caller's onSuccess, so analytics sees the response after
						// the caller has handled it.
						AnalyticsTracker.getInstance().trackRewardTriggers(rewardResponse);
					} else {
						callback.onError(1, error);
					}
				}

				@Override
				public void onError(int code, String error) {
					if (retryOnError(code, "https://api.service.example/pr/referral/3/app/api/referral__GetRewardTriggers")) return;
					callback.onError(1, error);
				}
			});

			/* send request */
			if (sender.sendRequestIfConnected("https://api.service.example/pr/referral/3/app/api/referral__GetRewardTriggers", request.getParameters(com.ba.mobile.android.primo.account.AccountManager2
							.getInstance().getResponse()),
					request.getParameters((Object) com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
					"https://api.service.example/pr/referral/3/app/api/referral__GetRewardTriggers", retryOnFailure)) {
				addRequest(new ApiRequest("https://api.service.example/pr/referral/3/app/api/referral__GetRewardTriggers", callback));
			}
		} catch (Throwable throwable) {
			throwable.printStackTrace();
			LogManager.getInstance().logEntry(1, -1, "getRewardsTriggers", throwable.getLocalizedMessage());
			callback.onError(2, throwable.getMessage());
		}
	}



    /**
     * Sends an SMS described by the caller's request. The request object is stored with the
     * pending entry together with the callback.
     */
    public void sendOutboundSMS(final ApiCallback callback, SendOutboundSmsRequest request) {
        try {
            RequestSender sender = new RequestSender(new ResponseCallback() {
                @Override
                public void onSuccess(String response, String error) {

                    SendSmsResponse sendSmsResponse = null;

                    try {
                        sendSmsResponse = new Gson().fromJson(response, SendSmsResponse.class);
                    } catch (Exception exception) {
                        try {
                            sendSmsResponse = (SendSmsResponse) new SendSmsResponse().parseJson(response);
                        } catch (Exception exception2) {
                            LogManager.getInstance().logEntry(1, -1, "sendOutboundSMS", response);
                            callback.onError(1, "Server Error");
                        }
                    }

                    if (checkServerError(response, sendSmsResponse)) return;
                            removeRequest("https://api.service.example/pr/messageintl/3/app/api/messageintl__SendOutboundSMS");

                            if (sendSmsResponse != null && sendSmsResponse.isSuccess()) {
                                callback.onSuccess(sendSmsResponse);

                                // A deep link in a successful response opens a screen after the
                                // caller has been told of success.
                                if(sendSmsResponse.getDeep_link() != null){
                                    NavigationManager.getInstance(PrimoApplication.getInstance().getCurrentActivity()).showDeepLinkDialog(sendSmsResponse.getDeep_link());
                                }
                            } else if (sendSmsResponse != null && sendSmsResponse.getDeep_link() != null) {
                                NavigationManager.getInstance(PrimoApplication.getInstance().getCurrentActivity()).showDeepLinkDialog(sendSmsResponse.getDeep_link());
                            } else {
                                callback.onError(1, error);
                            }

                }

                @Override
                public void onError(int code, String error) {
                    if (retryOnError(code, "https://api.service.example/pr/messageintl/3/app/api/messageintl__SendOutboundSMS")) return;
                    callback.onError(1, error);
                }
            });

            /* send request */
            if (sender.sendRequestIfConnected("https://api.service.example/pr/messageintl/3/app/api/messageintl__SendOutboundSMS", request.getParameters(com.ba.mobile.android.primo.account.AccountManager2
                            .getInstance().getResponse()),
                    request.getParameters((Object) com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
                    "https://api.service.example/pr/messageintl/3/app/api/messageintl__SendOutboundSMS", retryOnFailure)) {
                addRequest(new ApiRequest("https://api.service.example/pr/messageintl/3/app/api/messageintl__SendOutboundSMS", callback, request));
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            LogManager.getInstance().logEntry(1, -1, "sendOutboundSMS", throwable.getLocalizedMessage());
            callback.onError(2, throwable.getMessage());
        }
    }



    /**
     * Sends a customer care email with the given subject. The subject is stored with the pending
     * entry.
     */
    public void sendCustomerCareEmail(final ApiCallback callback, String subject) {
        try {
            CustomerCareMessage request = new CustomerCareMessage(subject);
            RequestSender sender = new RequestSender(new ResponseCallback() {
                @Override
                public void onSuccess(String response, String error) {

                    EmptyResponse customerCareEmailResponse = null;

                    try {
                        customerCareEmailResponse = new Gson().fromJson(response, EmptyResponse.class);
                    } catch (Exception exception) {
                        try {
                            customerCareEmailResponse = (EmptyResponse) new EmptyResponse().parseJson(response);
                        } catch (Exception exception2) {
                            LogManager.getInstance().logEntry(1, -1, "sendCustomerCareEmail", response);
                            callback.onError(1, "Server Error");
                        }
                    }

                    if (checkServerError(response, customerCareEmailResponse)) return;
                    removeRequest("https://api.service.example/pr/messageintl/3/app/api/messageintl__SendCustomerCareEmail");
                        if (customerCareEmailResponse != null && customerCareEmailResponse.isSuccess()) {
                            callback.onSuccess(customerCareEmailResponse);

                        } else {
                            callback.onError(1, error);
                        }

                }

                @Override
                public void onError(int code, String error) {
                    if (retryOnError(code, "https://api.service.example/pr/messageintl/3/app/api/messageintl__SendCustomerCareEmail")) return;
                    callback.onError(1, error);
                }
            });

            /* send request */
            if (sender.sendRequestIfConnected("https://api.service.example/pr/messageintl/3/app/api/messageintl__SendCustomerCareEmail", request.getParameters(com.ba.mobile.android.primo.account.AccountManager2
                            .getInstance().getResponse()),
                    request.getParameters((Object) com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse()),
                    "https://api.service.example/pr/messageintl/3/app/api/messageintl__SendCustomerCareEmail", retryOnFailure)) {
                addRequest(new ApiRequest("https://api.service.example/pr/messageintl/3/app/api/messageintl__SendCustomerCareEmail", callback, subject));
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            LogManager.getInstance().logEntry(1, -1, "sendCustomerCareEmail", throwable.getLocalizedMessage());
            callback.onError(2, throwable.getMessage());
        }
    }

	/**
	 * Copies a login response into preferences, session storage and the user account. A null field
	 * leaves the earlier stored value in place. The refresh delay, social providers, trial flag
	 * and did_expires are always overwritten.
	 */
	private void applyLoginResponse(LinkAccountResponse loginResponse, UserAccount mUserAccountResponse) {
		List buddies = loginResponse.getBuddies();
		UserPreferences preferences = UserPreferences.getInstance();
		DialerPreferences iodPreferences = DialerPreferences.getInstance();

		/*  set current login name */
		preferences.setCurrentUserName(mUserAccountResponse.getUsername());

		/* sync buddies */
		if (!preferences.isAppInstalledAndLogged(mUserAccountResponse.getUsername())) {
			// First login for this username: voicemail is fetched, and buddies from the response
			// are loaded only when the list is non-empty.
			VoiceMailManager.getInstance().fetchVoiceMailMessages();

			if (buddies != null && !buddies.isEmpty()) {
				preferences.setFirstTimeContactLoaded(true);
				ContactSyncManager.getInstance().setBuddies(buddies);
			}
		} else {
            // An already-logged user gets a null buddy list rather than the one in the response.
            ContactSyncManager.getInstance().setBuddies(null);
		}

		/* set install and login flags */
		preferences.setAppInstalledAndLogged(true);

		/* store response values */
		if (loginResponse.getAccess_number() != null) {
			mUserAccountResponse.setAccess_number(loginResponse.getAccess_number());
		}

		if (loginResponse.getLogin_token() != null) {
			SessionManager.getInstance().saveLoginToken(loginResponse.getLogin_token());
		}

		if (loginResponse.getRefresh_token() != null) {
			SessionManager.getInstance().saveRefreshToken(loginResponse.getRefresh_token());
		}

		if (loginResponse.getAlias() != null) {
			mUserAccountResponse.setSipAlias(loginResponse.getAlias());
			iodPreferences.setSipAlias(loginResponse.getAlias());
		}

		if (loginResponse.getPassword() != null) {
			mUserAccountResponse.setSipPassword(loginResponse.getPassword());
			iodPreferences.setSipPassword(loginResponse.getPassword());
		}

		if (loginResponse.getXmpp_password() != null) {
			mUserAccountResponse.setXmpp_password(loginResponse.getXmpp_password());
		}

		if (loginResponse.getXmpp_username() != null) {
			mUserAccountResponse.setXmpp_username(loginResponse.getXmpp_username());
		}

		if (loginResponse.getPps_token() != null) {
			com.ba.mobile.android.primo.account.AccountManager2.getInstance().setPpsToken(loginResponse.getPps_token());
		}

		if (loginResponse.getUser_identifier() != null) {
			preferences.setUserIdentifier(loginResponse.getUser_identifier());
		}

		if (loginResponse.getGateway_host() != null) {
            com.ba.mobile.android.primo.account.AccountManager2.getInstance().setSipGatewayHost(loginResponse.getGateway_host(), true);
		}

		if (loginResponse.getGateway_token() != null) {
			com.ba.mobile.android.primo.account.AccountManager2.getInstance().setSipGatewayToken(loginResponse.getGateway_token());
		}

		/* set API refresh delay */
		com.ba.mobile.android.primo.account.AccountManager2.getInstance().setRefreshDelay(loginResponse.getToken_ttl());

		// Cleared first so that providers missing from this response do not carry over from a
		// previous login. Social signup becomes true if at least one provider is present.
		mUserAccountResponse.getSocialLoginTypes().clear();
		mUserAccountResponse.setSocial_signup(false);
		if (loginResponse.getSocial_providers() != null) {
			if (loginResponse.getSocial_providers().getFacebook() != null) {
				mUserAccountResponse.getSocialLoginTypes().add(SocialProvider.facebook);
				mUserAccountResponse.setSocial_signup(true);

			}
			if (loginResponse.getSocial_providers().getGoogle() != null) {
				mUserAccountResponse.getSocialLoginTypes().add(SocialProvider.google);
				mUserAccountResponse.setSocial_signup(true);
			}
		}

		String PUID = loginResponse.getPUID();
		if (PUID != null) {
            // Assumes getResponse() is non-null here, unlike storeUserEmail, which checks it
            // first.
            com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse().setCustomerID(PUID);
		}

		mUserAccountResponse.setTrial_available(loginResponse.isDid());
		mUserAccountResponse.setDid_expires(loginResponse.getDid_expires());


	}



	/**
	 * Sends the account email to analytics only when it is non-null and matches
	 * Patterns.EMAIL_ADDRESS. A missing response, user or malformed address is skipped without
	 * error.
	 */
	private void storeUserEmail() {
		if (com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse() != null && com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse().getUser() != null) {
			String email = com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse().getUser().getEmail();
			if (email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
				AnalyticsTracker.getInstance().trackEmailAddress(email);
			}
		}
	}


}
