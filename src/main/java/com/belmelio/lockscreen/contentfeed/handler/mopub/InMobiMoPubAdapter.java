/*
 * Bridges MoPub native mediation to InMobi native ads. loadNativeAd checks for a context, reads
 * the account id and a numeric placement id from server extras and the config from local extras,
 * creates an InMobiNativeHandler, and has an InMobiNativeAd request an ad. On success the ad
 * copies InMobi's fields, builds a click tracker and calls loadAd(); on failure the InMobi status
 * is mapped to a MoPub error code. prepare binds the view to InMobi, adds it to the impression
 * tracker, fires one visibility check after layout, and routes clicks through the click tracker;
 * clear and destroy undo this.
 */
package com.belmelio.lockscreen.contentfeed.handler.mopub;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiNative;
import com.belmelio.ads.AdNetworkConfig;
import com.belmelio.ads.handler.inmobi.InMobiClickTracker;
import com.belmelio.ads.handler.inmobi.InMobiNativeData;
import com.belmelio.ads.handler.inmobi.InMobiNativeHandler;
import com.belmelio.sdk.core.log.Logger;
import com.mopub.nativeads.ClickInterface;
import com.mopub.nativeads.CustomEventNative;
import com.mopub.nativeads.ImpressionTracker;
import com.mopub.nativeads.NativeClickHandler;
import com.mopub.nativeads.NativeErrorCode;

import java.util.Map;

class InMobiMoPubAdapter extends BaseMoPubAdapter {

    /**
     * Both fields are set in loadNativeAd and read later by the inner ad, for the request and for
     * building the click tracker.
     */
    private InMobiNativeHandler nativeAdHandler;
    private AdNetworkConfig adConfig;

    @Override
    protected void loadNativeAd(final Context context,
                                final CustomEventNativeListener customEventNativeListener,
                                final Map<String, Object> localExtras,
                                final Map<String, String> serverExtras) {

        Logger.info("feedads", getClass().getSimpleName() + ": MoPub mediated to this adapter");

        // Without a context, neither the impression tracker nor the click handler below can be
        // built, so the load ends with a configuration error.
        if (context == null) {
            Logger.info("feedads", "Could not find Activity Context, Native Strand Mediation failed");
            customEventNativeListener.onNativeAdFailed(NativeErrorCode.NATIVE_ADAPTER_CONFIGURATION_ERROR);
            return;
        }

        final String accountId = getAccountId(customEventNativeListener, serverExtras);
        if (accountId == null)
            return;

        final String placementIdString = getPlacementId(customEventNativeListener, serverExtras);
        long placementId;
        try {
            // A null or non-numeric id makes parseLong throw, which the catch turns into a
            // configuration error; for example "12345" gives 12345L and "abc" fails.
            placementId = Long.parseLong(placementIdString);
        } catch (Exception ex) {
            Logger.error("feedads", "Invalid placementId (must be long): " + placementIdString);
            customEventNativeListener.onNativeAdFailed(NativeErrorCode.NATIVE_ADAPTER_CONFIGURATION_ERROR);
            return;
        }

        Logger.info("feedads", "Server Extras: Account ID:" + accountId +
                " Placement ID:" + placementId);

        try {
            // A value of the wrong type is caught as ClassCastException; a missing key leaves
            // adConfig null.
            adConfig = (AdNetworkConfig) localExtras.get("LOCAL_EXTRA_CONFIG");
        } catch (Exception ex) {
            Logger.error("feedads", "Invalid AdNetworkConfig");
            customEventNativeListener.onNativeAdFailed(NativeErrorCode.NATIVE_ADAPTER_CONFIGURATION_ERROR);
            return;
        }

        // Created before requestAd, because InMobiNativeAd.requestAd reads this outer field.
        nativeAdHandler = new InMobiNativeHandler(accountId);

        final InMobiNativeAd inMobiNativeAd =
                new InMobiNativeAd(new ImpressionTracker(context),
                        new NativeClickHandler(context),
                        customEventNativeListener);

        // Request an ad for the placement, passing this ad as the callback listener
        inMobiNativeAd.requestAd(placementId);
    }

    //==============================================================================================
    private class InMobiNativeAd extends ContentNativeAd implements InMobiNative.NativeAdListener {

        private InMobiNative inMobiNative;
        private InMobiClickTracker clickHandler;
        private View boundView;

        InMobiNativeAd(
                final ImpressionTracker impressionTracker,
                final NativeClickHandler nativeClickHandler,
                final CustomEventNativeListener customEventNativeListener) {
            super(impressionTracker, nativeClickHandler, customEventNativeListener);
        }

        // Request ad.
        void requestAd(final long placementId) {
            nativeAdHandler.load(placementId, this, true);
        }

        @Override
        public void onAdLoadSucceeded(final InMobiNative inMobiNative) {
            Logger.info("feedads", "InMobi ad successfully loaded");
            // A null ad is reported as NETWORK_INVALID_STATE and nothing is stored.
            if (inMobiNative == null) {
                listener.onNativeAdFailed(NativeErrorCode.NETWORK_INVALID_STATE);
                return;
            }
            this.inMobiNative = inMobiNative;

            final InMobiNativeData nativeData = new InMobiNativeData(inMobiNative);

            final String title = nativeData.getTitle();
            setTitle(title);

            setText(nativeData.getDescription());

            String mainImageUrl = nativeData.getMainImage();
            setMainImageUrl(mainImageUrl);
            String iconUrl = nativeData.getIcon();
            setIconImageUrl(iconUrl);

            // The landing URL sets the click destination; when it is null a message is logged, but
            // the load still continues.
            String clickUrl = nativeData.getLandingUrl();
            setClickDestinationUrl(clickUrl);
            String landingUrl = nativeData.getLandingUrl(); // required for clicks
            if (landingUrl == null) {
                Logger.info("feedads", "InMobi JSON response missing required key: landing_url. Failing over.");
            }
            setClickDestinationUrl(landingUrl);

            final String ctaText = nativeData.getCallToAction();
            setCallToAction(ctaText);

            setStarRating(nativeData.getStarRating());

            // Set a minimum time an ad needs to be on screen before it is counted as an impression
            setImpressionMinTimeViewed(0 /* milliseconds */);

            // Create a InMobiClickTracker, used to track interactions with the native content ad
            clickHandler = new InMobiClickTracker(this.inMobiNative, nativeData.getLandingUrl(),
                    nativeAdHandler.getPlacementId(), adConfig);

            // resume() is called on the InMobi ad before loadAd() hands the filled ad on.
            inMobiNative.resume();
            loadAd();
        }

        @Override
        public void onAdLoadFailed(final InMobiNative inMobiNative,
                                   final InMobiAdRequestStatus adRequestStatus) {
            Logger.warn("feedads", "InMobi ad failed to load: " + adRequestStatus.getMessage());
            // Unreachable network and timeouts both map to CONNECTION_ERROR; any status not listed
            // gives UNSPECIFIED.
            switch (adRequestStatus.getStatusCode()) {
                case REQUEST_INVALID:
                    listener.onNativeAdFailed(NativeErrorCode.NETWORK_INVALID_REQUEST);
                    break;
                case NETWORK_UNREACHABLE:
                case REQUEST_TIMED_OUT:
                    listener.onNativeAdFailed(NativeErrorCode.CONNECTION_ERROR);
                    break;
                case NO_FILL:
                    listener.onNativeAdFailed(NativeErrorCode.NETWORK_NO_FILL);
                    break;
                case SERVER_ERROR:
                    listener.onNativeAdFailed(NativeErrorCode.SERVER_ERROR_RESPONSE_CODE);
                    break;
                default:
                    listener.onNativeAdFailed(NativeErrorCode.UNSPECIFIED);
                    break;
            }
        }

        /**
         * Display, dismiss and leave-application events are accepted but not acted on.
         */
        @Override
        public void onAdDisplayed(final InMobiNative inMobiNative) {
        }

        @Override
        public void onAdDismissed(final InMobiNative inMobiNative) {
        }

        @Override
        public void onUserLeftApplication(final InMobiNative inMobiNative) {
        }

        @Override
        public void prepare(final View view) {
            super.prepare(view);
            // Kept so destroy can unbind it later.
            boundView = view;
            // Binds the view itself when it is a ViewGroup, otherwise its parent when that is a
            // ViewGroup; in any other case, or before an ad has loaded, nothing is bound and an
            // error is logged.
            if (view != null && view instanceof ViewGroup && inMobiNative != null) {
                InMobiNative.bind(view, this.inMobiNative);
            } else if (view != null && view.getParent() instanceof ViewGroup && inMobiNative != null) {
                final ViewGroup parent = (ViewGroup) view.getParent();
                InMobiNative.bind(parent, this.inMobiNative);
            } else {
                Logger.error("feedads", "InMobi did not receive ViewGroup to attachToView, unable to record impressions");
            }

            // Register this view with the impression tracker
            impressionTracker.addView(view, this);

            // Setup your impression watcher
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (isViewVisible(view, view)) {
                        notifyAdImpressed();
                    }
                }

                // Checks whether the view's hit rect is visible within the parent view
                private boolean isViewVisible(View view, View parentView) {
                    // getHitRect fills the rectangle, then getLocalVisibleRect overwrites it; only
                    // the returned boolean, whether any part of the view is visible, is used.
                    Rect rect1 = new Rect();
                    view.getHitRect(rect1);
                    if (parentView.getLocalVisibleRect(rect1)) {
                        return true;
                    }
                    return false;
                }
            });

            // Setup your click watcher
            final ClickInterface clickInterface = new ClickInterface() {
                // Does nothing until onAdLoadSucceeded has created clickHandler. Once it exists,
                // notifyAdClicked() runs before the InMobi click handling.
                @Override
                public void handleClick(final View v) {
                    // Handle ad click
                    if (clickHandler != null) {
                        // Record the click
                        notifyAdClicked();

                        // Perform standard InMobi pipeline for logging and launching ads
                        clickHandler.handleClick(v);
                    }
                }
            };

            // Clicks on the view reach clickInterface through MoPub's click handler.
            nativeClickHandler.setOnClickListener(view, clickInterface);
        }

        @Override
        public void clear(final View view) {
            // Undoes prepare's tracker and click registrations; the InMobi binding itself is
            // removed only in destroy.
            super.clear(view);
            impressionTracker.removeView(view);
            nativeClickHandler.clearOnClickListener(view);
        }

        @Override
        public void destroy() {
            // Tears down the impression tracker, then unbinds the stored view if prepare ever ran.
            super.destroy();

            impressionTracker.destroy();
            if (boundView != null)
                InMobiNative.unbind(boundView);
        }

        @Override
        public void handleClick(final View view) {
            super.handleClick(view);

            // notifyAdClicked() runs after the superclass has handled the click.
            notifyAdClicked();
        }
    }
}
