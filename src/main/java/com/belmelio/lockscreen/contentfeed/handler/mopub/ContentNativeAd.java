/*
 * Base for a MoPub static native ad whose fields a subclass fills before calling loadAd. loadAd
 * gathers the main and icon image URLs and asks MoPub's image helper to cache them. Only after
 * that does it report success or failure to the custom event listener. Once the ad is shown,
 * prepare and clear attach a view to, or detach it from, the impression tracker and click handler,
 * which call back into recordImpression and handleClick.
 */
package com.belmelio.lockscreen.contentfeed.handler.mopub;

import android.view.View;

import com.belmelio.sdk.core.SdkCore;
import com.mopub.nativeads.CustomEventNative.CustomEventNativeListener;
import com.mopub.nativeads.ImpressionTracker;
import com.mopub.nativeads.NativeClickHandler;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.NativeImageHelper;
import com.mopub.nativeads.StaticNativeAd;

import java.util.ArrayList;
import java.util.List;

/**
 * Static native ad filled by an adapter, which calls loadAd() once the fields are set; the images
 * are cached before MoPub hears of the ad. Impressions and clicks go through MoPub's tracker and
 * click handler.
 */
abstract class ContentNativeAd extends StaticNativeAd {

    protected final ImpressionTracker impressionTracker;
    protected final NativeClickHandler nativeClickHandler;
    protected final CustomEventNativeListener listener;

    ContentNativeAd(final ImpressionTracker impressionTracker,
                    final NativeClickHandler nativeClickHandler,
                    final CustomEventNativeListener listener) {
        this.impressionTracker = impressionTracker;
        this.nativeClickHandler = nativeClickHandler;
        this.listener = listener;
    }

    void loadAd() {
        final List<String> imageUrls = new ArrayList<>();
        // Null URLs are skipped, so an ad with neither image caches an empty list.
        if (getMainImageUrl() != null) imageUrls.add(getMainImageUrl());
        if (getIconImageUrl() != null) imageUrls.add(getIconImageUrl());

        // Uses the SDK's context, so SdkCore must be set up before an ad loads.
        NativeImageHelper.preCacheImages(SdkCore.getInstance().getContext(), imageUrls, new NativeImageHelper.ImageListener() {
            @Override
            public void onImagesCached() {
                // The ad reaches MoPub only after its images are cached; a caching failure fails
                // the whole ad through onImagesFailedToCache.
                listener.onNativeAdLoaded(ContentNativeAd.this);
            }

            @Override
            public void onImagesFailedToCache(final NativeErrorCode errorCode) {
                listener.onNativeAdFailed(errorCode);
            }
        });
    }

    @Override
    public void prepare(final View view) {
        // The tracker later calls recordImpression for this view, and the click handler routes
        // taps to handleClick.
        impressionTracker.addView(view, this);
        nativeClickHandler.setOnClickListener(view, this);
    }

    @Override
    public void clear(final View view) {
        impressionTracker.removeView(view);
        nativeClickHandler.clearOnClickListener(view);
    }

    @Override
    public void destroy() {
        // Only the tracker is torn down here; clear is what removes a view's click listener.
        impressionTracker.destroy();
    }

    @Override
    public void recordImpression(final View view) {
        // Hands the impression to MoPub's base class once the tracker decides the view has been
        // seen.
        notifyAdImpressed();
    }

    @Override
    public void handleClick(final View view) {
        nativeClickHandler.openClickDestinationUrl(getClickDestinationUrl(), view);
    }
}
