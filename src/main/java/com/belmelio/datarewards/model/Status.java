/*
 * Gson model of a configuration answer's status flag, its code and its message.
 */
package com.belmelio.datarewards.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Status part of a configuration answer; an explicit false status carries the error code and
 * message.
 */
public class Status {

    /**
     * Boxed, so a missing "status" stays null and can be told apart from an explicit false.
     */
    @Expose
    @SerializedName("status")
    private Boolean status;

    /**
     * Primitive, so it is 0 when the answer leaves out "code".
     */
    @Expose
    @SerializedName("code")
    private int code;

    @Expose
    @SerializedName("message")
    private String message;

    public Boolean getStatus() {
        return status;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
