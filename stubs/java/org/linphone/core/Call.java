// Stand-in for liblinphone 4.x (org.linphone.core), which no registry serves: an in-process SIP core, no SIP on the wire.
package org.linphone.core;

/**
 * One call placed by the core. It goes OutgoingInit, OutgoingProgress; {@link #accept()} (the far
 * end answering) makes it Connected and StreamsRunning; {@link #terminate()} ends it (End, then
 * Released on a later iterate). A call that cannot be set up goes Error, then Released. Every state
 * change reaches the core's listeners from {@link Core#iterate()}.
 */
public class Call {

    public enum State {
        OutgoingInit, OutgoingProgress, Connected, StreamsRunning, UpdatedByRemote, Error, End, Released
    }

    private final Core core;
    private final Address remoteAddress;
    private final CallLog callLog;
    private volatile State state;
    private CallParams localParams;
    private CallParams currentParams;
    private CallParams remoteParams;
    private volatile ErrorInfo errorInfo = new ErrorInfo(Reason.None, 0, null);
    private volatile boolean cameraEnabled = true;

    Call(Core core, Address remoteAddress, CallParams params, CallLog callLog) {
        this.core = core;
        this.remoteAddress = remoteAddress;
        this.localParams = params.copy();
        this.currentParams = params.copy();
        this.callLog = callLog;
    }

    synchronized void changeState(State newState, String message) {
        state = newState;
        core.notifyCallState(this, newState, message);
    }

    synchronized void fail(Reason reason, int code, String phrase) {
        errorInfo = new ErrorInfo(reason, code, phrase);
        callLog.markEnded("Failed");
        changeState(State.Error, phrase);
        core.release(this);
    }

    boolean isEnded() {
        State s = state;
        return s == State.End || s == State.Error || s == State.Released;
    }

    boolean isStreaming() {
        return state == State.StreamsRunning;
    }

    /** The far end answers: the call connects with the first enabled audio codec. */
    public synchronized void accept() {
        if (state != State.OutgoingInit && state != State.OutgoingProgress) {
            return;
        }
        PayloadType codec = core.firstEnabledAudioPayloadType();
        if (codec == null) {
            fail(Reason.NotAcceptable, 488, "Not Acceptable Here");
            return;
        }
        currentParams = localParams.copy();
        currentParams.setUsedAudioPayloadType(codec);
        remoteParams = localParams.copy();
        remoteParams.setUsedAudioPayloadType(codec);
        callLog.markConnected();
        changeState(State.Connected, "Connected");
        changeState(State.StreamsRunning, "Streams running");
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
        update(params);
    }

    /** Hangs up (or cancels a call not yet answered): End now, Released on a later iterate. */
    public synchronized void terminate() {
        if (isEnded()) {
            return;
        }
        boolean answered = state == State.Connected || state == State.StreamsRunning || state == State.UpdatedByRemote;
        errorInfo = new ErrorInfo(Reason.None, 0, null);
        callLog.markEnded(answered ? "Success" : "Aborted");
        changeState(State.End, "Call terminated");
        core.release(this);
    }

    public CallLog getCallLog() {
        return callLog;
    }

    public ErrorInfo getErrorInfo() {
        return errorInfo;
    }

    @Override
    public String toString() {
        return "Call[" + callLog.getCallId() + " to " + remoteAddress + ", " + state + "]";
    }
}
