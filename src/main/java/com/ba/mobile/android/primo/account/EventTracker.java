/*
 * Sends account, call, messaging and purchase analytics to Amplitude from a single lazily created
 * instance. Public track methods build a JSONObject of event properties, and the user-profile
 * methods build an Identify. Both pass through a few private senders; logEvent and
 * setUserProperties check AccountManager2.isUserPropertiesAllowed() and log an error instead of
 * sending when it is false, while sendEvent, trackEventUnchecked and the revenue call skip that
 * check. Profile values are read from AccountManager2's cached response, which
 * sendAllUserProperties expects to be loaded; onUserInfoResponse runs it after a successful fetch.
 * Epoch seconds are scaled to milliseconds and formatted as New York dates by one shared
 * formatter.
 */
package com.ba.mobile.android.primo.account;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.api.account2.ContainerConfig;
import com.ba.mobile.android.primo.api.account2.CreditExpiry;
import com.ba.mobile.android.primo.api.account2.MinuteRates;
import com.ba.mobile.android.primo.api.account2.PlanInfo;
import com.ba.mobile.android.primo.api.account2.Purchase;
import com.ba.mobile.android.primo.api.account2.SocialProvider;
import com.ba.mobile.android.primo.api.account3.BaseResponse;
import com.ba.mobile.android.primo.api.account3.BraintreePurchases;
import com.ba.mobile.android.primo.api.account3.PlayStorePurchases;
import com.ba.mobile.android.primo.call.CallQualityStats;
import com.ba.mobile.android.primo.util2.NetworkUtils;
import com.ba.mobile.android.primo.util2.PhoneNumbers;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class EventTracker {

	private static final String LOG_TAG = "b";

	private static EventTracker instance = null;

	/**
	 * Created once in the constructor with the New York zone already applied, then reused by every
	 * formatDate call.
	 */
	private final SimpleDateFormat dateFormat;
	private final TimeZone timeZone;

	private EventTracker() {
		super();
		// The "z" pattern letter appends the zone's short name, so a date reads like "01/01/1970
		// EST".
		dateFormat = new SimpleDateFormat("MM/dd/yyyy z", Locale.US);
		timeZone = TimeZone.getTimeZone("America/New_York");
		dateFormat.setTimeZone(timeZone);
	}

	/**
	 * The instance is created on first call and reused after that, so the formatter is built only
	 * once.
	 */
	public static synchronized EventTracker getInstance() {
		if (instance == null) {
			synchronized (PrimoApplication.class) {
				if (instance == null) {
					instance = new EventTracker();
				}
			}
		}
		return instance;
	}

	// --------------------------------- Identity ----------------------------------------

	public void identify(String legacyId) {
		// A null id is treated as a logout: Amplitude gets a fresh device id, and the user id and
		// stored properties are cleared, with no consent check. A non-null id is attached only
		// when user properties are allowed; otherwise nothing happens.
		if (legacyId == null) {
			com.amplitude.api.Amplitude.getInstance().regenerateDeviceId();
			com.amplitude.api.Amplitude.getInstance().setUserId(null);
			com.amplitude.api.Amplitude.getInstance().clearUserProperties();
		} else {
			if (AccountManager2.getInstance().isUserPropertiesAllowed()) {
				com.amplitude.api.Amplitude.getInstance().setUserId(legacyId);
			}
		}
	}

	// --------------------------------- Log Event Actions ---------------------------------

	public void trackEvent(String eventName) {
		// When properties are not allowed the event is dropped and only an error is logged.
		// trackEventUnchecked is the variant that always sends.
		if (AccountManager2.getInstance().isUserPropertiesAllowed()) {
			com.amplitude.api.Amplitude.getInstance().logEvent(eventName);
			logDebug("eventWithOutAttributes for event " + eventName);
		} else {
			logError("eventWithOutAttributes for event " + eventName + " but user properties is false or null", null);
		}
	}

	public void trackEventUnchecked(String eventName) {
		com.amplitude.api.Amplitude.getInstance().logEvent(eventName);
		logDebug("eventWithOutAttributes for event " + eventName);
	}

	/**
	 * Sends with no consent check. Sign-up, sign-in and consent events go through here so they are
	 * recorded even when user properties are off.
	 */
	private void sendEvent(String eventName, JSONObject props) {
		com.amplitude.api.Amplitude.getInstance().logEvent(eventName, props);
		logDebug("logEventAndNotCheck for event " + eventName + " properties = " + props.toString());
	}

	/**
	 * This is the consent-checked path used by the call, message, search and purchase events.
	 * props must be non-null because its toString() is logged.
	 */
	private void logEvent(String eventName, JSONObject props) {
		if (AccountManager2.getInstance().isUserPropertiesAllowed()) {
			com.amplitude.api.Amplitude.getInstance().logEvent(eventName, props);
			logDebug("logEvent for event " + eventName + " properties = " + props.toString());
		} else {
			logError("logEvent for event " + eventName + " but user properties is false or null", null);
		}
	}

	private void setUserProperties(com.amplitude.api.Identify props) {
		if (AccountManager2.getInstance().isUserPropertiesAllowed()) {
			com.amplitude.api.Amplitude.getInstance().identify(props);
		} else {
			logError("setUserProperties for event " + props + " but user properties is false or null", null);
		}
	}

	// --------------------------------- Log  Event Actions - Sign up ---------------------------------

	public void trackSignUp(String socialChannel) {
		// The sign-up event is sent unconditionally, but the matching profile properties are sent
		// only if allowed.
		sendSignUpEvent(socialChannel);
	}

	private void sendSignUpEvent(String socialChannel) {
		JSONObject eventParams = new JSONObject();
		// One timestamp is reused for both the event and the profile so they show the same date.
		// Because formatDate keeps only day, month, year and zone, this is a calendar date in New
		// York time.
		String currentAsUTCMilliseconds = formatDate(System.currentTimeMillis());
		try {
			eventParams.put("Signup Date", currentAsUTCMilliseconds);
			eventParams.put("Signup Channel", "Android");
			if (socialChannel != null) {
				eventParams.put("Social Channel", socialChannel);
			}
		} catch (JSONException e) {
			// If a put fails, the event is still sent with whatever entries were added before the
			// failure.
			logError("dataEventSignUp", e);
		}
		sendEvent("Sign up", eventParams);

		com.amplitude.api.Identify props = new com.amplitude.api.Identify();
		props.set("Signup Date", currentAsUTCMilliseconds);
		props.set("Signup Channel", "Android");
		setUserProperties(props);
	}

	// --------------------------------- Log  Event Actions - Sign in ---------------------------------

	public void trackSignIn(String socialChannel) {
		// With a null channel, the "Sign In" event is sent with empty properties.
		sendSignInEvent(socialChannel);
	}

	private void sendSignInEvent(String socialChannel) {
		JSONObject eventParams = new JSONObject();
		if (socialChannel != null) {
			try {
				eventParams.put("Social Channel", socialChannel);
			} catch (JSONException e) {
				logError("dataEventSignIn", e);
			}
		}
		sendEvent("Sign In", eventParams);
	}

	// --------------------------------- User properties ---------------------------------

	public void onUserInfoResponse(BaseResponse response) {
		// A null or unsuccessful response leaves the profile untouched.
		final boolean needToSetUserProperties = response != null && response.isSuccess();
		if (needToSetUserProperties) {
			sendAllUserProperties();
		}
	}

	public void sendAllUserProperties() {
		// This must run first because it calls identify. A null customer id resets the user and
		// clears stored properties, which would erase any group sent earlier in this sequence.
		sendAccountProperties();
		sendPhoneNumberProperties();
		sendMinutesProperties();
		sendVoiceMailProperties();
		sendSmsBoltOnProperties();
		sendCreditsProperties();
		sendRatePlanProperties();
		sendNoAdsProperties();
	}

	/**
	 * send noAds properties
	 */
	private void sendNoAdsProperties() {
		// Expiration is in epoch seconds, so it is multiplied by 1000 before formatting. When
		// there is no no-ads info, both properties are removed from the profile rather than left
		// stale.
		com.amplitude.api.Identify mixpPeople = new com.amplitude.api.Identify();
		if (AccountManager2.getInstance().getNoAdsInfo2() != null) {
			mixpPeople.set("No Ads Product", AccountManager2.getInstance().getNoAdsInfo2().getProduct());
			mixpPeople.set("No Ads Product Expiration Date",
					formatDate(AccountManager2.getInstance().getNoAdsInfo2().getExpiration() * 1000L));
		} else {
			mixpPeople.unset("No Ads Product");
			mixpPeople.unset("No Ads Product Expiration Date");
		}
		setUserProperties(mixpPeople);
	}

	private void sendAccountProperties() {
		// Response and user are used without null checks here, unlike the credits, SMS and
		// rate-plan groups, so a loaded response is a precondition.
		identify(AccountManager2.getInstance().getResponse().getCustomerID());
		com.amplitude.api.Identify properties = new com.amplitude.api.Identify();
		properties.set("Username", AccountManager2.getInstance().getUsername2());
		properties.set("First Name", AccountManager2.getInstance().getResponse().getUser().getFirst_name());
		properties.set("Last Name", AccountManager2.getInstance().getResponse().getUser().getLast_name());
		properties.set("User's Mobile Number", AccountManager2.getInstance().getResponse()
				.getMsisdn());
		properties.set("Country Code", NetworkUtils.getCurrentCountryCode());
		properties.set("Email Address", AccountManager2.getInstance().getResponse().getUser()
				.getEmail());
		properties.set("Birthday", AccountManager2.getInstance().getResponse().getUser().getBirthday());
		properties.set("Gender", AccountManager2.getInstance().getResponse().getUser().getGender());
		properties.set("Country", AccountManager2.getInstance().getResponse().getUser().getCountry());

		boolean linkedFacebook = false;
		boolean linkedGoogle = false;
		// A null provider list leaves both flags at "no"; providers other than facebook and google
		// are ignored.
		if (AccountManager2.getInstance().getResponse().getUser().getSocialLoginTypes() != null) {
			for (SocialProvider item : AccountManager2.getInstance().getResponse().getUser().getSocialLoginTypes()) {
				if (item == SocialProvider.facebook) {
					linkedFacebook = true;
				} else if (item == SocialProvider.google) {
					linkedGoogle = true;
				}
			}
		}
		properties.set("Linked Facebook", linkedFacebook ? "yes" : "no");
		properties.set("Linked G+", linkedGoogle ? "yes" : "no");

		setUserProperties(properties);
	}

	private void sendPhoneNumberProperties() {
		com.amplitude.api.Identify mixpPeople = new com.amplitude.api.Identify();

		// Null and empty numbers are both treated as having no number.
		if ((AccountManager2.getInstance().getDid2() == null) || (AccountManager2.getInstance().getDid2().isEmpty())) {
			mixpPeople.unset("Primo US Phone Number");
		} else {
			mixpPeople.set("Primo US Phone Number", AccountManager2.getInstance().getDid2());
		}

		// Zero means there is no expiry, so the property is removed. Any other value is taken as
		// epoch seconds.
		if (AccountManager2.getInstance().getDidExpires() == 0L) {
			mixpPeople.unset("Primo US Phone Number Expiration Date");
		} else {
			mixpPeople.set("Primo US Phone Number Expiration Date",
					formatDate(AccountManager2.getInstance().getDidExpires() * 1000L));
		}
		setUserProperties(mixpPeople);
	}

	private void sendMinutesProperties() {
		com.amplitude.api.Identify mixpPeople = new com.amplitude.api.Identify();

		// "Minutes Balance" is always removed; balances are reported only as separate free and
		// plan figures.
		mixpPeople.unset("Minutes Balance");
		if (AccountManager2.getInstance().getResponse().getUser().getFree_minutes() != null) {
			mixpPeople.set("Free Minutes Balance", AccountManager2.getInstance().getResponse()
					.getUser().getFree_minutes().doubleValue());
		} else {
			// A missing free balance is reported as 0 rather than removed.
			mixpPeople.set("Free Minutes Balance", 0);
		}

		if (AccountManager2.getInstance().getCurrentRatePlan2() != null) {
			// For a BUNDLE plan, the plan balance is the plan's bundle minutes. Otherwise it is
			// the user's plan_minutes, or 0 when that is null, and the same fallback applies when
			// there is no current plan.
			if ("BUNDLE".equalsIgnoreCase(AccountManager2.getInstance().getResponse()
					.getUser().getCurrentRatePlan().getProduct_type())) {
				mixpPeople.set("Plan Minutes Balance", AccountManager2.getInstance().getResponse()
						.getUser().getCurrentRatePlan().getBundle_minutes());
			} else {
				if (AccountManager2.getInstance().getResponse().getUser().getPlan_minutes() != null) {
					mixpPeople.set("Plan Minutes Balance", AccountManager2.getInstance()
							.getResponse().getUser().getPlan_minutes().doubleValue());
				} else {
					mixpPeople.set("Plan Minutes Balance", 0);
				}
			}
		} else {
			if (AccountManager2.getInstance().getResponse().getUser().getPlan_minutes() != null) {
				mixpPeople.set("Plan Minutes Balance", AccountManager2.getInstance()
						.getResponse().getUser().getPlan_minutes().doubleValue());
			} else {
				mixpPeople.set("Plan Minutes Balance", 0);
			}
		}

		setUserProperties(mixpPeople);
	}

	private void sendCreditsProperties() {
		double amount = 0.0d;
		// If any link in response, user or balance is null, the credits balance is reported as
		// 0.0.
		if ((AccountManager2.getInstance().getResponse() != null)
				&& (AccountManager2.getInstance().getResponse().getUser() != null)
				&& (AccountManager2.getInstance().getResponse().getUser().getBalance() != null)) {
			amount = AccountManager2.getInstance().getResponse().getUser().getBalance().doubleValue();
		}

		com.amplitude.api.Identify props = new com.amplitude.api.Identify();
		props.set("Credits Balance", amount);
		setUserProperties(props);
	}

	private void sendSmsBoltOnProperties() {
		com.amplitude.api.Identify mixpPeople = new com.amplitude.api.Identify();
		if ((AccountManager2.getInstance().getResponse() != null)
				&& (AccountManager2.getInstance().getResponse().getUser() != null)
				&& (AccountManager2.getInstance().getResponse().getUser().getSMS_Bolton_data() != null)) {
			CreditExpiry smsBoltOnData = AccountManager2.getInstance().getResponse().getUser().getSMS_Bolton_data();
			// Identify.set returns the same builder, so the four properties are chained. A missing
			// or non-numeric expires string formats to null.
			mixpPeople.set("SMS Bolt-on", smsBoltOnData.getProduct()).set(
							"SMS Bolt-on Balance", smsBoltOnData.getAmount()).set(
							"SMS Bolt-on Country Code", smsBoltOnData.getCountry()).set(
							"SMS Bolt-on Expiration Date", formatDateString(smsBoltOnData.getExpires()));
		} else {
			// Without bolt-on data all four properties are removed together, so no partial set
			// remains.
			mixpPeople.unset("SMS Bolt-on").unset("SMS Bolt-on Balance").unset(
					"SMS Bolt-on Country Code").unset("SMS Bolt-on Expiration Date");
		}
		setUserProperties(mixpPeople);
	}

	private void sendVoiceMailProperties() {
		com.amplitude.api.Identify mixpPeople = new com.amplitude.api.Identify();
		// "VoiceMail Enabled" is always written, as "yes" or "no", while the detail fields are
		// written or removed together.
		if (AccountManager2.getInstance().getVoiceMailInfo2() != null) {
			PlanInfo vmInfo = AccountManager2.getInstance().getVoiceMailInfo2();
			mixpPeople.set("VoiceMail Enabled", "yes");
			mixpPeople.set("VoiceMail Plan", vmInfo.getPlan());
			mixpPeople.set("VoiceMail Account ID", vmInfo.getYm_id());
			mixpPeople.set("VoiceMail Forward to Email", vmInfo.isVm_email_fwd() ? "yes" : "no");
			mixpPeople.set("VoiceMail Expiration Date", formatDateString(vmInfo.getExpires()));
		} else {
			mixpPeople.set("VoiceMail Enabled", "no");
			mixpPeople.unset("VoiceMail Plan");
			mixpPeople.unset("VoiceMail Account ID");
			mixpPeople.unset("VoiceMail Forward to Email");
			mixpPeople.unset("VoiceMail Expiration Date");
		}
		setUserProperties(mixpPeople);
	}

	public void sendRatePlanProperties() {
		com.amplitude.api.Identify mixpPeople = new com.amplitude.api.Identify();

		if ((AccountManager2.getInstance().getResponse() != null)
				&& (AccountManager2.getInstance().getResponse().getUser() != null)
				&& (AccountManager2.getInstance().getResponse().getUser().getCurrentRatePlan() != null)) {
			mixpPeople.set("Rate Plan", AccountManager2.getInstance().getResponse().getUser().getCurrentRatePlan().getProduct());
			// A subscription plan's expiry is reported as its renew date. A one-off plan reports
			// its own expiry, plus the subscription plan's expiry as the renew date when a
			// subscription also exists.
			if (AccountManager2.getInstance().getResponse().getUser().getCurrentRatePlan().isSubscription()) {
				mixpPeople.set("Rate Plan Renew Date",
						formatDateString(AccountManager2.getInstance().getResponse().getUser().getCurrentRatePlan().getExpires()));
				mixpPeople.unset("Rate Plan Expiration Date");
			} else {
				if (AccountManager2.getInstance().getResponse().getUser().getSubscriptionPlan() != null) {
					mixpPeople.set("Rate Plan Expiration Date",
							formatDateString(AccountManager2.getInstance().getResponse().getUser().getCurrentRatePlan().getExpires()));
					mixpPeople.set("Rate Plan Renew Date",
							formatDateString(AccountManager2.getInstance().getResponse().getUser().getSubscriptionPlan().getExpires()));
				} else {
					mixpPeople.set("Rate Plan Expiration Date",
							formatDateString(AccountManager2.getInstance().getResponse().getUser().getCurrentRatePlan().getExpires()));
					mixpPeople.unset("Rate Plan Renew Date");
				}
			}
			mixpPeople.set("Rate Plan Expiration Date",
					formatDateString(AccountManager2.getInstance().getResponse().getUser().getCurrentRatePlan().getExpires()));
		} else {
			// Without a current plan, all three rate-plan properties are removed.
			mixpPeople.unset("Rate Plan");
			mixpPeople.unset("Rate Plan Renew Date");
			mixpPeople.unset("Rate Plan Expiration Date");
		}

		setUserProperties(mixpPeople);
	}

	public void setFlagProperty(String property, boolean value) {
		com.amplitude.api.Identify mixpPeople = new com.amplitude.api.Identify();
		// The boolean is stored as "yes" or "no" under the caller-supplied property name, matching
		// the other yes/no flags.
		mixpPeople.set(property, value ? "yes" : "no");
		setUserProperties(mixpPeople);
	}

	public void sendConsentProperty(ContainerConfig config, boolean doSendEvent) {
		// A null config does nothing. The config's name is both the property name and, when
		// doSendEvent is true, the event name.
		if (config != null) {
			com.amplitude.api.Identify mixpPeople = new com.amplitude.api.Identify();
			// Only a status of exactly 1 counts as "yes"; null or any other value gives "no".
			mixpPeople.set(config.getName(), config.getStatus() != null && config.getStatus().intValue() == 1 ? "yes" : "no");
			setUserProperties(mixpPeople);

			// send event
			if (doSendEvent) {
				JSONObject eventParams = new JSONObject();
				try {
					eventParams.put("Status", config.getStatus() != null && config.getStatus().intValue() == 1 ? "yes" : "no");
				} catch (JSONException e) {
					logError("setConsent", e);
				}
				// Uses the unchecked sender, so the consent change is recorded as an event even
				// when user properties are disallowed.
				sendEvent(config.getName(), eventParams);
			}
		}
	}

	// --------------------------------- Log  Event Actions ---------------------------------

	public void trackRequestData(String message) {
		// The event is sent through the consent-checked path.
		JSONObject eventParams = new JSONObject();
		try {
			eventParams.put("Message", message);
		} catch (JSONException e) {
			logError("requestData", e);
		}
		logEvent("Request Data Copy", eventParams);
	}

	public void trackCallEnded(String callId, String callType, String duration,
							   String callNumber, CallQualityStats callQualityStats, boolean isIncoming) {
		// The type is inferred only when the caller gave none and a number is known. Phone-like
		// numbers become "PSTN" and others "Voice"; a null number leaves the type null.
		if ((callType == null) && (callNumber != null)) {
			if (PhoneNumbers.isPhoneLike(callNumber)) {
				callType = "PSTN";
			} else {
				callType = "Voice";
			}
		}

		String callDestination = PhoneNumbers.getCountryCode(callNumber);

		// callQualityStats is dereferenced for every quality field, so it must be non-null.
		// Numeric stats are sent as strings.
		JSONObject eventParams = new JSONObject();
		try {
			eventParams.put("Call ID", callId);
			eventParams.put("Call Type", callType);
			eventParams.put("Call Duration", duration);
			// Duration is expected in seconds; for example "61" yields "2", since each started
			// minute counts.
			eventParams.put("Call Duration - minutes", getMinutesFromDuration(duration));
			eventParams.put("Call Quality", String.valueOf(callQualityStats.getQuality()));
			eventParams.put("Sender Loss Rate", String.valueOf(callQualityStats.getSenderLossRate()));
			eventParams.put("Upload Bandwidth", String.valueOf(callQualityStats.getUploadBandwidth()));
			eventParams.put("Codec", callQualityStats.getAudioCodec());
			eventParams.put("Late Packets", String.valueOf(callQualityStats.getLatePackets()));
			eventParams.put("Receiver Jitter", String.valueOf(callQualityStats.getReceiverJitter()));
			eventParams.put("Sender Jitter", String.valueOf(callQualityStats.getSenderJitter()));
			eventParams.put("Download Bandwidth", String.valueOf(callQualityStats.getDownloadBandwidth()));
			eventParams.put("Receiver Loss Rate", String.valueOf(callQualityStats.getReceiverLossRate()));
			eventParams.put("Encryption", callQualityStats.getMediaEncryption());
			eventParams.put("Error Code", callQualityStats.getErrorCode());
			eventParams.put("Direction", isIncoming ? "Incoming" : "Outgoing");
			eventParams.put("Destination", callDestination);
		} catch (JSONException e) {
			logError("eventCallEnded", e);
		}
		logEvent("End a Call", eventParams);
	}

	public void trackMessageSent(String messageType, boolean isFileShared, String fileType, String receiversNumbersString) {
		JSONObject eventParams = new JSONObject();
		try {
			eventParams.put("Message Type", messageType);
			// The flag is sent as the strings "1" or "0", not as a JSON boolean.
			eventParams.put("File Shared", isFileShared ? "1" : "0");
			eventParams.put("File Type", fileType);
			eventParams.put("To Location", PhoneNumbers.getCountryCode(receiversNumbersString));
		} catch (JSONException e) {
			logError("eventSendMessage", e);
		}
		logEvent("Send Message", eventParams);
	}

	public void trackMessageReceived(String senderNumber) {
		JSONObject eventParams = new JSONObject();
		try {
			// From Location is omitted when the sender is unknown; the type is always reported as
			// "SMS".
			if (senderNumber != null) {
				eventParams.put("From Location", PhoneNumbers.getCountryCode(senderNumber));
			}
			eventParams.put("Message Type", "SMS");
		} catch (JSONException e) {
			logError("eventReceivedSmsMessage", e);
		}
		logEvent("Receive Message", eventParams);
	}

	public void trackSearchCountry(String eventType, String countryName) {
		JSONObject eventParams = new JSONObject();
		// eventType is used as the event name. The country is lowercased with a fixed US locale so
		// the value does not depend on the device language; a null country sends empty properties.
		if (countryName != null) {
			try {
				eventParams.put("Country", countryName.toLowerCase(Locale.US));
			} catch (JSONException e) {
				logError("eventTappedSearchCountryShop", e);
			}
		}
		logEvent(eventType, eventParams);
	}

	public void trackAddToBasket(String minutes, String countryName, String countryCode, String productName, String productId,
								 String price, String paymentMethod, String planCountry) {

		// strip currency symbols and other characters before parsing the price
		if ((price != null) && (!price.isEmpty())) {
			// For example, "$4.99" becomes "4.99". Digits, dots, "?" and "!" are kept.
			price = price.replaceAll("[^0-9?!\\.]", "");
		}

		double priceDouble = 0.0d;
		// A null, empty or unparseable price throws here, is logged, and leaves the price at 0.0.
		// The event is still sent.
		try {
			priceDouble = Double.valueOf(price);
		} catch (Exception e) {
			logError("eventPurchaseAddToBasket", e);
		}

		JSONObject eventParams = new JSONObject();
		try {
			eventParams.put("Name", productName);
			eventParams.put("Id", productId);
			eventParams.put("Quantity", 1);
			eventParams.put("Total Product Amount", 1);
			eventParams.put("Price", priceDouble);
			eventParams.put("Currency", "USD");
			eventParams.put("Payment Method", paymentMethod);

			if (planCountry != null) {
				eventParams.put("Plan Country", planCountry);
			}

			// Minutes and the country entry are added only when a country name is given. The
			// country name itself becomes the key, with the country code as its value.
			if (countryName != null) {
				if (minutes != null) {
					eventParams.put("Minutes", minutes);
				}
				eventParams.put(countryName, countryCode);
			}

		} catch (JSONException e) {
			logError("eventPurchaseAddToBasket", e);
		}
		logEvent("eCommerce - AddToCart - Item", eventParams);
	}

	private void trackPurchase(String paymentMethod, MinuteRates minuteRates, String productName, String productId, String price,
							   String transactionId, String revenue, String tax, String currency, String planCountry) {

		// strip currency symbols and other characters before parsing the price
		if ((price != null) && (!price.isEmpty())) {
			// Same price cleanup as trackAddToBasket, so both events report a price parsed the
			// same way.
			price = price.replaceAll("[^0-9?!\\.]", "");
		}

		double priceDouble = 0.0d;
		// A failed parse leaves priceDouble at 0.0, which is then used for both the event and the
		// revenue record.
		try {
			priceDouble = Double.valueOf(price);
		} catch (Exception e) {
			logError("eventPurchase", e);
		}

		JSONObject eventParams = new JSONObject();
		try {
			eventParams.put("Name", productName);
			eventParams.put("Id", productId);
			eventParams.put("Quantity", 1);
			eventParams.put("Total Product Amount", 1);
			eventParams.put("Purchase Channel", "Android");
			eventParams.put("Price", priceDouble);
			eventParams.put("Tax", tax);
			eventParams.put("Currency", "USD");
			eventParams.put("Revenue", revenue);
			eventParams.put("Transaction Id", transactionId);
			eventParams.put("Payment Method", paymentMethod);

			if (planCountry != null) {
				eventParams.put("Plan Country", planCountry);
			}

		} catch (JSONException e) {
			logError("eventPurchase", e);
		}
		// This event is consent-checked, but the revenue record below is sent regardless.
		logEvent("eCommerce - Purchase - Item", eventParams);

		// revenue event properties
		JSONObject properties = new JSONObject();
		try {
			properties.put("$revenue", revenue);
			properties.put("Purchase Channel", "Android");
			properties.put("Transaction Id", transactionId);
			properties.put("Currency", "USD");
			properties.put("Product Count", 1);
			properties.put("Payment Method", paymentMethod);
		} catch (JSONException e) {
			logError("eventPurchase", e);
		}

		// The revenue record carries quantity 1, the parsed price and a separate property set
		// whose "$revenue" is the raw revenue string.
		com.amplitude.api.Revenue mixpTx = new com.amplitude.api.Revenue().setProductId(productId).setQuantity(1);
		mixpTx.setPrice(priceDouble).setEventProperties(properties);
		com.amplitude.api.Amplitude.getInstance().logRevenueV2(mixpTx);
	}

	// --------------------------------- PURCHASES - PLAY STORE ---------------------------------

	public void trackGooglePlayPurchases(PlayStorePurchases purchases, String planCountry) {
		// purchases must be non-null; a null or empty list logs nothing. Each purchase produces
		// both an eCommerce event and a revenue record, with its rate passed as both price and
		// revenue and with no tax.
		if ((purchases.getPurchases() != null) && (!purchases.getPurchases().isEmpty())) {
			for (Purchase purchase : purchases.getPurchases()) {
				trackPurchase("Play Store", purchase.getMinutes(), purchase.getTitle(), purchase.getProduct(),
						purchase.getRate(), purchase.getTransaction(), purchase.getRate(), null, purchase.getCurrency(), planCountry);
			}
		}
	}

	// --------------------------------- PURCHASE - BRAINTREE ---------------------------------

	public void trackBraintreePurchases(BraintreePurchases purchases, String planCountry) {
		// Same mapping as the Play Store method; only the payment method label differs.
		if ((purchases.getPurchases() != null) && (!purchases.getPurchases().isEmpty())) {
			for (Purchase purchase : purchases.getPurchases()) {
				trackPurchase("Braintree", purchase.getMinutes(), purchase.getTitle(), purchase.getProduct(),
						purchase.getRate(), purchase.getTransaction(), purchase.getRate(), null, purchase.getCurrency(), planCountry);
			}
		}
	}

	// --------------------------------- Helper methods ---------------------------------

	private String formatDateString(String date) {
		// Expects epoch seconds as a decimal string. For example, "86400" becomes 86,400,000 ms
		// and formats as "01/01/1970 EST". Null, empty or non-numeric input returns null, and only
		// a parse failure is logged.
		try {
			if ((date != null) && (!date.isEmpty())) {
				return formatDate((Long.parseLong(date)) * 1000L);
			}
		} catch (Exception e) {
			logError("getDateFromString", e);
			return null;
		}
		return null;
	}

	private String getMinutesFromDuration(String durationInSeconds) {
		if (durationInSeconds != null) {
			try {
				// Integer.parseInt accepts only whole seconds, so "61.5" is logged and reported as
				// "0".
				BigDecimal seconds = new BigDecimal(Integer.parseInt(durationInSeconds));
				// any started minute counts as a whole minute
				BigDecimal minutes = seconds.divide(new BigDecimal(60), 0, BigDecimal.ROUND_UP);
				return "" + minutes.intValue();
			} catch (NumberFormatException e) {
				logError("getMInutesFromStringDurationInSeconds", e);
				return "0";
			}
		} else {
			return "0";
		}
	}

	/**
	 * Formats the instant in the New York zone with a US locale as "MM/dd/yyyy z". The formatter
	 * applies the zone offset, including daylight saving. Every date sent by this class goes
	 * through here.
	 */
	private String formatDate(long date) {
		// The argument is milliseconds since the epoch, which is why callers multiply seconds by
		// 1000. For example, 0 formats as "12/31/1969 EST" because the epoch falls on the previous
		// evening in New York.
		Date dateInEST = new Date(date);
		logDebug("parseDate : " + dateInEST + "  is = " + dateFormat.format(dateInEST));
		return dateFormat.format(dateInEST);
	}

	// --------------------------------- LOG ---------------------------------

	private static void logDebug(String message) {
		// Debug output goes through LogManager under this class's tag.
		LogManager.getInstance().logEntry(3, -1, LOG_TAG, message);
	}

	private void logError(String message, Exception e) {
		// The exception may be null; the consent-denied paths pass null because they have no
		// exception to attach.
		LogManager.getInstance().logWithCodeError(1, -1, LOG_TAG, message, e);
	}
}
