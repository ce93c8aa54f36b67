/*
 * Sets the shared locked flag first, then shows the current lock view if there is one; the flag is
 * set even when no view exists.
 */
package com.belmelio.lockscreen.ui;

import com.belmelio.lockscreen.ScreenState;

/**
 * Puts the SDK's lock up.
 */
public final class LockUi {

    private LockUi() {
    }

    public static void show() {
        ScreenState.locked = true;
        LockScreenView view = LockScreenView.current();
        if (view != null) {
            view.show();
        }
    }
}
