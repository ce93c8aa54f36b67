/*
 * Turns PHONE_STATE broadcasts into call events for a CallStateListener. Each broadcast is mapped
 * to IDLE, OFFHOOK or RINGING, and a broadcast repeating the previous state is dropped. The
 * previous state and the new one, together with the ringingSeen flag, decide which callbacks run.
 * Because lastCallState and ringingSeen live in the instance, the same receiver instance must get
 * every broadcast for the transitions to come out right.
 */
package com.ba.mobile.android.primo.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.ba.mobile.android.primo.account.LogManager;

import java.util.Set;

public class PhoneStateReceiver extends BroadcastReceiver {

    private final static String TAG = "b";
    /**
     * Starts at 0, which equals CALL_STATE_IDLE, so a first IDLE broadcast is dropped as a repeat.
     */
    private int lastCallState;
    /**
     * May be null; every callback is null-checked before it is called.
     */
    private CallStateListener listener;
    /**
     * Set on RINGING and cleared when OFFHOOK follows a non-ringing state, so at IDLE it separates
     * an answered incoming call from an outgoing one.
     */
    private boolean ringingSeen;


    public PhoneStateReceiver(CallStateListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // intent.getAction() must be non-null. Outgoing-call broadcasts are ignored, and outgoing
        // calls are recognised from the IDLE to OFFHOOK transition instead.
        if (intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")) {
            //Do nothing
        } else if (intent.getAction().equals("android.intent.action.PHONE_STATE")) {

            if (intent.getExtras() == null) {
                return;
            }
            logExtras(intent.getExtras());
            String state = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
            String number = intent.getExtras().getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
            // A null or unrecognised state string counts as IDLE.
            int newState = TelephonyManager.CALL_STATE_IDLE;
            if (state != null && !state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                    newState = TelephonyManager.CALL_STATE_OFFHOOK;
                } else if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                    newState = TelephonyManager.CALL_STATE_RINGING;
                }
            }

            // Repeats return before lastCallState is written, e.g. two RINGING broadcasts, one
            // with and one without the number, produce a single onRinging.
            if (lastCallState == newState) {
                //No change, debounce extras
                logMessage("o change, debounce extras number = " + number);
                return ;
            }

            switch (newState) {
                case TelephonyManager.CALL_STATE_RINGING:
                    ringingSeen = true;
                    if (listener != null)
                        listener.onRinging();
                    logMessage( "Ringing number = "+number);
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:

                    // Transition of ringing->offhook is the pickup of an incoming call
                    if (listener != null)
                        listener.onOffhook();
                    // OFFHOOK after anything other than RINGING is a call the user placed, so an
                    // earlier ringing is forgotten; after RINGING it is a pickup and
                    // onCallAccepted also fires.
                    if (lastCallState != TelephonyManager.CALL_STATE_RINGING) {
                        ringingSeen = false;
                        logMessage("OnOutgoingCallStarted number = " + number);
                    }else{
                        if (listener != null)
                            listener.onCallAccepted();
                        logMessage("CallAccepted detected number = "+number);
                    }

                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    // Went to idle-  this is the end of a call.  What type depends on previous state(s)
                    if (listener != null)
                        listener.onCallEnded();
                    // onCallEnded runs for every end. RINGING to IDLE logs a miss, and an end with
                    // ringingSeen logs an incoming call. Only an end without ringingSeen adds
                    // onOutgoingCallEnded, e.g. IDLE, OFFHOOK, IDLE fires onOffhook, onCallEnded
                    // and onOutgoingCallEnded.
                    if (lastCallState == TelephonyManager.CALL_STATE_RINGING) {
                        //Ring but no pickup-  a miss
                        logMessage("Missed number = "+number);
                    } else if (ringingSeen) {
                        logMessage("Incoming ended number = "+number);
                    } else {
                        if (listener != null)
                            listener.onOutgoingCallEnded();
                        logMessage("Outgoing ended number = "+number);
                    }

                    break;
            }
            // Written only after a real change, so the next broadcast is compared against this
            // state.
            lastCallState = newState;
        }
    }

    protected void logMessage(String message) {

        LogManager.getInstance().logEntry(3, -1, TAG, message);
    }

    private void logExtras(Bundle extras) {
        boolean isProduction = "prod".equals("prod") ? true : false;
        if (isProduction || extras == null) {
            return;
        }
        Set<String> keys = extras.keySet();
        for (String key : keys) {
            Object objectValue = extras.get(key);
            if (objectValue != null) {
                logMessage(String.format("%s %s (%s)", key, objectValue.toString(), objectValue.getClass().getName()));
            } else {
                logMessage(String.format("%s %s (%s)", key, null, null));
            }
        }
    }

    // Callbacks for phone call state changes
    public interface CallStateListener {
        public void onRinging();

        public void onOffhook();

        /**
         * Called only on a RINGING to OFFHOOK transition.
         */
        public void onCallAccepted();

        public void onCallEnded();

        /**
         * Called only when a call ends with ringingSeen false.
         */
        public void onOutgoingCallEnded();
    }
}
