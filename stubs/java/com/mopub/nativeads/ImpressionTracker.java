// Stand-in for MoPub's impression tracker (com.mopub.nativeads.ImpressionTracker): seen after the ad's minimum time.
package com.mopub.nativeads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

public class ImpressionTracker {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<View, Runnable> pending = new HashMap<>();

    public ImpressionTracker(Context context) {
    }

    public void addView(final View view, final ImpressionInterface impressionInterface) {
        removeView(view);
        Runnable check = new Runnable() {
            @Override
            public void run() {
                pending.remove(view);
                // Only isShown() is checked, and only once when the delay ends, whereas MoPub's
                // tracker keeps checking how much of the view is visible throughout that time.
                if (view.isShown()) {
                    impressionInterface.recordImpression(view);
                }
            }
        };
        pending.put(view, check);
        handler.postDelayed(check, Math.max(0, impressionInterface.getImpressionMinTimeViewed()));
    }

    public void removeView(View view) {
        Runnable check = pending.remove(view);
        if (check != null) handler.removeCallbacks(check);
    }

    public void destroy() {
        for (Runnable check : pending.values()) handler.removeCallbacks(check);
        pending.clear();
    }
}
