// Stand-in for the belmelio ads SDK's AdMob native ad reader (texts and images of either ad kind).
package com.belmelio.ads.handler.admob;

import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

import java.util.List;

public class AdmobNativeAdData {

    private final NativeAppInstallAd appInstallAd;
    private final NativeContentAd contentAd;

    public AdmobNativeAdData(NativeAppInstallAd ad) {
        this.appInstallAd = ad;
        this.contentAd = null;
    }

    public AdmobNativeAdData(NativeContentAd ad) {
        this.appInstallAd = null;
        this.contentAd = ad;
    }

    private static String text(CharSequence value) {
        return value != null ? value.toString() : null;
    }

    public String getTitle() {
        return text(appInstallAd != null ? appInstallAd.getHeadline() : contentAd.getHeadline());
    }

    public String getText() {
        return text(appInstallAd != null ? appInstallAd.getBody() : contentAd.getBody());
    }

    public List<NativeAd.Image> getImages() {
        return appInstallAd != null ? appInstallAd.getImages() : contentAd.getImages();
    }

    public NativeAd.Image getAppInstallIcon() {
        return appInstallAd != null ? appInstallAd.getIcon() : null;
    }

    public NativeAd.Image getContentIcon() {
        return contentAd != null ? contentAd.getLogo() : null;
    }

    public String getCallToAction() {
        return text(appInstallAd != null ? appInstallAd.getCallToAction() : contentAd.getCallToAction());
    }

    public Double getStarRating() {
        return appInstallAd != null ? appInstallAd.getStarRating() : null;
    }
}
