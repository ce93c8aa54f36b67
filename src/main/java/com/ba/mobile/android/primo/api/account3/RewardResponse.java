/*
 * Holds one reward summary object; getReward_triggers returns it as stored, or null.
 */
package com.ba.mobile.android.primo.api.account3;

import com.ba.mobile.android.primo.api.account2.RewardSummary;

public class RewardResponse extends ApiResponse {

    private static final String TAG = "af";

    private RewardSummary reward_triggers;

    public RewardSummary getReward_triggers() {
        return reward_triggers;
    }
}
