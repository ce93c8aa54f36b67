/*
 * Places a call from the app to a callee answered through Phone, then checks Android's audio
 * routing as a Bluetooth headset connects and disconnects during the call. The app's call states
 * come from Phone.appCallStates, and AudioManager is read directly. The headset is faked in two
 * steps: Robolectric shadows set up the adapter and profile state, then the system's
 * connection-state broadcast is sent to the app.
 */
package com.ba.mobile.android.primo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.Call;
import org.robolectric.RobolectricTestRunner;

import standin.server.Account;

@RunWith(RobolectricTestRunner.class)
public class AudioRoutingTest {

    private final AppDriver app = new AppDriver();

    @Test
    public void aCallGoesToTheHeadsetWhileItIsConnected() {
        Phone.prepareDevice();
        Account callee = app.server.state.createAccount("route.callee", "drumkit77");
        // The callee's msisdn matches the digits dialled below, which is how the dial reaches this
        // account's phone.
        callee.profile.put("msisdn", "+15551230004");
        app.logInAsNewUser("route.caller", "keypad123");
        Phone phone = new Phone(callee);
        List<Call.State> appStates = Phone.appCallStates(app);
        AudioManager audio = (AudioManager) app.activity.getSystemService(Context.AUDIO_SERVICE);

        Phone.openDialPad(app);
        Phone.dial(app, "5551230004");
        app.waitFor("the phone ringing", () -> phone.states.contains(Call.State.IncomingReceived));
        phone.call.accept();
        app.waitFor("the call connected", () -> appStates.contains(Call.State.StreamsRunning));
        // Before any headset appears, the connected call must settle in communication mode with
        // neither speaker nor SCO on.
        app.waitFor("the call routed to the earpiece", () -> audio.getMode() == AudioManager.MODE_IN_COMMUNICATION);
        assertFalse(audio.isSpeakerphoneOn());
        assertFalse(audio.isBluetoothScoOn());

        BluetoothAdapter adapter = ((BluetoothManager) app.activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothDevice headset = adapter.getRemoteDevice("00:11:22:33:44:55");
        // The adapter is enabled, the headset bonded and SCO made available off-call before the
        // broadcast, so the app finds a usable headset when it reacts.
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Collections.singleton(headset));
        shadowOf(audio).setIsBluetoothScoAvailableOffCall(true);
        headset(adapter, headset, BluetoothProfile.STATE_CONNECTED);
        assertTrue(audio.isBluetoothScoOn());
        // With the headset connected, the mode becomes MODE_IN_CALL instead of
        // MODE_IN_COMMUNICATION, and audio goes over SCO.
        assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());

        headset(adapter, headset, BluetoothProfile.STATE_DISCONNECTED);
        // Disconnecting must drop SCO without falling back to the speakerphone.
        assertFalse(audio.isBluetoothScoOn());
        assertFalse(audio.isSpeakerphoneOn());
    }

    /** The headset's profile connects or disconnects, and the system tells the apps. */
    private void headset(BluetoothAdapter adapter, BluetoothDevice headset, int state) {
        // The profile state is set before the broadcast, so any query the app's receiver makes
        // matches the intent's extras. idle() then runs that receiver.
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.HEADSET, state);
        app.activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, state).putExtra(BluetoothDevice.EXTRA_DEVICE, headset));
        app.idle();
    }
}
