/*
 * Holds a balance as both a whole number and a float, each set through its own setBalance
 * overload.
 */
package com.belmelio.datarewards.model;

public class BalanceModel extends BaseModel {

    private long balance;
    private float balance_float;

    public long getBalance() {
        return balance;
    }

    public float getBalanceFloat() {
        return balance_float;
    }

    /**
     * An int argument selects the long overload, so only a float argument fills balance_float.
     */
    public void setBalance(float balance) {
        this.balance_float = balance;
    }

    public void setBalance(long balance) {
        this.balance = balance;
    }
}
