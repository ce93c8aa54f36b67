// Stand-in for liblinphone 4.x (org.linphone.core), which no registry serves: an in-process SIP core, no SIP on the wire.
package org.linphone.core;

import android.media.audiofx.AcousticEchoCanceler;

import org.linphone.mediastream.video.capture.hwconf.AndroidCameraConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The in-process SIP core. Work is queued and done by {@link #iterate()}, which also calls the
 * listeners, so they run on the thread that iterates (as with the real engine). Nothing goes on
 * the wire: registrations, calls and messages go through the in-process {@link SipGateway}, which
 * carries a call between two Cores of this process registered under their SIP identities.
 */
public class Core {

    /**
     * Empty here; liblinphone defines InProgress, Delivered and NotDelivered for log collection
     * uploads.
     */
    public enum LogCollectionUploadState {
    }

    private static final long STATS_INTERVAL_MS = 1000;

    private final List<CoreListener> listeners = new CopyOnWriteArrayList<>();
    private final Queue<Runnable> pending = new ConcurrentLinkedQueue<>();
    private final List<Call> calls = new CopyOnWriteArrayList<>();
    private final List<ProxyConfig> proxyConfigs = new CopyOnWriteArrayList<>();
    private final List<CallLog> callLogs = new CopyOnWriteArrayList<>();
    private final Map<String, ChatRoom> chatRooms = new HashMap<>();
    private final PayloadType[] audioPayloadTypes = {
            new PayloadType("opus", 48000, "Opus", true),
            new PayloadType("speex", 16000, "Speex", true),
            new PayloadType("PCMU", 8000, "G.711 u-law", true),
            new PayloadType("PCMA", 8000, "G.711 A-law", true),
            new PayloadType("GSM", 8000, "GSM full rate", false),
            new PayloadType("G722", 8000, "G.722 wideband", false),
            new PayloadType("G729", 8000, "G.729 annex A", false)};
    private final PayloadType[] videoPayloadTypes = {
            new PayloadType("VP8", 90000, "VP8 video", true),
            new PayloadType("H264", 90000, "H.264 video", false)};

    private final String configPath;
    private final String factoryConfigPath;
    private final Object context;

    private volatile GlobalState globalState = GlobalState.Off;
    private volatile Call currentCall;
    private volatile ProxyConfig defaultProxyConfig;
    private volatile boolean networkReachable = true;
    private volatile boolean foreground;
    private volatile boolean micEnabled = true;
    private volatile int maxCalls = 5;
    private volatile long lastStatsAt;
    private volatile char dtmfPlaying;
    private volatile long dtmfUntil;
    private volatile boolean echoCancellation = true;
    private volatile boolean echoLimiter;
    private volatile Transports transports = new Transports(5060, 5060, 0);
    private volatile MediaEncryption mediaEncryption = MediaEncryption.None;
    private volatile boolean ipv6;
    private volatile float playbackGainDb;
    private volatile String ring;
    private volatile String rootCa;
    private volatile String playFile;
    private volatile boolean chatEnabled = true;
    private volatile String userAgent;
    private volatile boolean videoDisplay;
    private volatile boolean videoPreview;
    private volatile boolean videoCapture;
    private volatile boolean videoSourceReuse;
    private volatile boolean videoAdaptiveJittcomp;
    private volatile boolean selfView = true;
    private volatile VideoDefinition preferredVideoDefinition;
    private volatile String videoDevice;
    private volatile VideoActivationPolicy videoActivationPolicy = new VideoActivationPolicy();
    private volatile int deviceRotation;
    private volatile boolean usePreviewWindow;
    private volatile Object nativePreviewWindowId;
    private volatile Object nativeVideoWindowId;
    private volatile String[] dnsServers;

    Core(String configPath, String factoryConfigPath, Object context) {
        this.configPath = configPath;
        this.factoryConfigPath = factoryConfigPath;
        this.context = context;
        String[] devices = getVideoDevicesList();
        videoDevice = devices.length > 0 ? devices[0] : null;
    }

    // ---- the event loop

    void post(Runnable work) {
        pending.add(work);
    }

    /** Runs the work queued so far (work it queues runs on the next iterate) and reports media stats. */
    public void iterate() {
        for (int n = pending.size(); n > 0; n--) {
            Runnable work = pending.poll();
            if (work == null) {
                break;
            }
            work.run();
        }
        SipGateway.tick();
        if (dtmfPlaying != 0 && System.currentTimeMillis() >= dtmfUntil) {
            dtmfPlaying = 0;
        }
        Call call = currentCall;
        long now = System.currentTimeMillis();
        if (call != null && call.isStreaming() && now - lastStatsAt >= STATS_INTERVAL_MS) {
            lastStatsAt = now;
            CallStats stats = new CallStats(StreamType.Audio, 0f, 0f, 0f, 0f, 0f, 0f, 0L);
            for (CoreListener l : listeners) {
                l.onCallStatsUpdated(this, call, stats);
            }
        }
    }

    void notifyCallState(final Call call, final Call.State state, final String message) {
        post(new Runnable() {
            @Override
            public void run() {
                for (CoreListener l : listeners) {
                    l.onCallStateChanged(Core.this, call, state, message);
                }
            }
        });
    }

    void notifyRegistration(final ProxyConfig config, final RegistrationState state, final String message) {
        post(new Runnable() {
            @Override
            public void run() {
                for (CoreListener l : listeners) {
                    l.onRegistrationStateChanged(Core.this, config, state, message);
                }
            }
        });
    }

    private void notifyGlobalState(final GlobalState state, final String message) {
        globalState = state;
        post(new Runnable() {
            @Override
            public void run() {
                for (CoreListener l : listeners) {
                    l.onGlobalStateChanged(Core.this, state, message);
                }
            }
        });
    }

    /** An ended call is released on a later iterate: it leaves the core and its log is kept. */
    void release(final Call call) {
        if (currentCall == call) {
            currentCall = null;
            for (Call other : calls) {
                if (other != call && other.isAnswered()) {
                    currentCall = other;
                }
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                calls.remove(call);
                callLogs.add(call.getCallLog());
                call.changeState(Call.State.Released, "Call released");
                post(new Runnable() {
                    @Override
                    public void run() {
                        for (CoreListener l : listeners) {
                            l.onCallLogUpdated(Core.this, call.getCallLog());
                        }
                    }
                });
            }
        });
    }

    /** The first audio codec enabled here and in the other core. */
    PayloadType commonAudioCodec(Core other) {
        for (PayloadType pt : audioPayloadTypes) {
            if (pt.enabled() && other.enabledAudioCodecs().toUpperCase().contains(pt.getMimeType().toUpperCase())) {
                return pt;
            }
        }
        return null;
    }

    /** The enabled audio codecs, comma separated ("OPUS,PCMU,PCMA"). */
    String enabledAudioCodecs() {
        StringBuilder sb = new StringBuilder();
        for (PayloadType pt : audioPayloadTypes) {
            if (pt.enabled()) {
                sb.append(sb.length() > 0 ? "," : "").append(pt.getMimeType().toUpperCase());
            }
        }
        return sb.toString();
    }

    Address identityAddress() {
        ProxyConfig config = defaultProxyConfig;
        Address identity = config == null ? null : config.getIdentityAddress();
        return identity != null ? identity : Address.parse("sip:anonymous@anonymous.invalid");
    }

    String identityUser() {
        return identityAddress().getUsername();
    }

    void setCurrentCall(Call call) {
        currentCall = call;
    }

    /** A call that the gateway rings here: IncomingReceived on a later iterate. */
    Call createIncomingCall(Address from, CallParams params) {
        CallLog log = new CallLog(UUID.randomUUID().toString(), from.asStringUriOnly(),
                identityAddress().asStringUriOnly(), Call.Dir.Incoming);
        final Call call = new Call(this, Call.Dir.Incoming, from.copy(), params, log);
        calls.add(call);
        post(new Runnable() {
            @Override
            public void run() {
                for (CoreListener l : listeners) {
                    l.onCallCreated(Core.this, call);
                }
            }
        });
        call.changeState(Call.State.IncomingReceived, "Incoming call");
        return call;
    }

    void dtmfReceived(final Call call, final char dtmf) {
        post(new Runnable() {
            @Override
            public void run() {
                for (CoreListener l : listeners) {
                    l.onDtmfReceived(Core.this, call, dtmf);
                }
            }
        });
    }

    // ---- listeners and life cycle

    public void addListener(CoreListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(CoreListener listener) {
        listeners.remove(listener);
    }

    public void start() {
        if (globalState == GlobalState.On) {
            return;
        }
        notifyGlobalState(GlobalState.Startup, "Starting up");
        notifyGlobalState(GlobalState.On, "Ready");
        for (ProxyConfig config : proxyConfigs) {
            register(config);
        }
    }

    public void stop() {
        if (globalState == GlobalState.Off) {
            return;
        }
        terminateAllCalls();
        clearProxyConfig();
        notifyGlobalState(GlobalState.Off, "Off");
    }

    public void enterForeground() {
        foreground = true;
    }

    public void enterBackground() {
        foreground = false;
    }

    // ---- settings kept as state

    public void enableIpv6(boolean enable) {
        // Only stored and never read here; liblinphone uses it to allow IPv6 for signalling and
        // media.
        ipv6 = enable;
    }

    public void setPlaybackGainDb(float gain) {
        // Only stored; liblinphone applies this gain to the audio it plays out, while this core
        // plays no audio.
        playbackGainDb = gain;
    }

    public void setRing(String path) {
        // Only stored; liblinphone plays this file as the ringtone of incoming calls, while
        // nothing rings here.
        ring = path;
    }

    public void setRootCa(String path) {
        // Only stored; liblinphone verifies TLS server certificates against this file, while no
        // TLS connection is made here.
        rootCa = path;
    }

    public void setPlayFile(String path) {
        // Only stored; liblinphone plays this file to a peer put on hold.
        playFile = path;
    }

    public void enableChat() {
        chatEnabled = true;
    }

    public void setUserAgent(String name, String version) {
        // Only stored; liblinphone sends this name and version in the User-Agent header of its SIP
        // requests.
        userAgent = (version == null || version.isEmpty()) ? name : name + "/" + version;
    }

    public Transports getTransports() {
        Transports t = transports;
        return new Transports(t.tcpPort, t.udpPort, t.tlsPort);
    }

    public void setTransports(Transports t) {
        transports = new Transports(t.tcpPort, t.udpPort, t.tlsPort);
    }

    public void setMediaEncryption(MediaEncryption encryption) {
        mediaEncryption = encryption;
    }

    public void enableEchoCancellation(boolean enable) {
        // The echo canceller and limiter flags change no audio here, while liblinphone applies
        // them to the call's audio.
        echoCancellation = enable;
    }

    public void enableEchoLimiter(boolean enable) {
        echoLimiter = enable;
    }

    /** Whether the platform offers its own acoustic echo canceller. */
    public boolean hasBuiltinEchoCanceller() {
        try {
            return AcousticEchoCanceler.isAvailable();
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    /**
     * Does nothing here, as no AuthInfo is ever stored; liblinphone removes all stored
     * authentication info.
     */
    public void clearAllAuthInfo() {
    }

    public void clearCallLogs() {
        callLogs.clear();
    }

    public boolean videoSupported() {
        // Always true here; liblinphone reports whether it was built with video support.
        return true;
    }

    public void enableVideoDisplay(boolean enable) {
        videoDisplay = enable;
    }

    public void enableVideoPreview(boolean enable) {
        videoPreview = enable;
    }

    public void enableVideoCapture(boolean enable) {
        videoCapture = enable;
    }

    public void enableVideoSourceReuse(boolean enable) {
        videoSourceReuse = enable;
    }

    public void enableVideoAdaptiveJittcomp(boolean enable) {
        videoAdaptiveJittcomp = enable;
    }

    public void enableSelfView(boolean enable) {
        selfView = enable;
    }

    public void setPreferredVideoDefinition(VideoDefinition definition) {
        preferredVideoDefinition = definition;
    }

    /** One entry per camera of the device, then the static picture source. */
    public String[] getVideoDevicesList() {
        List<String> devices = new ArrayList<>();
        AndroidCameraConfiguration.AndroidCamera[] cameras = AndroidCameraConfiguration.retrieveCameras();
        for (AndroidCameraConfiguration.AndroidCamera camera : cameras) {
            devices.add("Android" + camera.id + (camera.frontFacing ? " FRONT" : " BACK"));
        }
        devices.add("StaticImage: Static picture");
        return devices.toArray(new String[0]);
    }

    public String getVideoDevice() {
        return videoDevice;
    }

    public void setVideoDevice(String device) {
        videoDevice = device;
    }

    public void setVideoActivationPolicy(VideoActivationPolicy policy) {
        videoActivationPolicy = policy;
    }

    public void setDeviceRotation(int rotation) {
        // Only stored; liblinphone rotates the captured video by this angle.
        deviceRotation = rotation;
    }

    public void usePreviewWindow(boolean use) {
        usePreviewWindow = use;
    }

    public void setNativePreviewWindowId(Object id) {
        // Only stored, as no video is drawn here; liblinphone renders the local preview into this
        // window.
        nativePreviewWindowId = id;
    }

    public void setNativeVideoWindowId(Object id) {
        // Only stored; liblinphone renders the remote video into this window.
        nativeVideoWindowId = id;
    }

    public void enableMic(boolean enable) {
        // Only a flag here; muting in liblinphone silences the audio sent in calls.
        micEnabled = enable;
    }

    public boolean micEnabled() {
        return micEnabled;
    }

    public boolean hasCrappyOpengl() {
        // Always false here; liblinphone reports whether the device's OpenGL is known to
        // misbehave.
        return false;
    }

    public void setDnsServers(String[] servers) {
        // Copied and stored only; liblinphone resolves SIP names through these servers instead of
        // the system's.
        dnsServers = servers == null ? null : servers.clone();
    }

    // ---- network and registration

    public void setNetworkReachable(final boolean reachable) {
        if (networkReachable == reachable) {
            return;
        }
        networkReachable = reachable;
        post(new Runnable() {
            @Override
            public void run() {
                for (CoreListener l : listeners) {
                    l.onNetworkReachable(Core.this, reachable);
                }
            }
        });
        for (ProxyConfig config : proxyConfigs) {
            if (reachable) {
                register(config);
            } else if (config.getState() != RegistrationState.None) {
                config.changeState(RegistrationState.None, "Network unreachable");
            }
        }
    }

    public boolean isNetworkReachable() {
        return networkReachable;
    }

    /** Registers a config once the core runs and the network is up: Progress now, Ok on a later iterate. */
    private void register(final ProxyConfig config) {
        if (globalState != GlobalState.On || !networkReachable) {
            return;
        }
        if (!config.isComplete()) {
            config.changeState(RegistrationState.Failed, "Bad proxy configuration");
            return;
        }
        config.changeState(RegistrationState.Progress, "Refreshing registration");
        post(new Runnable() {
            @Override
            public void run() {
                if (proxyConfigs.contains(config) && networkReachable
                        && config.getState() == RegistrationState.Progress) {
                    config.changeState(RegistrationState.Ok, "Registration successful");
                }
            }
        });
    }

    public ProxyConfig createProxyConfig() {
        return new ProxyConfig(this);
    }

    public int addProxyConfig(ProxyConfig config) {
        if (!config.isComplete()) {
            return -1;
        }
        if (!proxyConfigs.contains(config)) {
            proxyConfigs.add(config);
            register(config);
        }
        return 0;
    }

    public void setDefaultProxyConfig(ProxyConfig config) {
        defaultProxyConfig = config;
    }

    public ProxyConfig getDefaultProxyConfig() {
        return defaultProxyConfig;
    }

    public void removeProxyConfig(ProxyConfig config) {
        if (proxyConfigs.remove(config)) {
            if (config.getState() != RegistrationState.None) {
                config.changeState(RegistrationState.Cleared, "Unregistration done");
            }
        }
        if (defaultProxyConfig == config) {
            defaultProxyConfig = null;
        }
    }

    public void clearProxyConfig() {
        for (ProxyConfig config : proxyConfigs) {
            removeProxyConfig(config);
        }
        defaultProxyConfig = null;
    }

    // ---- calls

    /**
     * Turns what the user typed into a SIP address: "sip:" URIs as they are, "user@host" with the
     * scheme added, a bare name or number at the default proxy's domain (null without one).
     */
    public Address interpretUrl(String url) {
        if (url == null) {
            return null;
        }
        String s = url.trim();
        if (s.startsWith("sip:") || s.startsWith("sips:") || s.indexOf('<') >= 0) {
            return Address.parse(s);
        }
        if (s.indexOf('@') >= 0) {
            return Address.parse("sip:" + s);
        }
        ProxyConfig config = defaultProxyConfig;
        String domain = config == null ? null : config.getDomain();
        if (domain == null || s.isEmpty()) {
            return null;
        }
        return Address.parse("sip:" + s + "@" + domain);
    }

    /** The current call's parameters, or new ones (video as the activation policy initiates it). */
    public CallParams createCallParams(Call call) {
        if (call != null) {
            return call.getCurrentParams();
        }
        CallParams params = new CallParams(mediaEncryption);
        params.enableVideo(videoActivationPolicy.automaticallyInitiate && videoCapture && videoDisplay);
        return params;
    }

    /**
     * Places a call: null when the maximum number of calls is reached. Without network the call
     * fails (Error, 503) on a later iterate; otherwise the gateway routes it.
     */
    public Call inviteAddressWithParams(Address address, CallParams params) {
        if (address == null || calls.size() >= maxCalls) {
            return null;
        }
        CallLog log = new CallLog(UUID.randomUUID().toString(), identityAddress().asStringUriOnly(),
                address.asStringUriOnly(), Call.Dir.Outgoing);
        final Call call = new Call(this, Call.Dir.Outgoing, address.copy(), params != null ? params : createCallParams(null), log);
        calls.add(call);
        currentCall = call;
        lastStatsAt = 0;
        post(new Runnable() {
            @Override
            public void run() {
                for (CoreListener l : listeners) {
                    l.onCallCreated(Core.this, call);
                }
            }
        });
        call.changeState(Call.State.OutgoingInit, "Starting outgoing call");
        post(new Runnable() {
            @Override
            public void run() {
                if (call.isEnded()) {
                    return;
                }
                if (!networkReachable) {
                    call.fail(Reason.IOError, 503, "Service Unavailable");
                } else {
                    call.changeState(Call.State.OutgoingProgress, "Outgoing call in progress");
                    SipGateway.route(Core.this, call);
                }
            }
        });
        return call;
    }

    public boolean inCall() {
        return currentCall != null;
    }

    public Call getCurrentCall() {
        return currentCall;
    }

    public Call[] getCalls() {
        return calls.toArray(new Call[0]);
    }

    public int getCallsNb() {
        return calls.size();
    }

    public void terminateAllCalls() {
        for (Call call : calls) {
            call.terminate();
        }
    }

    public int getMaxCalls() {
        return maxCalls;
    }

    public void setMaxCalls(int max) {
        maxCalls = max;
    }

    public PayloadType[] getAudioPayloadTypes() {
        return audioPayloadTypes.clone();
    }

    public PayloadType[] getVideoPayloadTypes() {
        return videoPayloadTypes.clone();
    }

    /** Plays a DTMF tone locally for the given time; the tone is kept as the core's state. */
    public void playDtmf(char dtmf, int durationMs) {
        dtmfPlaying = dtmf;
        dtmfUntil = System.currentTimeMillis() + Math.max(durationMs, 0);
    }

    public void stopDtmf() {
        dtmfPlaying = 0;
    }

    // ---- chat

    public ChatRoom getChatRoom(Address address) {
        if (address == null) {
            return null;
        }
        final ChatRoom room;
        synchronized (chatRooms) {
            String key = address.asStringUriOnly();
            ChatRoom existing = chatRooms.get(key);
            if (existing != null) {
                return existing;
            }
            room = new ChatRoom(this, address.copy());
            chatRooms.put(key, room);
        }
        post(new Runnable() {
            @Override
            public void run() {
                for (CoreListener l : listeners) {
                    l.onChatRoomStateChanged(Core.this, room, ChatRoom.State.Created);
                }
            }
        });
        return room;
    }

    // ---- echo canceller calibration

    /**
     * Calibration plays tones and listens for their echo. The in-process core has no sound card,
     * so no echo can be measured and calibration reports Failed.
     */
    public void startEchoCancellerCalibration() {
        post(new Runnable() {
            @Override
            public void run() {
                for (CoreListener l : listeners) {
                    l.onEcCalibrationAudioInit(Core.this);
                }
                post(new Runnable() {
                    @Override
                    public void run() {
                        for (CoreListener l : listeners) {
                            l.onEcCalibrationResult(Core.this, EcCalibratorStatus.Failed, -1);
                        }
                        for (CoreListener l : listeners) {
                            l.onEcCalibrationAudioUninit(Core.this);
                        }
                    }
                });
            }
        });
    }

    public boolean isEchoCancellerCalibrationRequired() {
        return !hasBuiltinEchoCanceller();
    }
}
