/*
 * Listens for Bluetooth adapter power changes, adapter connection changes and ACL link events,
 * logging each with its extras. Only four states reach the AudioController singleton: connected
 * and adapter on call startBluetooth, disconnected and adapter off call
 * stopBluetoothAndRouteToDefault. Any other action matches no branch and does nothing.
 */
package com.ba.mobile.android.primo.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ba.mobile.android.primo.account.AudioController;
import com.ba.mobile.android.primo.account.LogManager;

/**
 * Routes adapter and device connection broadcasts to AudioController. ACL events are only logged.
 */
public class BluetoothBroadcastReceiver extends BroadcastReceiver {
    /**
     * Simple class name, used as the tag of every log entry this receiver writes.
     */
    private static final String logTag = BluetoothBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Fires when the adapter's connection to a remote device changes, separate from the
        // adapter power state handled below.
        if (action.equals(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // A missing extra yields ERROR, which only logs, so an incomplete intent leaves audio
            // routing unchanged.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.ERROR);
            // The previous state is only logged; the switch acts on the new state alone, so a
            // repeated connected broadcast calls startBluetooth again.
            int previousState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_CONNECTION_STATE, BluetoothAdapter.ERROR);

            logMessage("(ACTION_CONNECTION_STATE_CHANGED)  DEVICE = "
                    + device + "  ,  CONNECTION_STATE = "
                    + state + "  ,  PREVIOUS_CONNECTION_STATE = "
                    + previousState);

                // Only the fully connected and disconnected states call AudioController. The
                // connecting and disconnecting states are only logged.
                switch (state) {
                    case BluetoothAdapter.ERROR:
                        logMessage("BluetoothDevice ERROR");
                        break;
                    case BluetoothAdapter.STATE_CONNECTING:
                        logMessage("BluetoothDevice STATE_CONNECTING");
                        break;
                    // The AudioController call comes before the log line, so the entry is written
                    // after routing has been asked to change.
                    case BluetoothAdapter.STATE_CONNECTED:
                        AudioController.getInstance().startBluetooth();
                        logMessage("BluetoothDevice STATE_CONNECTED");
                        break;
                    case BluetoothAdapter.STATE_DISCONNECTING:
                        logMessage("BluetoothDevice STATE_DISCONNECTING");
                        break;
                    case BluetoothAdapter.STATE_DISCONNECTED:
                        AudioController.getInstance().stopBluetoothAndRouteToDefault();
                        logMessage("BluetoothDevice STATE_DISCONNECTED");
                        break;
                }

        } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            // EXTRA_STATE carries adapter power states, a separate set of constants from the
            // connection states above; a missing value again lands on ERROR.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            int previousState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.ERROR);

            logMessage("(ACTION_STATE_CHANGED)  STATE = "
                    + state + "  ,  PREVIOUS_STATE = "
                    + previousState);

            // Adapter on and off reuse the device handlers. STATE_ON calls onBluetoothConnected
            // even before any device has connected, and STATE_OFF calls onBluetoothDisconnected,
            // so AudioController can get these calls from either branch.
            switch (state) {
                case BluetoothAdapter.ERROR:
                    logMessage("Bluetooth ERROR");
                    break;
                case BluetoothAdapter.STATE_OFF:
                    // When BLUETOOTH is turned off
                    AudioController.getInstance().stopBluetoothAndRouteToDefault();
                    logMessage("Bluetooth off");
                    break;
                // Transitional states only log; routing changes wait for STATE_OFF or STATE_ON.
                case BluetoothAdapter.STATE_TURNING_OFF:
                    logMessage("Turning Bluetooth off...");
                    break;
                case BluetoothAdapter.STATE_ON:
                    // When BLUETOOTH is turned on
                    AudioController.getInstance().startBluetooth();
                    logMessage("Bluetooth on");
                    break;
                case BluetoothAdapter.STATE_TURNING_ON:
                    logMessage("Turning Bluetooth on...");
                    break;
            }
        } else if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
            // ACL events carry only the device, which is logged by string concatenation.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            logMessage("(ACTION_ACL_CONNECTED)  DEVICE = " + device);
        } else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            logMessage("(ACTION_ACL_DISCONNECTED)  DEVICE = " + device);
        }

    }

    /**
     * Every entry goes to LogManager at debug level with this class's tag.
     */
    private void logMessage(String message){
        LogManager.getInstance().logEntry(Log.DEBUG, -1, logTag, message);
    }
}
