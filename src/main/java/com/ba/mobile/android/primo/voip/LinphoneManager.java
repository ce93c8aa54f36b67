/*
 * Wraps one liblinphone Core for SIP voice and video calls. The private constructor copies bundled
 * resource files, creates and starts the core, and sets up transports, echo cancellation, the
 * account proxy, codecs and video. It then starts a 20 ms timer that runs core.iterate on the UI
 * thread. Calls go through placeCall or placeAlternateCall, which build CallParams with custom
 * headers, apply a codec list and invite the address. Core and chat callbacks land on this object;
 * call and message state pass through a null-tolerant forwarder, and network broadcasts drive
 * onConnectivityChanged. destroy must come last because it stops the timer and core and clears the
 * singleton.
 */
package com.ba.mobile.android.primo.voip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.SurfaceView;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.ThreadManager;
import com.ba.mobile.android.primo.account.AccountManager2;
import com.ba.mobile.android.primo.account.AudioController;
import com.ba.mobile.android.primo.account.CallTracker;
import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.api.pps.messages.ResponseMessage;
import com.ba.mobile.android.primo.api.push.DeviceInfo;
import com.ba.mobile.android.primo.prefs.UserPreferences;
import com.ba.mobile.android.primo.util2.NetworkUtils;
import com.ba.mobile.android.primo.util2.SipAddressUtils;
import com.crashlytics.android.Crashlytics;
import com.zendesk.sdk.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.linphone.core.AVPFMode;
import org.linphone.core.Address;
import org.linphone.core.AuthInfo;
import org.linphone.core.AuthMethod;
import org.linphone.core.Buffer;
import org.linphone.core.Call;
import org.linphone.core.CallLog;
import org.linphone.core.CallParams;
import org.linphone.core.CallStats;
import org.linphone.core.ChatMessage;
import org.linphone.core.ChatMessageListener;
import org.linphone.core.ChatRoom;
import org.linphone.core.ConfiguringState;
import org.linphone.core.Content;
import org.linphone.core.Core;
import org.linphone.core.CoreException;
import org.linphone.core.CoreListener;
import org.linphone.core.EcCalibratorStatus;
import org.linphone.core.Event;
import org.linphone.core.Factory;
import org.linphone.core.Friend;
import org.linphone.core.FriendList;
import org.linphone.core.GlobalState;
import org.linphone.core.InfoMessage;
import org.linphone.core.LogCollectionState;
import org.linphone.core.MediaEncryption;
import org.linphone.core.ParticipantImdnState;
import org.linphone.core.PayloadType;
import org.linphone.core.PresenceModel;
import org.linphone.core.ProxyConfig;
import org.linphone.core.PublishState;
import org.linphone.core.RegistrationState;
import org.linphone.core.StreamType;
import org.linphone.core.SubscriptionState;
import org.linphone.core.Transports;
import org.linphone.core.VersionUpdateCheckResult;
import org.linphone.core.VideoActivationPolicy;
import org.linphone.core.VideoDefinition;
import org.linphone.mediastream.Log;
import org.linphone.mediastream.video.capture.hwconf.AndroidCameraConfiguration;
import org.linphone.mediastream.video.capture.hwconf.Hacks;

/**
 * Acts as listener both for the core and for every chat message it sends, so call, registration
 * and delivery events all come back to this one object.
 */
public final class LinphoneManager implements ChatMessageListener,CoreListener {

    private static final String TAG = "b";
    private final String linphoneRcPath;
    private final String playFilePath;
    private final String rootCaPath;
    private final String ringbackPath;
    private final String ringtonePath;
    private final String factoryConfigPath;
    /**
     * Default audio codec whitelist, matched by MIME type. It is applied at startup and whenever a
     * call carries no codec list of its own; enableCodecsInCore matches names without regard to
     * case.
     */
    private final String[] codecs = {"OPUS", "G729", "PCMU", "PCMA"};

    /**
     * Type of the last active network, as reported by NetworkInfo.getType. It stays -1 until
     * placeCall, placeAlternateCall or a CONNECTED event records one, so the first CONNECTED event
     * always counts as a change of network.
     */
    private int lastNetworkType = -1;
    /**
     * VPN state at the last connectivity check. A flip counts as a network change even when the
     * network type stays the same.
     */
    private boolean lastVpnConnected = false;

    /**
     * Max-calls value saved while SIP calls are blocked. A value of 0 means calls are not blocked,
     * and both preventSipCalls and allowSipCalls test it as that marker.
     */
    private int savedMaxCalls;
    /**
     * Last audio-stream statistics seen by onCallStatsUpdated; video statistics never replace it.
     */
    private CallStats lastCallStats;
    private String lastCodec;

    private Context context;
    private String filesDirPath;

    private CallEventForwarder callForwarder;
    private NetworkChangeReceiver networkReceiver;

    /**
     * Set while a sent chat message is InProgress and cleared on Delivered. It is volatile because
     * onMsgStateChanged writes it while waitForChatDelivery polls it from whichever thread calls
     * destroy.
     */
    private volatile boolean chatDeliveryPending = false;

    private Core core;

    /**
     * Timer that schedules core.iterate. startTimer replaces it and stopTimer cancels it; the
     * field itself is never cleared.
     */
    private Timer timer;


    /**
     * Singleton built lazily by getInstance and reset to null by doDestroy.
     */
    private static LinphoneManager instance;

    /**
     * Builds the core in a fixed order. Resource files must exist before createCore reads the
     * factory config and before the ring, root CA and play-file paths are set, and the core must
     * be started before the timer begins to iterate it. Errors in the try block are only logged,
     * and the rest of the setup still runs afterwards.
     */
    private LinphoneManager(SipListener.SipErrorListener listener) {
        context = PrimoApplication.getInstance().getApplicationContext();
        callForwarder = new CallEventForwarder(listener);

        filesDirPath = context.getFilesDir().getAbsolutePath();
        factoryConfigPath = filesDirPath + "/linphonerc_factory.ini";
        linphoneRcPath = filesDirPath + "/.linphonerc";
        rootCaPath = filesDirPath + "/rootca.pem";
        ringtonePath = filesDirPath + "/call_incoming_8.mp3";
        ringbackPath = filesDirPath + "/call_incoming_8.mp3";
        playFilePath = filesDirPath + "/call_incoming_8.mp3";

        networkReceiver = new NetworkChangeReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.primo.mobile.android.app.onNetworkStateChangedCall");
        // Registered only with the local broadcast manager, so it receives in-app broadcasts of
        // this action; doDestroy unregisters it.
        LocalBroadcastManager.getInstance(context).registerReceiver(networkReceiver, intentFilter);


        try {
            copyBundledFiles();
            Factory.instance().enableLogCollection(LogCollectionState.Enabled);
            // The two constant strings differ, so debug mode is always passed as false. The app
            // name string serves as the log tag.
            Factory.instance().setDebugMode("release".equals("debug"), context.getString(R.string.app_name));

            // The core reads and persists its state in the .linphonerc file in the app files
            // directory, layered over the factory file copied just before.
            core = Factory.instance().createCore(linphoneRcPath, factoryConfigPath, context);

            core.addListener(this);
            core.enableIpv6(true);
            core.setPlaybackGainDb(3f);
            core.setRing(ringtonePath);
            core.setRootCa(rootCaPath);
            core.setPlayFile(playFilePath);
            core.enableChat();

            core.setUserAgent(DeviceInfo.getAppIdentifier(), "");

            // The core is put in foreground mode before it starts; enterForeground and
            // enterBackground switch this later as the app moves between states.
            core.enterForeground();
            core.start();

            // startTimer also starts a lookup of the SIP gateway host, so its IP is cached in
            // AccountManager2 for later proxy refreshes and alternate pickups.
            startTimer();
            logInfo("", "MediaStreamer : " + Runtime.getRuntime().availableProcessors() + " cores detected and configured");
        } catch (Exception e) {
            logError("Cannot start linphone", e);
        }

        TelephonyManager telephonyManager = NetworkUtils.getTelephonyManager();
        // SIP calls are allowed only when a telephony manager exists and reports no cellular call;
        // otherwise preventSipCalls sets the core's max calls to 0 from the start.
        setSipCallsAllowed(telephonyManager != null && telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE);

        // Only TLS gets a real port, 443, which matches the :443 used for the proxy address in
        // setProxyConfig. The TCP and UDP ports are set to 0.
        Transports transports = core.getTransports();
        transports.setTcpPort(0);
        transports.setUdpPort(0);
        transports.setTlsPort(443);
        core.setTransports(transports);

        core.setMediaEncryption(MediaEncryption.None);

        // A stored preference above -1 wins: 1 turns software echo cancellation on, and any other
        // value such as 0 turns it off. With no stored value, a platform built-in canceller
        // reported by Hacks turns it off, a canceller reported by the core turns it on, and
        // otherwise it stays off. The echo limiter is off in every branch.
        int echoCalibration = UserPreferences.getInstance().getLinphoneEchoCalibration();
        if (echoCalibration > -1) {
            if (echoCalibration == 1) {
                logInfo("EchoCancellation", " turned ON - from shared preference");
                core.enableEchoCancellation(true);
                core.enableEchoLimiter(false);
            } else {
                logInfo("EchoCancellation", " turned OFF - from shared preference");
                core.enableEchoCancellation(false);
                core.enableEchoLimiter(false);
            }
        } else if (Hacks.hasBuiltInEchoCanceller()) {
            logInfo("EchoCancellation", " turned OFF");
            core.enableEchoCancellation(false);
            core.enableEchoLimiter(false);
        } else if (core.hasBuiltinEchoCanceller()) {
            logInfo("EchoCancellation", " turned ON");
            core.enableEchoCancellation(true);
            core.enableEchoLimiter(false);
        } else {
            logInfo("EchoCancellation", " turned OFF - END ELSE");
            core.enableEchoCancellation(false);
            core.enableEchoLimiter(false);
        }

        logInfo("init", " loaded library");
        // Auth info, proxies and call logs loaded from the rc file are cleared, so the only proxy
        // left is the one setProxyConfig builds from the current account. resolve is false here,
        // so the gateway host name is used rather than a cached IP.
        core.clearAllAuthInfo();
        core.clearProxyConfig();
        core.clearCallLogs();

        setProxyConfig(AccountManager2.getInstance().getUsername2(), false);
        enableCodecs(codecs);

        // Seeds the VPN state so the first connectivity event compares against the real value
        // rather than false.
        lastVpnConnected = NetworkUtils.isVpnConnected();
        // Reachability starts from the current connection state; when connected, the system DNS
        // servers are handed to the core as well.
        updateNetworkReachable(NetworkUtils.isNetworkConnected());

        logInfo("init", " init Proxy");

        // Video setup runs only when the core supports video. It enables display, preview and
        // capture, chooses a camera through configureCamera, and prefers the "vga" definition. The
        // loop over supported definitions only logs them.
        if (core.videoSupported()) {

            logInfo("init", " VIDEO IS ENABLED");

            core.enableVideoDisplay(true);
            core.enableVideoPreview(true);
            core.enableVideoCapture(true);
            core.enableVideoSourceReuse(true);
            core.enableVideoAdaptiveJittcomp(true);

            configureCamera();

            final VideoDefinition[] definitions = Factory.instance().getSupportedVideoDefinitions();
            for (final VideoDefinition vessel : definitions) {
                logInfo("video definition ",vessel.getName());
            }
            final VideoDefinition vgaVideoByte = Factory.instance().createVideoDefinitionFromName("vga");
            logInfo("video definition our ",vgaVideoByte.getName());
            core.setPreferredVideoDefinition(vgaVideoByte);
        }
    }

    /**
     * Only the listener from the first call is kept; later calls return the existing instance and
     * ignore their argument. The method is synchronized so that two threads cannot build two
     * cores.
     */
    public synchronized static LinphoneManager getInstance(SipListener.SipErrorListener listener) {
        if (instance == null) {
            instance = new LinphoneManager(listener);
        }
        return instance;
    }

    /**
     * True from the first getInstance until doDestroy clears the instance.
     */
    public static boolean isCreated(){
        return instance != null;
    }

    /**
     * With cameras, it selects a camera by using the id of the last front-facing camera found as
     * an index into the core's video device list; if no camera faces front, the index stays 0.
     * With no cameras, capture, preview and self view are turned off while display stays on, and
     * the activation policy accepts incoming video automatically but never starts it, so remote
     * video can still be shown.
     */
    private void configureCamera(){
        AndroidCameraConfiguration.AndroidCamera[] cameras = AndroidCameraConfiguration.retrieveCameras();

        if(cameras != null && cameras.length>0) {

            logInfo("setCamera ","Device has "+cameras.length+" camera/s");

            int frontCamId = 0;

            for (AndroidCameraConfiguration.AndroidCamera androidCamera : cameras) {
                if (androidCamera.frontFacing) {
                    logInfo("setCamera ","Camera front ");
                    frontCamId = androidCamera.id;
                    for (AndroidCameraConfiguration.AndroidCamera.Size size : androidCamera.resolutions) {
                        logInfo("suported size is ", " height = "+size.height+" width = "+size.width);
                    }
                }
            }

            String device = core.getVideoDevicesList()[frontCamId];
            core.setVideoDevice(device);
        }
        else{
            logInfo("setCamera ","Device does NOT have camera");
            core.enableVideoCapture(false);
            core.enableVideoDisplay(true);
            core.enableVideoPreview(false);
            core.enableSelfView(false);
            VideoActivationPolicy videoActivationPolicy = Factory.instance().createVideoActivationPolicy();
            videoActivationPolicy.setAutomaticallyAccept(true);
            videoActivationPolicy.setAutomaticallyInitiate(false);
            core.setVideoActivationPolicy(videoActivationPolicy);
        }
    }
    /**
     * Posted to the UI thread, which also runs core.iterate, so it never runs at the same time as
     * an iteration. update(null) is sent only when the camera is on and video is negotiated; for
     * other calls the new rotation is just stored in the core.
     */
    public void updateDeviceRotation(final int rotation) {
        UiThreadRunner.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (core != null && core.inCall()) {
                    core.setDeviceRotation(rotation);
                    Call currentCall = core.getCurrentCall();
                    if (currentCall != null && currentCall.cameraEnabled() && currentCall.getCurrentParams().videoEnabled()) {
                        currentCall.update(null);
                    }
                }
            }
        });
    }

    /**
     * Turning the camera on in a call without negotiated video first renegotiates video through
     * updateVideoInCall. Turning it off only disables the camera and leaves video negotiated.
     */
    public void setCameraEnabled(boolean enabled) {
        if(core!=null && core.getCurrentCall() != null){

            if(enabled && !core.getCurrentCall().getCurrentParams().videoEnabled()){

                updateVideoInCall(enabled);
            }

            core.getCurrentCall().enableCamera(enabled);
        }

    }


    /**
     * Renegotiates the current call using its current params with video set to the given flag.
     * With no current call it only logs.
     */
    public void updateVideoInCall(boolean enable) {

        if(core != null){
            Call currentCall = core.getCurrentCall();
            if(currentCall!=null) {
                CallParams params = currentCall.getCurrentParams();
                params.enableVideo(enable);
                currentCall.update(params);
            }
            else{
                logError("updateVideoInCall - Call is NULL!",null);
            }
        }
    }

    /**
     * Picks the next device. With devices [A, B], current B gives i = 1 and picks A; current A
     * gives i = 0 and picks B. With three devices, any current device other than index 1 picks the
     * second. With a single device [A], i is 0 when found or 1 when not, and both paths end on A.
     * The preview window is then re-attached and the call updated so the new device takes effect.
     */
    public void switchCamera(SurfaceView previewView) {
        if (core == null) {
            return;
        }

        try {
            String currentDevice = core.getVideoDevice();
            String[] devices = core.getVideoDevicesList();

            // index of the current device, or the list length if it is not in the list
            int i = 0;
            for (String camera : devices) {
                if (camera.equals(currentDevice)) {
                    break;
                }
                i++;
            }

            if (i == 1) {
                currentDevice = devices[0];
            } else if (devices.length > 1) {
                currentDevice = devices[1];
            } else {
                currentDevice = devices[i];
            }

            core.setVideoDevice(currentDevice);
            if (previewView != null) {
                core.usePreviewWindow(true);
                core.setNativePreviewWindowId(previewView);
            }
            Call currentCall = core.getCurrentCall();
            if (currentCall != null) {
                currentCall.update(null);
            }
        } catch (ArithmeticException ae) {
            Log.e("Cannot swtich camera : no camera");
        }
    }

    /**
     * Added listeners get the same core callbacks as this object; the caller must remove them with
     * removeCoreListener.
     */
    public void addCoreListener(CoreListener coreListener){
        core.addListener(coreListener);
    }

    public void removeCoreListener(CoreListener coreListener){
        core.removeListener(coreListener);
    }

    /**
     * Mute means the core microphone is disabled. Nothing changes when there is no core.
     */
    public void setMicrophoneMute(boolean isMute){
        logInfo("setMicrophoneMute","" + isMute);
        if(core!= null){
            core.enableMic(!isMute);
            logInfo("setMicrophoneMute", " microphone is now "+ core.micEnabled());
        }
    }

    public boolean isOpenGlBroken() {
        return (core != null) && (core.hasCrappyOpengl());
    }

    /**
     * DNS servers are passed to the core only when going reachable and the system reports at least
     * one. The reachable flag itself is set both ways whenever a core exists.
     */
    private void updateNetworkReachable(boolean state) {
        if (state) {
            final String[] dnsServers = NetworkUtils.getDnsServers();
            if ((dnsServers != null) && (dnsServers.length > 0) && (core != null)) {
                core.setDnsServers(dnsServers);
            }
        }
        if (core != null) {
            core.setNetworkReachable(state);
        }
    }

    /**
     * The factory config is always overwritten so it matches the bundled resource; the other files
     * are copied only when absent. The three sound paths name the same file, so only the first
     * copy can do any work. Only file names are passed because openFileOutput writes into the app
     * files directory, the directory every path in the constructor points to.
     */
    private void copyBundledFiles() throws IOException {
        copyRawIfMissing(com.primo.mobile.android.app.R.raw.call_incoming_8, ringtonePath);
        copyRawIfMissing(com.primo.mobile.android.app.R.raw.call_incoming_8, ringbackPath);
        copyRawIfMissing(com.primo.mobile.android.app.R.raw.call_incoming_8, playFilePath);
        copyRawResource(com.primo.mobile.android.app.R.raw.linphonerc_factory, new File(factoryConfigPath).getName());
        copyRawIfMissing(com.primo.mobile.android.app.R.raw.rootca, new File(rootCaPath).getName());
    }

    private void copyRawIfMissing(final int resourceId, final String targetPath) throws IOException {
        final File targetFile = new File(targetPath);
        if (!targetFile.exists()) {
            copyRawResource(resourceId, targetFile.getName());
        }
    }

    /**
     * Streams the raw resource in chunks of up to 8048 bytes. openFileOutput without MODE_APPEND
     * overwrites any existing file of that name.
     */
    private void copyRawResource(final int resourceId, final String targetName) throws IOException {
        final FileOutputStream outputStream = context.openFileOutput(targetName, Context.MODE_PRIVATE);
        final InputStream inputStream = context.getResources().openRawResource(resourceId);
        final byte[] buffer = new byte[8048];
        int size;
        while ((size = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, size);
        }
        outputStream.flush();
        outputStream.close();
        inputStream.close();
    }

    /**
     * Any existing timer is cancelled first so that only one drives the core. The timer thread
     * only posts work; the iteration and the logging of its exceptions happen on the UI thread.
     * The first run is immediate, and with a 20 ms period that gives about 50 iterations per
     * second.
     */
    private void startTimer() {
        if (timer != null) {
            logInfo("startTimer", "but we have old and we need to stop it first ");
            stopTimer();
        }
        TimerTask toInvokeTimerTack = new TimerTask() {

            @Override
            public void run() {
                UiThreadRunner.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (core != null) {
                                core.iterate();
                            }
                        } catch (Exception e) {
                            logError("timerTask", e);
                            Crashlytics.log("LinphoneManagerOsc timerTask: " + e.getMessage());
                            Crashlytics.logException(e);
                        }
                    }
                });
            }
        };

        timer = new Timer("Primo Linphone scheduler");
        timer.schedule(toInvokeTimerTack, 0, 20);
        logInfo("startTimer", "timer started");
        // With false, the lookup only caches the resolved gateway IP and does not rebuild the
        // proxy.
        new ResolveIpTask(false).execute(AccountManager2.getInstance().getSipGatewayHost());
    }

    /**
     * cancel stops future runs and purge drops cancelled tasks. The field keeps the cancelled
     * timer, so a later startTimer cancels it again.
     */
    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            logInfo("stopTimer", "timer stopped");
        } else {
            logInfo("stopTimer", "mTimer is NULL");
        }
    }

    /**
     * Steps run in this order: wait for pending chat delivery, stop the iteration timer, remove
     * the default proxy, detach this listener, stop the core, then unregister the network
     * receiver. The finally block clears core and instance even when a step throws, so isCreated
     * turns false and the next getInstance builds a fresh core.
     */
    private void doDestroy() {
        try {
            logInfo("doDestroy", "start");
            try {
                waitForChatDelivery();
            } catch (InterruptedException e) {
                e.printStackTrace();
                logError("doDestroy",e);
            }

            stopTimer();
            final ProxyConfig proxyConfig = core.getDefaultProxyConfig();
            if (proxyConfig != null) {
                core.removeProxyConfig(proxyConfig);
            }
            core.removeListener(this);
            core.stop();

            if (networkReceiver != null) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(networkReceiver);
            }
            logInfo("doDestroy", "end");
        } finally {
            core = null;
            instance = null;
        }
    }

    /**
     * Polls up to 20 times, each wait lasting up to 100 ms, so about 2 seconds at most, and only
     * while the network is connected and a message is still pending. Nothing here calls notify, so
     * each wait ends by timeout. A message that ends in a state other than Delivered leaves the
     * flag set until the retries run out.
     */
    private void waitForChatDelivery() throws InterruptedException {
        int retries = 20;
        while (NetworkUtils.isNetworkConnected() && chatDeliveryPending && retries > 0) {
            synchronized (this) {
                retries--;
                logInfo("waitUntilChatDelivery", "wait");
                if (chatDeliveryPending) this.wait(100);
            }
        }
    }

    /**
     * Passes the app lifecycle to the core; it is synchronized on the instance, like destroy.
     */
    public synchronized void enterForeground(){
        core.enterForeground();
    }

    public synchronized void enterBackground(){
        core.enterBackground();
    }

    /**
     * Synchronized, so it does not overlap enterForeground, enterBackground or terminateCall on
     * this instance.
     */
    public synchronized void destroy() {
        logInfo("destroy", "destroy linphone object");
        doDestroy();
    }

    /**
     * Adds the default domain and a sip: scheme. No ResponseMessage is passed, so the call has no
     * pickup headers and uses the default codecs.
     */
    public void callSipAddress(String destination, String displayName, boolean isVideoOn) {
        String dialTo = "sip:" + SipAddressUtils.addDefaultDomain(destination);
        placeCall(dialTo, displayName, null, isVideoOn);
    }

    /**
     * Dials *78 at the gateway host. The message supplies the display name, the X-PHost and X-PID
     * headers, and its codec list if it has one.
     */
    public void callPickupService(ResponseMessage toCall, boolean isVideoOn) {
        String dialTo = "*78@" + AccountManager2.getInstance().getSipGatewayHost();
        placeCall(dialTo, toCall.getFrom_dn(), toCall, isVideoOn);
    }

    /**
     * Records the network type first, so a later connectivity event of the same type and VPN state
     * does not toggle reachability mid-call. A parse failure goes to onSipFailure and an invite
     * failure to onSipError. Low bandwidth is chosen whenever mobile speed is reported as
     * inadequate.
     */
    private void placeCall(String address, String displayName, ResponseMessage toCall, boolean isVideoOn) {
        refreshNetworkType();
        Address addressToCall;
        try {
            addressToCall = core.interpretUrl(address);
        } catch (final Exception e) {
            callForwarder.onSipFailure(e);
            return;
        }

        addressToCall.setDisplayName(displayName);
        final boolean useLowBandwidth = !NetworkUtils.hasAdequateMobileSpeed();

        try {
            inviteAddress(addressToCall, useLowBandwidth, toCall,  isVideoOn);
        } catch (CoreException ex) {
            callForwarder.onSipError(ex);
        }
    }

    /**
     * Uses the alternate domain; placeAlternateCall follows the same steps as placeCall.
     */
    public void callAlternateAddress(String destination, String displayName, boolean isVideoOn) {
        String dialTo = "sip:" + SipAddressUtils.addAlternateDomain(destination);
        placeAlternateCall(dialTo, displayName, null, isVideoOn);
    }

    public void callAlternatePickup(ResponseMessage toCall, boolean isVideoOn) {
        // Unlike callPickupService, it uses the cached gateway IP stored by ResolveIpTask, with a
        // sip: prefix.
        String dialTo = "sip:*78@" + AccountManager2.getInstance().getSipGatewayIp();
        placeAlternateCall(dialTo, toCall.getFrom_dn(), toCall, isVideoOn);
    }

    private void placeAlternateCall(String address, String displayName, ResponseMessage toCall, boolean isVideoOn) {
        refreshNetworkType();
        Address addressToCall;
        try {
            addressToCall = core.interpretUrl(address);
        } catch (final Exception e) {
            callForwarder.onSipFailure(e);
            return;
        }

        addressToCall.setDisplayName(displayName);
        final boolean useLowBandwidth = !NetworkUtils.hasAdequateMobileSpeed();

        try {
            inviteAddress(addressToCall, useLowBandwidth, toCall,  isVideoOn);
        } catch (CoreException ex) {
            callForwarder.onSipError(ex);
        }
    }

    /**
     * Keeps the previous value when there is no active network.
     */
    private void refreshNetworkType() {
        NetworkInfo info = NetworkUtils.getActiveNetworkInfo();
        if(info != null){
            lastNetworkType = info.getType();
        }
    }

    /**
     * The headers are built first. The codec list is applied core-wide before the invite, so it
     * governs this call's offer. Low bandwidth forces audio only with an audio limit of 40;
     * otherwise video follows the caller's flag and the limit is 0. For example, on slow mobile
     * with isVideoOn true, the call still goes out without video.
     */
    private void inviteAddress(Address lAddress, boolean lowBandwidth, ResponseMessage message, boolean isVideoOn) throws CoreException {
        CallParams params = createCallParams(message);
        applyCodecs(message);
        if (lowBandwidth) {
            params.enableLowBandwidth(true);
            params.enableVideo(false);
            params.setAudioBandwidthLimit(40);
            logInfo("inviteAddress", "Low bandwidth enabled in call params");
        } else{
            params.enableVideo(isVideoOn);
            params.setAudioBandwidthLimit(0);
        }

        core.inviteAddressWithParams(lAddress, params);
    }

    /**
     * A message list such as "OPUS,PCMU" enables exactly those two and disables every other audio
     * codec. A value like "," splits into an empty array and falls back to the defaults, as do a
     * null message and a null or empty list. Codec enablement is core-wide, so it lasts until the
     * next call or network change rewrites it.
     */
    private void applyCodecs(ResponseMessage message) {
        if (message != null && message.getCodecs() != null && !message.getCodecs().isEmpty()) {
            String[] codecs = message.getCodecs().split(",");
            if (codecs.length > 0) {
                enableCodecs(codecs);
            } else {
                enableCodecs(this.codecs);
            }
        } else {
            enableCodecs(this.codecs);
        }
    }

    /**
     * A null or empty list leaves the core's codec state unchanged.
     */
    private void enableCodecs(String[] codecs) {
        if (codecs != null && codecs.length > 0) {
            enableCodecsInCore(codecs);
        }
    }


    /**
     * Each audio payload type is enabled when its MIME type matches any listed name ignoring case,
     * and disabled otherwise, so the list works as a whitelist. Every video payload type is
     * enabled whatever the list says; a failure to enable one is logged and the loop moves on.
     */
    private void enableCodecsInCore(String[] codecs) {

        if (core != null && core.getAudioPayloadTypes() != null) {
            for (int i = 0; i < core.getAudioPayloadTypes().length; i++) {

                PayloadType codec = core.getAudioPayloadTypes()[i];
                boolean isEnabled = false;

                for (String enabledCodec : codecs) {
                    if (codec.getMimeType().equalsIgnoreCase(enabledCodec)) {
                        codec.enable(true);
                        isEnabled = true;
                    }
                }

                if (!isEnabled)  {
                    codec.enable(false);
                }

                if (codec.enabled()) {
                    logInfo("enableCodecInLinphoneCore", " codec = " + codec.getMimeType() + " is enabled ");
                } else {
                    logInfo("enableCodecInLinphoneCore", " codec = " + codec.getDescription() + " is DISABLED ");
                }
            }
        }

        if (core != null && core.getVideoPayloadTypes() != null) {
            for (int i = 0; i < core.getVideoPayloadTypes().length; i++) {
                PayloadType codecVideo = core.getVideoPayloadTypes()[i];
                if (codecVideo.enabled()) {
                    logInfo("enableCodecInLinphoneCore - VIDEO", " codec = " + codecVideo.getDescription() + " is enabled ");
                } else {
                    logInfo("enableCodecInLinphoneCore - VIDEO", " codec = " + codecVideo.getDescription() + " is DISABLED ");
                    try {
                        codecVideo.enable(true);
                        logInfo("enableCodecInLinphoneCore - VIDEO", " codec = " + codecVideo.getDescription() + " is NOW ENABLED.");
                    }catch (Exception e){
                        e.printStackTrace();
                        logInfo("enableCodecInLinphoneCore- VIDEO", " codec = " + codecVideo.getDescription() + " is DISABLED Error ");
                    }
                }
            }
        }
    }

    /**
     * Headers are gathered in a map keyed by name, then added to fresh core params. X-DID is added
     * only when the account has a non-empty DID, whereas reject and busy messages send "unknown"
     * instead.
     */
    private CallParams createCallParams(ResponseMessage message) {

        Map<String, String> headers = new HashMap<>();
        headers.put("X-AuthToken", AccountManager2.getInstance().getSipGatewayToken());

        if (message != null) {
            headers.put("X-PHost", message.getPeer());
            headers.put("X-PID", message.getPickup());
        }

        String did = AccountManager2.getInstance().getDid2();
        if(did!= null && !did.isEmpty()) {
            headers.put("X-DID", did);
        }

        CallParams params = core.createCallParams(null);

        for(String k : headers.keySet()) {
            params.addCustomHeader(k, headers.get(k));
            // the auth token value is not written to the log
            logInfo("setCallParams", k + " = " + ("X-AuthToken".equals(k) ? "***" : headers.get(k)));
        }

        return params;
    }

    /**
     * Plays an extra local tone of 300 ms only when the system setting for dialing tones is on. If
     * the setting is missing, the error is logged and the tone still plays.
     */
    private void playDtmfTone(char dtmf) {

        try {
            if (Settings.System.getInt(context.getContentResolver(), Settings.System.DTMF_TONE_WHEN_DIALING) == 0) {
                return;
            }
        } catch (Settings.SettingNotFoundException e) {
            logError("playDtmf",e);
        }

        int duration = 300;
        core.playDtmf(dtmf, duration);
    }

    /**
     * The order is: stop any local tone, play a 100 ms local tone, send the DTMF on the current
     * call, then possibly play the 300 ms tone. With no current call the dereference throws and is
     * caught, so nothing is sent and the longer tone is skipped.
     */
    public void sendDtmf(char dtmf) {
        try {
            logInfo("sendDTMF "," dtmf = "+dtmf);

            core.stopDtmf();
            core.playDtmf(dtmf, 100);
            core.getCurrentCall().sendDtmf(dtmf);

            playDtmfTone(dtmf);
        } catch (Exception e) {
            logError("sendDtmf",e);
        }
    }

    /**
     * Acts only when the core reports it is in a call. It ends the current call if there is one
     * and otherwise terminates all calls; exceptions are logged.
     */
    public synchronized void terminateCall() {
        logInfo("terminateCall: ", "START ");
        try {
            if (core.inCall()) {
                logInfo("terminateCall: ", "");

                if (core.getCurrentCall() != null) {
                    core.getCurrentCall().terminate();
                } else {
                    core.terminateAllCalls();
                }
            }

        } catch (Exception e) {
            logError("terminateCall",e);
        }
    }

    /**
     * Called from onCallStateChanged on UpdatedByRemote; it accepts the remote update with the
     * call's current params. It does nothing when there is no current call.
     */
    public void acceptUpdate() {
        Call call = core.getCurrentCall();
        if (call == null) {
            return;
        }

        CallParams callParams = call.getCurrentParams();

        call.acceptUpdate(callParams);
    }

    /**
     * Sends "Reject Call" as a chat message to the "*declined" address with the auth token, the
     * pickup headers from the message and X-DID, or "unknown" when there is no DID. Setting this
     * object as listener routes delivery state to onMsgStateChanged, which forwards it and tracks
     * chatDeliveryPending for destroy. A null core, room or message only logs.
     */
    public void sendRejectMessage(ResponseMessage message) {
        logInfo("sendRejectMessage: ", null);
        if (core == null) {
            logError("sendRejectMessage  but mLc is null",null);
            return;
        }
        Address address = core.interpretUrl("*declined");
        ChatRoom linphoneChatRoom = core.getChatRoom(address);
        if (linphoneChatRoom == null) {
            logError("sendRejectMessage  but linphone chat room is null",null);
            return;
        }
        ChatMessage linphoneMessage = linphoneChatRoom.createMessage("Reject Call");
        if (linphoneMessage == null) {
            logError("sendRejectMessage  but linphoneChatMessage is null",null);
            return;
        }

        linphoneMessage.setListener(this);
        linphoneMessage.addCustomHeader("X-AuthToken",AccountManager2.getInstance().getSipGatewayToken());

        if(message != null) {
            linphoneMessage.addCustomHeader("X-PHost", message.getPeer());
            linphoneMessage.addCustomHeader("X-PID", message.getPickup());

            logInfo("sendRejectMessage: ","host = "+ message.getPeer() + "pickup = "+message.getPickup());
        }

        if(AccountManager2.getInstance().getDid2() != null && !AccountManager2.getInstance().getDid2().isEmpty()) {
            linphoneMessage.addCustomHeader("X-DID", AccountManager2.getInstance().getDid2());
        }
        else{
            linphoneMessage.addCustomHeader("X-DID","unknown");
        }

        linphoneChatRoom.sendChatMessage(linphoneMessage);
    }

    /**
     * Works like sendRejectMessage but sends "User is busy" to "*busy". X-PHost and X-PID are
     * added only when pickup is non-null, even if host is null.
     */
    public void sendBusyMessage(String host, String pickup)  {

        logInfo("sendBusyMessage: ","host = "+ host + "pickup = "+pickup);
        if (core == null) {
            logError("sendBusyMessage  but mLc is null",null);
            return;
        }
        Address address = core.interpretUrl("*busy");
        ChatRoom linphoneChatRoom = core.getChatRoom(address);
        if (linphoneChatRoom == null) {
            logError("sendBusyMessage  but linphone chat room is null",null);
            return;
        }
        ChatMessage linphoneMessage = linphoneChatRoom.createMessage("User is busy");
        if (linphoneMessage == null) {
            logError("sendBusyMessage  but linphoneChatMessage is null",null);
            return;
        }

        linphoneMessage.setListener(this);
        linphoneMessage.addCustomHeader("X-AuthToken",AccountManager2.getInstance().getSipGatewayToken());

        if(pickup != null) {
            linphoneMessage.addCustomHeader("X-PHost", host);
            linphoneMessage.addCustomHeader("X-PID", pickup);
        }

        if(AccountManager2.getInstance().getDid2() != null && !AccountManager2.getInstance().getDid2().isEmpty()) {
            linphoneMessage.addCustomHeader("X-DID", AccountManager2.getInstance().getDid2());
        }
        else{
            linphoneMessage.addCustomHeader("X-DID","unknown");
        }

        linphoneChatRoom.sendChatMessage(linphoneMessage);
    }

    /**
     * Sends a message the caller built to the chat room of its own recipient. The listener is
     * attached before the room check, so a null room only logs and nothing is sent.
     */
    public void sendMessage(ChatMessage message) {
        logInfo("sendBusyMessage: ","" + ( message!= null ? message.getToAddress() : "null"));
        if (core == null) {
            logError("sendMessage  but mLc is null",null);
            return;
        }

        final ChatRoom linphoneChatRoom = core.getChatRoom(message.getToAddress());


        message.setListener(this);

        if (linphoneChatRoom == null) {
            logError("sendMessage  but linphone chat room is null",null);
            return;
        }
        linphoneChatRoom.sendChatMessage(message);
    }

    /**
     * Clears every proxy, then rebuilds one with resolve set to true, which prefers the cached
     * gateway IP.
     */
    public void refreshProxyConfig() {

        if (core != null) {
            core.clearProxyConfig();
        }

        setProxyConfig(AccountManager2.getInstance().getUsername2(), true);
    }

    /**
     * For identity u1, gateway host H and no cached IP, the identity becomes sip:u1@H and the
     * server and route become sip:H:443. With resolve true and a cached IP N, both use N. The
     * proxy is added, routed and made default, with registration expiring after 300. Exceptions
     * are logged and the method carries on. With resolve true and no IP, a lookup starts; on
     * success it calls refreshProxyConfig again, which then finds the IP and starts no further
     * lookup.
     */
    private void setProxyConfig(String identity, boolean isShouldResolve) {

        if(identity == null || identity.isEmpty()){
            return;
        }

        String primaryIp =  AccountManager2.getInstance().getSipGatewayHost();
        String secondIp = AccountManager2.getInstance().getSipGatewayIp();

        String ip;
        if(isShouldResolve && secondIp != null){
            ip = secondIp;
        } else{
            ip = primaryIp;
        }

        String proxyAddress = ip + ":" + 443;
        if (!proxyAddress.startsWith("sip:")) {
            proxyAddress = "sip:" + proxyAddress;
        }
        final String sip = "sip:" + identity + "@" + ip;

        try {
            ProxyConfig proxyConfig = core.createProxyConfig();
            proxyConfig.setIdentityAddress(Factory.instance().createAddress(sip));
            proxyConfig.setExpires(300);
            String server = Factory.instance().createAddress(proxyAddress).asStringUriOnly();
            proxyConfig.setServerAddr(server);
            core.addProxyConfig(proxyConfig);
            proxyConfig.setRoute(proxyAddress);
            core.setDefaultProxyConfig(proxyConfig);
            proxyConfig.setAvpfMode(AVPFMode.Default);

            logInfo("DOMAIN IS ", proxyConfig.getDomain());
        } catch (Exception ex) {
            logInfo("setProxyConfig",ex.getMessage());
        }

        logInfo("setProxyConfig","setProxyConfig: " + sip);

        if (isShouldResolve && (secondIp == null || secondIp.isEmpty())) {
            new ResolveIpTask(true).execute(primaryIp);
        }
    }

    /**
     * Saves the core's max calls and sets it to 0 while a cellular call runs. A repeat call while
     * blocked returns early, so the saved value is not overwritten with 0. For example, with max 3
     * the saved value becomes 3 and the core 0; allowSipCalls then restores 3 and resets the saved
     * value to 0.
     */
    private synchronized void preventSipCalls() {
        if (savedMaxCalls != 0) {
            logInfo("preventSIPCalls","SIP calls are already blocked due to GSM call running");
            return;
        }
        savedMaxCalls = core.getMaxCalls();
        core.setMaxCalls(0);
    }

    private synchronized void allowSipCalls(){
        if (savedMaxCalls == 0) {
            logInfo("allowSIPCalls","SIP calls are already allowed as no GSM call knowned to be running");
            return;
        }

        core.setMaxCalls(savedMaxCalls);
        savedMaxCalls = 0;
    }

    /**
     * Routes audio to the speaker in communication mode with Bluetooth SCO stopped, raises
     * voice-call volume to its maximum, registers the callback for calibration events such as
     * onEcCalibrationResult, and starts calibration. The previous volume is set back as soon as
     * the start call returns. The callback stays registered until removeCoreListener is called.
     */
    public void startEchoCalibration(CoreListener callback) {

        AudioController.getInstance().stopBluetoothSco();
        AudioController.getInstance().setSpeakerphone(true);
        AudioController.getInstance().setCommunicationMode();

        //save current audio volume
        int volume = AudioController.getInstance().getStreamVolume(AudioManager.STREAM_VOICE_CALL);

        //set max volume
        int maxVolume = AudioController.getInstance().getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        AudioController.getInstance().setStreamVolume(AudioManager.STREAM_VOICE_CALL,maxVolume,0);

        core.addListener(callback);
        core.startEchoCancellerCalibration();

        //set old volume
        AudioController.getInstance().setStreamVolume(AudioManager.STREAM_VOICE_CALL,volume,0);
    }

    /**
     * The flag means no cellular call is active, as computed in the constructor.
     */
    public void setSipCallsAllowed(boolean allowed){
        if(allowed){
            allowSipCalls();
        } else {
            preventSipCalls();
        }
    }

    /**
     * Disables every audio codec except the one used by the current call.
     */
    private void disableUnusedCodecs() {
        if(core == null || core.getCurrentCall() == null ||  core.getCurrentCall().getCurrentParams() == null){
            return;
        }

        // The MIME comparison uses case-sensitive equals, unlike enableCodecsInCore. Codecs
        // sharing the used MIME type are left as they were. This runs only from
        // onConnectivityChanged when the network type or VPN state changed; the next placed call
        // re-applies a full list through applyCodecs.
        final PayloadType codec = core.getCurrentCall().getCurrentParams().getUsedAudioPayloadType();
        if(codec!= null){
            logInfo("enableJustUsedCodec"," used codec during call is  = "+codec.toString());

            if (core != null && core.getAudioPayloadTypes() != null) {
                for (int i = 0; i < core.getAudioPayloadTypes().length; i++) {

                    PayloadType codecInCore = core.getAudioPayloadTypes()[i];

                    if(!codecInCore.getMimeType().equals(codec.getMimeType())){
                        codecInCore.enable(false);
                        logInfo("enableJustUsedCodec"," codec = "+codecInCore.toString()+" is DISABLED ");
                    }
                }
            }
        }
        else{
            logError("enableJustUsedCodec - something is WRONG or we are NOT JET in call", null);
        }
    }

    public boolean isEchoCalibrationRequired() {
        return core.isEchoCancellerCalibrationRequired();
    }

    public boolean isNetworkReachable() {
        return core.isNetworkReachable();
    }

    /**
     * Returns null after doDestroy.
     */
    public Core getCore() {
        return core;
    }

    /**
     * The work is posted to the linphone handler thread. A null info or an idle device means
     * unreachable, and so does DISCONNECTED. CONNECTED that is neither Wi-Fi nor mobile means
     * unreachable and stops there. CONNECTED with a new type or a VPN flip first sets unreachable
     * and trims codecs, then sets reachable; CONNECTED with the same type only sets reachable.
     * Other states, such as CONNECTING, change nothing.
     */
    private void onConnectivityChanged(final NetworkInfo eventInfo) {

        ThreadManager.getInstance().getLinphoneHandler().post(new Runnable() {
            @Override
            public void run() {
                logInfo("connectivityChanged", " linphone network state is = " + core.isNetworkReachable() + ": mLastNetworkType is " + lastNetworkType+": is in call " + core.inCall() );

                logInfo("connectivityChanged", " state is : " + (eventInfo!= null ? eventInfo.getState():"eventInfo is null"));
                logInfo("connectivityChanged", "Status" + NetworkUtils.getNetworkDebugInfo());

                if(eventInfo == null || PrimoApplication.getInstance().isDeviceIdle()){
                    //No connectivity: disable network in linphone
                    logInfo("connectivityChanged", " eventInfo is null: setting network unreachable");
                    updateNetworkReachable(false);
                }else if (eventInfo.getState() == NetworkInfo.State.DISCONNECTED) {
                    logInfo("connectivityChanged", eventInfo.getTypeName() + " disconnected: setting network unreachable");
                    updateNetworkReachable(false);
                } else if (eventInfo.getState() == NetworkInfo.State.CONNECTED) {

                    boolean connected = false;
                    if(NetworkUtils.isWifiConnected() || NetworkUtils.isMobileConnected())
                        connected = true;

                    if(!connected) {
                        updateNetworkReachable(false);
                        logInfo("connectivityChanged", eventInfo.getTypeName() + " connected: network is not wifi or mobile, setting network unreachable");
                        return;
                    }

                    final int eventNetworkType = eventInfo.getType();
                    // For example, if the last type is Wi-Fi and the event is mobile, the core
                    // sees false and then true. The same Wi-Fi with a VPN that has just come up
                    // toggles in the same way.
                    if ( eventNetworkType != lastNetworkType  || lastVpnConnected != NetworkUtils.isVpnConnected())  {
                        logInfo("connectivityChanged", "Connectivity has changed: setting network unreachable");
                        updateNetworkReachable(false);

                        disableUnusedCodecs();
                    }

                    lastVpnConnected = NetworkUtils.isVpnConnected();

                    logInfo("connectivityChanged", eventInfo.getTypeName() + " connected: setting network reachable");
                    updateNetworkReachable(true);
                    // Only CONNECTED events that get this far record their type.
                    lastNetworkType = eventNetworkType;
                }
            }
        });
    }


    /**
     * Every entry uses the class TAG, with the caller's tag joined to the message by " - ".
     */
    private void logInfo(String tag,String message){
        LogManager.getInstance().logEntry(3, -6, TAG, tag + " - " + message);
    }

    private void logError(String tag,Exception e){
        LogManager.getInstance().logWithCodeError(1, -6, TAG, tag,e);
    }

    /**
     * AsyncTask running the gateway host lookup on a background thread. The single constructor
     * flag decides whether the proxy is rebuilt after a successful lookup.
     */
    private class ResolveIpTask extends AsyncTask<String, Integer, Boolean> {
        private boolean refreshAfterResolve;

        @Override
        protected Boolean doInBackground(String... params) {
            return resolveHost(params);
        }

        ResolveIpTask(boolean afterIpResolve) {
            refreshAfterResolve = afterIpResolve;
        }

        /**
         * Returns true for a null or empty host and after any lookup attempt, and false only when
         * there is no network. On success the IP is stored in AccountManager2, where
         * setProxyConfig and callAlternatePickup read it, and refreshProxyConfig is posted to the
         * UI thread when requested. On failure the error is logged and reported to Crashlytics
         * with a header; no IP is stored and no refresh follows.
         */
        protected Boolean resolveHost(String... params) {

            if (params == null || params[0] == null || params[0].isEmpty()) {
                return true;
            }

            if(!NetworkUtils.isNetworkConnected()){
                logInfo("resolvedIP ","but network is not connected ");
                return false;
            }

            try {
                InetAddress address = InetAddress.getByName(params[0]);
                final String ip = address.getHostAddress();
                AccountManager2.getInstance().setSipGatewayIp(ip);
                logInfo("Url: " + params[0] + " resolvedIP: " , ip);

                if (refreshAfterResolve) {
                    UiThreadRunner.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshProxyConfig();
                        }
                    });
                }
            } catch (Exception e) {

                logError("resolvedIP ",e);

                final String logStart = LogManager.getInstance().buildLogHeader("ResolveIPTask");
                Crashlytics.logException(new Throwable(logStart));
                Crashlytics.logException(e);
            }

            return true;
        }
    }

    /**
     * Incoming chat messages are only logged here.
     */
    @Override
    public void onMessageReceived(Core lc, ChatRoom cr, ChatMessage message) {

        logInfo("onMessageReceived", message.toString());
    }

    @Override
    public void onMessageReceivedUnableDecrypt(Core lc, ChatRoom room, ChatMessage message) {
        logInfo("onMessageReceivedUnableDecrypt", message.toString());
    }

    /**
     * Passes each event to the listener given to getInstance, skipping silently when that listener
     * is null.
     */
    private class CallEventForwarder implements SipListener.SipErrorListener{
        private SipListener.SipErrorListener delegate;

        public CallEventForwarder(SipListener.SipErrorListener errorListener){
            delegate = errorListener;
        }

        @Override
        public void onCallStateChanged2(Call call, Call.State state, String message) {
            if(delegate != null){
                delegate.onCallStateChanged2(call,state,message);
            }
        }

        @Override
        public void onSipError(Exception ex) {
            if(delegate!= null){
                delegate.onSipError(ex);
            }
        }

        @Override
        public void onSipFailure(Exception ex) {
            if(delegate != null){
                delegate.onSipFailure(ex);
            }
        }

        @Override
        public void onChatMessageState(ChatMessage message, ChatMessage.State state) {
            if(delegate != null){
                delegate.onChatMessageState(message,state);
            }
        }
    }

    /**
     * A remote update is accepted before the listener sees the state, so the acceptance is already
     * requested when the listener acts.
     */
    @Override
    public void onCallStateChanged(Core lc, Call call, Call.State state, String msg) {
        logInfo("onCallStateChanged", state.toString());

        if(state == Call.State.UpdatedByRemote){
            acceptUpdate();
        }

        callForwarder.onCallStateChanged2(call,state,msg);
    }


    @Override
    public void onAuthenticationRequested(Core core, AuthInfo info, AuthMethod method) {
        logInfo("onAuthenticationRequested","");
    }

    /**
     * Only audio stats are stored and passed to CallTracker. lastCodec becomes the used audio
     * payload's string, or empty when there are no params or no payload. The broadcast goes out on
     * every stats update, audio or video.
     */
    @Override
    public void onCallStatsUpdated(Core core, Call call, CallStats stats) {
        logInfo("onCallStatsUpdated",stats.toString());

        if((call != null) && (stats.getType() == StreamType.Audio)){
            lastCallStats = stats;

            CallTracker.getInstance().logCallStatistics(stats, call, call.getCurrentParams());

            if(call.getCurrentParams()!= null)
            {
                lastCodec = (call.getCurrentParams().getUsedAudioPayloadType()!= null ? call.getCurrentParams().getUsedAudioPayloadType().toString() : "");
            }
            else
            {
                lastCodec = "";
            }
        }

        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.primo.mobile.android.app.onPeerConnectionStatsReady"));
    }

    @Override
    public void onNewSubscriptionRequested(Core core, Friend friend, String url) {
        logInfo("onNewSubscriptionRequested",url);
    }

    @Override
    public void onNotifyPresenceReceived(Core core, Friend friend) {
        logInfo("onNotifyPresenceReceived","");
    }

    @Override
    public void onDtmfReceived(Core core, Call call, int dtmf) {
        logInfo("onDtmfReceived ",""+dtmf);
    }

    @Override
    public void onTransferStateChanged(Core core,Call call,Call.State state) {
        logInfo("onTransferStateChanged",state.toString());
    }


    @Override
    public void onInfoReceived(Core lc, Call call, InfoMessage message) {
        logInfo("onInfoReceived",message.toString());
    }

    @Override
    public void onSubscriptionStateChanged(Core lc, Event ev, SubscriptionState state) {
        logInfo("onSubscriptionStateChanged",state.toString());
    }

    @Override
    public void onPublishStateChanged(Core lc, Event ev, PublishState state) {
        logInfo("onPublishStateChanged",state.toString());
    }



    @Override
    public void onGlobalStateChanged(Core lc, GlobalState state, String message) {
        logInfo("onGlobalStateChanged","new state ["+state+"]");
    }

    @Override
    public void onRegistrationStateChanged(Core lc, ProxyConfig proxy, RegistrationState state, String message) {
        logInfo("onRegistrationStateChanged",state+": "+message);
    }

    @Override
    public void onConfiguringStatus(Core lc, ConfiguringState status,String message) {
        logInfo("onConfiguringStatus",status.toString()+" : "+message);
    }

    @Override
    public void onNotifyReceived(Core lc, Event linphoneEvent, String notifiedEvent, Content body) {
        logInfo("onNotifyReceived",notifiedEvent);
    }

    @Override
    public void onIsComposingReceived(Core lc, ChatRoom room) {
        logInfo("onIsComposingReceived","");
    }


    @Override
    public void onEcCalibrationResult(Core lc, EcCalibratorStatus status, int delayMs) {
        logInfo("onEcCalibrationResult","  status = "+status + " ,  delayMs = "+ delayMs);
    }

    @Override
    public void onFriendListCreated(Core lc, FriendList list) {
        logInfo("onFriendListCreated","");
    }

    @Override
    public void onFriendListRemoved(Core lc, FriendList list) {
        logInfo("onFriendListRemoved","");
    }


    @Override
    public void onNetworkReachable(Core lc, boolean reachable) {
        logInfo("onNetworkReachable",String.valueOf(reachable));

    }

    @Override
    public void onNotifyPresenceReceivedForUriOrTel(Core lc, Friend linphoneFriend, String uriOrTel, PresenceModel presenceModel) {
        logInfo("onNotifyPresenceReceivedForUriOrTel",uriOrTel);
    }

    @Override
    public void onChatRoomStateChanged(Core lc, ChatRoom cr, ChatRoom.State state) {
        logInfo("onChatRoomStateChanged",state.toString());
    }

    @Override
    public void onBuddyInfoUpdated(Core lc, Friend lf) {
        logInfo("onBuddyInfoUpdated",lf.toString());
    }

    @Override
    public void onEcCalibrationAudioInit(Core lc) {
        logInfo("onEcCalibrationAudioInit","");
    }

    @Override
    public void onSubscribeReceived(Core lc, Event lev, String subscribeEvent, Content body) {
        logInfo("onSubscribeReceived",subscribeEvent);
    }

    /**
     * Returns null, so no data is supplied for outgoing file transfers.
     */
    @Override
    public Buffer onFileTransferSend(ChatMessage message, Content content, int offset, int size) {
        return null;
    }

    @Override
    public void onReferReceived(Core lc,  String referTo) {
        logInfo("onReferReceived",referTo);
    }

    @Override
    public void onQrcodeFound(Core lc, String result) {
        logInfo("onQrcodeFound",result);
    }

    @Override
    public void onCallCreated(Core lc, Call call) {
        logInfo("onCallCreated","");
    }

    @Override
    public void onLogCollectionUploadProgressIndication(Core lc, int offset, int total) {
        logInfo("onLogCollectionUploadProgressIndication","");
    }

    @Override
    public void onVersionUpdateCheckResultReceived(Core lc, VersionUpdateCheckResult result, String version, String url) {
        logInfo("onVersionUpdateCheckResultReceived",result.name());
    }

    @Override
    public void onEcCalibrationAudioUninit(Core lc) {
        logInfo("onEcCalibrationAudioUninit","");
    }

    @Override
    public void onLogCollectionUploadStateChanged(Core lc, Core.LogCollectionUploadState state, String info) {
        logInfo("onLogCollectionUploadStateChanged",info);
    }

    @Override
    public void onCallLogUpdated(Core lc, CallLog newcl) {
        logInfo("onLogCollectionUploadStateChanged",newcl.toStr());
    }

    @Override
    public void onCallEncryptionChanged(Core lc, Call call, boolean mediaEncryptionEnabled, String authenticationToken) {
        logInfo("onCallEncryptionChanged",authenticationToken);
    }

    /**
     * State is forwarded before the pending flag changes. InProgress sets the flag, Delivered
     * clears it, and any other state leaves it as it was.
     */
    @Override
    public void onMsgStateChanged(ChatMessage message, ChatMessage.State state) {

        callForwarder.onChatMessageState(message,state);

        logInfo("onMsgStateChanged",state!= null ? state.toString() : "");

        if(ChatMessage.State.InProgress.equals(state)){
            chatDeliveryPending = true;
        }else if(ChatMessage.State.Delivered.equals(state)){
            chatDeliveryPending = false;
        }
    }


    @Override
    public void onFileTransferRecv(ChatMessage message, Content content, Buffer buffer) {
        logInfo("onFileTransferRecv", (message != null) ? message.toString() : "");
    }

    @Override
    public void onFileTransferProgressIndication(ChatMessage message, Content content, int offset, int total) {
        logInfo("onFileTransferProgressIndication", (message != null) ? message.toString() : "");
    }

    @Override
    public void onParticipantImdnStateChanged(ChatMessage message, ParticipantImdnState state) {
        logInfo("onParticipantImdnStateChanged", state.toString());
    }

    /**
     * The boolean extra, which defaults to true, is only logged; the decision relies on the active
     * NetworkInfo, and a null result there is treated as unreachable by onConnectivityChanged.
     * Nothing happens while the core is null.
     */
    private class NetworkChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.primo.mobile.android.app.onNetworkStateChangedCall")) {

                boolean isConnected = intent.getBooleanExtra("com.primo.mobile.android.app.networkState",true);

                logInfo("ConnectionChangedInfo", "INTERNET onNetworkStateChange " + isConnected);

                NetworkInfo ni = NetworkUtils.getActiveNetworkInfo();

                if (core != null) {
                    onConnectivityChanged(ni);
                } else {
                    logInfo("ConnectionChangedInfo", "mLc is NULL");
                }
            }
        }
    }
}
