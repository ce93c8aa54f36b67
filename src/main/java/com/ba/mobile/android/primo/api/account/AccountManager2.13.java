package com.ba.mobile.android.primo.api.account;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.api.ResponseCallback;
import com.ba.mobile.android.primo.api.account2.UserAccount;
import com.ba.mobile.android.primo.api.account.request.GetUserIdentifierRequest;
import com.ba.mobile.android.primo.api.request.GiftCreditRequest;
import com.ba.mobile.android.primo.api.request.PaymentRequest;
import com.ba.mobile.android.primo.api.request.PurchasePayloadRequest;
import com.ba.mobile.android.primo.api.request.VerifyPurchaseRequest;
import com.ba.mobile.android.primo.api.account.response.AdyenPaymentSetupResponse;
import com.ba.mobile.android.primo.api.account.response.AdyenPurchases;
import com.ba.mobile.android.primo.api.account.response.GetUserIdentifierResponse;
import com.ba.mobile.android.primo.api.account.response.GiftCreditResponse;
import com.ba.mobile.android.primo.api.account.response.PlayStorePurchases;
import com.ba.mobile.android.primo.managers.AccountManager;
import com.ba.mobile.android.primo.account.AnalyticsTracker;
import com.ba.mobile.android.primo.account.EventTracker;
import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.managers.PayingStateManager;
import com.ba.mobile.android.primo.prefs.UserPreferences;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import java.util.ArrayList;
import java.util.List;

/**
 * Singleton holding the account and billing calls. Every call builds a RequestSender with a
 * callback, sends when connected, and records the pending call with addRequest, keyed by its url.
 */
public class AccountManager2 {
    private static final String TAG;
    private static AccountManager2 instance = null;
    private List<ApiRequest> pendingRequests = new ArrayList<ApiRequest>();
    private List<ApiRequest> retryRequests = new ArrayList<ApiRequest>();
    /**
     * Passed unchanged as the last argument of every sendRequestIfConnected call in this class.
     */
    private boolean retryOnFailure = false;
    private boolean refreshing = false;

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
                    GetUserIdentifierResponse genericResponse = null;
                    try {
                        genericResponse = new Gson().fromJson(responseString, GetUserIdentifierResponse.class);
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
                    new GetUserIdentifierRequest().getParameters(AccountManager.getInstance().getResponse()),
                    new GetUserIdentifierRequest().getParameters((Object) AccountManager.getInstance().getResponse()),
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
							UserAccount ua = AccountManager.getInstance().getResponse().getUser();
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
								UserPreferences.getInstance().updatePayingUser(genericResponse.is_paying(), AccountManager.getInstance().getUserId());
								PayingStateManager.reset();
								PayingStateManager.refresh();
							}
							// assign new direct dial in if any
							if (genericResponse.getDirect_dial_in() != null) {
								// The expiry is taken from the same response and is stored only
								// when a dial-in number came back.
								AccountManager.getInstance().setDid2(genericResponse.getDirect_dial_in());
								AccountManager.getInstance().setDidExpires(genericResponse.getDid_expires());
								AnalyticsTracker.getInstance().onObjectEvent("Primo US Phone Number", (Object) genericResponse.getDirect_dial_in());
								AnalyticsTracker.getInstance().trackExpirationDate(genericResponse.getDid_expires());
							}
							// assign new voicemail if any
							if (genericResponse.getYoumail_info() != null) {
								AccountManager.getInstance().setVoiceMailInfo2(genericResponse.getYoumail_info());
							}
							if (genericResponse.getNoad_info() != null) {
								AccountManager.getInstance().setNoAdsInfo2(genericResponse.getNoad_info());
							}
							if (genericResponse.getSMS_Bolton_data() != null) {
								ua.setSMS_Bolton_data(genericResponse.getSMS_Bolton_data());
							}
							// track voicemail
							AnalyticsTracker.getInstance().onObjectEvent("VoiceMail Enabled", (Object) (genericResponse.getYoumail_info() != null ? "yes" : "no"));
							// reset all balances
                            AccountManager.getInstance().setBalances(genericResponse.getNew_balance(), genericResponse.getGift_credit(), genericResponse.getIntl_minutes(), genericResponse.getCurrent_plan(), genericResponse.getFree_minutes(), genericResponse.getPlan_minutes(), genericResponse.getSubscription_plan());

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
					generic.getParameters(AccountManager.getInstance().getResponse()),
					generic.getParameters((Object) AccountManager.getInstance().getResponse()),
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
                    AdyenPaymentSetupResponse genericResponse = null;
                    Context context = PrimoApplication.getInstance().getApplicationContext();
                    try {
                        genericResponse = new Gson().fromJson(responseString, AdyenPaymentSetupResponse.class);
                    } catch (Exception e) {
                        LogManager.getInstance().logWithError(1, AccountManager2.getTag(), "AdyenPaymentSetupResponse:Gson().fromJson", e);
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
                    generic.getParameters(AccountManager.getInstance().getResponse()),
                    generic.getParameters((Object) AccountManager.getInstance().getResponse()),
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

							UserAccount ua = AccountManager.getInstance().getResponse().getUser();
							// assign new balance
							if (genericResponse.getNew_balance() != null) {
								ua.setBalance(genericResponse.getNew_balance());
							}
							if (ua.is_paying() != genericResponse.is_paying()) {
								ua.setIs_paying(genericResponse.is_paying());
								UserPreferences.getInstance().setPayingUser(genericResponse.is_paying());
								UserPreferences.getInstance().updatePayingUser(genericResponse.is_paying(), AccountManager.getInstance().getUserId());
								PayingStateManager.reset();
								PayingStateManager.refresh();
							}
							// assign new direct dial in if any
							if (genericResponse.getDirect_dial_in() != null) {
								AccountManager.getInstance().setDid2(genericResponse.getDirect_dial_in());
								AccountManager.getInstance().setDidExpires(genericResponse.getDid_expires());
								AnalyticsTracker.getInstance().onObjectEvent("Primo US Phone Number", (Object) genericResponse.getDirect_dial_in());
								AnalyticsTracker.getInstance().trackExpirationDate(genericResponse.getDid_expires());
							}
							// assign new voicemail if any
							if (genericResponse.getYoumail_info() != null) {
								AccountManager.getInstance().setVoiceMailInfo2(genericResponse.getYoumail_info());
							}
							if (genericResponse.getSMS_Bolton_data() != null) {
								ua.setSMS_Bolton_data(genericResponse.getSMS_Bolton_data());
							}
							// track voicemail
							AnalyticsTracker.getInstance().onObjectEvent("VoiceMail Enabled", (Object) (genericResponse.getYoumail_info() != null ? "yes" : "no"));
							// reset all balances
                            AccountManager.getInstance().setBalances(genericResponse.getNew_balance(), genericResponse.getGift_credit(), genericResponse.getIntl_minutes(), genericResponse.getCurrent_plan(), genericResponse.getFree_minutes(), genericResponse.getPlan_minutes(), genericResponse.getSubscription_plan());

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
					generic.getParameters(AccountManager.getInstance().getResponse()),
					generic.getParameters((Object) AccountManager.getInstance().getResponse()),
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
                    GiftCreditResponse genericResponse = null;
                    try {
                        genericResponse = new Gson().fromJson(responseString, GiftCreditResponse.class);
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
                    request.getParameters(AccountManager.getInstance().getResponse()),
                    request.getParameters((Object) AccountManager.getInstance().getResponse()),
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

}
