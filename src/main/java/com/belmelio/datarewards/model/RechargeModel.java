/*
 * Holds whole-number and float balances beside the status members it inherits from BaseModel.
 */
package com.belmelio.datarewards.model;

public class RechargeModel extends BaseModel {

    private long balance;
    private float balance_float;
    public long getBalance() {
        return balance;
    }

    public float getBalanceFloat() {
        return balance_float;
    }

    public void setBalance(long balance) {
        this.balance = balance;
    }

    public void setBalanceFloat(float balanceFloat) {
        this.balance_float = balanceFloat;
    }
}
