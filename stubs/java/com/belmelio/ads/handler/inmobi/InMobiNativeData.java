// Stand-in for the belmelio ads SDK's InMobi native ad reader; the stand-in InMobi ad carries no content.
package com.belmelio.ads.handler.inmobi;

import com.inmobi.ads.InMobiNative;

public class InMobiNativeData {

    public InMobiNativeData(InMobiNative inMobiNative) {
    }

    public String getTitle() {
        return null;
    }

    public String getDescription() {
        return null;
    }

    public String getMainImage() {
        return null;
    }

    public String getIcon() {
        return null;
    }

    public String getLandingUrl() {
        return null;
    }

    public String getCallToAction() {
        return null;
    }

    public Double getStarRating() {
        return null;
    }
}
