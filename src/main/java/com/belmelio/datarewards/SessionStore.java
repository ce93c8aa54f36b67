/*
 * Resets the rewards state kept outside the framework's session, leaving a balance of zero rather
 * than no balance.
 */
package com.belmelio.datarewards;

/**
 * What the rewards screens keep for the signed-in user besides the framework's session values.
 */
final class SessionStore {

    private SessionStore() {
    }

    /** Drops the stored balance and push state (logout). */
    static void clear() {
        RewardsBalance.save(0f);
        RewardsState.pushReceived = false;
    }
}
