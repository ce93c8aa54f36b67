// Stand-in for the belmelio ads SDK's per-network configuration handed to mediation adapters.
package com.belmelio.ads;

public class AdNetworkConfig {

    private final String appUuid;
    private final String adUnitId;

    public AdNetworkConfig(String appUuid, String adUnitId) {
        this.appUuid = appUuid;
        this.adUnitId = adUnitId;
    }

    public String getAppUuid() {
        return appUuid;
    }

    public String getAdUnitId() {
        return adUnitId;
    }
}
