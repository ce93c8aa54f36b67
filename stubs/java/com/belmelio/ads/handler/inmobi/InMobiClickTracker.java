// Stand-in for the belmelio ads SDK's InMobi click handler: records the click and opens the landing page.
package com.belmelio.ads.handler.inmobi;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.belmelio.ads.AdNetworkConfig;
import com.belmelio.ads.util.AdEventTracker;
import com.inmobi.ads.InMobiNative;

public class InMobiClickTracker {

    private final String landingUrl;
    private final AdNetworkConfig config;

    public InMobiClickTracker(InMobiNative inMobiNative, String landingUrl, long placementId, AdNetworkConfig config) {
        this.landingUrl = landingUrl;
        this.config = config;
    }

    public void handleClick(View view) {
        AdEventTracker.track(config, "inmobi_native");
        if (landingUrl != null) {
            try {
                view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(landingUrl))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (ActivityNotFoundException ignored) {
            }
        }
    }
}
