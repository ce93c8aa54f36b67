/*
 * Shows the current ad wall; does nothing when none has been created or it was released.
 */
package com.belmelio.lockscreen.ui;

/**
 * Shows the ad wall when the screen comes on.
 */
public final class LockScreenUi {

    private LockScreenUi() {
    }

    public static void show() {
        AdWallView view = AdWallView.current();
        if (view != null) {
            view.show();
        }
    }
}
