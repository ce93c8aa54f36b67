package com.ba.mobile.android.primo.api.account;

import android.util.Patterns;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.account.AccountDataManager;
import com.ba.mobile.android.primo.account.AnalyticsTracker;
import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.account.VoiceMailManager;
import com.ba.mobile.android.primo.activity.actionbar.NavigationManager;
import com.ba.mobile.android.primo.api.ResponseCallback;
import com.ba.mobile.android.primo.api.account2.SocialProvider;
import com.ba.mobile.android.primo.api.account2.UserAccount;
import com.ba.mobile.android.primo.api.account.request.InitiateReferralRequest;
import com.ba.mobile.android.primo.api.request.ReferralRequest;
import com.ba.mobile.android.primo.api.account.request.RewardTriggersRequest;
import com.ba.mobile.android.primo.api.account.request.SendCustomerCareEmailRequest;
import com.ba.mobile.android.primo.api.request.SendOutboundSmsRequest;
import com.ba.mobile.android.primo.api.account.response.ApiResponse;
import com.ba.mobile.android.primo.api.account.response.CustomerCareEmailResponse;
import com.ba.mobile.android.primo.api.account.response.InitiateReferralResponse;
import com.ba.mobile.android.primo.api.account.response.LinkAccountResponse;
import com.ba.mobile.android.primo.api.account.response.RewardResponse;
import com.ba.mobile.android.primo.api.account.response.SendSmsResponse;
import com.ba.mobile.android.primo.contacts.ContactSyncManager;
import com.ba.mobile.android.primo.prefs.DialerPreferences;
import com.ba.mobile.android.primo.prefs.UserPreferences;
import com.google.gson.Gson;
import java.util.ArrayList;
import java.util.List;

/**
 * Singleton-style client for referral, reward, outbound SMS and customer care email calls. Each
 * call registers its request under the endpoint URL only once sending has started, and answers the
 * caller through ApiCallback, with code 1 for server or parse errors and 2 for exceptions raised
 * while building or sending.
 */
public class AccountManager2 {

	
	private static AccountManager2 instance;
	private static final String TAG;
	/**
	 * Requests that have been sent but not yet answered. Entries are added and removed by the
	 * exact endpoint URL string.
	 */
	private List<ApiRequest> pendingRequests = new ArrayList<>();
	private List<ApiRequest> retryRequests = new ArrayList<>();
	/**
	 * Never changed in this class, so every send below passes false.
	 */
	private boolean retryOnFailure = false;



    /**
     * Asks the server to start a referral and passes the parsed InitiateReferralResponse to the
     * callback when isSuccess() is true.
     */
    public void initiateReferral(final ApiCallback callback) {
        try {
            InitiateReferralRequest request = new InitiateReferralRequest();
            RequestSender sender = new RequestSender(new ResponseCallback() {
				@Override
				public void onSuccess(String response, String error) {
					InitiateReferralResponse initReferralResponse = null;
					try {
						initReferralResponse = new Gson().fromJson(response, InitiateReferralResponse.class);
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
			if (sender.sendRequestIfConnected("https://api.service.example/pr/referral/3/app/api/referral__InitiateReferral", request.getParameters(AccountDataManager
							.getInstance().getResponse()),
					request.getParameters((Object) AccountDataManager.getInstance().getResponse()),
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
			ReferralRequest request = new ReferralRequest(AccountDataManager.getInstance().getAuthKey());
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
			if (sender.sendRequestIfConnected("https://api.service.example/pr/referral/3/app/api/referral__ConfirmReferral", request.getParameters(AccountDataManager
							.getInstance().getResponse()),
					request.getParameters((Object) AccountDataManager.getInstance().getResponse()),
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
			RewardTriggersRequest request = new RewardTriggersRequest();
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
			if (sender.sendRequestIfConnected("https://api.service.example/pr/referral/3/app/api/referral__GetRewardTriggers", request.getParameters(AccountDataManager
							.getInstance().getResponse()),
					request.getParameters((Object) AccountDataManager.getInstance().getResponse()),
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
                                    NavigationManager.with(PrimoApplication.getInstance().getCurrentActivity()).navigate(sendSmsResponse.getDeep_link());
                                }
                            } else if (sendSmsResponse != null && sendSmsResponse.getDeep_link() != null) {
                                NavigationManager.with(PrimoApplication.getInstance().getCurrentActivity()).navigate(sendSmsResponse.getDeep_link());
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
            if (sender.sendRequestIfConnected("https://api.service.example/pr/messageintl/3/app/api/messageintl__SendOutboundSMS", request.getParameters(AccountDataManager
                            .getInstance().getResponse()),
                    request.getParameters((Object) AccountDataManager.getInstance().getResponse()),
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
            SendCustomerCareEmailRequest request = new SendCustomerCareEmailRequest(subject);
            RequestSender sender = new RequestSender(new ResponseCallback() {
                @Override
                public void onSuccess(String response, String error) {

                    CustomerCareEmailResponse customerCareEmailResponse = null;

                    try {
                        customerCareEmailResponse = new Gson().fromJson(response, CustomerCareEmailResponse.class);
                    } catch (Exception exception) {
                        try {
                            customerCareEmailResponse = (CustomerCareEmailResponse) new CustomerCareEmailResponse().parseJson(response);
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
            if (sender.sendRequestIfConnected("https://api.service.example/pr/messageintl/3/app/api/messageintl__SendCustomerCareEmail", request.getParameters(AccountDataManager
                            .getInstance().getResponse()),
                    request.getParameters((Object) AccountDataManager.getInstance().getResponse()),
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
            ContactSyncManager.getInstance().setBuddies((List) null);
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
			SessionManager.getInstance().saveSecondaryToken(loginResponse.getRefresh_token());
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
			AccountDataManager.getInstance().setSipServer(loginResponse.getPps_token());
		}

		if (loginResponse.getUser_identifier() != null) {
			preferences.setUserIdentifier(loginResponse.getUser_identifier());
		}

		if (loginResponse.getGateway_host() != null) {
            AccountDataManager.getInstance().setPhoneNumber(loginResponse.getGateway_host(), true);
		}

		if (loginResponse.getGateway_token() != null) {
			AccountDataManager.getInstance().setCountryCode(loginResponse.getGateway_token());
		}

		/* set API refresh delay */
		AccountDataManager.getInstance().setRefreshDelay(loginResponse.getToken_ttl());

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
            AccountDataManager.getInstance().getResponse().setCustomerID(PUID);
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
		if (AccountDataManager.getInstance().getResponse() != null && AccountDataManager.getInstance().getResponse().getUser() != null) {
			String email = AccountDataManager.getInstance().getResponse().getUser().getEmail();
			if (email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
				AnalyticsTracker.getInstance().trackEmailAddress(email);
			}
		}
	}

}
