// Stand-in for the belmelio ads SDK's ad manager of one ad unit; no ad network is reached, so no ad is ever available.
package com.belmelio.ads;

import android.content.Context;
import android.view.ViewGroup;

import com.belmelio.sdk.core.util.Logger;

public class AdManager {

    public interface AdListener {
        void onAdLoaded(AdUnit adUnit, AdFormat adFormat);

        void onAdFailed(AdUnit adUnit, AdFormat adFormat, String reason);
    }

    private final AdUnit adUnit;

    AdManager(String appUuid, String adUnitId, String dateOfBirth, String gender, boolean debugBuild) {
        this.adUnit = new AdUnit(adUnitId);
    }

    public boolean hasAd(AdFormat adFormat) {
        return false;
    }

    public void getAd(AdFormat adFormat, AdListener listener) {
        if (listener != null) {
            listener.onAdFailed(adUnit, adFormat, "no fill");
        }
    }

    public void showAd(ViewGroup parentView, AdFormat adFormat, AdListener listener) {
        getAd(adFormat, listener);
    }

    public void showAd(Context context) {
        Logger.info("brightlane", "No ad to show for unit " + adUnit.getId());
    }
}
