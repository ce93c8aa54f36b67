/*
 * Immutable event that carries one balance value from a tab to its listeners.
 */
package com.belmelio.datarewards.util;

/**
 * Posted by the tabs when the backend reports a new balance.
 */
public class BalanceEvent {

    private final float balance;

    public BalanceEvent(float balance) {
        this.balance = balance;
    }

    public float getBalance() {
        return balance;
    }
}
