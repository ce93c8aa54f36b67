/*
 * Runs a drop-in card payment that adds credit for a product. startBraintreePayment records
 * tracking, rounds the product rate and asks the server for a client token. With a usable token,
 * addCredit stores the amount in cents and the product name and code on the singleton, collects
 * device data, and only then starts the drop-in activity with request code 13. The host activity
 * must forward its result to onActivityResult, which passes the nonce with those stored fields to
 * sendPaymentToServer. Because every payment shares these fields, a second payment started before
 * the first result arrives replaces them.
 */
package com.ba.mobile.android.primo.payment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.account.AnalyticsTracker;
import com.ba.mobile.android.primo.account.EventTracker;
import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.account.PlanCatalog;
import com.ba.mobile.android.primo.activity.actionbar.NavigationManager;
import com.ba.mobile.android.primo.api.account.ApiCallback;
import com.ba.mobile.android.primo.api.account.AccountManager2;
import com.ba.mobile.android.primo.api.account2.Product;
import com.ba.mobile.android.primo.api.request.PartnerTokenRequest;
import com.ba.mobile.android.primo.api.account3.ApiResponse;
import com.ba.mobile.android.primo.api.account3.BraintreePurchases;
import com.ba.mobile.android.primo.api.account3.BraintreeTokenResponse;
import com.ba.mobile.android.primo.fragments.dialogs.PaymentOptionsDialogFragment;
import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.DataCollector;
import com.braintreepayments.api.dropin.DropInRequest;
import com.braintreepayments.api.dropin.DropInResult;
import com.braintreepayments.api.interfaces.BraintreeResponseListener;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.google.android.gms.wallet.Cart;
import com.google.android.gms.wallet.LineItem;
import com.primo.mobile.android.app.R;

import java.text.DecimalFormat;

/**
 * Handles Braintree drop-in payments for adding credit
 */
public class BraintreePaymentManager {
    /**
     * Tag
     */
    private static final String TAG = "a";

    /**
     * For singleton pattern
     */
    private static BraintreePaymentManager instance;

    /**
     * Written only by addCredit and read by onActivityResult; the int cast drops any fraction of a
     * cent, so 12.5 becomes 1250.
     */
    private int amountCents = 0;
    private String productName = null;
    private String productCode = null;
    /**
     * Filled by the DataCollector callback before the drop-in is launched, so it is normally set
     * by the time a nonce is sent with it.
     */
    private String deviceData = null;

    /**
     * To ensure singleton.
     */
    private BraintreePaymentManager() {
    }

    /**
     * Singleton getter.
     *
     * @return THE instance
     */
    public static synchronized BraintreePaymentManager getInstance() {
        // Lazily created; the synchronized getter keeps one instance across threads, and that
        // instance holds the pending payment fields.
        if (instance == null) {
            instance = new BraintreePaymentManager();
        }

        return instance;
    }

    /**
     * Only works if the current activity forwards its results here; results for other request
     * codes are ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 13 is the request code the drop-in activity is started with
        if (requestCode == 13) {
            // The application context is used so the toasts below do not depend on the activity
            // that launched the drop-in.
            Context context = PrimoApplication.getInstance().getApplicationContext();
            switch (resultCode) {
                case Activity.RESULT_OK:
                    logDebug("handleResult  - RESULT_OK ");
                    // The drop-in result travels in this intent extra.
                    DropInResult result = intent.getParcelableExtra("com.braintreepayments.api.dropin.EXTRA_DROP_IN_RESULT");
                    PaymentMethodNonce paymentMethodNonce = result.getPaymentMethodNonce();
                    // The nonce is only used when getNonce() returns a non-null, non-empty value.
                    // Otherwise a generic server-error toast is shown and nothing is sent.
                    if (paymentMethodNonce != null && paymentMethodNonce.getNonce() != null && !paymentMethodNonce.getNonce().equalsIgnoreCase("")) {
                        // Mark on local broadcast manager
                        Intent broadcastIntent = new Intent().setAction("com.primo.mobile.android.app.purchaseVerification").putExtra(".purchaseVerificationStatus", "1");
                        // This verification broadcast goes out as soon as a nonce exists, before
                        // the server has charged anything.
                        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);

                        // send to server, for success callback
                        sendPaymentToServer(amountCents, paymentMethodNonce.getNonce(), productName, productCode);
                    } else {
                        // A result without a nonce shows a generic server error, and nothing
                        // reaches the server.
                        Toast.makeText(context,
                                context.getString(R.string.api_err_toast_server_error),
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                // On cancel nothing is sent; the stored amount and product stay until the next
                // addCredit overwrites them.
                case Activity.RESULT_CANCELED:
                    logDebug("handleResult  - RESULT_CANCELED ");
                    break;
                default:
                    logDebug("handleResult  - default " + resultCode);
                    // Any other result code is treated as a failure; the drop-in's error is read
                    // from this extra and its localized message is toasted.
                    Exception error = (Exception) intent.getSerializableExtra("com.braintreepayments.api.dropin.EXTRA_ERROR");
                    Toast.makeText(context,
                            error.getLocalizedMessage(),
                            Toast.LENGTH_LONG).show();
                    break;
            }
        }
    }

    /**
     * The listener is confirmed on a token error, or just before the drop-in opens. If the token
     * reply is unsuccessful or has no non-blank token, nothing is shown and the listener is not
     * called.
     */
    public void startBraintreePayment(Product product, PaymentOptionsDialogFragment.PaymentListener listener) {
        // Setup tracking
        AnalyticsTracker.getInstance().trackAddToCart(null, "Duration",
                product.getDuration(), product.getTitle(), product.getProduct(), product.getRate() + "", "Braintree", product.getCode());
        EventTracker.getInstance().trackAddToBasket(null, "Duration",
                product.getDuration(), product.getTitle(), product.getProduct(), product.getRate() + "", "Braintree", product.getCode());


        // Set clean credit
        double cleanCredit = Double.parseDouble(product.getRate());
        // "#.##" keeps at most two fraction digits, so a rate of 4.999 formats as "5" and becomes
        // 5.0.
        DecimalFormat df = new DecimalFormat("#.##");
        try {
            cleanCredit = Double.valueOf(df.format(cleanCredit));
        } catch (NumberFormatException exception) {
            // If the formatted text cannot be parsed back, for example "4,99" under a locale with
            // a comma separator, the unrounded rate is kept. A non-numeric rate already throws
            // from parseDouble above, outside this try.
            logError("startBrainTreePayment", exception);
        }

        final String productName = product.getProduct();
        final String productCode = product.getCode();
        try {
            // A final copy is needed so the anonymous callback can capture the rounded amount.
            final double amount = cleanCredit;
            //fetch the brain tree id
            AccountManager2.getInstance().getPartnerToken(new ApiCallback() {
                @Override
                public void onSuccess(ApiResponse response) {
                    // The cast relies on the partner-token request always answering with a
                    // BraintreeTokenResponse.
                    BraintreeTokenResponse data = (BraintreeTokenResponse) response;
                    //data valid
                    if (data.isSuccess()) {
                        //contains keys?
                        if (data.getTokens() != null) {
                            //contains payment token objects
                            if (data.getTokens().getBraintree() != null) {
                                //valid?
                                String accessToken = data.getTokens().getBraintree().getToken();
                                // Only a non-blank token moves on to the drop-in.
                                if (accessToken != null && !accessToken.trim().equalsIgnoreCase("")) {
                                    addCredit(accessToken, amount, productName, listener, productCode);
                                }
                            }
                        }
                    }

                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    // Display error
                    if (errorMessage != null && !errorMessage.isEmpty()) {
                        // A toast appears only when the server supplied a message.
                        Toast.makeText(PrimoApplication.getInstance().getApplicationContext(),
                                errorMessage,
                                Toast.LENGTH_LONG).show();
                    }
                    if (listener != null) {
                        // The listener hears back on failure too, so the caller is not left
                        // waiting.
                        listener.onConfirmed();
                    }
                }
            }, new PartnerTokenRequest("braintree"));
        } catch (Exception ex) {
            logError("getBrainTreeId", ex);
        }
    }

    private void addCredit(final String accessToken, final double parsedAmount, final String productName, final PaymentOptionsDialogFragment.PaymentListener listener, final String productCode) {
        try {

            PlanCatalog.reset();

            final DropInRequest dropInRequest =
                    new DropInRequest()
                            .clientToken(accessToken)
                            .collectDeviceData(true);

            // Stored with the product fields for onActivityResult, because the drop-in result
            // carries no amount; 5.0 gives 500.
            amountCents = (int) (100.0 * parsedAmount); // the amount in cents
            this.productName = productName;
            this.productCode = productCode;

            // The Google Pay cart uses the double's string form for every price, so 5.0 appears as
            // "5.0" in each price field.
            Cart cart = Cart.newBuilder()
                    .setCurrencyCode("$")
                    .setTotalPrice("" + parsedAmount)
                    .addLineItem(LineItem.newBuilder()
                            .setCurrencyCode("$")
                            .setDescription(PrimoApplication.getInstance()
                                    .getCurrentActivity()
                                    .getApplicationContext().getString(R.string.add_credit_txt_credit))
                            .setQuantity("1")
                            .setUnitPrice("" + parsedAmount)
                            .setTotalPrice("" + parsedAmount)
                            .build())
                    .build();

            // The drop-in displays the amount as text, e.g. "5.0 $".
            dropInRequest.amount(parsedAmount + " $")
                    .androidPayCart(cart);

            // The fragment is bound to the current activity and the client token, and
            // DataCollector needs it to run.
            final BraintreeFragment braintreeFragment = BraintreeFragment.newInstance(PrimoApplication.getInstance().getCurrentActivity(), accessToken);
            // The drop-in is started only inside this callback, so device data is stored before
            // any payment result can arrive.
            DataCollector.collectDeviceData(braintreeFragment, PrimoApplication.getInstance().getString(R.string.collect_data),
                    new BraintreeResponseListener<String>() {
                        @Override
                        public void onResponse(String data) {

                            // Fire listener first
                            if (listener != null) {
                                // The caller is confirmed first, then the drop-in opens.
                                listener.onConfirmed();
                            }

                            // Trigger activity result
                            deviceData = data;
                            // Request code 13 must match the check in onActivityResult, or the
                            // result is dropped.
                            PrimoApplication.getInstance().getCurrentActivity().startActivityForResult(dropInRequest.getIntent(PrimoApplication.getInstance().getCurrentActivity()),
                                    13);

                            logDebug("Collected DATA");
                        }
                    });

        } catch (Exception ex) {
            // Any failure while setting up ends here: no drop-in is shown and the listener is not
            // called.
            logError("addCredit", ex);
        }
    }

    /**
     * Send to server for payment
     * @param parsedAmount the payment amount in cents
     * @param nonce the payment id nonce
     * @param productName the payment product name
     * @param productCode the product code
     */
    private void sendPaymentToServer(final int parsedAmount, String nonce, String productName, String productCode) {
        try {
            // Despite its name, parsedAmount is the amount in cents, and the server call also
            // receives the stored deviceData.
            AccountManager2.getInstance().sendPaymentMethodNonce(new ApiCallback() {
                @Override
                public void onSuccess(ApiResponse response) {
                    // On purchase success, notify about the added credit
                    if (((BraintreePurchases) response).isSuccess()) {
                        // Mark on local broadcast manager
                        Intent intent = new Intent().setAction("com.primo.mobile.android.app.creditAdded").putExtra("com.primo.mobile.android.app.creditAddedAmount", parsedAmount);
                        // The credit-added broadcast carries the cent amount, e.g. 500 for 5.0; an
                        // unsuccessful purchase sends nothing.
                        LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).sendBroadcast(intent);
                    }

                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    // A server error is shown in a dialog on whatever activity is current.
                    NavigationManager.getInstance(PrimoApplication.getInstance().getCurrentActivity()).showCustomDialog(null, null, errorMessage, null, null);
                }
            }, parsedAmount, nonce, productName, deviceData, productCode);
        } catch (Exception ex) {
            logError("sendToServerToMakePayment", ex);
        }
    }

    /**
     * log code
     * @param msg the message
     */
    private void logDebug(final String msg) {
        // Debug entries use code -1 under this class's tag.
        LogManager.getInstance().logEntry(Log.DEBUG, -1, TAG, msg);
    }

    /**
     * Log exception
     * @param msg the message
     * @param e the exception
     */
    private void logError(final String msg, Exception e) {
        // Errors are logged with code 1 and the caller's label, for example "addCredit".
        LogManager.getInstance().logWithCodeError(1, -1, TAG, msg, e);
    }

}
