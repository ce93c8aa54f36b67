/*
 * Bridges MoPub native mediation to the Millennial native SDK: loadNativeAd checks the account
 * configuration, creates a Millennial NativeAd for the placement, wraps it in MillennialNativeAd
 * and starts its load. The wrapper is the Millennial listener, so onLoaded copies title, body,
 * call-to-action text, destination URL and image URLs into the StaticNativeAd fields, pre-caches
 * the images and only then reports the ad loaded to MoPub. Configuration failures, load
 * exceptions, a missing destination URL and Millennial error statuses go through notifyAdFailed
 * with a MoPub error code. After loading, the lifecycle overrides pass MoPub's view events to the
 * impression tracker, click handler and Millennial ad.
 */
package com.belmelio.lockscreen.contentfeed.handler.mopub;

import android.content.Context;
import android.view.View;

import com.belmelio.ads.handler.config.MoPubConfigChecker;
import com.belmelio.sdk.core.util.Logger;
import com.belmelio.sdk.core.util.MainThreadRunner;
import com.millennialmedia.MMException;
import com.millennialmedia.NativeAd;
import com.mopub.nativeads.CustomEventNative;
import com.mopub.nativeads.ImpressionTracker;
import com.mopub.nativeads.NativeClickHandler;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.NativeImageHelper;
import com.mopub.nativeads.StaticNativeAd;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Millennial Media MoPub Custom Native Adapter.
 */
public class MillenialMoPubAdapter extends BaseMoPubAdapter {
	
    /**
     * Returns once the load has started; the result reaches the listener later through onLoaded or
     * onLoadFailed, or through notifyAdFailed when the account check fails or the Millennial SDK
     * throws.
     */
    @Override
    protected void loadNativeAd(final Context context,
            final CustomEventNative.CustomEventNativeListener listener,
            final Map<String, Object> localExtras,
            final Map<String, String> serverExtras) {
    	// debug info
    	Logger.info("adfeed", this.getClass().getSimpleName() + ": MoPub mediated to this adapter");

        final String placementId = getPlacementId(listener, serverExtras);
        final String accountId = getAccountId(listener, serverExtras);

        // An account rejected by MoPubConfigChecker stops here before any Millennial object is
        // created, and the early return keeps the listener from getting a second callback.
        if (!(new MoPubConfigChecker( accountId, "mopubsdk" ).isValid())) {
            notifyAdFailed(listener, NativeErrorCode.NATIVE_ADAPTER_CONFIGURATION_ERROR);
            
            return;
        }
        
        try {
			// An MMException from createInstance skips the wrapper entirely and is reported by the
			// catch below as the same configuration error as a failed account check.
			final NativeAd nativeAd = NativeAd.createInstance(placementId, "inline");
			// Construct our custom native ad wrapper.
	        new MillennialNativeAd(context,
	                nativeAd,
	                new ImpressionTracker(context),
	                new NativeClickHandler(context),
	                listener).load();
			
		} catch (MMException e) {
        	Logger.error("adfeed", e.getMessage(), e);
            notifyAdFailed(listener, NativeErrorCode.NATIVE_ADAPTER_CONFIGURATION_ERROR);
		}
    }

    /**
     * Holds one Millennial NativeAd and presents it to MoPub as a StaticNativeAd; because it is
     * also that ad's Millennial listener, load results arrive in onLoaded or onLoadFailed on this
     * same object.
     */
    class MillennialNativeAd extends StaticNativeAd implements NativeAd.NativeListener {

        private final Context appContext;
        private final CustomEventNative.CustomEventNativeListener listener;
        private final ImpressionTracker impressionTracker;
        private final NativeClickHandler clickHandler;
        /**
         * Refers to this wrapper, so the anonymous Runnable and ImageListener in onLoaded can hand
         * the wrapper to MoPub, where a bare this would name the anonymous class.
         */
        private final MillennialNativeAd self;
        /**
         * Not final because destroy sets it to null, so prepare, recordImpression and handleClick
         * must not be called after destroy.
         */
        private NativeAd nativeAd;

        public MillennialNativeAd(final Context context,
                final NativeAd nativeAd,
                final ImpressionTracker impressionTracker,
                final NativeClickHandler clickHandler,
                final CustomEventNative.CustomEventNativeListener listener) {

        	// Only the application context is kept, so the wrapper does not hold on to the
        	// caller's Context for its own lifetime.
        	this.appContext = context.getApplicationContext();
            this.nativeAd = nativeAd;
            this.impressionTracker = impressionTracker;
            this.clickHandler = clickHandler;
            this.listener = listener;
            this.self = this;
            
            // The listener is set before load is called, so results from that request are
            // delivered to this wrapper.
            nativeAd.setListener(this);

        }
        
        void load() {
            try {
            	// An MMException from the Millennial load is reported as a configuration error
            	// instead of propagating to the caller.
            	this.nativeAd.load(this.appContext, null);
    		} catch (MMException e) {
    			Logger.error("adfeed", "Caught configuration error Exception.", e);
	            notifyAdFailed(this.listener, NativeErrorCode.NATIVE_ADAPTER_CONFIGURATION_ERROR);
    		}
        	
        }

        /**
         * Lifecycle Handling Methods
         */

        @Override
        public void prepare(final View view) {

        	this.nativeAd.getIconImage();
        	this.nativeAd.getDisclaimer();
        	
            // Registering the view with the impression tracker is what leads to recordImpression,
            // and the click handler routes taps on the view to handleClick.
            this.impressionTracker.addView(view, this);
            this.clickHandler.setOnClickListener(view, this);

        }

        @Override
        public void clear(final View view) {
            // Undoes prepare for this view so a recycled view stops reporting impressions and
            // clicks for this ad.
            this.impressionTracker.removeView(view);
            this.clickHandler.clearOnClickListener(view);
        }

        @Override
        public void destroy() {
            // Releases the tracker and detaches this wrapper from the Millennial ad before
            // dropping the reference, so no later Millennial callback reaches a destroyed wrapper.
            this.impressionTracker.destroy();
            this.nativeAd.setListener(null);
            this.nativeAd = null;
        }

        @Override
        public void recordImpression(final View view) {
        	// MoPub is notified first, so a fireImpression failure below only logs a warning and
        	// does not undo the MoPub impression.
        	notifyAdImpressed();
        	
        	// fire impression event to Millennial SDK
        	try {
				this.nativeAd.fireImpression();
	        	Logger.info("adfeed", "Millennial native impression recorded.");
			} catch (MMException e) {
				// log warning
				Logger.warn("adfeed", "Millennial native impression NOT tracked: " + e.getMessage());
			}

        }

        @Override
        public void handleClick(final View view) {
        	notifyAdClicked();

     		// Opens the destination URL stored in onLoaded, then reports the click to the
     		// Millennial SDK.
     		this.clickHandler.openClickDestinationUrl(getClickDestinationUrl(), view);
        	
        	// fire click event to Millennial SDK
        	this.nativeAd.fireCallToActionClicked();
        	Logger.info("adfeed", "Millennial native ad clicked!");
        }
        
        // Millennial Native Listener implementation - - BEGIN

		@Override
		public void onLoaded(NativeAd nativeAd) {
            // Both image URLs are read with index 1; either may be null and is then left out of
            // the pre-cache list.
            final String largeIconUrl = nativeAd.getImageUrl(NativeAd.ComponentName.ICON_IMAGE, 1);
            final String mainImageUrl = nativeAd.getImageUrl(NativeAd.ComponentName.MAIN_IMAGE, 1);
            
            // Set the callable native data on the custom event native ad.
            setTitle(nativeAd.getTitle().getText().toString());
            setText(nativeAd.getBody().getText().toString());
            setCallToAction(nativeAd.getCallToActionButton().getText().toString());
    		// Without a call-to-action URL there is no click destination, so the load is failed
    		// instead of reported, even though the text fields were already set.
    		String destinationUrl = nativeAd.getCallToActionUrl();
    		if (destinationUrl == null) {
                Logger.error("adfeed", "Millennial native encountered null destination url. Failing over.");
                notifyAdFailed(this.listener, NativeErrorCode.NATIVE_ADAPTER_CONFIGURATION_ERROR);
    		} else { // continue loading
                setClickDestinationUrl(destinationUrl);
                setIconImageUrl(largeIconUrl);
                setMainImageUrl(mainImageUrl);
                
                // Example: an icon URL with a null main image yields a one-item list; with both
                // null the list is empty and is still passed to preCacheImages.
                final List<String> urls = new ArrayList<String>();
                if (largeIconUrl != null) {
                    urls.add(largeIconUrl);
                }
                if (mainImageUrl != null) {
                    urls.add(mainImageUrl);
                }
    	        
                // cache images
                MainThreadRunner.post( new Runnable() {
                    
    			    @Override
    			    public void run() {
                        // Success hands the wrapper to MoPub only after the images are cached; a
                        // cache failure goes straight to the listener with MoPub's own error code,
                        // not through notifyAdFailed.
                        NativeImageHelper.preCacheImages(appContext, /* imgurls */urls, new NativeImageHelper.ImageListener() {
                            @Override
                            public void onImagesCached() {
                            	listener.onNativeAdLoaded(self);        // return back to MoPub SDK
                                Logger.info("adfeed", "Millennial native ad loaded");
                            }
        
                            @Override
                            public void onImagesFailedToCache(final NativeErrorCode errorCode) {
                                listener.onNativeAdFailed(errorCode);
                            }
                        });
    			    }

                } );
    		}		
		}
	
		@Override
		public void onLoadFailed(NativeAd nativeAd, NativeAd.NativeErrorStatus errorStatus) {
			// Map Millennial error status codes to MoPub error codes
			NativeErrorCode errorCode = null;
			// Example: status 3 or 5 becomes UNEXPECTED_RESPONSE_CODE, 4, 7 and 301 become
			// UNSPECIFIED, and any status without a case, such as 8, falls to NETWORK_NO_FILL, so
			// errorCode is never null when passed on.
			switch (errorStatus.getErrorCode()) {
				case 1:
					errorCode = NativeErrorCode.NATIVE_ADAPTER_CONFIGURATION_ERROR;
					break;
					
				case 2:
					errorCode = NativeErrorCode.CONNECTION_ERROR;
					break;
					
				case 3:
				case 5:
					errorCode = NativeErrorCode.UNEXPECTED_RESPONSE_CODE;
					break;
					
				case 4:
				case 301:
					errorCode = NativeErrorCode.UNSPECIFIED;
					break;
					
				case 6:
					errorCode = NativeErrorCode.NETWORK_TIMEOUT;
					break;
					
				case 7:
					errorCode = NativeErrorCode.UNSPECIFIED;
					break;

				// Error Status not understood or cannot be mapped to any MoPub error codes
				default:
					errorCode = NativeErrorCode.NETWORK_NO_FILL;
					break;
			}
        	
        	notifyAdFailed(this.listener, errorCode);
		}

		/**
		 * Only logged; MoPub learns of clicks through handleClick, not through this callback.
		 */
		@Override
		public void onClicked(NativeAd nativeAd,
				NativeAd.ComponentName componentName, int elementId) {
        	Logger.info("adfeed", "Millennial native SDK's click tracker fired.");			
		}

		@Override
		public void onAdLeftApplication(NativeAd ad) {
        	Logger.info("adfeed", "Millennial native SDK has left the application.");
		}
		
		
		/**
		 * Expiry is only logged; the loaded ad is neither failed nor cleared.
		 */
		@Override
		public void onExpired(NativeAd ad) {
        	Logger.info("adfeed", "Millennial native ad has expired!");
		}
		
        // Millennial Native Listener implementation - - END


    }
    
    /**
     * Wraps the failure callback in a Runnable handed to MainThreadRunner.post instead of calling
     * the listener inline, and logs the code when it runs; the listener is a parameter so both the
     * adapter and the wrapper can use it.
     */
    private void notifyAdFailed(
    		final CustomEventNative.CustomEventNativeListener listener,
    		final NativeErrorCode errorCode
    		) {
    	MainThreadRunner.post( new Runnable() {
			@Override
			public void run() {
		    	Logger.info("adfeed", "Millennial native ad failed: " + errorCode);
				listener.onNativeAdFailed(errorCode);				
			}    		
    	} );
    }
}
