/*
 * Keeps one shared controller that wraps the system AudioManager and handles audio routing, a
 * single MediaPlayer for tones and clips, audio focus, Bluetooth SCO and a microphone check. init
 * records the current audio mode, sends audio either to Bluetooth SCO or through applyRouting for
 * a numeric routing mode, and registers a Bluetooth state receiver; close undoes all of this and
 * only acts after init. Each play method first releases the current player, then builds a new one
 * under playerLock, requests audio focus and starts it, and the completion callback and
 * releasePlayer free the player and abandon focus. The flags bluetoothScoOn and playing are shared
 * across these paths: bluetoothScoOn picks the incoming-call sound and blocks speakerphone
 * changes, and playing decides whether stopping and focus regain act on the player.
 */
package com.ba.mobile.android.primo.account;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.api.account.SessionManager;
import com.ba.mobile.android.primo.api.push.DeviceInfo;
import com.ba.mobile.android.primo.callback.CompletionListener;
import com.ba.mobile.android.primo.permission.PermissionManager;
import com.ba.mobile.android.primo.service.BluetoothStateReceiver;
import com.ba.mobile.android.primo.util2.DeviceUtils;
import com.crashlytics.android.Crashlytics;
import com.primo.mobile.android.app.R;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class AudioController implements AudioManager.OnAudioFocusChangeListener
{
    /**
     * Created by the first getInstance call and reused after that.
     */
    private static AudioController instance = null;

    /**
     * Holds the mode read by init, and close restores it; it stays MODE_INVALID until init runs.
     */
    private int previousMode = AudioManager.MODE_INVALID;
    /**
     * Pairs init with close, so that a second init closes the first setup before it sets things up
     * again.
     */
    private boolean initialized = false;
    /**
     * Set to true only when startBluetoothSco succeeds, and cleared by stopBluetoothSco or a
     * failed start. While it is true, setSpeakerphone does nothing and the incoming-call and
     * ringing players load call_incoming_8.
     */
    private boolean bluetoothScoOn = false;
    /**
     * Set when a player has been started and cleared in stopPlayer; both stopPlayer and the
     * focus-gain resume check it before they touch the player.
     */
    private boolean playing = false;

    /**
     * Guards player and playing across the public play methods, the MediaPlayer callbacks and the
     * focus changes; the methods below that take it re-enter it, which Java monitors allow.
     */
    private final Object playerLock = new Object();
    private MediaPlayer player = null;
    private AudioManager audioManager;
    private BluetoothStateReceiver bluetoothReceiver;
    private BluetoothAdapter bluetoothAdapter;

    /**
     * Holds the last mode passed to init while no call was active; startBluetooth and
     * stopBluetoothAndRouteToDefault route with it later.
     */
    private int routingMode;

    
    private AudioController()
    {
        // Reads the application context, so PrimoApplication must exist before the first
        // getInstance call.
        audioManager = (AudioManager) PrimoApplication.getInstance().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * synchronized so that two threads making the first call at the same moment still create only
     * one instance.
     */
    public synchronized static AudioController getInstance()
    {
        if (null == instance) {
            instance = new AudioController();
        }
        return instance;
    }

    /**
     * Returns null when no sound is loaded or after releasePlayer.
     */
    public MediaPlayer getPlayer()
    {
        return player;
    }

    /**
     * Configures audio routing for the given mode and registers the Bluetooth receiver.
     * 
     */
    public synchronized void init(int mode)
    {
        Context context;

        // When init is called twice, close tears down the earlier setup first, so the receiver is
        // never registered twice.
        logDebug("init");
        if (true == initialized) {
            logError("Already initialized", null);
            close();
        }

        // Read after any close above, so on a repeated init this is the mode that close has just
        // restored.
        previousMode = audioManager.getMode();

        initialized = true;
        // routingMode is kept unchanged while a call is active. startBluetooth and
        // stopBluetoothAndRouteToDefault later route with this stored value.
        if (!PrimoApplication.getInstance().isCallActive()) {

            routingMode = mode;
        }

        // Bluetooth SCO is chosen when a headset or A2DP device is connected. Otherwise
        // applyRouting uses the mode passed in, even during a call, when routingMode was not
        // updated.
        if (isBluetoothAvailable()) {
            if (this.startBluetoothSco()) {
                logDebug("bluetooth SET  ");
            } 
            else {
                applyRouting(mode);
                logDebug("bluetooth NOT SET  ");
            }
        } 
        else {
            // if bluetooth is not connected, stop SCO
            this.stopBluetoothSco();
            applyRouting(mode);
        }

        // A fresh receiver is registered on each init; close unregisters it and clears the field.
        bluetoothReceiver = new BluetoothStateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        context = PrimoApplication.getInstance().getApplicationContext();
        context.registerReceiver(bluetoothReceiver, filter);
        logDebug("registerReceiverForBluetooth");
    }

    // selects the audio mode and speakerphone state for the routing mode
    private void applyRouting(int mode)
    {
        // Example: mode 2 sets MODE_IN_COMMUNICATION and turns the speaker off, unless SCO is on,
        // in which case setSpeakerphone leaves it unchanged. Modes 2 and 7 route the same way,
        // mode 8 changes only the mode, and any other value changes nothing but is still logged.
        switch (mode) 
        {
            case 1:
               audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
               setSpeakerphone(true);
               break;
            case 2:
               audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
               setSpeakerphone(false);
               break;
            case 3:
               // Mode 3 changes nothing while a call is active.
               if (!PrimoApplication.getInstance().isCallActive()) { 
                   audioManager.setMode(AudioManager.MODE_NORMAL);
                   setSpeakerphone(true);
               }
               break;
            // Mode 6 uses the ringtone audio mode with the speaker on.
            case 6:
               audioManager.setMode(AudioManager.MODE_RINGTONE);
               setSpeakerphone(true);
               break;
            case 7:
               audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
               setSpeakerphone(false);
               break;
            case 8:
               audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
               break;
            default:
               break;
            }
            logDebug("set audio mode:" + audioManager.getMode());
    }

    /**
     * Undoes init in reverse order: it unregisters the receiver, stops SCO if it is on, unmutes
     * the microphone and restores previousMode. Calling it before init only logs an error.
     */
    public synchronized void close()
    {

        logDebug("close");
        if (false == initialized) {
            logError("not initialized", null);
            return;
        }

        if (null != bluetoothReceiver) {
            PrimoApplication.getInstance().getApplicationContext().unregisterReceiver(bluetoothReceiver);
            bluetoothReceiver = null;
            logDebug("unregisterReceiverForBluetooth");
        }

        if (bluetoothScoOn) {
            stopBluetoothSco();
        }

        // Clears any mute left over from the session before the earlier mode is restored.
        setMicrophoneMute(false);
        audioManager.setMode(previousMode);
        logDebug("restore audio mode:" + audioManager.getMode());
        initialized = false;

    }

    /**
     * Short tones go through startRingerPlayback, so the ringer mode picks between sound, a 500 ms
     * vibration or nothing.
     */
    public void playPing()
    {
        releasePlayer();
        createPingPlayer();
        startRingerPlayback(false, 500);
    }

    public void playIncomingMessage()
    {
        releasePlayer();
        createIncomingMessagePlayer();
        startRingerPlayback(false, 500);
    }

    /**
     * Loops until releasePlayer is called; in vibrate mode the vibration pattern repeats instead
     * of the sound.
     */
    public void playIncomingCall()
    {
        releasePlayer();
        createIncomingCallPlayer();
        startRingerPlayback(true, 500);
    }

    /**
     * Unlike the tones above, ringing ignores the ringer mode: once focus is granted it plays
     * looping, with the music stream's volume as gain.
     */
    public void playRinging()
    {
        releasePlayer();
        createRingingPlayer();
        if (requestAudioFocus()) {
            startPlayer(true, AudioManager.STREAM_MUSIC);
        }
    }

    /**
     * Streams from a URI. When focus is refused nothing is started, and the new player stays in
     * the player field until the next releasePlayer.
     */
    public void playUrl(String url, final CompletionListener completion, final MediaPlayer.OnPreparedListener listener)
    {
        releasePlayer();

        createUrlPlayer(url);
        if (requestAudioFocus()) {
            startPlayerWithListener(false, AudioManager.STREAM_MUSIC, completion, listener);
        }
    }

    /**
     * Works like playUrl, but the request carries an Authorization header built from the session's
     * voicemail token.
     */
    public void playGreetings(String url, final CompletionListener completion, final MediaPlayer.OnPreparedListener listener)
    {
        releasePlayer();

        createGreetingsPlayer(url);
        if (requestAudioFocus()) {
            startPlayerWithListener(false, AudioManager.STREAM_MUSIC, completion, listener);
        }
    }

    // plays a local file
    public void playFile(String file, final CompletionListener completion, final MediaPlayer.OnPreparedListener listener)
    {
        releasePlayer();

        createFilePlayer(file);
        if (requestAudioFocus()) {
            // Unlike the URL players, this one uses the voice call stream's volume as its gain.
            startPlayerWithListener(false, AudioManager.STREAM_VOICE_CALL, completion, listener);
        }
    }

    /**
     * MediaPlayer.create returns a player that is already prepared, or null when it fails; a null
     * player makes startRingerPlayback return false.
     */
    private void createPingPlayer()
    {
        Context context;

        synchronized (playerLock) {
            try {
                context = PrimoApplication.getInstance().getApplicationContext();
                player = MediaPlayer.create(context, R.raw.ping);
            } catch (IllegalStateException ex) {
                LogManager.getInstance().logWithError(3, "AudioController", "createPing", ex);
            }
        }
    }

    private void createIncomingMessagePlayer()
    {
        Context context;

        synchronized (playerLock) {
            try {
                context = PrimoApplication.getInstance().getApplicationContext();
                player = MediaPlayer.create(context, R.raw.im_incoming);
            } catch (IllegalStateException ex) {
                LogManager.getInstance().logWithError(3, "AudioController", "createIncomingMessage", ex);
            }
        }
    }

    private void createIncomingCallPlayer()
    {
        Context context;

        synchronized (playerLock) {
            try {
                context = PrimoApplication.getInstance().getApplicationContext();
                // While SCO is on, the call_incoming_8 resource is loaded instead of
                // call_incoming.
                if (bluetoothScoOn) {
                    player = MediaPlayer.create(context, R.raw.call_incoming_8);
                } else {
                    player = MediaPlayer.create(context, R.raw.call_incoming);
                }
            } catch (IllegalStateException ex) {
                logError("createIncomingCall", ex);
            }
        }
    }

    private void createRingingPlayer()
    {
        Context context;

        synchronized (playerLock) {
            try {
                context = PrimoApplication.getInstance().getApplicationContext();
                if (bluetoothScoOn) {
                    player = MediaPlayer.create(context, R.raw.call_incoming_8);
                } else {
                    player = MediaPlayer.create(context, R.raw.call_incoming);
                }

            } catch (IllegalStateException ex) {
                logError("createRinging", ex);
            }
        }
    }

    /**
     * Only sets the data source here; startPlayerWithListener does the preparing.
     */
    private void createUrlPlayer(String url)
    {
        Context context;

        synchronized (playerLock) {
            try {

                context = PrimoApplication.getInstance().getApplicationContext();
                player = new MediaPlayer();
                player.setDataSource(context, Uri.parse(url));

            } catch (IllegalStateException ex) {
                logError("createMessageUrl", ex);
            } catch (IOException ex) {
                logError("createMessageUrl", ex);
            }
        }
    }

    private void createGreetingsPlayer(String url)
    {
        Context context;

        synchronized (playerLock) {
            try {
                Map<String, String> headers = new HashMap<String, String>();
                // The header value is the voicemail token with a fixed scheme prefix.
                headers.put("Authorization", " YouMail " + SessionManager.getInstance().getVoiceMailToken());

                context = PrimoApplication.getInstance().getApplicationContext();
                player = new MediaPlayer();
                player.setDataSource(context, Uri.parse(url), headers);
            } catch (IllegalStateException ex) {
                logError("createGreetingsUrl", ex);
            } catch (IOException ex) {
                logError("createGreetingsUrl", ex);
            }
        }
    }

    /**
     * file is a file system path, passed straight to setDataSource.
     */
    private void createFilePlayer(String file)
    {

        synchronized (playerLock) {
            try {

                player = new MediaPlayer();
                player.setDataSource(file);
            } catch (IllegalStateException ex) {
                logError("createPlayFile", ex);
            } catch (IOException ex) {
                logError("createPlayFile", ex);
            }
        }
    }

    /**
     * Returns false when there is no player or focus is refused, and true otherwise, whatever the
     * ringer mode led to. Silent mode neither vibrates nor plays.
     */
    private boolean startRingerPlayback(boolean loop, int durationMs)
    {
        Vibrator vibrator;

        synchronized (playerLock) {
            if (null == player || null == audioManager) {
                // if player is not active (call already ended for example) return
                return false;
            }

            if (false == requestAudioFocus()) {
                return false;
            }

            switch (audioManager.getRingerMode()) {
                case AudioManager.RINGER_MODE_VIBRATE:
                    // Vibrate
                    vibrator = (Vibrator) PrimoApplication.getInstance().getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
                    if (vibrator.hasVibrator()) {
                        if (loop) {
                            // The pattern waits 0 ms, vibrates 500 ms and pauses 1000 ms, and
                            // repeat index 0 makes it cycle until stopPlayer cancels the vibrator.
                            long[] pattern = { 0, 500, 1000 };
                            vibrator.vibrate(pattern, 0);
                        } else {
                            vibrator.vibrate(durationMs);
                        }
                    }
                    break;

                case AudioManager.RINGER_MODE_NORMAL:
                    // Play sound
                    startPlayer(loop, AudioManager.STREAM_NOTIFICATION);
                    break;
                default:
                    // NOOP
                    break;
            }

            // Example: a ping in vibrate mode leaves playing false, so its player is freed here
            // just after the vibration starts, while a looping incoming call keeps its player even
            // in silent mode.
            if (false == playing && false == loop) {
                // nothing was started, so the player and focus are not kept
                player.release();
                player = null;
                abandonAudioFocus();
            }

            return true;
        }

    }

    /**
     * loop makes the sound repeat. A looping player never reaches onCompletion, so it keeps playing
     * until stopped or released.
     */
    private void startPlayer(boolean loop, int streamType)
    {
        // Must run after a create method has set player; a null player here throws
        // NullPointerException, which the catch below does not handle.
        synchronized (playerLock) {
            try {
                logDebug("startMediaPlayer stream type:" + streamType);
                // streamType is used only to read that stream's current volume index, which
                // becomes the gain for both channels.
                player.setVolume(audioManager.getStreamVolume(streamType), audioManager.getStreamVolume(streamType));
                player.setLooping(loop);
                player.start();
                // On completion the player is released and focus abandoned; a looping player never
                // reaches this until it is stopped.
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
                {

                    @Override
                    public void onCompletion(MediaPlayer mp)
                    {
                        logDebug("onCompletion");
                        releasePlayer();
                    }
                });
                // Reached only when start did not throw.
                playing = true;
            } catch (IllegalStateException ex) {
                logError("startMediaPlayer", ex);
            }
        }
    }
    
    /**
     * Prepares synchronously. Without a listener it also starts the player; with one, the caller's
     * onPrepared has to call start.
     */
    private void startPlayerWithListener(boolean loop, int streamType
                                       , final CompletionListener completion, final MediaPlayer.OnPreparedListener listener) 
    {
        synchronized (playerLock) {
            try {
                logDebug("startMediaPlayer stream type:" + streamType);
                player.setVolume(audioManager.getStreamVolume(streamType), audioManager.getStreamVolume(streamType));
                player.setLooping(loop);
                player.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
                {
                    @Override
                    public void onPrepared(MediaPlayer mp)
                    {
                        if (null != listener) {
                            listener.onPrepared(mp);
                        }
                    }
                });
                // releasePlayer runs before completion is notified, so code in onComplete already
                // sees player as null.
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
                {
                    
                    @Override
                    public void onCompletion(MediaPlayer mp)
                    {
                        logDebug("onCompletion");
                        releasePlayer();
                        if (null != completion) {
                            completion.onComplete();
                        }
                    }
                });
                if (null == listener) {
                    player.prepare();
                    player.start();
                } else {
                    player.prepare();
                }
                // Set after prepare in both branches, including the one where starting is left to
                // the listener.
                playing = true;
            } catch (IllegalStateException ex) {
                logError("startMediaPlayer", ex);
            } catch (IOException ex) {
                logError("startMediaPlayer", ex);
            }
        }
    }

    /**
     * Called on transient focus loss; playing stays true, so a later focus gain resumes the player
     * with start.
     */
    private void pausePlayer()
    {
        synchronized (playerLock) {
            try {
                if (null == player) {
                    return;
                }
                if (player.isPlaying()) {
                    player.pause();
                }
            } catch (Exception ex) {
                logError("pauseMediaPlayer", ex);
            }
        }
    }

    /**
     * Also cancels any vibration, outside playerLock and whether or not a player exists, so alerts
     * that only vibrate end here too.
     */
    private void stopPlayer()
    {
        synchronized (playerLock) {
            try {
                // only a started player is stopped
                if (null != player && playing) {
                    logDebug("stopping MediaPlayer...");
                    player.setLooping(false);
                    player.stop();
                    playing = false;
                }
            } catch (Exception ex) {
                logError("stopMediaPlayer", ex);
            }
        }
        
        try {
            Vibrator vibrator = (Vibrator) PrimoApplication.getInstance().getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator.hasVibrator()) {
                vibrator.cancel();
                logDebug("stopVibrator");
            }
        } catch (Exception ex) {
            logError("stopVibrator", ex);
        }
    }

    /**
     * Ends any sound: it stops, resets and releases the player, clears the field and abandons
     * focus. With no player it still cancels vibration and abandons focus.
     */
    public void releasePlayer()
    {
        synchronized (playerLock) {
            try {
                stopPlayer();
                logDebug("releasing MediaPlayer...");

                if (null != player) {
                    if (player.isPlaying()) {
                        player.stop();
                    }
                    player.reset();
                    player.release();
                    player = null;
                }
                abandonAudioFocus();
            } catch (IllegalStateException ex) {
                logError("releaseMediaPlayer", ex);
            }
        }
    }

    public void setSpeakerphone(boolean on)
    {
        // Returns early when the speaker is already in the requested state.
        if (audioManager.isSpeakerphoneOn() == on) {
            return;
        }
        
        if (!bluetoothScoOn) {
            // speakerphone is left alone while Bluetooth SCO is active
            audioManager.setSpeakerphoneOn(on);
        }
    }

    /**
     * Returns the state read back from AudioManager, which does not change while SCO is on.
     */
    public boolean toggleSpeakerphone()
    {
        this.setSpeakerphone(!audioManager.isSpeakerphoneOn());
        return audioManager.isSpeakerphoneOn();
    }

    /**
     * Every path puts the caller's mode back before it returns.
     */
    public void setMicrophoneMute(boolean muted)
    {
        // the mute state is changed while the mode is temporarily set to AudioManager.MODE_IN_COMMUNICATION
        int originalMode = audioManager.getMode();

        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

        if (audioManager.isMicrophoneMute() == muted) {
            audioManager.setMode(originalMode);
            return;
        }

        audioManager.setMicrophoneMute(muted);
        audioManager.setMode(originalMode);

        // set again if restoring the mode undid the change
        if (audioManager.isMicrophoneMute() != muted) {
            audioManager.setMicrophoneMute(muted);
            logDebug("setMicrophoneMute with old way!!!!!!!");
        }
    }

    public boolean isMicrophoneMute()
    {
        return audioManager.isMicrophoneMute();
    }

    public boolean isSpeakerphoneOn()
    {
        return audioManager.isSpeakerphoneOn();
    }

    /**
     * Starts SCO only when the device supports SCO outside calls, and returns true only when it
     * was started here; any exception leaves bluetoothScoOn false.
     */
    private boolean startBluetoothSco()
    {
        try {
            if (null != audioManager && true == audioManager.isBluetoothScoAvailableOffCall() && false == bluetoothScoOn) {
                audioManager.setSpeakerphoneOn(false);
                audioManager.setMode(AudioManager.MODE_NORMAL);
                audioManager.setBluetoothScoOn(true);
                audioManager.startBluetoothSco();
                audioManager.setMode(AudioManager.MODE_IN_CALL);

                bluetoothScoOn = true;
                return true; // sco ON
            }
        } catch (Exception ex) {
            logError("trying to access BT without device!", ex);
        }

        bluetoothScoOn = false;
        return false; // sco access OFF
    }

    /**
     * Leaves bluetoothScoOn false on every path, and returns false only when audioManager is null
     * or a call throws. It leaves the mode at MODE_NORMAL, which its callers in this class then
     * replace through applyRouting.
     */
    public boolean stopBluetoothSco()
    {
        try {
            if (null != audioManager) {
                audioManager.setBluetoothScoOn(false);
                audioManager.stopBluetoothSco();
                audioManager.setMode(AudioManager.MODE_NORMAL);
                bluetoothScoOn = false;
                return true;
            }
        } catch (Exception ex) {
            logError("trying to access BT without device!", ex);
        }
        bluetoothScoOn = false;
        return false;
    }

    public boolean increaseVolume()
    {
        if (null != audioManager) {
            int stream = AudioManager.STREAM_MUSIC;
            // The voice call stream is adjusted only when isCallAnswered holds. Otherwise the music
            // stream is used.
            if (PrimoApplication.getInstance().isCallAnswered()) {
                stream = AudioManager.STREAM_VOICE_CALL;
            }
            // ADJUST_RAISE moves the volume one step, and FLAG_SHOW_UI shows the system volume
            // panel.
            audioManager.adjustStreamVolume(stream, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Mirrors increaseVolume, lowering the volume one step on the same choice of stream.
     */
    public boolean decreaseVolume()
    {
        if (null != audioManager) {
            int stream = AudioManager.STREAM_MUSIC;
            if (PrimoApplication.getInstance().isCallAnswered()) {
                stream = AudioManager.STREAM_VOICE_CALL;
            }
            audioManager.adjustStreamVolume(stream, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Requests lasting focus on the music stream, with this object as the listener; only
     * AUDIOFOCUS_REQUEST_GRANTED counts as success.
     */
    private boolean requestAudioFocus()
    {
        int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        return (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == result);
    }

    /**
     * Passes the same listener that requestAudioFocus registered, so the right focus request is
     * dropped.
     */
    private void abandonAudioFocus()
    {
        if (audioManager != null) {
            audioManager.abandonAudioFocus(this);
        }
    }

    /**
     * Reacts to focus changes: a gain resumes only a player marked as playing, a transient loss
     * pauses it, ducking lowers its gain to 0.2, and a lasting loss leaves the player as it is.
     */
    @Override
    public void onAudioFocusChange(int focusChange)
    {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // resume playback
                synchronized (playerLock) {
                    if (null != player && playing) {
                        // Gain is reset to 1.0 to undo ducking, not to the stream volume used when
                        // the player started.
                        player.setVolume(1.0f, 1.0f);
                        player.start();
                    }
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // pause playback
                pausePlayer();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // lower volume
                synchronized (playerLock) {
                    if (null != player) {
                        player.setVolume(0.2f, 0.2f);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Refreshes bluetoothAdapter on every call, from BluetoothManager when DeviceUtils reports one
     * and from the default adapter otherwise. Example: an enabled adapter with one bonded speaker
     * connected only over A2DP returns true.
     */
    private boolean isBluetoothAvailable()
    {
        if (DeviceUtils.hasBluetoothManager()) {
            BluetoothManager manager = (BluetoothManager) PrimoApplication.getInstance().getSystemService(Context.BLUETOOTH_SERVICE);
            this.bluetoothAdapter = manager.getAdapter();
        } else {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        boolean result = (null != bluetoothAdapter && true == bluetoothAdapter.isEnabled() && null != bluetoothAdapter.getBondedDevices() && false == bluetoothAdapter.getBondedDevices().isEmpty());

        if (result) {
            // a headset or A2DP device has to be connected
            result = (bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED
                    || bluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED);
        }

        logDebug("bluetoothAvailable = " + result);
        return result;
    }

    /**
     * Switches to SCO when it is available, and otherwise applies the stored routingMode again;
     * isBluetoothAvailable is checked first, so SCO is tried only when a device is connected.
     */
    public void startBluetooth()
    {
        if (this.isBluetoothAvailable() && this.startBluetoothSco()) {
            this.setSpeakerphone(false);
            logDebug("startBlueTooth bluetooth SET  ");
        } else {
            this.applyRouting(routingMode);
            logDebug("startBlueTooth bluetooth NOT SET  ");
        }
    }
    
    /**
     * applyRouting afterwards replaces the MODE_NORMAL that stopBluetoothSco leaves behind.
     */
    public void stopBluetoothAndRouteToDefault()
    {
        logDebug("stopBlueToothAndRoutToDefault return to mode = " + routingMode);
        this.stopBluetoothSco();
        this.applyRouting(routingMode);
    }

    /**
     * Checks the microphone by briefly starting a MediaRecorder on the MIC source and writing to a
     * cache file; it returns true only when prepare and start succeed. Without the record
     * permission it returns true untested, and a failure while setting up the recorder returns
     * false.
     */
    public boolean isMicrophoneAvailable()
    {
        boolean microphoneAvailable = false;
        try {
            if (!PermissionManager.getInstance().checkRecordAudioPermission(PrimoApplication.getInstance().getCurrentActivity())) {
                // without the permission the microphone is not tested
                return true;
            }

            boolean recorderStarted = true;

            MediaRecorder recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
            // A fixed file name in the cache directory, written over on each check.
            recorder.setOutputFile(new File(PrimoApplication.getInstance().getCacheDir(), "AudioControl#microphoneTestFile").getAbsolutePath());
            try {
                recorder.prepare();
                recorder.start();
            } catch (Exception ex) {
                Crashlytics.log("getMicrophoneAvailable - " + Build.VERSION.RELEASE + " , " + DeviceInfo.getDeviceModel());
                Crashlytics.logException(ex);
                recorderStarted = false;
            }
            // The recorder is released whether or not it started, so the microphone is not held
            // afterwards.
            recorder.release();
            microphoneAvailable = recorderStarted;

        } catch (Exception ex) {
            // any failure counts as microphone not available
        }
        
        return microphoneAvailable;
    }

    /**
     * Skips setMode when the mode is already MODE_IN_COMMUNICATION.
     */
    public void setCommunicationMode()
    {
        if (audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION) {
            logDebug("Already in MODE_IN_COMMUNICATION, skipping...");
            return;
        }

        logDebug(" Mode: MODE_IN_COMMUNICATION");

        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    }

    /**
     * These pass straight through to AudioManager, for callers outside this class.
     */
    public void setStreamVolume(int stream, int index, int flags)
    {
        audioManager.setStreamVolume(stream, index, flags);
    }

    public int getStreamMaxVolume(int stream)
    {
        return audioManager.getStreamMaxVolume(stream);
    }

    public int getStreamVolume(int stream)
    {
        return audioManager.getStreamVolume(stream);
    }

    public void setAudioMode(int mode)
    {
        audioManager.setMode(mode);
    }

    /**
     * Debug lines are sent at level 3 with trace id -1, so LogManager forwards them remotely only
     * when its level is 3 or higher.
     */
    private void logDebug(final String msg)
    {
        LogManager.getInstance().logEntry(3, -1, "AudioController", msg);
    }

    /**
     * Errors use level 1, the only level that LogManager also writes to Logcat.
     */
    private void logError(final String msg, Exception ex)
    {
        LogManager.getInstance().logWithCodeError(1, -1, "AudioController", msg, ex);
    }

}
