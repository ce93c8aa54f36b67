/*
 * Maps one reward record from JSON through Gson. The @SerializedName keys name the snake_case JSON
 * fields, and @Expose marks fields to include when Gson is set to require that annotation.
 */
package com.ba.mobile.android.primo.api.account2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Reward {

    private static final String TAG = "t";

    @SerializedName("reward_type")
    @Expose
    private String rewardType;
    @SerializedName("reward_name")
    @Expose
    private String rewardName;
    @SerializedName("reward_value")
    @Expose
    private int rewardValue;
    @SerializedName("reward_date")
    @Expose
    private long rewardDate;
    /**
     * JSON keys that are missing leave the strings null and rewardValue and rewardDate at 0. count
     * keeps its initial 0 and has no getter.
     */
    @SerializedName("count")
    @Expose
    private int count = 0;

    public String getRewardName() {
        return rewardName;
    }

    public String getRewardType() {
        return rewardType;
    }

    public int getRewardValue() {
        return rewardValue;
    }

    public long getRewardDate() {
        return rewardDate;
    }
}
