/*
 * Defines the app's single call engine: a lazily created singleton whose concrete object comes
 * from LinphoneCallEngine, with abstract call, media and lifecycle operations that the subclass
 * implements. The base class keeps the current call type. It also switches the app status and the
 * phone presence when a call becomes active or inactive. reset shuts the engine down and clears
 * the shared instance, so the next getInstance builds a new one.
 */
package com.ba.mobile.android.primo.account;

import android.view.SurfaceView;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.api.pps.messages.ResponseMessage;

import org.linphone.core.Core;
import org.linphone.core.CoreListener;

public abstract class CallEngine{

    /**
     * Shared with the subclass: LinphoneCallEngine.getInstance assigns it and clearInstance nulls
     * it, so both accessors return the same object.
     */
    protected static CallEngine instance;

    /**
     * Starts at 1, which the subclass treats as video because it passes getCallType() == 1 as the
     * video flag. startCall and answerCall overwrite it.
     */
    private int callType = 1;

    public static synchronized CallEngine getInstance() {
        if (instance == null) {
            instance = LinphoneCallEngine.getInstance();
        }
        return instance;
    }

    public static void reset(){
        try {
            if(instance != null){
                if(instance instanceof LinphoneCallEngine){
                    // The finally block below nulls the field even when this shutdown throws, so a
                    // failed shutdown still lets getInstance create a fresh engine.
                    LinphoneCallEngine.getInstance().shutdown();
                    LinphoneCallEngine.clearInstance();
                }


                instance = null;
            }
        } finally {
            instance = null;
        }
    }
    public int getCallType() {
        return callType;
    }
    void setCallType(int type) {
        this.callType = type;
    }

    void activate(){
        updateAppState(true);
    }
    public void deactivate(){
        updateAppState(false);
    }
    /**
     * Active sets app status 3 and announces the on-the-phone presence; inactive only sets status
     * 0 and sends no presence.
     */
    private void updateAppState(boolean active){
        if(active){
            PrimoApplication.getInstance().setAppStatus(3);
            SipPresenceManager.getInstance().sendOnThePhonePresence();
        }else {
            PrimoApplication.getInstance().setAppStatus(0);
       }
    }
    public abstract void shutdown();
    public abstract void requestAddress(String remoteAddress, ActionCallback callback);
    public abstract void setIncoming(boolean isIncoming);
    public abstract void setInitiatedFrom(String initiatedFrom);
    public abstract void sendResponse(boolean isRejected, ResponseMessage response);
    public abstract void sendBusyMessage(String host, String pickup);
    public abstract void enterForeground();
    public abstract void enterBackground();
    /** hangup call */
    public abstract boolean hangUp(int status);
    public abstract void disconnectPc(String status, boolean isEBDisconnect);
    public abstract boolean answerCall(int callType);
    public abstract boolean startCall(int status);
    public abstract Core getCore();
    public abstract void checkEchoCalibration(boolean force);
    public abstract void sendDtmf(String s);
    public abstract boolean isOpenGlBroken();
    public abstract boolean isVideoSupported();
    public abstract void setVideoEnabled(boolean enabled);
    public abstract void setDeviceRotation(int rotation);
    /**
     * No-op here, like addCoreListener and removeCoreListener; LinphoneCallEngine overrides all
     * three.
     */
    public void setMicrophoneMuted(boolean muted){};
    public abstract void switchCamera(SurfaceView previewView);
    public void addCoreListener(CoreListener listener){};
    public void removeCoreListener(CoreListener listener){};

    /**
     * requestAddress reports through it; outgoing is the negation of the engine's incoming flag at
     * the moment the result is delivered.
     */
    public interface ActionCallback{
        void onResult(String data, boolean outgoing);
    }

}
