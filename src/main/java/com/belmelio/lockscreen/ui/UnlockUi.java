/*
 * Hides the current ad wall view if there is one, and leaves the shared locked flag unchanged.
 */
package com.belmelio.lockscreen.ui;

/**
 * The user passed the system keyguard: the ad wall, which only stands over the keyguard, goes.
 */
public final class UnlockUi {

    private UnlockUi() {
    }

    public static void notifyUnlocked() {
        AdWallView view = AdWallView.current();
        if (view != null) {
            view.hide();
        }
    }
}
