/*
 * Gives any thread one entry point for work that must run on the main thread.
 */
package com.ba.mobile.android.primo.voip;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the main thread: at once when already there, otherwise posted to the main looper.
 */
public final class UiThreadRunner {

    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private UiThreadRunner() {
    }

    public static void runOnUiThread(Runnable runnable) {
        // On the main thread the runnable has finished when this returns; from any other thread it
        // runs later, so callers must not expect it to be done.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            MAIN_HANDLER.post(runnable);
        }
    }
}
