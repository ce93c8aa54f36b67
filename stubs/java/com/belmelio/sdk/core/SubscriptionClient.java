// Stand-in for the belmelio SDK core's subscription client types (datarewards-era API).
package com.belmelio.sdk.core;

public final class SubscriptionClient {

    private SubscriptionClient() {
    }

    public interface SubscribeListener {

        void onSuccess(String response, boolean isRenewal);

        void onError(String error);
    }
}
