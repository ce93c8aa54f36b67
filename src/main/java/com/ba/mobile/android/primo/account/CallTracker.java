package com.ba.mobile.android.primo.account;

import android.os.SystemClock;

import com.ba.mobile.android.primo.ThreadManager;
import com.ba.mobile.android.primo.api.server.message.ServerMessage;
import com.ba.mobile.android.primo.api.pps.messages.ResponseMessage;
import com.ba.mobile.android.primo.call.CallSession;

import org.linphone.core.Call;
import org.linphone.core.CallParams;
import org.linphone.core.CallStats;

/**
 * This class acts as utility class serving as app cache by storing information related to active
 * call including call statistics in order to be reused when it is needed.
 */

public class CallTracker {
    private static final String TAG = "f";
    private static CallTracker instance;
    /**
     * This is volatile so that a reply stored by buildResponse or cleared in callEnded is seen by
     * readers on other threads, such as the task sendResponse posts to the Linphone handler.
     */
    private volatile ResponseMessage response;
    /**
     * The message is held until the current call ends, and callEnded then turns it into the cached
     * response.
     */
    private volatile ServerMessage pendingResponse;
    private CallSession callInfo;

    private CallTracker() {
    }

    public static synchronized CallTracker getInstance() {
        if (instance == null) {
            instance = new CallTracker();
        }
        return instance;
    }

    /**
     * Marks the current call session as active; the session duration is only reported
     * for active sessions.
     *
     * @param active TRUE to mark the session as active otherwise FALSE
     */

    public void setActive(boolean active) {
        // This requires a session set by setCallInfo, because callInfo is dereferenced without a
        // null check.
        callInfo.setActive(active);
    }

    /**
     * Sets call info of the current call session.
     *
     * @param callSession object that contains call information
     */
    public void setCallInfo(CallSession callSession) {
        this.callInfo = callSession;
    }

    /**
     * Called when a call is ended.
     *
     * @param sipId    remote address of the call
     * @param errorCode Error code that identifies the error
     * @param callType call type which can be a video call or voice call
     */

    public synchronized void endCall(final String sipId, final int errorCode, final String callType) {
        SipPresenceManager.getInstance().sendPresenceIfNeeded(true);//end call
        callEnded(sipId, errorCode, callType);
    }

    private void callEnded(String sipId, int errorCode, String callType) {
        // Without an address or session nothing is reported, but the cached response below is
        // still settled.
        if (sipId != null && callInfo != null) {
            // The end time comes from the elapsed-realtime clock used when the session was
            // created, so wall-clock changes do not skew the duration.
            callInfo.setEndTime(SystemClock.elapsedRealtime());
            callInfo.setErrorCode(errorCode);

            ChatMessagesManager.getInstance().sendCallInfo(callInfo);

            // Duration is reported only for sessions marked active through setActive(true);
            // otherwise it is "0".
            AnalyticsTracker.getInstance().trackEndCall(
                    callInfo.getSessionId()
                    , callType
                    , String.valueOf(callInfo.isActive() ? callInfo.getDurationSeconds() : "0")
                    , callInfo.getRemoteAddress()
                    , callInfo.getQualityStats()
                    , callInfo.isIncoming());

            EventTracker.getInstance().trackCallEnded(
                    callInfo.getSessionId()
                    , callType
                    , String.valueOf(callInfo.isActive() ? callInfo.getDurationSeconds() : "0")
                    , callInfo.getRemoteAddress()
                    , callInfo.getQualityStats()
                    , callInfo.isIncoming());


            // After clearing, a late statistics update or a second endCall for this call no longer
            // touches the session.
            callInfo = null;
        }


        // a pending server message replaces the cached response once the call has ended
        if (pendingResponse == null) {
            response = null;
        } else {
            buildResponse(pendingResponse);
            pendingResponse = null;
        }
    }

    public ResponseMessage getResponse() {
        return response;
    }

    public void setPendingResponse(ServerMessage pendingResponse) {
        this.pendingResponse = pendingResponse;
    }

    /**
     * Builds a response message from the given server message and caches it.
     */
    public void buildResponse(ServerMessage message) {
        ResponseMessage response = new ResponseMessage();
        response.setFrom(message.getData().getB().getCaller());
        response.setFrom_dn(message.getData().getB().getCaller());
        response.setSdp("");
        response.setPeer(message.getData().getB().getHost());
        response.setPickup(message.getData().getB().getPickup());
        response.setCodecs(message.getData().getB().getCodecs());
        response.setVideo(message.getData().getB().isVideo());
        // The response is assigned last, so readers never see a half-filled one. If getData() or
        // getB() is null, the old cache is kept.
        this.response = response;
    }

    public void logCallStatistics(final CallStats stats, final Call call, final CallParams callParams){
        (ThreadManager.getInstance().getStatisticsHandler()).post(new Runnable() {
            @Override
            public void run() {
                // callInfo is checked when the task runs, so stats that arrive after endCall are
                // logged as an error and dropped.
                if (callInfo != null && stats != null) {
                    callInfo.updateStats(stats, call, callParams);
                }else {
                    LogManager.getInstance().logWithCodeError(1, -6, TAG, "Calculate call statistics and call info is null",null);
                }
            }
        });
    }
}
