/*
 * Long-running service that owns the screen and phone-state receivers and the lock screen or ad
 * wall views. onCreate registers both receivers on the application context and creates the views.
 * Each start command, normally sent by LockScreenReceiver at screen-off, shows LockUi when the
 * lock screen or ad wall is enabled and show is true, then schedules another start five minutes
 * later. onDestroy releases the views, unregisters the receivers and immediately starts the
 * service again without showing anything.
 */
package com.belmelio.lockscreen.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.belmelio.lockscreen.DefaultLockScreen;
import com.belmelio.lockscreen.LockScreen;
import com.belmelio.lockscreen.receiver.LockScreenReceiver;
import com.belmelio.lockscreen.receiver.StateChangedReceiver;
import com.belmelio.lockscreen.ui.AdWallView;
import com.belmelio.lockscreen.ui.LockScreenView;
import com.belmelio.lockscreen.ui.LockScreenUi;
import com.belmelio.lockscreen.ui.LockUi;

import java.util.Calendar;

public class LockScreenService extends Service
{
    private DefaultLockScreen lockScreen = new DefaultLockScreen();

    private LockScreenView lockScreenUi;
    private AdWallView adWallUi;
    private BroadcastReceiver stateChangedReceiver;
    private BroadcastReceiver lockScreenReceiver;

    /**
     * Creates at most one view per call, with the ad wall taking precedence. Example: with both
     * features enabled, the call from onCreate creates AdWallView and the call from onStartCommand
     * then creates LockScreenView.
     */
    private void ensureUiCreated(Context context) {
        if (adWallUi == null &&
            lockScreen.isAdWallEnabled(context)) {
            adWallUi = new AdWallView();
        } else if (lockScreenUi == null &&
                 lockScreen.isEnabled(this)) {
            lockScreenUi = new LockScreenView();
        }
    }

    /**
     * The show and showAd extras are read back in onStartCommand, where a missing extra counts as
     * false.
     */
    public static void launch(Context context, boolean show, boolean showAd) {
        Intent serviceIntent = new Intent();
        serviceIntent.setClass(context, LockScreenService.class);
        serviceIntent.putExtra("show",show);
        serviceIntent.putExtra("showAd",showAd);
        context.startService(serviceIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        LockScreen settings = new DefaultLockScreen();
        boolean isEnabled = settings.isEnabled(this);
        // From here on isEnabled means that either the lock screen or the ad wall is enabled.
        if (!isEnabled) {
            isEnabled = settings.isAdWallEnabled(this);
        }

        ensureUiCreated(this);

        //check intent
        if (!isEnabled || intent == null || !intent.getBooleanExtra("show",false)) {
            // run service in order to persist the state of the lockScreen, but do not launch the lockScreen
            flags = START_FLAG_REDELIVERY;
        } else {
            // launch the lockScreen
            LockUi.show();
            // Both launch calls in LockScreenReceiver and in onDestroy pass showAd=false, so those
            // starts never reach this line.
            if (intent.getBooleanExtra("showAd",false)) {
                LockScreenUi.show();
            }
        }

        // Launch another instance of myself in five minutes
        try {
            // The restart intent carries no extras, so the scheduled start only refreshes state
            // and reschedules, without showing the UI.
            Intent service = new Intent(this, LockScreenService.class);
            // The same request code and intent are reused each time, so AlarmManager replaces the
            // pending alarm instead of stacking a new one on every start.
            PendingIntent pendingIntent = PendingIntent.getService(this, 0, service, 0);
            AlarmManager alarm = ((AlarmManager)getSystemService(ALARM_SERVICE));
            Calendar restartTime = Calendar.getInstance();
            restartTime.setTimeInMillis(System.currentTimeMillis());
            restartTime.add(Calendar.MINUTE, 5);
            // An RTC alarm does not wake the device; if it is asleep, the restart happens at the
            // next wake-up.
            alarm.set(AlarmManager.RTC, restartTime.getTimeInMillis(), pendingIntent);
        }
        catch (SecurityException e) {
            // Fail silently
        }

        // Service's default return value is START_STICKY, so the system restarts the service after
        // killing it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Receivers are registered and unregistered on the same application context, which
        // unregisterReceiver requires.
        Context appContext = getApplicationContext();
        stateChangedReceiver = StateChangedReceiver.register(appContext);
        lockScreenReceiver = LockScreenReceiver.register(appContext);

        ensureUiCreated(this);
    }

    @Override
    public void onDestroy()
    {
        if (lockScreenUi != null) lockScreenUi.release();
        if (adWallUi != null) adWallUi.release();

        Context appContext = getApplicationContext();
        appContext.unregisterReceiver(lockScreenReceiver);
        appContext.unregisterReceiver(stateChangedReceiver);

        // Launch another instance of myself to ensure the service continues.
        launch(this,false,false);
        // The new start is requested before super.onDestroy, and the fresh instance registers new
        // receivers in its own onCreate.
        super.onDestroy();
    }
}
