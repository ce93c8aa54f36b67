/*
 * Implements LockScreen by keeping the on/off switches for the lock, the ad wall and the
 * post-unlock ad as booleans in the app's default shared preferences. Turning the lock or the ad
 * wall on also starts LockScreenService; turning anything off only stores the flag. Lock state
 * goes through LockUi, ScreenState.locked and UnlockedEvent. Ad calls are handed to
 * LockScreenModule.adModule for the given unit.
 */
package com.belmelio.lockscreen;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import com.belmelio.ads.AdFormat;
import com.belmelio.ads.AdManager;
import com.belmelio.ads.AdUnit;
import com.belmelio.lockscreen.service.LockScreenService;
import com.belmelio.lockscreen.ui.LockUi;
import com.belmelio.lockscreen.ui.UnlockedEvent;
import com.belmelio.sdk.core.util.Preferences;

/**
 * LockScreen backed by the settings screen's preferences; the PIN itself is kept in the SDK
 * preferences under "pin", like SettingsActivity does.
 */
public class DefaultLockScreen implements LockScreen {

    /**
     * Package-private, so other lockscreen classes can read the same flags by name.
     */
    static final String KEY_ENABLED = "enableLockscreen";
    static final String KEY_AD_WALL = "enableAdWall";
    static final String KEY_POST_UNLOCK_AD = "enablePostUnlockAd";
    static final String KEY_PIN_ENABLED = "enablePin";

    private static SharedPreferences settings(Context context) {
        // Uses the application context, so the same preference file opens whichever Activity or
        // Service makes the call.
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    @Override
    public void enableLockscreen(Context context, boolean enabled) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so isEnabled sees the new value straight away.
        settings(context).edit().putBoolean(KEY_ENABLED, enabled).apply();
        if (enabled) {
            // The service is started only when enabling; disabling leaves a running service as it
            // is.
            LockScreenService.launch(context, false, false);
        }
    }

    @Override
    public boolean isEnabled(Context context) {
        return settings(context).getBoolean(KEY_ENABLED, false);
    }

    @Override
    public void enableAdWall(Context context, boolean enabled) {
        settings(context).edit().putBoolean(KEY_AD_WALL, enabled).apply();
        if (enabled) {
            LockScreenService.launch(context, false, false);
        }
    }

    @Override
    public boolean isAdWallEnabled(Context context) {
        return settings(context).getBoolean(KEY_AD_WALL, false);
    }

    @Override
    public void enablePostUnlockAd(Context context, boolean enabled) {
        settings(context).edit().putBoolean(KEY_POST_UNLOCK_AD, enabled).apply();
    }

    @Override
    public boolean isPostUnlockAdEnabled(Context context) {
        return settings(context).getBoolean(KEY_POST_UNLOCK_AD, false);
    }

    @Override
    public void lock(Context context) {
        // The context goes unused because LockUi.show takes none.
        LockUi.show();
    }

    @Override
    public boolean isLocked(Context context) {
        // Reads the shared flag; this class clears it in unlock but does not set it in lock.
        return ScreenState.locked;
    }

    @Override
    public void unlock(Context context) {
        ScreenState.locked = false;
        // Posted after the flag is cleared; LockScreenView hides itself when it receives this
        // event.
        UnlockedEvent.post();
    }

    /**
     * Accepts only a 4-character PIN, the length SettingsActivity checks.
     */
    @Override
    public boolean enablePin(Context context, String Pin) {
        // Example: "1234" is stored, while null, "123" or "12345" return false and change nothing;
        // any four characters are stored as they are.
        if (Pin == null || Pin.length() != 4) {
            return false;
        }
        // Stored in the SDK preferences, where LockScreenView reads "pin" to check input; the
        // enable flag goes to the default preferences.
        Preferences.putString("pin", Pin);
        settings(context).edit().putBoolean(KEY_PIN_ENABLED, true).apply();
        return true;
    }

    @Override
    public void disablePin(Context context) {
        // The PIN is overwritten with an empty string, not removed.
        Preferences.putString("pin", "");
        settings(context).edit().putBoolean(KEY_PIN_ENABLED, false).apply();
    }

    @Override
    public void showInterstitial(Context context, AdUnit adUnit) {
        // Each ad method looks up the unit's module on every call; an IllegalStateException from
        // adModule, which AdWallView catches, is not caught here and reaches the caller.
        LockScreenModule.adModule(adUnit).showAd(context);
    }

    @Override
    public void getAd(AdUnit adUnit, AdFormat adFormat, AdManager.AdListener listener) {
        LockScreenModule.adModule(adUnit).getAd(adFormat, listener);
    }

    @Override
    public void showAd(ViewGroup parentView, AdUnit adUnit, AdFormat adFormat, AdManager.AdListener listener) {
        LockScreenModule.adModule(adUnit).showAd(parentView, adFormat, listener);
    }

    @Override
    public boolean hasAd(AdUnit adUnit, AdFormat adFormat) {
        return LockScreenModule.adModule(adUnit).hasAd(adFormat);
    }
}
