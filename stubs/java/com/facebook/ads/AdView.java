// Stand-in for Facebook Audience Network's banner view (com.facebook.ads.AdView): an empty view; every load ends with "no fill" because no ad server is reached.
package com.facebook.ads;

import android.content.Context;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout implements Ad {

    private AdListener adListener;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd() {
        if (adListener != null) {
            // Calls back within loadAd itself; the real banner's callback comes later.
            adListener.onError(this, AdError.NO_FILL);
        }
    }

    public void destroy() {
        adListener = null;
        removeAllViews();
    }
}
