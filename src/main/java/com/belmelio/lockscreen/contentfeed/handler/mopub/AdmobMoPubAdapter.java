/*
 * Bridges MoPub native mediation to AdMob native ads. loadNativeAd checks the account and
 * placement ids from server extras and stops if either is missing. It then builds a loader for the
 * account and an AdmobNativeAd that asks for an ad. Whichever AdMob callback fires (app-install or
 * content) copies the ad's fields into the ad object and then calls loadAd().
 */
package com.belmelio.lockscreen.contentfeed.handler.mopub;

import android.content.Context;

import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.belmelio.ads.handler.admob.AdmobAdLoader;
import com.belmelio.ads.handler.admob.AdmobNativeAdData;
import com.belmelio.sdk.core.log.Logger;
import com.mopub.nativeads.CustomEventNative;
import com.mopub.nativeads.ImpressionTracker;
import com.mopub.nativeads.NativeClickHandler;

import java.util.List;
import java.util.Map;

public class AdmobMoPubAdapter extends BaseMoPubAdapter {

    /**
     * Replaced on each loadNativeAd call and read by the inner AdmobNativeAd.requestAd, so it must
     * be assigned before requestAd runs.
     */
    private AdmobAdLoader adLoader;

    @Override
    protected void loadNativeAd(
            final Context context,
            final CustomEventNativeListener customEventNativeListener,
            final Map<String, Object> localExtras,
            final Map<String, String> serverExtras) {
        Logger.info("feedads", getClass().getSimpleName() + ": MoPub mediated to this adapter");
        // A null id means the base helper has already logged the problem and told the listener, so
        // returning here is all that is left to do.
        String accountId = getAccountId(customEventNativeListener, serverExtras);
        if (accountId == null)
            return;
        String placementId = getPlacementId(customEventNativeListener, serverExtras);
        if (placementId == null)
            return;

        // Must come before requestAd below, because the inner class reads this outer field rather
        // than receiving the loader.
        adLoader = new AdmobAdLoader(accountId);

        final AdmobNativeAd nativeAd = new AdmobNativeAd(new ImpressionTracker(context),
                new NativeClickHandler(context),
                customEventNativeListener);

        nativeAd.requestAd(placementId);
    }

    private class AdmobNativeAd extends ContentNativeAd
            implements NativeAppInstallAd.
            OnAppInstallAdLoadedListener, NativeContentAd.OnContentAdLoadedListener {

        AdmobNativeAd(
                final ImpressionTracker impressionTracker,
                final NativeClickHandler nativeClickHandler,
                final CustomEventNativeListener customEventNativeListener) {
            super(impressionTracker, nativeClickHandler, customEventNativeListener);
        }

        private void requestAd(String placementId) {
            // The same object is passed as both the app-install and the content listener, so
            // either ad format can complete this request.
            adLoader.load(placementId, this, this, null);
        }

        @Override
        public void onAppInstallAdLoaded(NativeAppInstallAd nativeAppInstallAd) {
            AdmobNativeAdData adData = new AdmobNativeAdData(nativeAppInstallAd);
            setTitle(adData.getTitle());
            setText(adData.getText());
            // Only the first image is used as the main image; a null or empty list leaves the main
            // image unset.
            List<NativeAd.Image> images = adData.getImages();
            if (images != null && !images.isEmpty())
                setMainImageUrl(images.get(0).getUri().toString());
            NativeAd.Image icon = adData.getAppInstallIcon();
            if (icon != null)
                setIconImageUrl(icon.getUri().toString());
            setCallToAction(adData.getCallToAction());
            setStarRating(adData.getStarRating());
            // Zero means no minimum on-screen time is required before an impression counts.
            setImpressionMinTimeViewed(0);
            // Called only after every field above is set, so loadAd() sees a fully filled ad.
            loadAd();
        }

        @Override
        public void onContentAdLoaded(NativeContentAd nativeContentAd) {
            // Same steps as onAppInstallAdLoaded, except the icon comes from getContentIcon and no
            // star rating is set.
            AdmobNativeAdData adData = new AdmobNativeAdData(nativeContentAd);
            setTitle(adData.getTitle());
            setText(adData.getText());
            List<NativeAd.Image> images = adData.getImages();
            if (images != null && !images.isEmpty())
                setMainImageUrl(images.get(0).getUri().toString());
            NativeAd.Image icon = adData.getContentIcon();
            if (icon != null)
                setIconImageUrl(icon.getUri().toString());
            setCallToAction(adData.getCallToAction());
            setImpressionMinTimeViewed(0);
            loadAd();
        }
    }
}
