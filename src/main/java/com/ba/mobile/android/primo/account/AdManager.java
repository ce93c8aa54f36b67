/*
 * Shows banner and native ads inside LinearLayout containers for three named screens, through one
 * shared instance. showScreenAd creates one NativeAdsManager per screen on first use, asking for 8
 * ads, and hands it to loadAd. When ads arrive, loadAd makes the container visible, renders the
 * next ad and starts a refresh loop that re-renders every refreshIntervalMillis. The loop
 * continues while the container stays visible, the screen set by setCurrentScreen is unchanged and
 * the manager is not paused. The banner and native paths share loadFailed: once certain error
 * codes set it, neither path requests ads again until destroy lets a fresh instance be built.
 */
package com.ba.mobile.android.primo.account;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ba.mobile.android.primo.PrimoApplication;
import com.facebook.ads.AdIconView;
import com.facebook.ads.MediaView;
import com.primo.mobile.android.app.R;

import java.util.ArrayList;
import java.util.List;

public class AdManager {
    private static final String LOG_TAG = "a";

    private static AdManager instance;
    /**
     * Delay in milliseconds both before the first refresh and between refreshes: 60000 means a new
     * native ad every minute.
     */
    private long refreshIntervalMillis = 60000;
    /**
     * Read only by the refresh runnable. A tick that sees true returns without reposting, so the
     * loop ends and setting this back to false does not restart it; only a new onAdsLoaded does.
     */
    private boolean paused;
    /**
     * Compared case-insensitively with screen names in showScreenAd, loadAd and each refresh tick,
     * so ads only load or refresh for the screen most recently set here.
     */
    private String currentScreen = "";
    /**
     * Sticky for the life of the instance: set by the banner and native error listeners, and only
     * reset by building a new instance after destroy.
     */
    private boolean loadFailed = false;
    /**
     * Lazily created per screen and kept, so later calls for the same screen reuse it and keep
     * drawing from its loaded ads.
     */
    private com.facebook.ads.NativeAdsManager callsAd = null;
    private com.facebook.ads.NativeAdsManager chatsAd = null;
    private com.facebook.ads.NativeAdsManager rewardsAd = null;

    private AdManager() {

    }

    public static synchronized AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    /**
     * The finally block clears the singleton even if releasing throws, so the next getInstance
     * starts with loadFailed false and an empty currentScreen.
     */
    public static void destroy() {
        try {
            releaseAds();
        } finally {
            instance = null;
        }
    }

    private static void releaseAds() {
        if (instance != null) {
            instance.chatsAd = null;
            instance.callsAd = null;
            instance.rewardsAd = null;
            instance = null;
        }
    }

    public void setCurrentScreen(String screenName) {
        this.currentScreen = screenName;
    }

    public void setPaused(boolean isPaused) {
        paused = isPaused;
    }
    /**
     * The container is emptied first so it holds only this banner; the listener is attached before
     * loadAd so errors are seen.
     */
    public void showBanner(LinearLayout adContainer, com.facebook.ads.AdView adView) {
        if (adContainer == null || adView == null)
            return;

        if (adContainer.getChildCount() > 0) adContainer.removeAllViews();
        adView.setAdListener(new com.facebook.ads.AdListener() {
            @Override
            public void onError(com.facebook.ads.Ad ad, com.facebook.ads.AdError adError) {
                logDebug("onAdLoaded" + ad.toString() + " ERROR" + adError.getErrorMessage());
                // These error codes stop any further load attempts.
                if (adError.getErrorCode() == 1011) {
                    loadFailed = true;
                } else if (adError.getErrorCode() == 1002) {
                    loadFailed = true;
                }
                else if(adError.getErrorCode() == 1203){
                    loadFailed = true;
                }
            }

            @Override
            public void onAdLoaded(com.facebook.ads.Ad ad) {
                logDebug("onAdLoaded" + ad.toString());
            }

            @Override
            public void onAdClicked(com.facebook.ads.Ad ad) {
                logDebug("onAdClicked" + ad.toString());
            }

            @Override
            public void onLoggingImpression(com.facebook.ads.Ad ad) {
                logDebug("onLoggingImpression" + ad.toString());
            }
        });
        adContainer.addView(adView);
        // The container is hidden right after the banner is added, and onAdLoaded only logs, so
        // nothing in this class makes it visible again.
        adContainer.setVisibility(View.GONE);
        if (!loadFailed) adView.loadAd();
    }

    /**
     * Calls for any screen but the current one are ignored, and names outside the three cases fall
     * through the switch and do nothing.
     */
    public void showScreenAd(LinearLayout adContainer, String screenName) {
        if (!screenName.equalsIgnoreCase(currentScreen)) {
            return;
        }
        switch (screenName) {
            case "CallsListFragment":
                // The activity current at first use becomes the manager's context for all later
                // calls for this screen.
                if (callsAd == null)
                    callsAd = new com.facebook.ads.NativeAdsManager(PrimoApplication.getInstance().getCurrentActivity(), "266173033954961_276417366263861", 8);
                loadAd(adContainer, callsAd, screenName);
                break;
            case "ChatsListFragment":
                if (chatsAd == null)
                    chatsAd = new com.facebook.ads.NativeAdsManager(PrimoApplication.getInstance().getCurrentActivity(), "266173033954961_276418519597079", 8);
                loadAd(adContainer, chatsAd, screenName);
                break;
            case "RewardsFragment":
                if (rewardsAd == null)
                    rewardsAd = new com.facebook.ads.NativeAdsManager(PrimoApplication.getInstance().getCurrentActivity(), "266173033954961_277058352866429", 8);
                loadAd(adContainer, rewardsAd, screenName);
                break;
        }
    }

    /**
     * Setting a listener replaces any earlier one on the same manager, so results go to the
     * container of the most recent call.
     */
    public void loadAd(final LinearLayout adContainer, final com.facebook.ads.NativeAdsManager ad, final String screenName) {
        if (!screenName.equalsIgnoreCase(currentScreen)) {
            return;
        }

        ad.setListener(new com.facebook.ads.NativeAdsManager.Listener() {
            @Override
            public void onAdsLoaded() {
                if (ad == null && adContainer == null)
                    return;
                logDebug(screenName + " onAdLoaded ");
                adContainer.setVisibility(View.VISIBLE);
                // Each nextNativeAd call advances through the manager's loaded ads, so the first
                // render and every refresh use the next one.
                renderNativeAd(ad.nextNativeAd(), adContainer);
                // Refresh the ad periodically while the container is visible on the same screen.
                adContainer.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (paused) {
                            return;
                        }
                        // Hiding the container or switching screen ends the loop here. With the
                        // default interval, ads render at 0 s, 60 s, 120 s and so on.
                        if (adContainer.getVisibility() == View.VISIBLE && screenName.equalsIgnoreCase(currentScreen)) {
                            renderNativeAd(ad.nextNativeAd(), adContainer);
                            adContainer.postDelayed(this, refreshIntervalMillis);
                        }
                    }
                }, refreshIntervalMillis);
            }

            @Override
            public void onAdError(com.facebook.ads.AdError error) {
                // These error codes stop any further load attempts.
                if (error.getErrorCode() == 1011) {
                    loadFailed = true;
                } else if (error.getErrorCode() == 1002) {
                    loadFailed = true;
                }
                else if(error.getErrorCode() == 1203){
                    loadFailed = true;
                }
                logError("onError = " + error.getErrorMessage(), null);
            }
        });

        // Once loadFailed is set, no request is made, so the listener just attached is never
        // called.
        if (!loadFailed)
            ad.loadAds(com.facebook.ads.NativeAdBase.MediaCacheFlag.ALL);
    }

    /**
     * Rendering is posted through the application; the ad is unregistered first to free any
     * earlier view binding before it is attached to a freshly inflated layout.
     */
    private void renderNativeAd(final com.facebook.ads.NativeAd nativeAd,final LinearLayout adContainer) {
        PrimoApplication.getInstance().post(new Runnable() {
            @Override
            public void run() {
                nativeAd.unregisterView();

                if (adContainer != null) {
                    if (adContainer.getChildCount() > 0) adContainer.removeAllViews();
                }

                LayoutInflater nativeAdLayoutInflater = LayoutInflater.from(PrimoApplication.getInstance().getApplicationContext());
                // Inflated without attaching so the container's layout params apply, then added
                // explicitly on the next step.
                LinearLayout adView = (LinearLayout) nativeAdLayoutInflater.inflate(R.layout.native_ad_layout, adContainer, false);

                adContainer.addView(adView);

                LinearLayout adChoicesContainer = adView.findViewById(R.id.ad_choices_container);
                com.facebook.ads.AdChoicesView adChoicesView = new com.facebook.ads.AdChoicesView(PrimoApplication.getInstance().getApplicationContext(), nativeAd, true);
                adChoicesContainer.addView(adChoicesView, 0);

                // Create native UI using the ad metadata.
                AdIconView nativeAdIcon = adView.findViewById(R.id.native_ad_icon);
                TextView nativeAdTitle = adView.findViewById(R.id.native_ad_title);
                MediaView nativeAdMedia = adView.findViewById(R.id.native_ad_media);
                TextView nativeAdSocialContext = adView.findViewById(R.id.native_ad_social_context);
                TextView nativeAdBody = adView.findViewById(R.id.native_ad_body);
                TextView sponsoredLabel = adView.findViewById(R.id.native_ad_sponsored_label);
                Button nativeAdCallToAction = adView.findViewById(R.id.native_ad_call_to_action);

                // Set the Text.
                nativeAdTitle.setText(nativeAd.getAdvertiserName());
                nativeAdBody.setText(nativeAd.getAdBodyText());
                nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
                // INVISIBLE rather than GONE keeps the button's space in the layout when there is
                // no call to action.
                nativeAdCallToAction.setVisibility(nativeAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
                nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
                sponsoredLabel.setText(nativeAd.getSponsoredTranslation());

                // Register the views that respond to clicks.
                List<View> clickableViews = new ArrayList<>();
                clickableViews.add(nativeAdTitle);
                clickableViews.add(nativeAdCallToAction);
                clickableViews.add(sponsoredLabel);
                clickableViews.add(nativeAdBody);
                clickableViews.add(nativeAdMedia);
                // Only the listed views respond to clicks; the icon and media view are passed
                // separately for the ad content.
                nativeAd.registerViewForInteraction(adView, nativeAdMedia, nativeAdIcon, clickableViews);
            }
        });
    }

    private void logDebug(String message) {
        LogManager.getInstance().logEntry(Log.DEBUG, -1, LOG_TAG, message);
    }

    /**
     * The exception may be null, as in the ad error listener.
     */
    private void logError(String message, Exception e) {
        LogManager.getInstance().logWithCodeError(1, -1, LOG_TAG, message, e);
    }
}
