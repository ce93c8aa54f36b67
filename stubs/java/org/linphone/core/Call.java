// Stand-in for liblinphone 4.x (org.linphone.core), which no registry serves: an in-process SIP core, no SIP on the wire.
package org.linphone.core;

/**
 * One leg of a call. An outgoing leg goes OutgoingInit, OutgoingProgress, then the in-process
 * gateway ({@link SipGateway}) rings the callee (OutgoingRinging) or fails it (Error). An incoming
 * leg starts IncomingReceived; {@link #accept()} connects both legs (Connected, StreamsRunning),
 * {@link #decline(Reason)} refuses it. {@link #terminate()} ends a leg and the gateway ends its
 * peer (End, then Released on a later iterate). Every state change reaches the core's listeners
 * from {@link Core#iterate()}.
 */
public class Call {

    /**
     * Fewer states than liblinphone, which also has Idle, Pausing, Paused, Resuming,
     * PausedByRemote, Updating, Referred and the early-media states; no code here ever enters
     * those.
     */
    public enum State {
        IncomingReceived, OutgoingInit, OutgoingProgress, OutgoingRinging, Connected, StreamsRunning,
        UpdatedByRemote, Error, End, Released
    }

    public enum Dir {
        Outgoing, Incoming
    }

    private final Core core;
    private final Dir dir;
    private final Address remoteAddress;
    private final CallLog callLog;
    private volatile State state;
    private CallParams localParams;
    private CallParams currentParams;
    private CallParams remoteParams;
    private volatile ErrorInfo errorInfo = new ErrorInfo(Reason.None, 0, null);
    private volatile boolean cameraEnabled = true;

    Call(Core core, Dir dir, Address remoteAddress, CallParams params, CallLog callLog) {
        this.core = core;
        this.dir = dir;
        this.remoteAddress = remoteAddress;
        this.localParams = params.copy();
        this.currentParams = params.copy();
        this.callLog = callLog;
    }

    Core getCore() {
        return core;
    }

    /** The parameters the leg was placed with (its custom headers included). */
    synchronized CallParams getParams() {
        return localParams.copy();
    }

    synchronized void changeState(State newState, String message) {
        if (state == State.Released || (isEnded() && newState != State.Released)) {
            return;
        }
        state = newState;
        core.notifyCallState(this, newState, message);
    }

    synchronized State getStateNow() {
        return state;
    }

    /** The call cannot go on: Error with the reason and SIP code, then Released. */
    synchronized void fail(Reason reason, int code, String phrase) {
        if (isEnded()) {
            return;
        }
        errorInfo = new ErrorInfo(reason, code, phrase);
        callLog.markEnded(reason == Reason.Declined ? "Declined" : "Failed");
        changeState(State.Error, phrase);
        core.release(this);
    }

    /** The peer hung up (BYE or CANCEL): End, then Released. */
    synchronized void endByRemote(String status) {
        if (isEnded()) {
            return;
        }
        errorInfo = new ErrorInfo(Reason.None, 0, null);
        callLog.markEnded(status);
        changeState(State.End, "Call ended by remote");
        core.release(this);
    }

    /** Both legs agreed on the codec: Connected, then StreamsRunning. */
    synchronized void connect(PayloadType codec) {
        if (isEnded()) {
            return;
        }
        currentParams = localParams.copy();
        currentParams.setUsedAudioPayloadType(codec);
        remoteParams = localParams.copy();
        remoteParams.setUsedAudioPayloadType(codec);
        callLog.markConnected();
        changeState(State.Connected, "Connected");
        changeState(State.StreamsRunning, "Streams running");
        core.setCurrentCall(this);
    }

    boolean isEnded() {
        State s = state;
        return s == State.End || s == State.Error || s == State.Released;
    }

    boolean isStreaming() {
        return state == State.StreamsRunning;
    }

    boolean isAnswered() {
        State s = state;
        return s == State.Connected || s == State.StreamsRunning || s == State.UpdatedByRemote;
    }

    public State getState() {
        return state;
    }

    public Dir getDir() {
        return dir;
    }

    public Address getRemoteAddress() {
        return remoteAddress;
    }

    /** Answers an incoming call: both legs connect. */
    public void accept() {
        if (dir == Dir.Incoming && getStateNow() == State.IncomingReceived) {
            SipGateway.answer(this);
        }
    }

    /** Refuses an incoming call: the caller gets 603 (Declined) or 486 (Busy). */
    public void decline(Reason reason) {
        if (dir == Dir.Incoming && getStateNow() == State.IncomingReceived) {
            // Every reason but Busy becomes Declined here, so the caller only ever sees 603 or
            // 486, while liblinphone answers with the SIP code mapped from the reason given.
            SipGateway.decline(this, reason == Reason.Busy ? Reason.Busy : Reason.Declined);
        }
    }

    /** Sends a DTMF digit in the call's media: the peer's core reports it (onDtmfReceived). */
    public void sendDtmf(char dtmf) {
        if (isStreaming()) {
            SipGateway.dtmf(this, dtmf);
        }
    }

    public synchronized CallParams getCurrentParams() {
        return currentParams.copy();
    }

    public synchronized CallParams getRemoteParams() {
        return remoteParams == null ? null : remoteParams.copy();
    }

    public boolean cameraEnabled() {
        return cameraEnabled;
    }

    public void enableCamera(boolean enabled) {
        this.cameraEnabled = enabled;
    }

    /** Re-offers the call with new parameters (null keeps the current ones); the far end takes them. */
    public synchronized void update(CallParams params) {
        // Nothing is sent and no Updating state is reported here; the new parameters apply at
        // once, while liblinphone sends a re-INVITE and goes through Updating back to
        // StreamsRunning.
        if (isEnded()) {
            return;
        }
        if (params != null) {
            localParams = params.copy();
        }
        PayloadType codec = currentParams.getUsedAudioPayloadType();
        currentParams = localParams.copy();
        currentParams.setUsedAudioPayloadType(codec);
        if (remoteParams != null) {
            remoteParams = localParams.copy();
            remoteParams.setUsedAudioPayloadType(codec);
        }
    }

    public void acceptUpdate(CallParams params) {
        // Applies the parameters in any state here, while liblinphone accepts an update only while
        // the call is UpdatedByRemote.
        update(params);
    }

    /**
     * Hangs up, cancels an outgoing call not yet answered, or refuses an incoming one (603): End
     * now, Released on a later iterate; the gateway ends the peer leg.
     */
    public void terminate() {
        synchronized (this) {
            if (isEnded()) {
                return;
            }
            errorInfo = new ErrorInfo(Reason.None, 0, null);
            callLog.markEnded(isAnswered() ? "Success" : dir == Dir.Incoming ? "Declined" : "Aborted");
            changeState(State.End, "Call terminated");
            core.release(this);
        }
        SipGateway.hangUp(this);
    }

    public CallLog getCallLog() {
        return callLog;
    }

    public ErrorInfo getErrorInfo() {
        return errorInfo;
    }

    @Override
    public String toString() {
        return "Call[" + callLog.getCallId() + " " + dir + " " + remoteAddress + ", " + state + "]";
    }
}
