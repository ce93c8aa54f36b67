// Stand-in for the belmelio SDK core's main-thread poster.
package com.belmelio.sdk.core.util;

import android.os.Handler;
import android.os.Looper;

public final class MainThreadRunner {

    private MainThreadRunner() {
    }

    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
