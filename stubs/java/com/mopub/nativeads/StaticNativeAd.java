// Stand-in for MoPub's static native ad (com.mopub.nativeads.StaticNativeAd): the ad's texts, images and extras.
package com.mopub.nativeads;

import android.view.View;

import java.util.HashMap;
import java.util.Map;

public abstract class StaticNativeAd extends BaseNativeAd implements ImpressionInterface, ClickInterface {

    private String title;
    private String text;
    private String mainImageUrl;
    private String iconImageUrl;
    private String callToAction;
    private Double starRating;
    private String clickDestinationUrl;
    private String privacyInformationIconImageUrl;
    private String privacyInformationIconClickThroughUrl;
    private int impressionMinTimeViewed = 1000;
    private final Map<String, Object> extras = new HashMap<>();

    public final void setTitle(String title) { this.title = title; }
    public final void setText(String text) { this.text = text; }
    public final void setMainImageUrl(String url) { this.mainImageUrl = url; }
    public final String getMainImageUrl() { return mainImageUrl; }
    public final void setIconImageUrl(String url) { this.iconImageUrl = url; }
    public final String getIconImageUrl() { return iconImageUrl; }
    public final void setCallToAction(String callToAction) { this.callToAction = callToAction; }
    /**
     * Any value is stored here, including values outside 0 to 5, which MoPub's setter ignores.
     */
    public final void setStarRating(Double starRating) { this.starRating = starRating; }
    public final void setClickDestinationUrl(String url) { this.clickDestinationUrl = url; }
    public final String getClickDestinationUrl() { return clickDestinationUrl; }
    public final void setPrivacyInformationIconImageUrl(String url) { this.privacyInformationIconImageUrl = url; }
    public final String getPrivacyInformationIconImageUrl() { return privacyInformationIconImageUrl; }
    public final void setPrivacyInformationIconClickThroughUrl(String url) { this.privacyInformationIconClickThroughUrl = url; }
    public final void setImpressionMinTimeViewed(int millis) { this.impressionMinTimeViewed = millis; }

    @Override
    public final int getImpressionMinTimeViewed() {
        return impressionMinTimeViewed;
    }

    public final void addExtra(String key, Object value) {
        extras.put(key, value);
    }

    @Override
    public void prepare(View view) {
    }

    @Override
    public void clear(View view) {
    }

    @Override
    public void destroy() {
    }

    @Override
    public void recordImpression(View view) {
    }

    @Override
    public void handleClick(View view) {
    }
}
