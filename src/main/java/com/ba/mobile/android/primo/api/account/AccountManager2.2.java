package com.ba.mobile.android.primo.api.account;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.api.account2.AccountProfile;
import com.ba.mobile.android.primo.api.account2.SocialProvider;
import com.ba.mobile.android.primo.api.account2.UserAccount;
import com.ba.mobile.android.primo.api.request.AddAddressBookContactRequest;
import com.ba.mobile.android.primo.api.account.request.BillingHistoryRequest;
import com.ba.mobile.android.primo.api.account.request.CallHistoryRequest;
import com.ba.mobile.android.primo.api.request.GiftCreditRequest;
import com.ba.mobile.android.primo.api.request.PartnerTokenRequest;
import com.ba.mobile.android.primo.api.request.RemoveAddressBookContactRequest;
import com.ba.mobile.android.primo.api.request.RemoveAddressBookContactsRequest;
import com.ba.mobile.android.primo.api.request.ReportAbuseRequest;
import com.ba.mobile.android.primo.api.request.RetrievePublicInfoRequest;
import com.ba.mobile.android.primo.api.account.request.SearchUsersRequest;
import com.ba.mobile.android.primo.api.request.SendAddressBookContactsRequest;
import com.ba.mobile.android.primo.api.request.SendOutboundSmsRequest;
import com.ba.mobile.android.primo.api.request.UpdateContactsRequest;
import com.ba.mobile.android.primo.contacts.ContactEntry;
import com.facebook.login.o;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import java.util.ArrayList;
import java.util.List;

/**
 * Account, directory, address book and billing API entry point. dispatchRequest rebuilds a stored
 * ApiRequest into a call from its URL and saved parameters.
 */
public class AccountManager2 {

   private static AccountManager2 instance;
   private List<ApiRequest> pendingRequests = new ArrayList<>();
   private List<ApiRequest> retryRequests = new ArrayList<>();
   private final static String TAG;
   private boolean refreshing = false;


   // Routes a stored request to the API call matching its URL, using its saved parameters.
   private void dispatchRequest(ApiRequest request) {
      // The callback is read from the stored request and passed on unchanged, so the dispatched
      // call reports to the same callback the request was stored with.
      ApiCallback currentCallback = request.getCallback();
      // params may be null or shorter than a case needs. Every case that reads it checks null,
      // length and element types before casting, so a bad shape cannot throw ClassCastException or
      // ArrayIndexOutOfBoundsException here.
      Object[] params = request.getParams();
      // A string switch compares with equals, so the stored URL must match a key exactly,
      // including case and any suffix. A null URL throws NullPointerException here. Java rejects
      // duplicate case labels, so each key leads to exactly one call.
      switch (request.getUrl()) {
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
            // The base key expects an o in params[0]. The link key below takes the same argument
            // type but calls linkFacebook, so only the key decides between login and link.
            if (params != null && params.length > 0 && params[0] instanceof o) {
               loginFacebook(currentCallback, (o) params[0]);
            }
            break;
         case "https://api.voip.example/pr/manageintl/3/app/api/manageintl__CreateAndLoginSocialAccountlink":
            if (params != null && params.length > 0 && params[0] instanceof o) {
               linkFacebook(currentCallback, (o) params[0]);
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
               changeResidence(currentCallback, (String) params[0], (String) params[1], (String) params[2], (String) params[3]);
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
            if (params != null && params.length > 0 && params[0] instanceof SearchUsersRequest) {
               searchUsers(currentCallback, (SearchUsersRequest) params[0]);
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
            if (params != null && params.length > 0 && params[0] instanceof BillingHistoryRequest) {
               getBillingHistory(currentCallback, (BillingHistoryRequest) params[0]);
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
            if (params != null && params.length > 0 && params[0] instanceof CallHistoryRequest) {
               getCallHistory(currentCallback, (CallHistoryRequest) params[0]);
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
}
