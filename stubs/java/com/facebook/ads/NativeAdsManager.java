// Stand-in for Facebook Audience Network's native ads loader (com.facebook.ads.NativeAdsManager); no ad server is reached, so every load ends with "no fill".
package com.facebook.ads;

import android.content.Context;

public class NativeAdsManager {

    private Listener listener;

    public interface Listener {
        void onAdsLoaded();

        void onAdError(AdError adError);
    }

    public NativeAdsManager(Context context, String placementId, int numAdsRequested) {
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void loadAds(NativeAdBase.MediaCacheFlag mediaCacheFlag) {
        if (listener != null) {
            // Calls back inside loadAds; the real manager answers after its network request.
            listener.onAdError(AdError.NO_FILL);
        }
    }

    /**
     * Null while nothing has loaded, which in this build is always.
     */
    public NativeAd nextNativeAd() {
        return null;
    }
}
