// Stand-in for the Facebook SDK's token tracker: started trackers hear of every change of the current token.
package com.facebook;

import java.util.concurrent.CopyOnWriteArrayList;

public abstract class AccessTokenTracker {

    private static final CopyOnWriteArrayList<AccessTokenTracker> TRACKERS = new CopyOnWriteArrayList<>();

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    /**
     * A new tracker hears nothing until this runs; the SDK's tracker starts on construction.
     */
    public void startTracking() {
        TRACKERS.addIfAbsent(this);
    }

    public void stopTracking() {
        TRACKERS.remove(this);
    }

    static void notifyChanged(AccessToken oldToken, AccessToken newToken) {
        for (AccessTokenTracker tracker : TRACKERS) {
            tracker.onCurrentAccessTokenChanged(oldToken, newToken);
        }
    }
}
