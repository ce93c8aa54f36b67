/*
 * Tracks phone call state from PHONE_STATE broadcasts and reports transitions to a listener. Each
 * broadcast's state string is mapped to a TelephonyManager call state, repeats are dropped, and
 * the previous state plus the wasRinging flag decide which extra callbacks fire: ringing then
 * offhook is an answered call, and idle after offhook without ringing ends a call. Both fields
 * live on the instance, so the sequence only works while one receiver sees every broadcast.
 */
package com.ba.mobile.android.primo.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

public class IncomingCallReceiver extends BroadcastReceiver {

    public interface CallStateListener {
        void onRinging();
        void onOffhook();
        void onCallAnswered();
        void onIdle();
        void onCallEnded();
    }

    private CallStateListener listener;

    /**
     * Set on ringing and cleared only when offhook follows a non-ringing state, so it still reads
     * true after an answered incoming call ends.
     */
    private boolean wasRinging = false;
    /**
     * Starts idle, so a first broadcast reporting idle is dropped as a repeat.
     */
    private int callState = TelephonyManager.CALL_STATE_IDLE;

    public IncomingCallReceiver(CallStateListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Outgoing call broadcasts are ignored here; an outgoing call is seen through its offhook
        // state instead.
        if(!intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")){
            if(intent.getAction().equals("android.intent.action.PHONE_STATE")){
                if(intent.getExtras() == null) {
                    return;
                }

                String phone_state = intent.getExtras().getString("state");

                intent.getExtras().getString("incoming_number");

                // A missing state or an unrecognized string falls back to idle.
                int state = TelephonyManager.CALL_STATE_IDLE;
                if(phone_state!=null){
                    if(phone_state.equals(TelephonyManager.EXTRA_STATE_IDLE)){
                        state = TelephonyManager.CALL_STATE_IDLE;
                    }
                    else if(phone_state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)){
                        state = TelephonyManager.CALL_STATE_OFFHOOK;
                    }
                    else if(phone_state.equals(TelephonyManager.EXTRA_STATE_RINGING)){
                        state = TelephonyManager.CALL_STATE_RINGING;
                    }
                }

                if (callState == state) {
                    return;
                }

                int previousCallState = callState;
                callState = state;

                switch(state){
                    case TelephonyManager.CALL_STATE_RINGING:
                        wasRinging = true;
                        if (listener != null) {
                            listener.onRinging();
                        }
                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:

                        if (listener != null) {
                            listener.onOffhook();
                        }

                        if (previousCallState != TelephonyManager.CALL_STATE_RINGING) {
                            wasRinging = false;
                        } else {
                            if (listener != null) {
                                listener.onCallAnswered();
                            }
                        }
                        break;
                    case TelephonyManager.CALL_STATE_IDLE:

                        if (listener != null) {
                            listener.onIdle();
                        }

                        if (previousCallState == TelephonyManager.CALL_STATE_RINGING) {
                            //Ring but no pickup-  a miss
                        }else if(!wasRinging){
                            if (listener != null) {
                                listener.onCallEnded();
                            }
                        }
                        break;
                }
            }
        }
    }
}
