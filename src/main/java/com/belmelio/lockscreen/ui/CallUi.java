/*
 * Hides, without releasing, whichever lock and ad wall instances are current when a call arrives.
 */
package com.belmelio.lockscreen.ui;

/**
 * A call rings or is taken: the lock and the ad wall step aside so the call screen is usable;
 * ScreenState.locked stays, so the lock comes back after the call.
 */
public final class CallUi {

    private CallUi() {
    }

    public static void notifyCall() {
        LockScreenView lock = LockScreenView.current();
        if (lock != null) {
            // Only hide() is called; both instances stay current, so the same ones can be shown
            // again later.
            lock.hide();
        }
        AdWallView adWall = AdWallView.current();
        if (adWall != null) {
            adWall.hide();
        }
    }
}
