package com.belmelio.lockscreen;

import android.content.Context;
import android.view.ViewGroup;

import com.belmelio.ads.AdFormat;
import com.belmelio.ads.AdManager;
import com.belmelio.ads.AdUnit;

/**
 * Entry point of the SDK's ad-supported lock screen.
 */
public interface LockScreen {

    /**
     * Enable or disable the lock screen.
     */
    void enableLockscreen(Context context, boolean enabled);

    /**
     * Checks if the lock screen is enabled.
     */
    boolean isEnabled(Context context);

    /**
     * Enable or disable the ad wall.
     */
    void enableAdWall(Context context, boolean enabled);

    /**
     * Checks if the ad wall is enabled.
     */
    boolean isAdWallEnabled(Context context);

    /**
     * Enable or disable the post unlock ad.
     */
    void enablePostUnlockAd(Context context, boolean enabled);

    /**
     * Checks if the post unlock ad is enabled.
     */
    boolean isPostUnlockAdEnabled(Context context);

    /**
     * Locks the device.
     *
     * @param context The context
     */
    void lock(Context context);

    /**
     * Returns a boolean to indicate whether the SDK has locked the device.
     *
     * @param context The context
     */
    boolean isLocked(Context context);

    /**
     * Unlocks the device.
     *
     * @param context The context
     */
    void unlock(Context context);

    /**
     * The PIN is passed as a plain String and the outcome comes back as a boolean. disablePin
     * returns nothing.
     */
    boolean enablePin(Context context, String Pin);
    void disablePin(Context context);

    /**
     * Takes only a unit. There is no format and no listener, so no callback reports the outcome.
     */
    void showInterstitial(Context context, AdUnit adUnit);


    /**
     * Ads are addressed by unit and format pair. getAd and showAd return nothing, so results come
     * through the listener. hasAd answers directly for the same pair.
     */
    void getAd(AdUnit adUnit, AdFormat adFormat, AdManager.AdListener listener);
    void showAd(ViewGroup parentView, AdUnit adUnit, AdFormat adFormat, AdManager.AdListener listener);
    boolean hasAd(AdUnit adUnit, AdFormat adFormat);
}
