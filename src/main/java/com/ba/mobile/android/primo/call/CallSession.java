/*
 * Holds one call's record: remote address, direction, start and end times, an active flag, a
 * session id, a call type and the CallQualityStats gathered during the call. The first constructor
 * derives the session id and call type from the call id and remote address. The second takes both
 * as given, with no fallback. getCallTypeCode turns type and direction into one of four codes, and
 * updateStats passes parameters and stats samples on to the owned quality object under this
 * session's lock.
 */
package com.ba.mobile.android.primo.call;

import android.os.SystemClock;

import c.a.a.o;
import c.a.a.q;

import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.util2.PhoneNumbers;

import org.linphone.core.Call;
import org.linphone.core.CallParams;
import org.linphone.core.CallStats;

/**
 * Per-call record: remote party, direction, start and end times, a session id, a call type
 * that decides getCallTypeCode, and the quality stats gathered during the call.
 */
public class CallSession
{
    private static final String logTag = "a" ;
    private String callType ;
    private String sessionId ;
    private String callId ; // callid if passed in
    private String remoteAddress ;
    private boolean incoming ;
    private long startTime ;
    private long endTime ;
    private boolean active ;
    /**
     * Created once in each constructor and never replaced, so codec, encryption, error code and
     * the running means all build up in one object for the whole call.
     */
    private final CallQualityStats qualityStats ;
    
    public CallSession(String _remoteAddress, String _callId, boolean _incoming, long _startTime)
    {
        this.remoteAddress = _remoteAddress ;
        this.callId = _callId ;
        this.incoming = _incoming ;
        this.startTime = _startTime ;

        // Both init methods read callId and remoteAddress, so the assignments above must come
        // first; callType is set only when callId is not null.
        initSessionId() ;
        initCallType() ;
        this.qualityStats = new CallQualityStats() ;
    }
    
    public CallSession(String _remoteAddress, boolean _incoming, long _startTime, String _mergeId, String _callType)
    {
        this.remoteAddress = _remoteAddress ;
        this.incoming = _incoming ;
        this.startTime = _startTime ;
        // No fallback here: a null _mergeId leaves the session id null, and a null _callType gives
        // the non-video codes 0 or 1.
        this.sessionId = _mergeId ;
        this.callType = _callType ;
        this.qualityStats = new CallQualityStats() ;
    }
    
    private void initSessionId()
    {
        if (this.callId != null) {
            try {
                // If o.a throws, the catch logs and uses the clock. If the result or its c() is
                // null, sessionId stays null and the check below fills in the same clock value.
                q reponseCallId = o.a(this.callId) ;
                if (reponseCallId != null &&
                        reponseCallId.c() != null)
                {
                    this.sessionId = "" + reponseCallId.c().c() ;
                }
            } catch (Exception e) {
                LogManager.getInstance().logWithError(3, logTag, "initCallId", e);
                // The fallback id is the milliseconds since boot as a decimal string, for example
                // "123456".
                this.sessionId = "" + SystemClock.elapsedRealtime() ;
            }
        }
        if (this.sessionId == null) {
            this.sessionId = "" + SystemClock.elapsedRealtime() ;
        }
    }
    
    private void initCallType()
    {
        // A phone-like remote address makes the call audio and any other address makes it video;
        // without a callId the type stays null.
        if (this.callId != null) {
            if (PhoneNumbers.isPhoneLike(this.remoteAddress)) {
                this.callType = "audioCall" ;
            } else {
                this.callType = "videoCall" ;
            }
        }
    }

    public boolean isIncoming()
    {
        return this.incoming ;
    }

    public void setEndTime(long _endTime)
    {
        this.endTime = _endTime ;
    }

    /**
     * Zero until setEndTime gets a positive value. Counts from startTime to endTime,
     * truncated to whole seconds: start 1000 and end 62500 give 61.
     */
    public int getDurationSeconds()
    {
        if (this.endTime > 0) {
            return (int) ((this.endTime - this.startTime) / 1000) ;
        }
        return 0 ;
    }
    
    public String getSessionId()
    {
        return this.sessionId ;
    }
    
    public void setSessionId(String _sessionId)
    {
        this.sessionId = _sessionId ;
    }
    
    public String getRemoteAddress()
    {
        return this.remoteAddress ;
    }

    /**
     * Codes: incoming video 2, outgoing video 3, incoming non-video 0, outgoing non-video 1. The
     * compare ignores case, so "VideoCall" counts as video, and a null type falls into the
     * non-video branch.
     */
    public int getCallTypeCode() {
        if (this.callType != null && this.callType.equalsIgnoreCase("videoCall")) {
            if (this.incoming) {
                return 2 ;
            }
            return 3 ;
        } else {
            if (this.incoming) {
                return 0 ;
            }
            return 1 ;
        }
    }

    public boolean isActive()
    {
        return active;
    }

    public void setActive(boolean active)
    {
        this.active = active;
    }

    /**
     * Synchronized on this session, so two stats callbacks cannot interleave while the running
     * means are updated. Codec and encryption are overwritten on each call that carries them. A
     * null stats leaves the means and count unchanged.
     */
    public synchronized void updateStats(CallStats stats, Call call, CallParams params)
    {
        if (params != null) {
            if (params.getUsedAudioPayloadType() != null) {
                this.qualityStats.setAudioCodec(params.getUsedAudioPayloadType().getDescription());
            }
            if (params.getMediaEncryption() != null) {
                this.qualityStats.setMediaEncryption(params.getMediaEncryption().toString());
            }
        }
        if (stats != null) {

            this.qualityStats.updateFromStats(stats);
        }
    }

    public void setErrorCode(int errorCode)
    {
        // The int is stored as its decimal string, for example 404 becomes "404".
        this.qualityStats.setErrorCode(""+errorCode);
    }

    public CallQualityStats getQualityStats()
    {
        return this.qualityStats;
    }
}
