// Stand-in for the belmelio ads SDK's InMobi loader; InMobi is not reached, so every load ends with "no fill".
package com.belmelio.ads.handler.inmobi;

import android.os.Handler;
import android.os.Looper;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiNative;

public class InMobiNativeHandler {

    private final String accountId;
    private long placementId;

    public InMobiNativeHandler(String accountId) {
        this.accountId = accountId;
    }

    public long getPlacementId() {
        return placementId;
    }

    public void load(long placementId, final InMobiNative.NativeAdListener listener, boolean resume) {
        this.placementId = placementId;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAdLoadFailed(null, new InMobiAdRequestStatus(InMobiAdRequestStatus.StatusCode.NO_FILL));
            }
        });
    }
}
