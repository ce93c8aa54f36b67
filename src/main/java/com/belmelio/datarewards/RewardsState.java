/*
 * Holds one flag that different threads write and read; volatile makes each write visible to later
 * reads.
 */
package com.belmelio.datarewards;

/**
 * Process-wide state of the rewards screens.
 */
public final class RewardsState {

    /** Set when a push arrived, so the pending offers are reloaded. */
    public static volatile boolean pushReceived;

    private RewardsState() {
    }
}
