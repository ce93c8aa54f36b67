// Stand-in for Braintree's BraintreeFragment (payments not rebuilt here): holds the activity and the client authorization it was created with.
package com.braintreepayments.api;

import android.app.Activity;

public class BraintreeFragment {

    private final Activity activity;
    private final String authorization;

    private BraintreeFragment(Activity activity, String authorization) {
        this.activity = activity;
        this.authorization = authorization;
    }

    public static BraintreeFragment newInstance(Activity activity, String authorization) {
        if (activity == null) {
            throw new IllegalArgumentException("Activity is null");
        }
        // Accepts any non-empty authorization, unlike Braintree, which rejects malformed ones with
        // InvalidArgumentException.
        if (authorization == null || authorization.isEmpty()) {
            throw new IllegalArgumentException("Authorization is missing");
        }
        return new BraintreeFragment(activity, authorization);
    }
}
