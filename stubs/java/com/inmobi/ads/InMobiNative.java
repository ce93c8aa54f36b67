// Stand-in for InMobi's native ad (com.inmobi.ads.InMobiNative); InMobi is not reached in this build.
package com.inmobi.ads;

import android.view.View;

public class InMobiNative {

    public interface NativeAdListener {
        void onAdLoadSucceeded(InMobiNative inMobiNative);

        void onAdLoadFailed(InMobiNative inMobiNative, InMobiAdRequestStatus status);

        void onAdDisplayed(InMobiNative inMobiNative);

        void onAdDismissed(InMobiNative inMobiNative);

        void onUserLeftApplication(InMobiNative inMobiNative);
    }

    /**
     * This does nothing here; InMobi attaches the ad to the view.
     */
    public static void bind(View view, InMobiNative inMobiNative) {
    }

    public static void unbind(View view) {
    }

    public void resume() {
    }
}
