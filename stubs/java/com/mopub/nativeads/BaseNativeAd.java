// Stand-in for MoPub's native ad base (com.mopub.nativeads.BaseNativeAd): impression and click events.
package com.mopub.nativeads;

import android.view.View;

public abstract class BaseNativeAd {

    public abstract void prepare(View view);

    public abstract void clear(View view);

    public abstract void destroy();

    /**
     * This is empty here; MoPub notifies its listener.
     */
    protected final void notifyAdImpressed() {
    }

    protected final void notifyAdClicked() {
    }
}
