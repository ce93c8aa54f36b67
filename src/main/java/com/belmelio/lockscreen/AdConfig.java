/*
 * Ad unit constants the lock screen shares; AdWallView loads its native ad from PRIMARY.
 */
package com.belmelio.lockscreen;

import com.belmelio.ads.AdUnit;

/**
 * The lock screen's ad units: three for the lock screen and ad wall, one for the ad after unlocking.
 */
public final class AdConfig {

    /**
     * Each unit is created once at class load, so every caller passes the same instances to
     * LockScreenModule.adModule.
     */
    public static final AdUnit PRIMARY = new AdUnit("lockscreen_primary");
    public static final AdUnit SECONDARY = new AdUnit("lockscreen_secondary");
    public static final AdUnit TERTIARY = new AdUnit("lockscreen_tertiary");
    public static final AdUnit POST_UNLOCK = new AdUnit("lockscreen_post_unlock");

    private AdConfig() {
    }
}
