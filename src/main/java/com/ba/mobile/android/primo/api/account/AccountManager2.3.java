package com.ba.mobile.android.primo.api.account;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.account.AnalyticsTracker;
import com.ba.mobile.android.primo.account.EventTracker;
import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.account.ProfileManager;
import com.ba.mobile.android.primo.api.ResponseCallback;
import com.ba.mobile.android.primo.api.account2.AccountProfile;
import com.ba.mobile.android.primo.api.account2.SocialProvider;
import com.ba.mobile.android.primo.api.account2.UserAccount;
import com.ba.mobile.android.primo.api.account.request.LoginRequest;
import com.ba.mobile.android.primo.api.request.RegisterRequest;
import com.ba.mobile.android.primo.api.request.SignUpRequest;
import com.ba.mobile.android.primo.api.request.SocialLoginRequest2;
import com.ba.mobile.android.primo.api.request.UsernameRequest;
import com.ba.mobile.android.primo.api.account.response.ClaimAccountResponse;
import com.ba.mobile.android.primo.api.account.response.CreatePinlessAccountResponse;
import com.ba.mobile.android.primo.api.account.response.LinkAccountResponse;
import com.ba.mobile.android.primo.api.account.response.UsernameAvailableResponse;
import com.ba.mobile.android.primo.api.account.response.VerifyUsernameResponse;
import com.ba.mobile.android.primo.api.gcm.GcmRegistrationManager;
import com.crashlytics.android.Crashlytics;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.gson.Gson;
import java.util.ArrayList;
import java.util.List;

// Client for the account API: each call sends its request and reports the parsed
// response to the given callback.
public class AccountManager2 {

  private static final String TAG = AccountManager2.class.getSimpleName();

  private List<ApiRequest> pendingRequests = new ArrayList<>();
  private List<ApiRequest> retryRequests = new ArrayList<>();

  private static AccountManager2 instance;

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
          CreatePinlessAccountResponse response = null;
          try {
            response = (new Gson()).fromJson(genericResponse, CreatePinlessAccountResponse.class);
          } catch (Exception e) {
            LogManager.getInstance().log(1, -1, getTag(), "createPinlessAccount - onSuccess", e);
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
        request.getParameters(ProfileManager.getInstance().getProfile()),
        request.getParameters((Object) ProfileManager.getInstance().getProfile()),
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

      RequestSender sendRequest = new RequestSender(new ResponseCallback() {
        @Override
        public void onSuccess(String genericResponse, String error) {
          ClaimAccountResponse response = null;
          try {
            response = (new Gson()).fromJson(genericResponse, ClaimAccountResponse.class);
          } catch (Exception e) {
            LogManager.getInstance().log(1, -1, getTag(), "claimAccount - onSuccess", e);
          }

          logResponse(genericResponse, response);
          if (response == null) {
            callback.onError(1, error);
          } else if (response.isSuccess()) {
            AnalyticsTracker.getInstance().updateUserIdentity();
            // The new username is set before applyLoginResponse runs, so that call already sees
            // it.
            if (userAccount != null) {
              userAccount.setUsername(newUsername);
            }

            // When reporting the user to Crashlytics is disabled, the name is reset to "" so that
            // a name set earlier is not kept.
            if (ProfileManager.getInstance().isCrashReportUserEnabled()) {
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

      boolean sent = sendRequest.sendRequestIfAllowed("https://api.calls.example/pr/manageintl/3/app/api/manageintl__ClaimAccount",
        registerRequest.getParameters(ProfileManager.getInstance().getProfile()),
        registerRequest.getParameters((Object) ProfileManager.getInstance().getProfile()),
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
      UsernameRequest request = new UsernameRequest(username, PrimoApplication.getInstance().getLanguage2());
      new RequestSender(new ResponseCallback() {
        @Override
        public void onSuccess(String genericResponse, String error) {
          UsernameAvailableResponse response = null;
          try {
            response = (new Gson()).fromJson(genericResponse, UsernameAvailableResponse.class);
          } catch (Exception e) {
            // When Gson cannot parse the reply, the response type's own parseJson is tried. The
            // response stays null only if both fail.
            try {
              UsernameAvailableResponse response2 = new UsernameAvailableResponse();
              response2 = (UsernameAvailableResponse) response2.parseJson(genericResponse);
              response = response2;
            } catch (Exception e2) {
              LogManager.getInstance().log(1, -1, "checkUsernameAvailable", genericResponse);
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
        request.getParameters(ProfileManager.getInstance().getProfile()),
        request.getParameters((Object) ProfileManager.getInstance().getProfile()),
        "https://api.calls.example/pr/manageintl/3/app/api/manageintl__CheckUsernameAvailable");
    } catch (Throwable e) {
      e.printStackTrace();
      LogManager.getInstance().log(1, -1, "checkUsernameAvailable", e.getLocalizedMessage());
      callback.onError(2, e.getMessage());
    }
  }

  /**
   * Checks a username against the server. It follows the same parse and error rules as
   * checkUsernameAvailable, with AC000 in place of the availability flag.
   */
  public void verifyUsername(final ApiCallback callback, final String username) {
    try {
      UsernameRequest request = new UsernameRequest(username, PrimoApplication.getInstance().getLanguage2());
      new RequestSender(new ResponseCallback() {
        @Override
        public void onSuccess(String genericResponse, String error) {
          VerifyUsernameResponse response = null;
          try {
            response = (new Gson()).fromJson(genericResponse, VerifyUsernameResponse.class);
          } catch (Exception e) {
            try {
              VerifyUsernameResponse response2 = new VerifyUsernameResponse();
              response2 = (VerifyUsernameResponse) response2.parseJson(genericResponse);
              response = response2;
            } catch (Exception e2) {
              LogManager.getInstance().log(1, -1, "verifyUsername", genericResponse);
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
        request.getParameters(ProfileManager.getInstance().getProfile()),
        request.getParameters((Object) ProfileManager.getInstance().getProfile()),
        "https://api.calls.example/pr/manageintl/3/app/api/manageintl__VerifyUsername");
    } catch (Throwable e) {
      e.printStackTrace();
      LogManager.getInstance().log(1, -1, "verifyUsername", e.getLocalizedMessage());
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
        ProfileManager.getInstance().saveProfile(userProfile);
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
              LinkAccountResponse response2 = new LinkAccountResponse();
              response2 = (LinkAccountResponse) response2.parseJson(genericResponse);
              response = response2;
            } catch (Exception e2) {
              LogManager.getInstance().log(1, -1, "login", genericResponse);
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
            ProfileManager.getInstance().saveProfile(userProfile);

            if (response.getUsername() != null && !response.getUsername().isEmpty()) {
              oldUserAccount.setUsername(response.getUsername());
              if (ProfileManager.getInstance().isCrashReportUserEnabled()) {
                Crashlytics.setUserName(response.getUsername());
              } else {
                Crashlytics.setUserName("");
              }
            }

            applyLoginResponse(response, oldUserAccount);
            AnalyticsTracker.getInstance().updateUserIdentity();
            AnalyticsTracker.getInstance().trackLogin();
            EventTracker.getInstance().trackLogin((String) null);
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
      LogManager.getInstance().log(1, -1, "login", e.getLocalizedMessage());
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
      RequestSender sendRequest = new RequestSender(new ResponseCallback() {
        @Override
        public void onSuccess(String genericResponse, String error) {
          LinkAccountResponse response = null;
          try {
            response = (new Gson()).fromJson(genericResponse, LinkAccountResponse.class);
          } catch (Exception e) {
            try {
              LinkAccountResponse response2 = new LinkAccountResponse();
              response2 = (LinkAccountResponse) response2.parseJson(genericResponse);
              response = response2;
            } catch (Exception e2) {
              LogManager.getInstance().log(1, -1, "login", genericResponse);
              callback.onError(1, "Server Error");
              response = null;
            }
          }
          logResponse(genericResponse, response);
          // The profile is read when the reply arrives, not when the request was sent, so any
          // change made in between is what gets saved.
          AccountProfile userProfile = ProfileManager.getInstance().getProfile();
          if (response == null) {
            callback.onError(1, error);
          } else if (response.hasAC0002()) {
            response.setSuccess(true);
            response.setMessage(error);
            callback.onSuccess(response);
          } else if (response.isSuccess()) {
            AnalyticsTracker.getInstance().updateUserIdentity();
            UserAccount oldUserAccount = userProfile.getUser();
            ProfileManager.getInstance().saveProfile(userProfile);
            if (response.getUsername() != null && !response.getUsername().isEmpty()) {
              oldUserAccount.setUsername(response.getUsername());
              if (ProfileManager.getInstance().isCrashReportUserEnabled()) {
                Crashlytics.setUserName(response.getUsername());
              } else {
                Crashlytics.setUserName("");
              }
            }
            applyLoginResponse(response, oldUserAccount);
            // Sign-up is tracked before login, so a first Facebook login records both events.
            if (response.isIs_signup()) {
              AnalyticsTracker.getInstance().trackSignUp("Facebook");
              EventTracker.getInstance().trackSignUp("Facebook");
            }
            AnalyticsTracker.getInstance().trackLogin();
            EventTracker.getInstance().trackLogin("Facebook");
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
          ProfileManager.getInstance().getProfile().setPassword(null);
        }
      });
      boolean sent = sendRequest.sendRequestIfAllowed("https://api.calls.example/pr/manageintl/3/app/api/manageintl__CreateAndLoginSocialAccount",
        loginRequest.getParameters(loginResult, ProfileManager.getInstance().getProfile(), null),
        loginRequest.getParameters(loginResult, (Object) ProfileManager.getInstance().getProfile(), (GoogleSignInAccount) null),
        "https://api.calls.example/pr/manageintl/3/app/api/manageintl__CreateAndLoginSocialAccount");
      if (sent) {
        ApiRequest apiRequest = new ApiRequest("https://api.calls.example/pr/manageintl/3/app/api/manageintl__CreateAndLoginSocialAccount", callback, loginResult);
        addRequest(apiRequest);
      }
    } catch (Throwable e) {
      e.printStackTrace();
      LogManager.getInstance().log(1, -1, "loginFacebook", e.getLocalizedMessage());
      callback.onError(2, e.getMessage());
      // A failure before or during sending clears the password on the profile currently held by
      // ProfileManager.
      ProfileManager.getInstance().getProfile().setPassword(null);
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
      RequestSender sendRequest = new RequestSender(new ResponseCallback() {
        @Override
        public void onSuccess(String genericResponse, String error) {
          LinkAccountResponse response = null;
          try {
            response = (new Gson()).fromJson(genericResponse, LinkAccountResponse.class);
          } catch (Exception e) {
            try {
              LinkAccountResponse response2 = new LinkAccountResponse();
              response2 = (LinkAccountResponse) response2.parseJson(genericResponse);
              response = response2;
            } catch (Exception e2) {
              LogManager.getInstance().log(1, -1, "loginGoogle", genericResponse);
              callback.onError(1, "Server Error");
              response = null;
            }
          }
          logResponse(genericResponse, response);
          AccountProfile userProfile = ProfileManager.getInstance().getProfile();
          if (response == null) {
            callback.onError(1, error);
          } else if (response.hasAC0002()) {
            response.setSuccess(true);
            response.setMessage(error);
            callback.onSuccess(response);
          } else if (response.isSuccess()) {
            AnalyticsTracker.getInstance().updateUserIdentity();
            UserAccount oldUserAccount = userProfile.getUser();
            ProfileManager.getInstance().saveProfile(userProfile);
            if (response.getUsername() != null && !response.getUsername().isEmpty()) {
              oldUserAccount.setUsername(response.getUsername());
              if (ProfileManager.getInstance().isCrashReportUserEnabled()) {
                Crashlytics.setUserName(response.getUsername());
              } else {
                Crashlytics.setUserName("");
              }
            }
            applyLoginResponse(response, oldUserAccount);
            // A first Google login records a sign-up and then a login, both labelled "G+".
            if (response.isIs_signup()) {
              AnalyticsTracker.getInstance().trackSignUp("G+");
              EventTracker.getInstance().trackSignUp("G+");
            }
            AnalyticsTracker.getInstance().trackLogin();
            EventTracker.getInstance().trackLogin("G+");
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
          ProfileManager.getInstance().getProfile().setPassword(null);
        }
      });
      boolean sent = sendRequest.sendRequestIfAllowed("https://api.calls.example/pr/manageintl/3/app/api/manageintl__CreateAndLoginSocialAccount",
        loginRequest.getParameters(null, ProfileManager.getInstance().getProfile(), googleAccount),
        loginRequest.getParameters((LoginResult) null, (Object) ProfileManager.getInstance().getProfile(), googleAccount),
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
      LogManager.getInstance().log(1, -1, "loginGoogle", e.getLocalizedMessage());
      callback.onError(2, e.getMessage());
      ProfileManager.getInstance().getProfile().setPassword(null);
    }
  }

}
