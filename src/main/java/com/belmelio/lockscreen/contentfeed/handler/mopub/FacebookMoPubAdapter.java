/*
 * Adapts Facebook Audience Network native ads to MoPub's custom native event. loadNativeAd reads
 * the config object from local extras and the placement id and video flag from server extras. It
 * checks once per process whether a Facebook renderer class is on the classpath, then picks
 * FacebookNativeAd (renderer present and video wanted) or FacebookStaticNativeAd. Each ad object
 * registers itself as load and impression listener, copies the ad's fields when it loads,
 * pre-caches the image URLs and only then reports success; Facebook errors are mapped to MoPub
 * error codes.
 */
package com.belmelio.lockscreen.contentfeed.handler.mopub;

import android.content.Context;
import android.view.View;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.ImpressionListener;
import com.facebook.ads.NativeAd;
import com.belmelio.ads.AdNetworkConfig;
import com.belmelio.ads.util.AdEventTracker;
import com.belmelio.sdk.core.log.Logger;
import com.mopub.common.Preconditions;
import com.mopub.common.logging.MoPubLog;
import com.mopub.nativeads.BaseNativeAd;
import com.mopub.nativeads.CustomEventNative;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.NativeImageHelper;
import com.mopub.nativeads.StaticNativeAd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FacebookMoPubAdapter extends BaseMoPubAdapter {

    /**
     * Used by useVideoAd only when server extras carry no video_enabled key; false means an absent
     * key selects the static ad.
     */
    private static boolean videoEnabledDefault = false;
    /**
     * Holds three states: null before the first load, then the cached result of the class lookup,
     * which every later load in the process reuses.
     */
    private static Boolean facebookRendererAvailable = null;

    @Override
    protected void loadNativeAd(
            final Context context,
            final CustomEventNativeListener customEventNativeListener,
            final Map<String, Object> localExtras,
            final Map<String, String> serverExtras) {
        Logger.info("feedads", getClass().getSimpleName() + ": MoPub mediated to this adapter");
        AdNetworkConfig adNetworkConfig = null;
        try {
            // A wrong type throws ClassCastException and is caught here; a missing key only gives
            // null, which is passed on as the config.
            adNetworkConfig = (AdNetworkConfig) localExtras.get("LOCAL_EXTRA_CONFIG");
        } catch (Exception ex) {
            Logger.error("feedads", "Invalid AdNetworkConfig");
            customEventNativeListener.onNativeAdFailed(NativeErrorCode.NATIVE_ADAPTER_CONFIGURATION_ERROR);
            return;
        }
        // A missing or empty placement id ends the load here.
        String placementId = getPlacementId(customEventNativeListener, serverExtras);
        if (placementId == null) {
            Logger.error("feedads", "Invalid placementId (not defined)");
            customEventNativeListener.onNativeAdFailed(NativeErrorCode.NATIVE_ADAPTER_CONFIGURATION_ERROR);
            return;
        }

        // The raw string is kept so useVideoAd can tell an absent key from "false"; parseBoolean
        // gives true only for "true" in any case and false for null.
        String videoEnabledString = serverExtras.get("video_enabled");
        boolean videoEnabled = Boolean.parseBoolean(videoEnabledString);

        // The lookup runs only while the cached value is still null, so later loads skip
        // Class.forName.
        if (facebookRendererAvailable == null) {
            try {
                Class.forName("com.mopub.nativeads.FacebookAdRenderer");
                facebookRendererAvailable = true;
            } catch (ClassNotFoundException e) {
                facebookRendererAvailable = false;
            }
        }

        if (useVideoAd(facebookRendererAvailable, videoEnabledString, videoEnabled)) {
            new FacebookNativeAd(context, new NativeAd(context, placementId), adNetworkConfig, customEventNativeListener).loadAd();
        } else {
            new FacebookStaticNativeAd(context, new NativeAd(context, placementId), customEventNativeListener).loadAd();
        }
    }

    /**
     * True only when the renderer is present and video is wanted. Examples with the renderer
     * present: extra "true" gives true, extra "false" gives false, no extra gives
     * videoEnabledDefault (false). Without the renderer the result is always false.
     */
    static boolean useVideoAd(final boolean facebookRendererAvailable,
                              final String videoExtra, final boolean hasVideo) {
        return facebookRendererAvailable
                && ((videoExtra != null && hasVideo)
                || (videoExtra == null && videoEnabledDefault));
    }

    /**
     * Keeps the star rating and extras in its own fields instead of static-ad setters, and keeps
     * the ad network config so clicks can be tracked.
     */
    static class FacebookNativeAd extends BaseNativeAd
            implements AdListener, ImpressionListener {

        private final NativeAd nativeAd;
        private AdNetworkConfig config;
        private final CustomEventNativeListener listener;
        private final Map<String, Object> extras;
        private final Context appContext;
        private Double starRating;

        FacebookNativeAd(final Context context,
                         final NativeAd nativeAd,
                         final AdNetworkConfig adNetworkConfig,
                         final CustomEventNativeListener listener) {
            // The application context is kept and used later for image pre-caching.
            this.appContext = context.getApplicationContext();
            this.nativeAd = nativeAd;
            this.config = adNetworkConfig;
            this.listener = listener;
            this.extras = new HashMap<>();
        }

        void loadAd() {
            // Both listener interfaces are registered before nativeAd.loadAd() is called.
            nativeAd.setAdListener(this);
            nativeAd.setImpressionListener(this);
            nativeAd.loadAd();
        }

        /**
         * The three read methods return null when Facebook supplies no image, which lets
         * onAdLoaded skip that URL.
         */
        public final String readMainImageUrl() {
            final NativeAd.Image image = nativeAd.getAdCoverImage();
            return image == null ? null : image.getUrl();
        }

        public final String readIconImageUrl() {
            final NativeAd.Image icon = nativeAd.getAdIcon();
            return icon == null ? null : icon.getUrl();
        }

        public final String readPrivacyIconUrl() {
            return nativeAd.getAdChoicesIcon() == null ? null : nativeAd.getAdChoicesIcon().getUrl();
        }

        @Override
        public void onAdLoaded(final Ad ad) {
            // A callback for a different ad object, or one where nativeAd.isAdLoaded() is false, fails with
            // NETWORK_INVALID_STATE and stores nothing.
            if (!nativeAd.equals(ad) || !nativeAd.isAdLoaded()) {
                listener.onNativeAdFailed(NativeErrorCode.NETWORK_INVALID_STATE);
                return;
            }

            // The rating is scaled to five points first and then range-checked by storeStarRating.
            storeStarRating(convertStarRating(nativeAd.getAdStarRating()));
            final String socialContext = nativeAd.getAdSocialContext();
            storeExtra("socialContextForAd", socialContext);

            // Collected in the order main image, icon, privacy icon; null URLs are left out, so
            // the list may be empty.
            final List<String> imageUrls = new ArrayList<>();
            final String mainImageUrl = readMainImageUrl();
            if (mainImageUrl != null) imageUrls.add(mainImageUrl);
            final String iconImageUrl = readIconImageUrl();
            if (iconImageUrl != null) imageUrls.add(iconImageUrl);
            final String privacyIconUrl = readPrivacyIconUrl();
            if (privacyIconUrl != null) imageUrls.add(privacyIconUrl);

            // The MoPub listener gets the loaded ad only after the images are cached; a caching
            // failure passes its error code straight through.
            NativeImageHelper.preCacheImages(appContext, imageUrls, new NativeImageHelper.ImageListener() {
                @Override
                public void onImagesCached() {
                    listener.onNativeAdLoaded(FacebookNativeAd.this);
                }

                @Override
                public void onImagesFailedToCache(final NativeErrorCode errorCode) {
                    listener.onNativeAdFailed(errorCode);
                }
            });
        }

        @Override
        public void onError(final Ad ad, final AdError adError) {
            // Only NO_FILL and INTERNAL_ERROR get their own MoPub codes, matched by numeric error
            // code; a null error and every other code give UNSPECIFIED.
            if (adError == null)
                listener.onNativeAdFailed(NativeErrorCode.UNSPECIFIED);
            else if (adError.getErrorCode() == AdError.NO_FILL.getErrorCode())
                listener.onNativeAdFailed(NativeErrorCode.NETWORK_NO_FILL);
            else if (adError.getErrorCode() == AdError.INTERNAL_ERROR.getErrorCode())
                listener.onNativeAdFailed(NativeErrorCode.NETWORK_INVALID_STATE);
            else listener.onNativeAdFailed(NativeErrorCode.UNSPECIFIED);
        }

        @Override
        public void onAdClicked(Ad ad) {
            // Tracks the click with the stored config before MoPub is notified; the config is null
            // when local extras had no entry for it.
            AdEventTracker.track(config, "facebook_native");
            notifyAdClicked();
        }

        @Override
        public void onLoggingImpression(Ad ad) {
            notifyAdImpressed();
        }

        /**
         * prepare, clear and destroy hand the view work and cleanup straight to the Facebook ad.
         */
        @Override
        public void prepare(View view) {
            nativeAd.registerViewForInteraction(view);
        }

        @Override
        public void clear(View view) {
            nativeAd.unregisterView();
        }

        @Override
        public void destroy() {
            nativeAd.destroy();
        }

        public final void storeExtra(final String key,
                                     final Object value) {
            // The NoThrow check returns false for a null key instead of throwing, so the entry is
            // skipped; null values are still stored.
            if (Preconditions.NoThrow.checkNotNull(key, "addExtra key is not allowed to be null")) {
                extras.put(key, value);
            }
        }

        private void storeStarRating(final Double starRating) {
            // Null clears the rating; values in 0.0 to 5.0 inclusive are stored. Anything else,
            // such as 5.5 or a NaN from a zero scale, is only logged and leaves the earlier value
            // unchanged.
            if (starRating == null) {
                this.starRating = null;
            } else if (starRating >= 0.0 && starRating <= 5.0) {
                this.starRating = starRating;
            } else {
                MoPubLog.d("Ignoring attempt to set invalid star rating (" + starRating + "). Must "
                        + "be between " + 0.0 + " and " + 5.0 + ".");
            }
        }

        /**
         * Scales the ratio to five points: getValue() = 3 and getScale() = 4 give 5 * 3 / 4 = 3.75. A zero getScale()
         * gives infinity or NaN, which storeStarRating rejects.
         */
        private Double convertStarRating(final NativeAd.Rating adStarRating) {
            return adStarRating == null
                    ? null
                    : ((5D * adStarRating.getValue()) / adStarRating.getScale());
        }
    }

    /**
     * Fills StaticNativeAd's own setters, including privacy icon and click-through URL, so no
     * separate star or extras fields are needed.
     */
    static class FacebookStaticNativeAd extends StaticNativeAd
            implements AdListener, ImpressionListener {

        private final NativeAd nativeAd;
        private final CustomEventNativeListener listener;
        private final Context appContext;

        FacebookStaticNativeAd(final Context context,
                               final NativeAd nativeAd,
                               final CustomEventNativeListener listener) {
            // The application context is kept for the image pre-caching done in onAdLoaded.
            this.appContext = context.getApplicationContext();
            this.nativeAd = nativeAd;
            this.listener = listener;
        }

        void loadAd() {
            nativeAd.setAdListener(this);
            nativeAd.setImpressionListener(this);
            nativeAd.loadAd();
        }

        @Override
        public void onAdLoaded(final Ad ad) {
            Logger.info("feedads", FacebookMoPubAdapter.class.getSimpleName() + ".onAdLoaded");
            // Same guard as FacebookNativeAd: a callback for another ad object, or an ad that is
            // not loaded, fails with NETWORK_INVALID_STATE.
            if (!nativeAd.equals(ad) || !nativeAd.isAdLoaded()) {
                listener.onNativeAdFailed(NativeErrorCode.NETWORK_INVALID_STATE);
                return;
            }

            setTitle(nativeAd.getAdTitle());
            setText(nativeAd.getAdBody());

            final NativeAd.Image coverImage = nativeAd.getAdCoverImage();
            setMainImageUrl(coverImage == null ? null : coverImage.getUrl());

            final NativeAd.Image icon = nativeAd.getAdIcon();
            setIconImageUrl(icon == null ? null : icon.getUrl());

            setCallToAction(nativeAd.getAdCallToAction());
            // setStarRating is the StaticNativeAd setter, which does its own range check on the
            // scaled value.
            setStarRating(convertStarRating(nativeAd.getAdStarRating()));

            addExtra("socialContextForAd", nativeAd.getAdSocialContext());

            final NativeAd.Image privacyIcon = nativeAd.getAdChoicesIcon();
            setPrivacyInformationIconImageUrl(privacyIcon == null ? null : privacyIcon.getUrl());
            setPrivacyInformationIconClickThroughUrl(nativeAd.getAdChoicesLinkUrl());

            // Reads back the values set above, so a null image or icon is left out of the
            // pre-cache list.
            final List<String> imageUrls = new ArrayList<>();
            if (getMainImageUrl() != null) imageUrls.add(getMainImageUrl());
            if (getIconImageUrl() != null) imageUrls.add(getIconImageUrl());
            final String privacyInformationIconImageUrl = getPrivacyInformationIconImageUrl();
            if (privacyInformationIconImageUrl != null) {
                imageUrls.add(privacyInformationIconImageUrl);
            }

            // Success is reported only after pre-caching finishes, as in FacebookNativeAd.
            NativeImageHelper.preCacheImages(appContext, imageUrls, new NativeImageHelper.ImageListener() {
                @Override
                public void onImagesCached() {
                    listener.onNativeAdLoaded(FacebookStaticNativeAd.this);
                }

                @Override
                public void onImagesFailedToCache(final NativeErrorCode errorCode) {
                    listener.onNativeAdFailed(errorCode);
                }
            });
        }

        @Override
        public void onError(final Ad ad, final AdError adError) {
            // Logs the Facebook message first; the error mapping below is the same as in
            // FacebookNativeAd.
            Logger.error("feedads", FacebookMoPubAdapter.class.getSimpleName() + ".onError: " + (adError == null ? null : adError.getErrorMessage()));
            if (adError == null)
                listener.onNativeAdFailed(NativeErrorCode.UNSPECIFIED);
            else if (adError.getErrorCode() == AdError.NO_FILL.getErrorCode())
                listener.onNativeAdFailed(NativeErrorCode.NETWORK_NO_FILL);
            else if (adError.getErrorCode() == AdError.INTERNAL_ERROR.getErrorCode())
                listener.onNativeAdFailed(NativeErrorCode.NETWORK_INVALID_STATE);
            else listener.onNativeAdFailed(NativeErrorCode.UNSPECIFIED);
        }

        @Override
        public void onAdClicked(Ad ad) {
            Logger.info("feedads", FacebookMoPubAdapter.class.getSimpleName() + ".onAdClicked");
            // Unlike FacebookNativeAd, no AdEventTracker call is made here; the click is only
            // logged and passed to MoPub.
            notifyAdClicked();
        }

        @Override
        public void onLoggingImpression(Ad ad) {
            Logger.info("feedads", FacebookMoPubAdapter.class.getSimpleName() + ".onLoggingImpression");
            notifyAdImpressed();
        }

        @Override
        public void prepare(View view) {
            nativeAd.registerViewForInteraction(view);
        }

        @Override
        public void clear(View view) {
            nativeAd.unregisterView();
        }

        @Override
        public void destroy() {
            nativeAd.destroy();
        }

        /**
         * Same scaling as FacebookNativeAd; for example, getValue() = 9 and getScale() = 10 give 4.5.
         */
        private Double convertStarRating(final NativeAd.Rating adStarRating) {
            return adStarRating == null
                    ? null
                    : (5D * adStarRating.getValue()) / adStarRating.getScale();
        }
    }
}
