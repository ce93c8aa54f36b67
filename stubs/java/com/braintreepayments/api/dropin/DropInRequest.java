// Stand-in for Braintree drop-in's request: collects the options and builds the intent that starts the drop-in screen (no drop-in UI is rebuilt here; the result comes back through onActivityResult).
package com.braintreepayments.api.dropin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.wallet.Cart;

public class DropInRequest {

    public static final String ACTION_DROP_IN = "com.braintreepayments.api.dropin.DROP_IN";
    public static final String EXTRA_CLIENT_TOKEN = "com.braintreepayments.api.dropin.EXTRA_CLIENT_TOKEN";
    public static final String EXTRA_AMOUNT = "com.braintreepayments.api.dropin.EXTRA_AMOUNT";
    public static final String EXTRA_COLLECT_DEVICE_DATA = "com.braintreepayments.api.dropin.EXTRA_COLLECT_DEVICE_DATA";

    private String clientToken;
    private String amount;
    private boolean collectDeviceData;
    private Cart androidPayCart;

    public DropInRequest clientToken(String clientToken) {
        this.clientToken = clientToken;
        return this;
    }

    public DropInRequest collectDeviceData(boolean collectDeviceData) {
        this.collectDeviceData = collectDeviceData;
        return this;
    }

    public DropInRequest amount(String amount) {
        this.amount = amount;
        return this;
    }

    public DropInRequest androidPayCart(Cart cart) {
        this.androidPayCart = cart;
        return this;
    }

    public Intent getIntent(Context context) {
        // The Android Pay cart is never put in this intent, unlike Braintree drop-in, whose intent
        // carries the whole request, cart included.
        return new Intent(ACTION_DROP_IN)
                .setPackage(context.getPackageName())
                .putExtra(EXTRA_CLIENT_TOKEN, clientToken)
                .putExtra(EXTRA_AMOUNT, amount)
                .putExtra(EXTRA_COLLECT_DEVICE_DATA, collectDeviceData);
    }
}
