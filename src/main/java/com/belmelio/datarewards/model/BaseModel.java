/*
 * Gson fills both fields from the JSON answer.
 */
package com.belmelio.datarewards.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Common part of the rewards backend's answers: whether the call succeeded and, if not, the
 * error code (for example "1005" token expired, "1006" session ended).
 */
public class BaseModel {

    /**
     * A missing "status" leaves false, so an answer without it counts as failed; a missing "code"
     * leaves null.
     */
    @Expose
    @SerializedName("status")
    private boolean status;

    @Expose
    @SerializedName("code")
    private String code;

    public boolean isStatus() {
        return status;
    }

    public String getCode() {
        return code;
    }
}
