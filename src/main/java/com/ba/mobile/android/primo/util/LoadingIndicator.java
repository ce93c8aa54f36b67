/*
 * One singleton does two jobs. The static show and hide methods toggle the current activity's
 * progress_bar on its UI thread. The instance drives Google Play in-app billing through the bound
 * IInAppBillingService. The constructor starts an asynchronous bind, so billingService stays null
 * until onServiceConnected runs, and a purchase made in that window fails at once. A purchase
 * leads to the activity's result, which handleActivityResult turns into a server message for
 * MessageTaskManager. Every failure path ends in purchaseFailed.
 */
package com.ba.mobile.android.primo.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;

import com.android.vending.billing.IInAppBillingService;
import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.account.AccountManager2;
import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.account.MessageTaskManager;
import com.ba.mobile.android.primo.api.account2.AccountProfile;
import com.ba.mobile.android.primo.api.account2.Product;
import com.ba.mobile.android.primo.api.server.message.ServerMessage;
import com.ba.mobile.android.primo.dialogs.PurchaseConfirmationDialog;
import com.ba.mobile.android.primo.prefs.UserPreferences;
import com.ba.mobile.android.primo.util2.NetworkUtils;
import com.primo.mobile.android.app.R;

import org.json.JSONObject;

import java.util.Locale;

/**
 * The progress spinner of the current activity, and Google Play purchases: a purchase runs the
 * store's buy flow under request code 10001, and its result is queued as an "inapp_purchase"
 * server message, which MessageTaskManager validates with the server.
 */
public class LoadingIndicator {

    private static final String TAG = "LoadingIndicator";
    /**
     * handleActivityResult matches this code to recognise its own result. Any other request code
     * only hides the spinner.
     */
    private static final int PURCHASE_REQUEST = 10001;
    private static LoadingIndicator instance;

    /**
     * Set and cleared by the connection callbacks. It is null before the bind completes, after a
     * disconnect, and after release.
     */
    private IInAppBillingService billingService;
    private ServiceConnection billingConnection;
    /**
     * Records whether bindService succeeded, so release unbinds only a connection that was
     * actually made.
     */
    private boolean bound = false;

    private LoadingIndicator() {
        billingConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                billingService = IInAppBillingService.Stub.asInterface(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                billingService = null;
            }
        };
        try {
            // Service intents need an explicit package on newer Android versions, so the bind
            // targets the Play Store package.
            Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND")
                    .setPackage("com.android.vending");
            // Binds with the application context so the binding does not depend on any single
            // activity. bindService returns false when no matching service exists.
            bound = PrimoApplication.getInstance().getApplicationContext()
                    .bindService(intent, billingConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            // A failed bind is only logged. The instance is still created, and later purchases
            // fail because billingService is null.
            LogManager.getInstance().logWithError(Log.ERROR, TAG, "bind billing service", e);
        }
    }

    /**
     * Created on the first call, which also binds the billing service.
     */
    public static synchronized LoadingIndicator getInstance() {
        if (instance == null) {
            instance = new LoadingIndicator();
        }
        return instance;
    }

    /**
     * Unbinds the billing service and drops the instance; the next getInstance binds again.
     */
    public static synchronized void release() {
        if (instance != null) {
            if (instance.bound) {
                try {
                    // Unbinding a connection that was never bound throws IllegalArgumentException.
                    // The bound flag avoids that, and the catch logs any other error.
                    PrimoApplication.getInstance().getApplicationContext().unbindService(instance.billingConnection);
                } catch (Exception e) {
                    LogManager.getInstance().logWithError(Log.ERROR, TAG, "unbind billing service", e);
                }
            }
            instance.billingService = null;
            instance = null;
        }
    }

    public static void show() {
        setProgressVisibility(View.VISIBLE);
    }

    public static void hide() {
        setProgressVisibility(View.GONE);
    }

    private static void setProgressVisibility(final int visibility) {
        // Without a current activity, nothing is shown or hidden.
        final Activity activity = PrimoApplication.getInstance().getCurrentActivity();
        if (activity == null) {
            return;
        }
        // Posted to the UI thread because show and hide can be called from any thread, and view
        // changes must run there.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An activity without a view of id progress_bar is skipped silently.
                View progressBar = activity.findViewById(R.id.progress_bar);
                if (progressBar != null) {
                    progressBar.setVisibility(visibility);
                    if (visibility == View.VISIBLE) {
                        // Raised above its siblings so the spinner draws on top of them.
                        progressBar.bringToFront();
                    }
                }
            }
        });
    }

    /**
     * Asks first, showing the plan minutes the user has left, and buys only once confirmed.
     */
    public void purchaseWithConfirmation(final Product product) {
        Activity activity = PrimoApplication.getInstance().getCurrentActivity();
        if (activity == null) {
            return;
        }
        // Falls back to 0 minutes when the profile, the user or the plan minutes are missing.
        int planMinutes = 0;
        AccountProfile response = AccountManager2.getInstance().getResponse();
        if (response != null && response.getUser() != null && response.getUser().getPlan_minutes() != null) {
            planMinutes = response.getUser().getPlan_minutes();
        }
        Context context = PrimoApplication.getInstance().getApplicationContext();
        new PurchaseConfirmationDialog(activity,
                context.getResources().getString(R.string.purchase_txt_confirm),
                context.getResources().getString(R.string.purchase_txt_info_left, planMinutes) + " "
                        + context.getResources().getString(R.string.purchase_txt_info),
                new PurchaseConfirmationDialog.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        purchase(product);
                    }

                    // Cancelling does nothing, so no failure broadcast is sent and the spinner is
                    // never shown.
                    @Override
                    public void onCancel() {
                    }
                });
    }

    /**
     * Starts the store's buy flow for the product's Android id. Without a billing service, or when
     * the store refuses, the purchase fails at once.
     */
    public void purchase(Product product) {
        Activity activity = PrimoApplication.getInstance().getCurrentActivity();
        if (activity == null || product == null) {
            return;
        }
        // Because the service binds asynchronously, a purchase made right after the first
        // getInstance can end here.
        if (billingService == null) {
            LogManager.getInstance().logEntry(Log.DEBUG, -1, TAG, "purchase: billing service not available");
            purchaseFailed();
            return;
        }
        try {
            // The spinner is shown before the request. It is hidden again by purchaseFailed or by
            // handleActivityResult.
            show();
            // The username is passed as the developer payload, the last argument of getBuyIntent.
            Bundle buyIntentBundle = billingService.getBuyIntent(3, activity.getPackageName(),
                    product.getAndroid_pid(), "inapp", AccountManager2.getInstance().getUsername2());
            PendingIntent pendingIntent = (buyIntentBundle != null) ? (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT") : null;
            // A missing bundle, a non-zero RESPONSE_CODE or a missing BUY_INTENT each count as
            // failure.
            if (buyIntentBundle == null || buyIntentBundle.getInt("RESPONSE_CODE") != 0 || pendingIntent == null) {
                purchaseFailed();
                return;
            }
            // The result arrives through the activity with request code PURCHASE_REQUEST, and the
            // spinner stays visible until then.
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), PURCHASE_REQUEST, new Intent(), 0, 0, 0);
        } catch (Exception e) {
            LogManager.getInstance().logWithError(Log.ERROR, TAG, "purchase", e);
            purchaseFailed();
        }
    }

    /**
     * A completed purchase is kept in the preferences and queued for validation with the server.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Hides the spinner before checking the request code, so results that are not purchases
        // also hide it.
        hide();
        if (requestCode != PURCHASE_REQUEST) {
            return;
        }
        // A cancelled flow, missing data or a non-zero RESPONSE_CODE fails. A missing
        // RESPONSE_CODE extra reads as 0 and passes.
        if (resultCode != Activity.RESULT_OK || data == null || data.getIntExtra("RESPONSE_CODE", 0) != 0) {
            purchaseFailed();
            return;
        }
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        try {
            // Malformed purchase data throws a JSONException, which is caught below and ends in
            // purchaseFailed.
            JSONObject purchase = new JSONObject(purchaseData);
            String orderId = purchase.optString("orderId");
            // Stored before anything else, so the order, product and token stay recorded even if a
            // later step throws.
            UserPreferences.getInstance().addPurchasedProductInfo(orderId, purchase.optString("productId"),
                    purchase.optString("purchaseToken"));

            String countryCode = NetworkUtils.getCurrentCountryCode();
            // Converts the two-letter country code to alpha-3, so "US" becomes "USA". A null code
            // gives null. An unknown code makes getISO3Country throw, which ends in
            // purchaseFailed.
            String countryCodeIso3 = (countryCode != null) ? new Locale("", countryCode).getISO3Country() : null;
            ServerMessage message = new ServerMessage(new PurchaseInfo(orderId, purchaseData, signature),
                    AccountManager2.getInstance().getUsername2(), countryCodeIso3);
            // Status "1" is broadcast before the message is processed, so listeners receive it
            // even if processing fails afterwards.
            LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext())
                    .sendBroadcast(new Intent().setAction("com.primo.mobile.android.app.purchaseVerification")
                            .putExtra(".purchaseVerificationStatus", "1"));
            MessageTaskManager.getInstance().processServerMessage(message, false);
        } catch (Exception e) {
            LogManager.getInstance().logWithError(Log.ERROR, TAG, "handleActivityResult", e);
            purchaseFailed();
        }
    }

    /**
     * The common end of every failed path. It hides the spinner and broadcasts status "4" on the
     * same action as the success broadcast, so one receiver sees both outcomes.
     */
    private void purchaseFailed() {
        hide();
        LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext())
                .sendBroadcast(new Intent().setAction("com.primo.mobile.android.app.purchaseVerification")
                        .putExtra(".purchaseVerificationStatus", "4"));
    }
}
