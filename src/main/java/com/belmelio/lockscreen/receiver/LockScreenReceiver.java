/*
 * Turns screen-off, screen-on and user-present broadcasts into lock screen and ad actions, reading
 * the current settings from DefaultLockScreen on every broadcast. Screen-off clears
 * ScreenState.userPresent and starts LockScreenService so the UI is ready before the screen comes
 * back. Screen-on shows the lock screen UI. User-present marks the user present, notifies UnlockUi
 * and may show a post-unlock ad. Broadcasts arrive on a background handler thread, and
 * ScreenState.inCall, kept current by StateChangedReceiver, holds back the lock screen UI and the
 * post-unlock ad during calls.
 */
package com.belmelio.lockscreen.receiver;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.belmelio.lockscreen.AdConfig;
import com.belmelio.lockscreen.DefaultLockScreen;
import com.belmelio.lockscreen.LockScreen;
import com.belmelio.lockscreen.LockScreenModule;
import com.belmelio.lockscreen.ScreenState;
import com.belmelio.lockscreen.service.LockScreenService;
import com.belmelio.lockscreen.ui.LockScreenUi;
import com.belmelio.lockscreen.ui.UnlockUi;
import com.belmelio.sdk.core.SdkCore;
import com.belmelio.sdk.core.log.Logger;

public class LockScreenReceiver extends BroadcastReceiver
{
    /**
     * One receiver object is shared by every registration, so repeated register calls never leave
     * two receivers answering the same broadcast.
     */
    private static LockScreenReceiver instance;
    /**
     * The keyguard state decides whether the ad wall may appear at screen-on and whether a
     * post-unlock ad may appear.
     */
    private boolean isKeyguardLocked(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager.isKeyguardLocked();
    }

    public static LockScreenReceiver register(Context context)
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.setPriority(Integer.MAX_VALUE);
        if (instance == null) {
            instance = new LockScreenReceiver();
        } else {
            // Unregistering first lets register be called again, for example when the service is
            // recreated, without registering the shared receiver twice.
            try {
                // Needed to avoid duplicate registrations
                context.unregisterReceiver(instance);
            }
            catch (Exception e) {
            }
        }
        // Each registration starts its own handler thread, and onReceive then runs on that
        // thread's looper instead of the main thread.
        final HandlerThread handlerThread = new HandlerThread("ht");
        handlerThread.start();
        Looper looper = handlerThread.getLooper();
        final Handler handler = new Handler(looper);
        context.registerReceiver(instance,filter,null,handler);
        return instance;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Settings are read fresh on each broadcast, so changes take effect at the next screen
        // event without registering again.
        LockScreen settings = new DefaultLockScreen();
        boolean isEnabled = settings.isEnabled(context);
        boolean isAdEnabled = settings.isAdWallEnabled(context);
        boolean isPostUnlockAdEnabled = settings.isPostUnlockAdEnabled(context);
        boolean keyguardOn =isKeyguardLocked(context);

        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            Logger.log("lockapp","LockScreenReceiver.ACTION_SCREEN_OFF --> start service and initialize ui");
            //initialize UI
            ScreenState.userPresent = false;
            // Starts the service with show=true and showAd=false; nothing starts when both the
            // lock screen and the ad wall are disabled.
            if (isEnabled || isAdEnabled) {
                LockScreenService.launch(context,true,false);
            }
        } else
        if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            Logger.log("lockapp","LockScreenReceiver.ACTION_SCREEN_ON");
             // Example: lock screen disabled, ad wall enabled and keyguard locked shows the UI;
             // the same case with the keyguard unlocked shows nothing; nothing is shown at all
             // while a call is active.
             if (!ScreenState.inCall && (isEnabled || (isAdEnabled && keyguardOn))) {
                LockScreenUi.show();
            }
        } else
        if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
            Logger.log("lockapp","LockScreenReceiver.ACTION_USER_PRESENT");
            ScreenState.userPresent = true;
            UnlockUi.notifyUnlocked();
            // Example: with the lock screen enabled and ScreenState.locked still true no ad
            // appears; with the lock screen disabled, the keyguard gone, post-unlock ads enabled
            // and no call, the ad is shown.
            if (!ScreenState.inCall && !keyguardOn &&  isPostUnlockAdEnabled && (!isEnabled || !ScreenState.locked)) {
                LockScreenModule.adModule(AdConfig.POST_UNLOCK).showAd(SdkCore.getInstance().getContext());
            }
        }

    }

}
