// Stand-in for the belmelio SDK core's subscription types (lockscreen-era API).
package com.belmelio.sdk.core;

public final class Subscriptions {

    private Subscriptions() {
    }

    public interface SubscriptionListener {

        void onSubscribed(String data, boolean fromCache);

        void onSubscribeFailed(String message);
    }
}
