/*
 * Process-wide flags that different components write and read; volatile makes a write on one
 * thread visible to reads on others.
 */
package com.belmelio.lockscreen;

/**
 * What the receivers know about the device: the user passed the keyguard, a call is going on, and
 * the SDK's lock is up.
 */
public final class ScreenState {

    public static volatile boolean userPresent;
    public static volatile boolean inCall;
    /**
     * DefaultLockScreen.unlock clears this flag; CallUi leaves it unchanged.
     */
    public static volatile boolean locked;

    private ScreenState() {
    }
}
