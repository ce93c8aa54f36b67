/*
 * Each call replaces the sticky event of this type, because EventBus keeps only the latest sticky
 * event per class, so subscribers see only the most recent outcome.
 */
package com.belmelio.datarewards;

import org.greenrobot.eventbus.EventBus;

/**
 * Outcome of the SDK initialization, posted sticky so a screen that registers later still gets
 * it: reset() reports success, send() an error with its code.
 */
public class SdkEventMessage {

    private final int errorCode;
    private final String message;
    private final boolean error;

    private SdkEventMessage(int errorCode, String message, boolean error) {
        this.errorCode = errorCode;
        this.message = message;
        this.error = error;
    }

    public static void send(int errorCode, String message) {
        EventBus.getDefault().postSticky(new SdkEventMessage(errorCode, message, true));
    }

    public static void reset() {
        // Code 0 and a null message mark success; an earlier error stays pending until this call
        // overwrites it.
        EventBus.getDefault().postSticky(new SdkEventMessage(0, null, false));
    }

    public boolean isError() {
        return error;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
