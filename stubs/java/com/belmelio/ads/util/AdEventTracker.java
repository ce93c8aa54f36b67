// Stand-in for the belmelio ads SDK's ad event tracker: records ad clicks as SDK events.
package com.belmelio.ads.util;

import android.os.RemoteException;

import com.belmelio.ads.AdNetworkConfig;
import com.belmelio.sdk.core.SdkCore;
import com.belmelio.sdk.core.util.Clock;
import com.belmelio.sdk.core.util.Logger;

public final class AdEventTracker {

    private AdEventTracker() {
    }

    public static void track(AdNetworkConfig config, String network) {
        try {
            SdkCore.getInstance().saveEvent(config != null ? config.getAppUuid() : "", "ads", "click", network,
                    config != null ? config.getAdUnitId() : "", 1, Clock.now());
        } catch (RemoteException | IllegalStateException e) {
            Logger.warn("brightlane", "Can't track ad event: " + e.getMessage());
        }
    }
}
