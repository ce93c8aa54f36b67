/*
 * Follows phone call state to keep ScreenState.inCall current and to bring the PIN lock back after
 * a call. When a call rings it records whether the screen was locked. When the phone returns to
 * idle it clears inCall and, if that record was set, the lock screen is enabled and a PIN is set,
 * shows LockUi again. Ringing and off-hook both notify CallUi.
 */
package com.belmelio.lockscreen.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;

import com.belmelio.lockscreen.DefaultLockScreen;
import com.belmelio.lockscreen.ScreenState;
import com.belmelio.lockscreen.SettingsActivity;
import com.belmelio.lockscreen.ui.CallUi;
import com.belmelio.lockscreen.ui.LockUi;
import com.belmelio.sdk.core.log.Logger;

import java.util.concurrent.atomic.AtomicBoolean;

public class StateChangedReceiver extends BroadcastReceiver
{

    /**
     * Static so the lock state recorded at ringing survives across receiver instances, since
     * register creates a new one on each call.
     */
    private static AtomicBoolean wasLocked = new AtomicBoolean(false);

    /**
     * The caller keeps the returned receiver, because only it can later unregister this instance.
     */
    public static StateChangedReceiver register(Context context)
    {
        //register for TelephonyManager
        StateChangedReceiver stateChangedReceiver = new StateChangedReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        filter.setPriority(1000);
        context.registerReceiver(stateChangedReceiver, filter);
        return stateChangedReceiver;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED))
        {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Set before the switch, so any call state other than idle counts as being in a call.
            ScreenState.inCall = true;
            switch (tm.getCallState())
            {
                case TelephonyManager.CALL_STATE_IDLE:
                    Logger.log("lockapp","TelephonyManager.CALL_STATE_IDLE, phone was locked: "+ScreenState.locked);
                    ScreenState.inCall = false;
                    // getAndSet clears the flag, so the lock is restored at most once per call and
                    // repeated idle broadcasts do nothing.
                    boolean locked = wasLocked.getAndSet(false);
                    if (locked) {
                        if (new DefaultLockScreen().isEnabled(context) &&
                            SettingsActivity.isPinLockSet()) {
                            LockUi.show();
                        }
                    }
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    // Only ringing records the lock state; an outgoing call goes straight to
                    // off-hook and leaves the flag false from the last idle.
                    wasLocked.set(ScreenState.locked);
                    Logger.log("lockapp","TelephonyManager.CALL_STATE_RINGING, phone was locked: "+ScreenState.locked);
                    CallUi.notifyCall();
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    Logger.log("lockapp","TelephonyManager.CALL_STATE_OFFHOOK, phone was locked: "+ScreenState.locked);
                    CallUi.notifyCall();
                    break;
            }

        }
    }
}
