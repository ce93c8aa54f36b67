/*
 * Collects app analytics into Facebook app events. Call, message, cart, content-view and sign-up
 * events are built as Bundles of string parameters and go through logBundleEvent, logSimpleEvent
 * or logValueEvent, which send them only when AccountManager2 reports Facebook events allowed;
 * trackPurchase hands purchases straight to the logger's logPurchase. Account state such as
 * customer ID, balances and rate plan is read from AccountManager2 at call time, so those methods
 * expect its response and user to be loaded. One instance, made by getInstance, holds the lazily
 * built logger, the shared date formatter and the pendingSignUp flag, and a sign-up attempted
 * before a customer ID exists is sent by the next trackLogin call. Dates are rendered by
 * formatDate in a fixed New York zone.
 */
package com.ba.mobile.android.primo.account;

import android.os.Bundle;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.api.account2.MinuteRates;
import com.ba.mobile.android.primo.api.account2.Purchase;
import com.ba.mobile.android.primo.api.account2.Reward;
import com.ba.mobile.android.primo.api.account3.RewardResponse;
import com.ba.mobile.android.primo.api.account3.BraintreePurchases;
import com.ba.mobile.android.primo.api.account3.PlayStorePurchases;
import com.ba.mobile.android.primo.api.account3.AdyenPurchases;
import com.ba.mobile.android.primo.api.account3.BaseResponse;
import com.ba.mobile.android.primo.call.CallQualityStats;
import com.ba.mobile.android.primo.util2.PhoneNumbers;
import com.facebook.appevents.AppEventsLogger;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class AnalyticsTracker {
    private static final String LOG_TAG = "r";

    /**
     * Created by getInstance on first use and kept for the life of the process; nothing in this
     * class resets it.
     */
    private static AnalyticsTracker instance = null;

    /**
     * Built on first use from the application context, so PrimoApplication must be initialised
     * before any event is sent.
     */
    private AppEventsLogger facebookLogger = null;

    private int counter = 0;

    /**
     * Renders month/day/year followed by the zone abbreviation, in the US locale; the constructor
     * pins it to timeZone so the output does not follow the device zone.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy z", Locale.US);
    private final TimeZone timeZone = TimeZone.getTimeZone("America/New_York");

    private AnalyticsTracker() {
        dateFormat.setTimeZone(timeZone);
    }

    /**
     * Returns the single tracker, creating it on the first call; the method-level lock already
     * serialises callers, and the inner check repeats the null test under a second lock on
     * PrimoApplication.class.
     */
    public static synchronized AnalyticsTracker getInstance() {
        if (AnalyticsTracker.instance == null) {
            synchronized (PrimoApplication.class) {
                if (AnalyticsTracker.instance == null) {
                    AnalyticsTracker.instance = new AnalyticsTracker();
                }
            }
        }
        return AnalyticsTracker.instance;
    }

    private AppEventsLogger getFacebookLogger() {
        if (facebookLogger == null) {
            facebookLogger = AppEventsLogger.newLogger(PrimoApplication.getInstance().getApplicationContext());
        }
        return facebookLogger;
    }

    /**
     * Set when a sign-up could not be sent for lack of a customer ID; cleared and acted on by
     * trackLogin.
     */
    private boolean pendingSignUp = false;

    public void setPendingSignUp(boolean pendingSignUp) {
        this.pendingSignUp = pendingSignUp;
    }

    public void onStringEvent(String eventName, String stringValue) {
    }

    public void onNameEvent(String name) {
    }

    public void onIntEvent(String eventName, int intValue) {
    }

    public void onObjectEvent(String name, Object value) {
    }

    public void onStringEvent3(String eventName, String userEnteredPhoneNumber, String displayedPhoneNumber) {
    }

    public void onResume() {
    }

    public void onStringAction(String eventName) {
    }

    public void onReset() {
    }

    public void onTripleStringEvent(String name, String option1, String option2) {
    }

    public void onTripleStringUpdate(String name, String option1, String option2) {
    }

    public void onMessageEvent(String name) {
    }

    public void handleResponse(BaseResponse response) {
        if (response != null) {
            response.isSuccess();
        }
    }

    /**
     * The social network name goes out as the Social Channel only if a customer ID exists now; a
     * deferred sign-up resent from trackLogin carries no social channel.
     */
    public void trackSocialSignUp(String channel) {
        logSignUp(channel);
    }

    /**
     * A sign-up held back for want of a customer ID is sent once a login has brought one.
     */
    public void trackLogin() {
        // The flag is cleared before logSignUp runs, so if the ID is still missing logSignUp sets
        // it again and the next login retries.
        if (pendingSignUp) {
            pendingSignUp = false;
            logSignUp(null);
        }
    }

    private void logSignUp(String socialChannel) {
        // Needs AccountManager2's response to be non-null; an ID that is null or empty counts as
        // missing.
        if (AccountManager2.getInstance().getResponse().getCustomerID() == null ||
                AccountManager2.getInstance().getResponse().getCustomerID().isEmpty()) {
            setPendingSignUp(true);
            return;
        }
        // d feeds only the debug line, which prints it with Date.toString in the device zone,
        // while the event's Signup Date is formatDate's New York string.
        Date d = new Date();
        Bundle parameters = new Bundle();
        withString(parameters, "Signup Date", formatDate(System.currentTimeMillis()));
        withString(parameters, "Signup Channel", "Android");
        // On the deferred path the channel is null, which withString stores as an empty string.
        withString(parameters, "Social Channel", socialChannel);
        logBundleEvent("Sign up", parameters);
        AnalyticsTracker.this.logDebug("dataEventSignUp : " +
                "SIGNUP_DATE = " + d
                + ", SIGNUP_CHANNEL = Android,CustomerId = " + AccountManager2.getInstance().getResponse().getCustomerID() +
                ", MOBILE_NUMBER = " + AccountManager2.getInstance().getResponse().getMsisdn());
    }

    public void onToggle(boolean isChecked) {
    }

    public void trackYesNoEvent(String name, boolean value) {
        // The boolean is sent as the text yes or no under the given name.
        onObjectEvent(name, value ? "yes" : "no");
    }

    public void onStringUpdate(String eventName) {
    }

    public void refreshCustomer() {
        checkCustomerId();
    }

    void checkCustomerId() {
        if (AccountManager2.getInstance().getResponse().getCustomerID() != null) {
            AccountManager2.getInstance().getResponse().getCustomerID().isEmpty();
        }
    }

    public void trackEvent(String eventName) {
        // Logs a debug line, then sends a parameterless Facebook event under the same permission
        // gate as the other events.
        logDebug("eventWithOutAttributes :Event Name  = " + eventName);
        logSimpleEvent(eventName);
    }

    private void logBundleEvent(String eventName, Bundle parameters) {
        // Each of the three senders checks isFbEventsAllowed on every call, so a change to that
        // setting takes effect on the next event without rebuilding the logger.
        if (AccountManager2.getInstance().isFbEventsAllowed()) {
            getFacebookLogger().logEvent(eventName, parameters);
        }
    }
    private void logSimpleEvent(String eventName) {
        if (AccountManager2.getInstance().isFbEventsAllowed()) {
            getFacebookLogger().logEvent(eventName);
        }
    }
    /**
     * value is the numeric amount Facebook attaches to the event; the cart and content-view events
     * pass the cleaned purchase price here.
     */
    private void logValueEvent(String eventName, double value, Bundle parameters) {
        if (AccountManager2.getInstance().isFbEventsAllowed()) {
            getFacebookLogger().logEvent(eventName, value, parameters);
        }
    }

    public void trackSendMessage(String messageType, boolean attachment,
                                 String fileType, String receiverNumber) {
        Bundle parameters = new Bundle();
        withString(parameters, "Message Type", messageType);
        // File Shared is 1 or 0. To Location is the country code found for the receiver's number,
        // or an empty string when PhoneNumbers returns null.
        withString(parameters, "File Shared", attachment ? "1" : "0");
        withString(parameters, "File Type", fileType);
        withString(parameters, "To Location", PhoneNumbers.getCountryCode(receiverNumber));
        logBundleEvent("Send Message", parameters);
    }

    /**
     * Callers holding seconds multiply them by 1000 first.
     */
    public String formatDate(long timeMillis) {
        // Adds New York's raw standard-time offset to the instant, then formats the result in the
        // New York zone. Example: the raw offset is -18,000,000 ms (-5 h), so an instant at 03:00
        // UTC becomes 22:00 UTC of the previous day. The formatter shows that as 17:00 or 18:00
        // New York time, depending on daylight saving, and the output shows only that earlier day
        // and the zone.
        long adjustedMillis = timeMillis + timeZone.getRawOffset();
        Date date = new Date(adjustedMillis);
        // Format the date
        logDebug("parseDate : " + date + "  is = " + dateFormat.format(date));
        return dateFormat.format(date);
    }

    public void trackExpirationDate(Long dateInSeconds) {
        // The expiry arrives in seconds and is scaled to milliseconds for formatDate; a null
        // expiry sends the property with a null value.
        if(dateInSeconds != null) {
            onObjectEvent("Primo US Phone Number Expiration Date", formatDate(dateInSeconds * 1000L));
        }
        else
        {
            onObjectEvent("Primo US Phone Number Expiration Date", null);
        }
    }

    public void trackPlanBalances() {
        // Runs only when logged in, and then reads getResponse().getUser() without null checks.
        // When getCurrentRatePlan2 is non-null, Minutes Balance is sent and a BUNDLE product
        // (matched case-insensitively) reports its bundle minutes, SMS, credit and country. That
        // branch reads the user's getCurrentRatePlan(), which must then be non-null as well. Any
        // other product, or no plan from getCurrentRatePlan2, reports only the user's plan
        // minutes.
        if (AccountManager2.getInstance().isLoggedIn()) {
            if(AccountManager2.getInstance().getCurrentRatePlan2() != null) {
                onObjectEvent("Minutes Balance", AccountManager2.getInstance().getResponse().getUser().getFree_minutes());
                if ("BUNDLE".equalsIgnoreCase(AccountManager2.getInstance().getResponse().getUser().getCurrentRatePlan().getProduct_type())) {
                    onObjectEvent("Plan Minutes Balance", AccountManager2.getInstance().getResponse().getUser().getCurrentRatePlan().getBundle_minutes());
                    onObjectEvent("Plan SMS Balance", AccountManager2.getInstance().getResponse().getUser().getCurrentRatePlan().getBundle_sms());
                    onObjectEvent("Plan Credits Balance", AccountManager2.getInstance().getResponse().getUser().getCurrentRatePlan().getBundle_credit());
                    onObjectEvent("Plan Country Code", AccountManager2.getInstance().getResponse().getUser().getCurrentRatePlan().getPlan_country_code());
                }
                else {
                    onObjectEvent("Plan Minutes Balance", AccountManager2.getInstance().getResponse().getUser().getPlan_minutes());
                }
            }
            else
            {
                onObjectEvent("Plan Minutes Balance", AccountManager2.getInstance().getResponse().getUser().getPlan_minutes());
            }
        }
    }

    public void trackCreditsBalance() {
        if (AccountManager2.getInstance().isLoggedIn()) {
            // A null response, user or balance yields 0.0, so the property is still sent.
            Double value = Double.valueOf((AccountManager2.getInstance().getResponse() != null && AccountManager2.getInstance().getResponse().getUser() != null &&
                    AccountManager2.getInstance().getResponse().getUser().getBalance() != null) ?
                    AccountManager2.getInstance().getResponse().getUser().getBalance().doubleValue() : 0.0);
        onObjectEvent("Credits Balance", value);
        }
    }

    public void trackRatePlan() {
        if (AccountManager2.getInstance().isLoggedIn()) {
            // Rate Plan is the current plan's product name, or null when there is no current plan.
            // For a subscription, the plan's expiry becomes its Renew Date and Expiration Date is
            // cleared. For a non-subscription plan, the expiry becomes its Expiration Date, and
            // Renew Date comes from a separate subscription plan when the user has one and is
            // cleared otherwise.
            if (AccountManager2.getInstance().getResponse() != null && AccountManager2.getInstance().getResponse().getUser() != null
                    && AccountManager2.getInstance().getResponse().getUser().getCurrentRatePlan() != null) {
                onObjectEvent("Rate Plan", AccountManager2.getInstance().getResponse().getUser().getCurrentRatePlan().getProduct());
                if(AccountManager2.getInstance().getResponse().getUser().getCurrentRatePlan().isSubscription()) {
                    onObjectEvent("Rate Plan Renew Date", formatExpiryDate(AccountManager2.getInstance().getResponse().getUser().getCurrentRatePlan().getExpires()));
                    onObjectEvent("Rate Plan Expiration Date", null);
                } else {
                    if (AccountManager2.getInstance().getResponse().getUser().getSubscriptionPlan() != null) {
                        onObjectEvent("Rate Plan Expiration Date", formatExpiryDate(AccountManager2.getInstance().getResponse().getUser().getCurrentRatePlan().getExpires()));
                        onObjectEvent("Rate Plan Renew Date", formatExpiryDate(AccountManager2.getInstance().getResponse().getUser().getSubscriptionPlan().getExpires()));
                    } else {
                        onObjectEvent("Rate Plan Expiration Date", formatExpiryDate(AccountManager2.getInstance().getResponse().getUser().getCurrentRatePlan().getExpires()));
                        onObjectEvent("Rate Plan Renew Date", null);
                    }
                }
                onObjectEvent("Rate Plan Expiration Date", formatExpiryDate(AccountManager2.getInstance().getResponse().getUser().getCurrentRatePlan().getExpires()));
            }
            else {
                onObjectEvent("Rate Plan", null);
            }
        }
    }

    private String formatExpiryDate(String expires) {
        try {
            // expires is a count of seconds as text; for example "90" becomes 90,000 ms and then a
            // formatDate string. Null, empty, or text that Long.parseLong rejects returns null.
            if (expires != null && !expires.isEmpty()) {
                Long expiryDateMilliseconds = Long.parseLong(expires) * 1000L;
                return formatDate(expiryDateMilliseconds);
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    public void trackEventWithDate(String name, Object value, String timestampKey, long timestamp) {
        // timestamp is in milliseconds. After the two properties it re-sends the plan balances, so
        // when logged in it needs the user loaded, as trackPlanBalances does.
        onObjectEvent(name, value);
        onObjectEvent(timestampKey, formatDate(timestamp));
        trackPlanBalances();
    }

    public void trackEmailAddress(String value) {
        onObjectEvent("Email Address", value);
    }

    public void trackBirthday(String value) {
        onObjectEvent("Birthday", value);
    }

    public void trackStatus(String status) {
        onObjectEvent("Status", status);
    }

    public void trackEmailAddressChange(String value) {
        onObjectEvent("Email Address", value);
    }

    public void trackBirthplace(String value) {
        onObjectEvent("Birthplace", value);
    }

    public void trackResidencePlace(String value) {
        onObjectEvent("Residence Place", value);
    }

    public void trackBirthdayChange(String value) {
        onObjectEvent("Birthday", value);
    }

    public void trackGender(String value) {
        onObjectEvent("Gender", value);
    }

    public void trackFlagEvent(String eventName, String value, boolean flag) {
        // value names the property, and flag becomes its text 1 or 0.
        onObjectEvent(value, flag ? "1" : "0");
    }

    public void trackRewardTriggers(RewardResponse rewardResponse) {
        // If there is a rewarded reward
        if (rewardResponse != null && rewardResponse.getReward_triggers() != null &&
                rewardResponse.getReward_triggers().getComplete() != null &&
                !rewardResponse.getReward_triggers().getComplete().isEmpty()) {
            // Completed rewards take precedence: the incomplete list is examined only when the
            // complete list is null or empty. Both referral roles count as an invite. Reward dates
            // are in seconds and are scaled to milliseconds, and each matching reward also
            // re-sends plan balances through trackEventWithDate. A reward with a null name throws
            // NullPointerException from the string switch.
            for (Reward reward : rewardResponse.getReward_triggers().getComplete()) {
                switch (reward.getRewardName()) {
                    case "REFERRAL_REFERRER":
                    case "REFERRAL_REFERRED":
                        trackEventWithDate("Reward - Invite Completed", "1",
                                "Send Invite Reward - Completed Date", reward.getRewardDate() * 1000L);
                        break;
                    case "IMPORT_CONTACTS":
                        trackEventWithDate("Reward - Allow Access to Contacts Completed", "1",
                                "Allow Access to Contacts Reward - Completed Date", reward.getRewardDate() * 1000L);
                        break;
                    default:
                        break;
                }
            }
        }
        else if (rewardResponse != null && rewardResponse.getReward_triggers() != null &&
                rewardResponse.getReward_triggers().getIncomplete() != null &&
                !rewardResponse.getReward_triggers().getIncomplete().isEmpty()) {
            // Only IMPORT_CONTACTS has an incomplete-state property, which is set to 0.
            for (Reward reward : rewardResponse.getReward_triggers().getIncomplete()) {
                switch (reward.getRewardName()) {
                    case "IMPORT_CONTACTS":
                        onObjectEvent("Reward - Allow Access to Contacts Completed", "0");
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public void trackViewContent(String minutes, String parameterName, String parameterValue, String description, String contentId,
                                 String purchaseAmount, String ratePlanCountry) {
        // Keeps only digits, dots, question marks and exclamation marks, so "$4.99" becomes "4.99"
        // and "1,299.00" becomes "1299.00". A null amount makes Double.valueOf throw, and so does
        // text that still does not parse; the catch logs the exception and leaves the value at 0.
        if(purchaseAmount != null && !purchaseAmount.isEmpty()) {
            purchaseAmount = purchaseAmount.replaceAll("[^0-9?!\\.]", "");
        }
        double purchaseDouble = 0;
        try {
            purchaseDouble = Double.valueOf(purchaseAmount);
        } catch (Exception e) {
            logError("eventViewContent", e);
        }
        Bundle parameters = new Bundle();
        withString(parameters, "Plan Country", ratePlanCountry);
        withString(parameters, "fb_content_type", "Android");
        withString(parameters, "fb_description", description);
        withString(parameters, "fb_content_id", contentId);

        // Minutes and the extra name/value pair are added only when parameterName is non-null.
        // Within that, a null minutes is skipped and a null parameterValue becomes an empty
        // string.
        if(parameterName != null) {

            if(minutes != null) {
                withString(parameters, "Minutes", minutes);
            }

            withString(parameters, parameterName, parameterValue);
        }
        logValueEvent("fb_mobile_content_view", purchaseDouble, parameters);
    }

    public void trackAddToCart(String minutes, String parameterName, String parameterValue, String description, String contentId,
                               String purchaseAmount, String paymentType, String ratePlanCountry) {
        // Same amount cleanup and optional parameters as trackViewContent, with Payment Method
        // added.
        if(purchaseAmount != null && !purchaseAmount.isEmpty()) {
            purchaseAmount = purchaseAmount.replaceAll("[^0-9?!\\.]", "");
        }
        double purchaseDouble = 0;
        try {
            purchaseDouble = Double.valueOf(purchaseAmount);
        } catch (Exception e) {
            logError("eventPurchaseAddToBasket", e);
        }
        Bundle parameters = new Bundle();
        withString(parameters, "Payment Method", paymentType);
        withString(parameters, "Plan Country", ratePlanCountry);
        withString(parameters, "fb_content_type", "Android");
        withString(parameters, "fb_description", description);
        withString(parameters, "fb_content_id", contentId);

        if(parameterName != null) {

            if(minutes != null) {
                withString(parameters, "Minutes", minutes);
            }

            withString(parameters, parameterName, parameterValue);
        }
        logValueEvent("fb_mobile_add_to_cart", purchaseDouble, parameters);
    }

    public void trackIncomingCall(String callId, String callType, String remoteAddress) {
        // Without an explicit type, a phone-like remote address counts as PSTN and anything else
        // as Voice. When both type and address are null, Call Type is stored as an empty string.
        if(callType == null && remoteAddress != null) {
            if (PhoneNumbers.isPhoneLike(remoteAddress)) {
                callType = "PSTN";
            } else {
                callType = "Voice";
            }
        }
        Bundle parameters = new Bundle();
        withString(parameters, "Call ID", callId);
        withString(parameters, "Call Type", callType);
        withString(parameters, "Calling From Location", PhoneNumbers.getCountryCode(remoteAddress));
        logBundleEvent("Receive a Call", parameters);
    }

    public void trackEndCall(String callId, String callType, String callDuration, String remoteAddress,
                             CallQualityStats stats, boolean isCallInbound) {
        if(callType == null && remoteAddress != null) {
            if (PhoneNumbers.isPhoneLike(remoteAddress)) {
                callType = "PSTN";
            } else {
                callType = "Voice";
            }
        }

        String calledFrom = PhoneNumbers.getCountryCode(remoteAddress);

        Bundle parameters = new Bundle();
        withString(parameters, "Call ID", callId);
        withString(parameters, "Call Type", callType);
        withString(parameters, "Call Duration", callDuration);
        // Call Duration keeps the raw seconds text, and this adds the rounded-up minutes beside
        // it.
        withString(parameters, "Call Duration - minutes", durationToMinutes(callDuration));
        // stats is dereferenced with no null check, so callers must pass it; each numeric figure
        // is stored as its String.valueOf text.
        withString(parameters, "Call Quality", String.valueOf(stats.getQuality()));
        withString(parameters, "Sender Loss Rate", String.valueOf(stats.getSenderLossRate()));
        withString(parameters, "Upload Bandwidth", String.valueOf(stats.getUploadBandwidth()));
        withString(parameters, "Codec", stats.getAudioCodec());
        withString(parameters, "Late Packets", String.valueOf(stats.getLatePackets()));
        withString(parameters, "Receiver Jitter", String.valueOf(stats.getReceiverJitter()));
        withString(parameters, "Sender Jitter", String.valueOf(stats.getSenderJitter()));
        withString(parameters, "Download Bandwidth", String.valueOf(stats.getDownloadBandwidth()));
        withString(parameters, "Receiver Loss Rate", String.valueOf(stats.getReceiverLossRate()));
        withString(parameters, "Encryption", stats.getMediaEncryption());
        withString(parameters, "Error Code", stats.getErrorCode());
        withString(parameters, "Direction", isCallInbound ? "Incoming" : "Outgoing");
        // Destination holds the country of remoteAddress, the same value as calledFrom.
        withString(parameters, "Destination", calledFrom);
        logBundleEvent("End a Call", parameters);
    }

    /**
     * Parses the duration as whole seconds and divides by 60, rounding away from zero. For
     * example, "125" gives 3, "120" gives 2, "0" gives 0 and "-30" gives -1. Null, or text
     * Integer.parseInt rejects such as "12.5", gives "0".
     */
    private String durationToMinutes(String callDuration) {
        if(callDuration != null) {
            try {
                //Divide seconds by 60 and round up.
                return "" + (new BigDecimal(Integer.parseInt(callDuration)).divide(new BigDecimal(60), 0, BigDecimal.ROUND_UP)).intValue();
            } catch (NumberFormatException nfe) {
                logError("getMInutesFromStringDurationInSeconds", nfe);
                return "0";
            }
        }
        return "0";
    }

    public void trackMakeCall(String callId, String callType, String initiatedFrom, String remoteAddress) {
        // Here the call type is inferred from the remote address, not from initiatedFrom.
        if(callType == null && remoteAddress != null) {
            if (PhoneNumbers.isPhoneLike(remoteAddress)) {
                callType = "PSTN";
            } else {
                callType = "Voice";
            }
        }

        // country also drives the India check below; the comparison ignores case, so "in" matches
        // too.
        String country = PhoneNumbers.getCountryCode(remoteAddress);

        if(country != null && !country.isEmpty() && country.equalsIgnoreCase("IN")) {
            // The India event is sent in addition to the general Make a Call event, and before it.
            trackMakeCallIndia(callId);
        }
        Bundle parameters = new Bundle();
        withString(parameters, "Call ID", callId);
        withString(parameters, "Call Type", callType);
        withString(parameters, "Initiated From", initiatedFrom);
        withString(parameters, "Calling To Location", country);
        logBundleEvent("Make a Call", parameters);
    }

    private void trackMakeCallIndia(String callId) {
        Bundle parameters = new Bundle();
        withString(parameters, "Call ID", callId);
        logBundleEvent("Make a Call - India", parameters);
    }

    public void trackPurchase(String paymentType, MinuteRates minuteRates, String productDescription,
                              String productId, String purchaseAmount, String transactionId,
                              String totalRevenue, String tax, String currency, String ratePlanCountry) {
        // Same amount cleanup as trackViewContent, except that a null amount is skipped without
        // throwing; anything unparseable leaves 0.
        if(purchaseAmount != null && !purchaseAmount.isEmpty()) {
            purchaseAmount = purchaseAmount.replaceAll("[^0-9?!\\.]", "");
        }
        double purchaseDouble = 0;
        if(purchaseAmount != null) {
            try {
                purchaseDouble = Double.valueOf(purchaseAmount);
            } catch (Exception e) {
                logError("eventPurchase - price", e);
            }
        }

        //Assume USD if no currency code is given.
        String iso = (currency == null ? "USD" : currency);

        // Purchase Amount holds the cleaned double as text, so "4.99" is stored as 4.99. Tax and
        // Total Revenue pass through as given, with null stored as empty.
        Bundle parameters = new Bundle();
        withString(parameters, "Payment Method", paymentType);
        withString(parameters, "fb_content_type", "Android");
        withString(parameters, "fb_description", productDescription);
        withString(parameters, "Plan Country", ratePlanCountry);
        withString(parameters, "fb_content_id", productId);
        withString(parameters, "Purchase Amount", purchaseDouble + "");
        withString(parameters, "Tax", tax);
        withString(parameters, "Total Revenue", totalRevenue);
        withString(parameters, "Transaction ID", transactionId);

        // This goes to the logger directly, without the isFbEventsAllowed check the other senders
        // use. Currency.getInstance throws IllegalArgumentException for a code it does not
        // recognise, and nothing here catches it.
        getFacebookLogger().logPurchase(new BigDecimal(purchaseDouble),
                java.util.Currency.getInstance(iso), parameters);
    }

    public void trackPlayStorePurchases(PlayStorePurchases purchases, String ratePlanCountry) {
        // purchases itself must be non-null. Each entry's rate serves as both the amount and the
        // total revenue, and tax is null. A missing currency falls back to USD in trackPurchase.
        // The Braintree and Adyen methods below differ only in the payment method label.
        if(purchases.getPurchases() != null && !purchases.getPurchases().isEmpty()) {
            for(Purchase purchase: purchases.getPurchases()) {
                trackPurchase("Play Store", purchase.getMinutes(),
                        purchase.getTitle(), purchase.getProduct(),
                        purchase.getRate(), purchase.getTransaction(),
                        purchase.getRate(), null, purchase.getCurrency(),
                        ratePlanCountry);
            }
        }
    }

    public void trackBraintreePurchases(BraintreePurchases purchases, String ratePlanCountry) {
        if(purchases.getPurchases() != null && !purchases.getPurchases().isEmpty()) {
            for(Purchase purchase: purchases.getPurchases()) {
                trackPurchase("Braintree", purchase.getMinutes(),
                        purchase.getTitle(), purchase.getProduct(),
                        purchase.getRate(), purchase.getTransaction(),
                        purchase.getRate(), null, purchase.getCurrency(),
                        ratePlanCountry);
            }
        }
    }

    public void trackAdyenPurchases(AdyenPurchases purchases, String ratePlanCountry) {
        if(purchases.getPurchases() != null && !purchases.getPurchases().isEmpty()) {
            for(Purchase purchase: purchases.getPurchases()) {
                trackPurchase("Adyen", purchase.getMinutes(),
                        purchase.getTitle(), purchase.getProduct(),
                        purchase.getRate(), purchase.getTransaction(),
                        purchase.getRate(), null, purchase.getCurrency(),
                        ratePlanCountry);
            }
        }
    }

    public void trackSmsReceived(String phoneNumber) {
        Bundle parameters = new Bundle();
        // Unlike the other message events, a null number leaves From Location out of the Bundle
        // instead of storing an empty string.
        if(phoneNumber != null) {
            withString(parameters, "From Location", PhoneNumbers.getCountryCode(phoneNumber));
        }
        withString(parameters, "Message Type", "SMS");
        logBundleEvent("Receive Message", parameters);
    }

    public void trackReceiveFileMessage(String messageType, boolean attachment, String phoneNumber) {
        Bundle parameters = new Bundle();
        withString(parameters, "Message Type", messageType);
        withString(parameters, "File Shared", attachment ? "1" : "0");
        // The sender's country is stored under To Location.
        withString(parameters, "To Location", PhoneNumbers.getCountryCode(phoneNumber));
        logBundleEvent("Receive Message", parameters);
    }

    public void trackVoiceMailForward(boolean forward) {
        onObjectEvent("VoiceMail Forward to Email", (forward ? "yes" : "no"));
    }

    private Bundle withString(Bundle bundle, String key, String value) {
        // Null values become empty strings, so every key is present in the event; the same Bundle
        // is returned for chaining.
        bundle.putString(key, (value == null ? "" : value));
        return bundle;
    }

    private void logError(String function, Exception e) {
        LogManager.getInstance().logWithCodeError(1, -1, LOG_TAG, function, e);
    }

    private static void logDebug(String value) {
        LogManager.getInstance().logEntry(3, -1, LOG_TAG, value);
    }

}
