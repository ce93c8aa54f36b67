/*
 * Switches call audio to or away from Bluetooth in response to system Bluetooth broadcasts, and
 * logs every broadcast it handles. Only profile connection changes and adapter on/off changes
 * affect audio: a connected profile or an adapter turning on calls AudioController.startBluetooth,
 * and a disconnected profile or an adapter turning off calls stopBluetoothAndRouteToDefault. ACL
 * link events and the in-between connecting, disconnecting and turning states are only logged.
 */
package com.ba.mobile.android.primo.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ba.mobile.android.primo.account.AudioController;
import com.ba.mobile.android.primo.account.LogManager;

public class BluetoothStateReceiver extends BroadcastReceiver {

	private static final String TAG = "a";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		String action = intent.getAction();
		// Actions other than the four handled here fall through every branch and are ignored.
		if (action.equals(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)) {
			final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// Missing extras read as BluetoothAdapter.ERROR, which lands in the ERROR case and is
			// only logged.
			final int currConnState = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.ERROR);
			final int prevConnState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_CONNECTION_STATE, BluetoothAdapter.ERROR);
			
			logEvent("(ACTION_CONNECTION_STATE_CHANGED)  DEVICE = " + device + "  ,  CONNECTION_STATE = " + currConnState + "  ,  PREVIOUS_CONNECTION_STATE = " + prevConnState);
			
			// Only STATE_CONNECTED and STATE_DISCONNECTED change audio routing; any value not
			// listed leaves it as it is.
			switch (currConnState) {
				case BluetoothAdapter.STATE_CONNECTED:
					AudioController.getInstance().startBluetooth();
					logEvent("BluetoothDevice STATE_CONNECTED");
				break;
				
				case BluetoothAdapter.STATE_CONNECTING:
					logEvent("BluetoothDevice STATE_CONNECTING");
				break;
				
				case BluetoothAdapter.STATE_DISCONNECTED:
					AudioController.getInstance().stopBluetoothAndRouteToDefault();
					logEvent("BluetoothDevice STATE_DISCONNECTED");
				break;
				
				case BluetoothAdapter.STATE_DISCONNECTING:
					logEvent("BluetoothDevice STATE_DISCONNECTING");
				break;
				
				case BluetoothAdapter.ERROR:
					logEvent("BluetoothDevice ERROR");
				break;
			}
		}
		else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
			final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
			final int prevState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.ERROR);
			
			logEvent("(ACTION_STATE_CHANGED)  STATE = " + state + "  ,  PREVIOUS_STATE = " + prevState);
			
			// STATE_ON starts Bluetooth audio as soon as the adapter is on, whether or not a
			// device is connected yet.
			switch (state) {
				case BluetoothAdapter.STATE_OFF:
					// Turning the adapter off moves audio back to the default route, just as a
					// profile disconnect does.
					AudioController.getInstance().stopBluetoothAndRouteToDefault();
					logEvent("Bluetooth off");
				break;
				
				case BluetoothAdapter.STATE_TURNING_OFF:
					logEvent("Turning Bluetooth off...");
				break;
				
				case BluetoothAdapter.STATE_ON:
					AudioController.getInstance().startBluetooth();
					logEvent("Bluetooth on");
				break;
				
				case BluetoothAdapter.STATE_TURNING_ON:
					logEvent("Turning Bluetooth on...");
				break;
				
				case BluetoothAdapter.ERROR:
					logEvent("Bluetooth ERROR");
				break;
			}
		}
		else if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
			final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			logEvent("(ACTION_ACL_CONNECTED)  DEVICE = " + device);
		}
		else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
			final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			logEvent("(ACTION_ACL_DISCONNECTED)  DEVICE = " + device);
		}
	}
	
	
	private void logEvent(final String value) {
		LogManager.getInstance().logEntry(3, -1, TAG, value);
	}
}
