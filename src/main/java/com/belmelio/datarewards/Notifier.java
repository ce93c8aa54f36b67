/*
 * Logs the result of every configuration reload and, only in debug builds, repeats it as a long
 * toast.
 */
package com.belmelio.datarewards;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.belmelio.sdk.core.SdkCore;
import com.belmelio.sdk.core.util.Logger;

/**
 * Reports the outcome of a configuration reload that no init chain waits for; debug builds also
 * show it as a toast.
 */
final class Notifier {

    private Notifier() {
    }

    private static void toast(final String message) {
        if (DataRewardsModule.debugBuild()) {
            // The toast is posted to the main looper because callers may run on any thread and
            // toasts need a looper thread. The application context from SdkCore keeps the toast
            // independent of any activity.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(SdkCore.instance().getContext(), message, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    static void showError(String error) {
        Logger.warn("rewardsdk", "Configuration: " + error);
        toast("Configuration error: " + error);
    }

    static void showSuccess() {
        Logger.info("rewardsdk", "Configuration updated");
        toast("Configuration updated");
    }
}
