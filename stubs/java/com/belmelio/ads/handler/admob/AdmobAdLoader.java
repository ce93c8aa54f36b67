// Stand-in for the belmelio ads SDK's AdMob loader; AdMob is not reached in this build, so no ad loads.
package com.belmelio.ads.handler.admob;

import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

public class AdmobAdLoader {

    private final String accountId;

    public AdmobAdLoader(String accountId) {
        this.accountId = accountId;
    }

    public void load(String placementId, NativeAppInstallAd.OnAppInstallAdLoadedListener appInstallListener,
                     NativeContentAd.OnContentAdLoadedListener contentListener, Object adListener) {
    }
}
