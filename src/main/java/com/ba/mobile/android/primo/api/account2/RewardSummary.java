/*
 * Splits rewards into complete and incomplete lists, and each getter returns null if its list was
 * never set.
 */
package com.ba.mobile.android.primo.api.account2;

import java.util.List;

public class RewardSummary {

    private List<Reward> complete;
    private List<Reward> incomplete;

    public List<Reward> getComplete() {
        return complete;
    }

    public List<Reward> getIncomplete() {
        return incomplete;
    }
}
