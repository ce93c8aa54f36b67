/*
 * Implements the call engine on a Linphone manager and reacts to its SIP callbacks. Most commands
 * are posted to the Linphone handler thread, so they run later and in order. State such as the
 * remote address, direction, origin and retry flags lives in this single engine and is shared
 * between those posted tasks and the callback methods. Callers set direction and origin, cache the
 * address through requestAddress, and then call startCall or answerCall, which read those cached
 * values. onCallStateChanged2 drives the call from there: it opens a CallSession in CallTracker
 * when the call starts progressing and marks it active on connect. On end or error it retries once
 * after a 403 or 503, then broadcasts the status and closes the session through CallTracker.
 */
package com.ba.mobile.android.primo.account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.SurfaceView;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.ThreadManager;
import com.ba.mobile.android.primo.api.pps.messages.ResponseMessage;
import com.ba.mobile.android.primo.callback.SuccessErrorCallback;
import com.ba.mobile.android.primo.call.CallSession;
import com.ba.mobile.android.primo.contacts.ContactCache;
import com.ba.mobile.android.primo.prefs.UserPreferences;
import com.ba.mobile.android.primo.util2.NetworkUtils;
import com.ba.mobile.android.primo.voip.LinphoneManager;
import com.ba.mobile.android.primo.voip.SipListener;
import com.crashlytics.android.Crashlytics;
import com.primo.mobile.android.app.R;

import org.linphone.core.Call;
import org.linphone.core.ChatMessage;
import org.linphone.core.Core;
import org.linphone.core.CoreListener;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.EcCalibratorStatus;
import org.linphone.core.Reason;

public class LinphoneCallEngine extends CallEngine implements SipListener.SipErrorListener {

    private static final String TAG = "h";
    /**
     * Registered when a call starts progressing and unregistered on Connected, End/Error or
     * Released; null whenever no receiver is registered.
     */
    private CallNetworkReceiver networkReceiver;
    /**
     * Written by requestAddress on the handler thread and read by startCall, answerCall and the
     * state callbacks. It is also the sipId given to CallTracker.endCall, which skips session
     * reporting when it is null.
     */
    private String remoteAddress = null;
    private boolean incoming = false;
    /**
     * Allows one redial after a 403: set on a successful SIP info refresh, cleared when the
     * refresh fails or when the call ends through the normal branch.
     */
    private boolean retryAfterAuth = false;
    /**
     * Same one-retry guard as retryAfterAuth, for chat messages rejected with 403.
     */
    private boolean chatRetry = false;
    private String initiatedFrom = null;
    /**
     * True between the first 503 redial and the next 503; sendEscBroadcast also clears it.
     */
    private boolean retry503 = false;
    // set when the network is lost during a call
    private boolean callNetworkInterrupted = false;

    private LinphoneCallEngine() {
        super();
    }

    public static synchronized CallEngine getInstance() {
        if (instance == null) {
            instance = new LinphoneCallEngine();
        }
        return instance;
    }

    /**
     * Hands this engine, which implements SipListener.SipErrorListener, to the manager accessor on
     * every use.
     */
    private LinphoneManager getLinphoneManager() {
        return LinphoneManager.getInstance(this);
    }

    /**
     * Only nulls the shared field; CallEngine.reset calls it after shutdown.
     */
    public static void clearInstance(){
        instance = null;
    }

    @Override
    public void shutdown() {
        // With no manager created, shutdown does nothing instead of going through the accessor.
        if (LinphoneManager.isCreated()) {
            getLinphoneManager().destroy();
        }
    }

    /**
     * Caches remote SIP address and notifies the callback with it
     *
     * @param address  remote address
     * @param callback notified with the cached address and whether the call is outgoing
     */
    public void requestAddress(final String address, final ActionCallback callback) {
        // The address is cached on the handler thread, so code that needs it, such as startCall,
        // should run after the callback fires.
        ThreadManager.getInstance().getLinphoneHandler().post(new Runnable() {
            @Override
            public void run() {
                // The return value is unused; only the accessor call itself matters here.
                getLinphoneManager();
                remoteAddress = address;
                // Reports outgoing as !incoming, so setIncoming must run before this task does;
                // for example, incoming false gives outgoing true.
                callback.onResult(remoteAddress, !incoming);
            }
        });
    }

    /**
     * Sets a flag indicating whether the call is incoming.
     *
     * @param isIncoming flag used to indicate whether call is incoming or outgoing
     */
    public void setIncoming(boolean isIncoming) {
        incoming = isIncoming;
    }

    /**
     * Sets where the call was initiated from
     *
     * @param initiatedFrom origin reported for outgoing calls
     */
    public void setInitiatedFrom(String initiatedFrom) {
        this.initiatedFrom = initiatedFrom;
    }

    /**
     * Sends the given response message, or the cached one when none is given, if the flag is set.
     *
     * @param isRejected  flag used to indicate whether the message is sent
     * @param responseMsg response message to send
     */
    public void sendResponse(boolean isRejected, final ResponseMessage responseMsg) {
        // Nothing is sent when isRejected is false. A null responseMsg falls back to the response
        // cached in CallTracker, which is null when none has been built.
        if (isRejected) {
            ThreadManager.getInstance().getLinphoneHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (responseMsg == null) {
                        getLinphoneManager().sendRejectMessage(CallTracker.getInstance().getResponse());
                    } else {
                        getLinphoneManager().sendRejectMessage(responseMsg);
                    }
                }
            });
        }
    }

    /**
     * Sends a busy message for an offer.
     *
     * @param host   the offer's host
     * @param pickup the offer's pickup
     */
    public void sendBusyMessage(final String host, String pickup) {
        ThreadManager.getInstance().getLinphoneHandler().post(new Runnable() {
            @Override
            public void run() {
                getLinphoneManager().sendBusyMessage(host, pickup);
            }
        });
    }

    /**
     * Tells the Linphone manager that the app entered the foreground
     */
    public void enterForeground() {
        ThreadManager.getInstance().getLinphoneHandler().post(new Runnable() {
            @Override
            public void run() {
                getLinphoneManager().enterForeground();
            }
        });
    }

    /**
     * Tells the Linphone manager that the app entered the background, if the manager exists
     */
    public void enterBackground() {
        ThreadManager.getInstance().getLinphoneHandler().post(new Runnable() {
            @Override
            public void run() {
                // Skipped while no manager exists.
                if (LinphoneManager.isCreated()) {
                    getLinphoneManager().enterBackground();
                }
            }
        });
    }

    /**
     * Terminates the currently ongoing call.
     *
     * @param status not used
     */
    public boolean hangUp(int status) {
        // Termination is only queued on the handler thread, so true means the request was posted,
        // not that the call has ended.
        disconnectEngine();
        logError("Call disconnect  disconnectCall", null);
        return true;
    }

    /**
     * Terminates the currently ongoing call.
     *
     * @param callStatus call status
     */
    public void disconnectPc(String callStatus, boolean isEBDisconnect) {
        // Both arguments are only written to the log; the disconnect itself is the same as in
        // hangUp.
        logError("Call disconnect  disconnectPC  sendEsc = " + isEBDisconnect, null);
        disconnectEngine();
    }

    /**
     * Calls terminate method on Linphone API for terminating audio or video call.
     */
    private void disconnectEngine() {
        ThreadManager.getInstance().getLinphoneHandler().post(new Runnable() {
            @Override
            public void run() {
                if (LinphoneManager.isCreated()) {
                    getLinphoneManager().terminateCall();
                }
            }
        });
    }

    /**
     * Sends a local broadcast with the given status and then hangs up. Clearing retry503 here
     * means any broadcast ends the 503 retry cycle. The status travels as text under the extra key
     * "486": for example, status 0 sends "0", and hangUp(-1) then queues the terminate.
     */
    private void sendEscBroadcast(int callStatus) {
        String numValue = String.valueOf(callStatus);
        retry503 = false;
        Intent retryIntent = new Intent().setAction("com.primo.mobile.android.app.onEscReceived");
        retryIntent.putExtra("486", numValue);

        LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).sendBroadcast(retryIntent);
        hangUp(-1);
    }

    /**
     * Answers the incoming call using the cached response message
     *
     * @return TRUE if the call has been answered successfully otherwise FALSE
     */
    public boolean answerCall(int callMode) {
        // Answers with the response cached in CallTracker rather than an argument. The call type
        // is stored first because the video flag passed to the pickup service is read back from
        // it.
        logDebug("answerCall");
        logDebug("answerCall  , network is reachable = " + getLinphoneManager().isNetworkReachable());
        try {
            setCallType(callMode);
            NetworkUtils.logNetworkState();

            String displayName = ContactCache.getInstance().getDisplayName(remoteAddress);

            // Video is requested only when callMode is 1.
            getLinphoneManager().callPickupService(CallTracker.getInstance().getResponse(),
                    getCallType() == 1);

            // Reached only if the pickup call did not throw. On an exception, the app status,
            // presence and notification are left unchanged and false is returned.
            activate();
            NotificationHelper.getInstance().notifyCallInProgress(remoteAddress, displayName);
            return true;
        } catch (Exception e) {
            logError("answerCall -Exception ", e);
            return false;
        }
    }

    /**
     * Starts an outgoing call to the cached remote address.
     *
     * @return TRUE if the call has been started successfully otherwise FALSE
     */
    public boolean startCall(int callModePhoneCall) {
        // Dials the remoteAddress cached by requestAddress with the contact's display name; a
        // callModePhoneCall of 1 requests video.
        logDebug("startCall");
        logDebug("startCall  , network is reachable = " + getLinphoneManager().isNetworkReachable());
        try {
            setCallType(callModePhoneCall);
            NetworkUtils.logNetworkState();
            String displayName = ContactCache.getInstance().getDisplayName(remoteAddress);
            getLinphoneManager().callSipAddress(remoteAddress, displayName, getCallType() == 1);
            // As in answerCall, activation and the in-progress notification happen only after
            // dialing returned without an exception.
            activate();
            NotificationHelper.getInstance().notifyCallInProgress(remoteAddress, displayName);
            return true;
        } catch (Exception e) {
            logError("startCall -Exception ", e);
            return false;
        }
    }

    /**
     * Gets Linphone API core sdk
     *
     * @return linphone core sdk
     */
    public Core getCore() {
        logDebug("Linphone manager is null = " + (getLinphoneManager() == null));
        return getLinphoneManager().getCore();
    }

    /**
     * Starts echo calibration when forced or when it is needed
     */
    @Override
    public void checkEchoCalibration(boolean force) {
        // Calibration runs when forced or when the manager reports that it is required; any
        // exception is only printed.
        try {
            logDebug("Echo calibration is needed = " + getLinphoneManager().isEchoCalibrationRequired());
            if (force || getLinphoneManager().isEchoCalibrationRequired()) {
                // This listener removes itself after its first result, so each calibration gets
                // one callback.
                getLinphoneManager().startEchoCalibration(new CoreListenerStub() {

                    @Override
                    public void onEcCalibrationResult(Core lc, EcCalibratorStatus status, int delay_ms) {
                        // The speakerphone is switched on for every result before the status is
                        // examined.
                        AudioController.getInstance().setSpeakerphone(true);

                        // DoneNoEcho disables echo cancellation and stores 0, while Done and
                        // Failed both enable it and store 1. Any other status changes neither, but
                        // the audio mode reset and the dialog broadcast below still run.
                        if (status == EcCalibratorStatus.DoneNoEcho) {
                            if (lc != null) {
                                lc.enableEchoCancellation(false);
                            }
                            UserPreferences.getInstance().setLinphoneEchoCalibration(0);
                            logDebug("Calibration  = DoneNoEcho,  Set audio mode on 'Normal'");
                        } else if (status == EcCalibratorStatus.Done) {
                            if (lc != null) {
                                lc.enableEchoCancellation(true);
                            }
                            UserPreferences.getInstance().setLinphoneEchoCalibration(1);

                            logDebug("Calibration  = Done,  Set audio mode on 'Normal'");
                        } else if (status == EcCalibratorStatus.Failed) {
                            if (lc != null) {
                                lc.enableEchoCancellation(true);
                            }
                            UserPreferences.getInstance().setLinphoneEchoCalibration(1);

                            logDebug("Calibration  = Failed,  Set audio mode on 'Normal'");
                        }

                        AudioController.getInstance().setAudioMode(AudioManager.MODE_NORMAL);
                        LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).sendBroadcast(new Intent("com.primo.mobile.android.app.onShowDialogMsg").putExtra("customTxt1",
                                PrimoApplication.getInstance().getApplicationContext().getString(R.string.echo_calibration_finished)));
                        getLinphoneManager().removeCoreListener(this);

                    }

                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends selected DTMF number to remote party
     *
     * @param key number selected e.g. 1, 5, 9, etc.
     */
    public void sendDtmf(String key) {
        // Only the first character is sent, so "12" sends '1'; an empty string throws
        // StringIndexOutOfBoundsException.
        getLinphoneManager().sendDtmf(key.charAt(0));
    }

    /**
     * Both SIP listener errors escalate with status 0, which also queues a hangup through
     * sendEscBroadcast.
     */
    @Override
    public void onSipError(Exception error) {
        logError("tryingNewOutgoingCallButCannotGetCallParameters", error);
        logError("Call disconnect  for tryingNewOutgoingCallButCannotGetCallParameters", error);
        sendEscBroadcast(0);
    }


    @Override
    public void onSipFailure(Exception error) {
        logError("tryingNewOutgoingCallButWrongDestinationAddress", error);
        logError("Call disconnect  for tryingNewOutgoingCallButWrongDestinationAddress", error);
        sendEscBroadcast(0);
    }

    @Override
    public void onCallStateChanged2(Call call, Call.State state, String msg) {
        // call.toString() here requires a non-null call.
        logDebug("onCallStateChanged call = " + call.toString() + " ,state = " + state.toString() + ", message = " + msg);
        // Stays null, so the analytics call type is "Video" for call type 1 and null for any other
        // type.
        String callType = null;
        if (state == Call.State.OutgoingProgress) {
            // For an incoming call with a cached pickup, the pickup replaces the Linphone call id,
            // so the session and the analytics use the offer's identifier.
            String callId = call.getCallLog().getCallId();
            if (incoming
                    && CallTracker.getInstance().getResponse() != null
                    && CallTracker.getInstance().getResponse().getPickup() != null) {
                callId = CallTracker.getInstance().getResponse().getPickup();
            }
            // Call type 2 is labelled "audioCall"; every other value, including the default 1, is
            // labelled "videoCall".
            CallSession callInfo = new CallSession(remoteAddress, incoming,
                    SystemClock.elapsedRealtime(), callId
                    , getCallType() == 2
                    ? "audioCall"
                    : "videoCall");

            // Connected and the end states rely on this session: CallTracker.setActive
            // dereferences it, and endCall reports only when it is set.
            CallTracker.getInstance().setCallInfo(callInfo);

            // Watches for network loss while the call is being set up; the flag it sets decides
            // the second-503 outcome below.
            networkReceiver = new CallNetworkReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.primo.mobile.android.app.onNetworkStateChangedCall");
            LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).registerReceiver(networkReceiver, filter);
            //Log Call Info
            AnalyticsTracker.getInstance().onToggle(incoming);
            if (incoming) {
                AnalyticsTracker.getInstance().trackIncomingCall(callId
                        , getCallType() == 1 ? "Video" : callType
                        , remoteAddress);
            } else {

                AnalyticsTracker.getInstance().trackMakeCall(callId
                        , getCallType() == 1 ? "Video" : callType
                        , initiatedFrom
                        , remoteAddress);
            }


        } else if (state == Call.State.Connected) {
            // Marking the session active makes CallTracker report the real duration instead of "0"
            // when the call ends.
            CallTracker.getInstance().setActive(true);
            // Audio mode 2 is used for audio calls (type 2) and 1 for any other type.
            AudioController.getInstance().init(getCallType() != 2 ? 1 : 2);
            LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).sendBroadcast(new Intent().setAction("com.primo.mobile.android.app.onAnswerReceived"));
            // After connect, network loss is no longer recorded through this receiver.
            if (networkReceiver != null) {
                LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).unregisterReceiver(networkReceiver);
                networkReceiver = null;
            }
        } else if (state == Call.State.End || state == Call.State.Error) {
            logDebug("terminate call...   state is " + state);
            // The status is reset and the error is logged, without a crash report, before any
            // retry is attempted.
            deactivate();
            reportCallError(call, false);
            // This is 0 when the call has no error info or its reason is Unknown, so such ends
            // take the normal branch.
            int errorCode = getErrorCode(call);
            // On the first 403 of a call, the SIP info is refreshed asynchronously and the same
            // call is redialed; the session in CallTracker stays open meanwhile. A second 403
            // finds retryAfterAuth true and takes the normal branch, so an outgoing call then
            // broadcasts 403 and ends.
            if (errorCode == 403 && !retryAfterAuth) {
                AccountManager2.getInstance().refreshSipInfo(new SuccessErrorCallback() {

                    @Override
                    public void onSuccess(boolean isOk) {
                        retryAfterAuth = true;
                        if (incoming) {
                            getLinphoneManager().callPickupService(CallTracker.getInstance().getResponse(), getCallType() == 1);
                        } else {

                            String displayName = ContactCache.getInstance().getDisplayName(remoteAddress);
                            getLinphoneManager().callSipAddress(remoteAddress, displayName, getCallType() == 1);
                        }
                    }

                    @Override
                    public void onError(String errorMsg) {
                        retryAfterAuth = false;
                        logError("Call disconnect refreshSipInfo on 403, message = " + errorMsg, null);
                        // Incoming calls always broadcast status 0; outgoing calls broadcast the
                        // error code.
                        sendEscBroadcast(incoming ? 0 : errorCode);
                        //when refreshSipInfo call fails, we end call
                        CallTracker.getInstance().endCall(remoteAddress, errorCode, getCallType() == 1 ? "Video" : null);

                    }
                });
            } else if (errorCode == 503) {
                // On the first 503, a crash report is sent, the proxy configuration is refreshed
                // and the call is redialed over the alternate route, without ending the session.
                if (!retry503) {
                    reportCallError(call, true);
                    retry503 = true;
                    getLinphoneManager().refreshProxyConfig();
                    if (incoming) {
                        getLinphoneManager().callAlternatePickup(CallTracker.getInstance().getResponse(), getCallType() == 1);
                    } else {
                        String displayName = ContactCache.getInstance().getDisplayName(remoteAddress);
                        getLinphoneManager().callAlternateAddress(remoteAddress, displayName, getCallType() == 1);
                    }
                } else {
                    // On a 503 with retry503 already set, an outgoing call broadcasts 666 when the
                    // manager sees no network or a loss was recorded during setup, and 503
                    // otherwise; incoming calls always get 0. In every case the session closes
                    // with error code 503.
                    retry503 = false;
                    reportCallError(call, true);
                    if (!getLinphoneManager().isNetworkReachable()) {
                        logError("Call disconnect for reason 503 , isNetworkReachable " + getLinphoneManager().isNetworkReachable(), null);
                        sendEscBroadcast(incoming ? 0 : 666);
                        reportCallFailure(call);
                    } else if (callNetworkInterrupted) {
                        logError("Call disconnect for reason 503 , callNetworkInterrupted " + callNetworkInterrupted, null);
                        sendEscBroadcast(incoming ? 0 : 666);
                        reportCallFailure(call);
                        // Cleared after use so the next call starts without the mark.
                        callNetworkInterrupted = false;
                    } else {
                        logError("Call disconnect for reason 503 ", null);
                        sendEscBroadcast(incoming ? 0 : errorCode);
                        reportCallLoss(call);
                    }
                    CallTracker.getInstance().endCall(remoteAddress, errorCode, getCallType() == 1 ? "Video" : null);

                }
            } else {
                // Any other end clears the 403 guard, so a later call may retry once again.
                retryAfterAuth = false;
                logError("Call disconnect normal " + describeCallError(call), null);
                sendEscBroadcast(incoming ? 0 : errorCode);
                CallTracker.getInstance().endCall(remoteAddress, errorCode, getCallType() == 1 ? "Video" : null);
            }

            // Runs after every End/Error branch, including the retry paths.
            if (networkReceiver != null) {
                LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).unregisterReceiver(networkReceiver);
                networkReceiver = null;
            }
        } else if (state == Call.State.Released) {
            callNetworkInterrupted = false;
            // Released ends the call only while a call is active. Otherwise it only
            // clears the interruption mark and the receiver. If End/Error already ran, endCall
            // finds no session and only settles the cached response.
            if(PrimoApplication.getInstance().isCallActive()) {

                logError("terminate call on Released message...state " + state, null);
                deactivate();
                logError("Call disconnect  for CallReleased", null);
                sendEscBroadcast(0);
                // Follows the same rules as in End/Error, so this is 0 when the reason is Unknown.
                int error = getErrorCode(call);
                CallTracker.getInstance().endCall(remoteAddress, error, getCallType() == 1 ? "Video" : null);
            }
            if (networkReceiver != null) {
                LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).unregisterReceiver(networkReceiver);
                networkReceiver = null;
            }
        }
    }

    /**
     * Builds the diagnostic line used by every log and crash report below from the call's error
     * info and the network state.
     */
    private String describeCallError(Call call) {
        return " error = " + call.getErrorInfo().getProtocolCode() +
                    " , phrase = " + call.getErrorInfo().getPhrase() +
                    " , reason = " + call.getErrorInfo().getReason() +
                    " " + NetworkUtils.getNetworkDebugInfo() +
                    ", VPN = " + NetworkUtils.isVpnConnected() +
                    ", Linphone network is reachable = " + getLinphoneManager().isNetworkReachable();
    }

    /**
     * Always logs the description, and sends a Crashlytics non-fatal only when report is true.
     * Exceptions are swallowed so reporting cannot interrupt the state handling; objects that are
     * not a Call are ignored.
     */
    private void reportCallError(Object object, boolean report) {
        try {
            if (object instanceof Call) {
                Call call = (Call) object;
                String infoBlurp = describeCallError(call);
                logError(infoBlurp, null);
                if (report) {
                    String localLogs = LogManager.getInstance().buildLogHeader(null);
                    Crashlytics.logException(new Throwable(infoBlurp + " - " + localLogs));
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Sends the crash report unconditionally; it is used when a second 503 follows lost network or
     * an interrupted setup.
     */
    private void reportCallFailure(Object object) {
        try {
            if (object instanceof Call) {
                Call call = (Call) object;
                String infoBlurp = describeCallError(call);
                logError(infoBlurp, null);
                String localLogs = LogManager.getInstance().buildLogHeader(null);
                Crashlytics.logException(new Throwable(infoBlurp + " - " + localLogs));
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Same reporting as reportCallFailure, used when a second 503 occurs with the network
     * reachable and no interruption recorded.
     */
    private void reportCallLoss(Object object) {
        try {
            if (object instanceof Call) {
                Call call = (Call) object;
                String infoBlurp = describeCallError(call);
                logError(infoBlurp, null);
                String localLogs = LogManager.getInstance().buildLogHeader(null);
                Crashlytics.logException(new Throwable(infoBlurp + " - " + localLogs));
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Calls yield a protocol code only when their reason is not Unknown, while chat messages yield
     * it whenever error info exists. Anything else, including null, gives 0.
     */
    private int getErrorCode(Object object) {
        if (object instanceof Call) {
            Call call = (Call) object;
            if (call.getErrorInfo() != null) {
                logDebug("Reason is " + call.getErrorInfo().getReason());
                if (call.getErrorInfo().getReason() != Reason.Unknown) {
                    return call.getErrorInfo().getProtocolCode();
                }
            }
        } else if (object instanceof ChatMessage) {
            ChatMessage message = (ChatMessage) object;
            if (message.getErrorInfo() != null)
                return message.getErrorInfo().getProtocolCode();
        }
        return 0;
    }

    @Override
    public void onChatMessageState(final ChatMessage message, ChatMessage.State state) {
        logDebug("onLinphoneChatMessageStateChanged  state = " + state.toString() + ", message = " + ((message != null) ? message.getToAddress() : "null"));

        if (ChatMessage.State.NotDelivered.equals(state)) {
            // getErrorCode returns 0 for a null message, so a null message never triggers the
            // refresh.
            if (getErrorCode(message) == 403 && !chatRetry) {
                AccountManager2.getInstance().refreshSipInfo(new SuccessErrorCallback() {
                    @Override
                    public void onSuccess(boolean isConnected) {

                        chatRetry = true;//this is retry
                        if (message != null && message.getToAddress() != null) {
                            // The new gateway token is attached as a header before the same
                            // message is resent.
                            message.addCustomHeader("X-AuthToken", AccountManager2.getInstance().getSipGatewayToken());
                            getLinphoneManager().sendMessage(message);
                        }

                    }

                    @Override
                    public void onError(String errorMessage) {
                        chatRetry = false;
                        logError("onLinphoneChatMessageStateChanged  refresh token onError ",null);
                    }
                });
            } else {
                // Any other failure clears the guard, so the next 403 may refresh again.
                chatRetry = false;
            }
        }
    }

    @Override
    public void setMicrophoneMuted(boolean muted) {
        // Runs on the caller's thread, unlike the posted commands.
        getLinphoneManager().setMicrophoneMute(muted);
    }

    @Override
    public void setDeviceRotation(final int rotation) {
        ThreadManager.getInstance().getLinphoneHandler().post(new Runnable() {
            @Override
            public void run() {
                getLinphoneManager().updateDeviceRotation(rotation);
            }
        });
    }

    @Override
    public void setVideoEnabled(boolean camera) {
        ThreadManager.getInstance().getLinphoneHandler().post(new Runnable() {
            @Override
            public void run() {
                getLinphoneManager().setCameraEnabled(camera);
            }
        });
    }

    @Override
    public void switchCamera(final SurfaceView previewView) {
        ThreadManager.getInstance().getLinphoneHandler().post(new Runnable() {
            @Override
            public void run() {
                getLinphoneManager().switchCamera(previewView);
            }
        });
    }

    @Override
    public void addCoreListener(final CoreListener listener) {
        ThreadManager.getInstance().getLinphoneHandler().post(new Runnable() {
            @Override
            public void run() {
                getLinphoneManager().addCoreListener(listener);
            }
        });
    }

    @Override
    public void removeCoreListener(final CoreListener listener) {
        ThreadManager.getInstance().getLinphoneHandler().post(new Runnable() {
            @Override
            public void run() {
                getLinphoneManager().removeCoreListener(listener);
            }
        });
    }

    @Override
    public boolean isOpenGlBroken() {
        return getLinphoneManager().isOpenGlBroken();
    }

    @Override
    public boolean isVideoSupported()
    {
        // Reads video support straight from the core on the caller's thread.
        return getLinphoneManager().getCore().videoSupported();
    }

    /**
     * Each debug line goes both to the Crashlytics log and to LogManager.
     */
    private void logDebug(String msg) {
        Crashlytics.log(msg);
        LogManager.getInstance().logEntry(Log.DEBUG, -6, TAG, msg);
    }

    /**
     * Errors are logged the same way, with the exception passed only to LogManager.
     */
    private void logError(String msg, Exception exception) {
        Crashlytics.log(msg);
        LogManager.getInstance().logWithCodeError(1, -6, TAG, msg, exception);
    }

    /**
     * Only sets callNetworkInterrupted when a network-change broadcast arrives with no connection,
     * and never clears it.
     */
    private class CallNetworkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.primo.mobile.android.app.onNetworkStateChangedCall")) {
                if (!NetworkUtils.isNetworkConnected()) {
                    callNetworkInterrupted = true;
                    logError("callNetworkInterrupted", null);
                }
            }
        }
    }
}
