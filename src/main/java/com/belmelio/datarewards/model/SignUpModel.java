/*
 * Sign-up result kept in a static instance and persisted as raw JSON in Preferences. getInstance
 * rebuilds it from that stored JSON on every call.
 */
package com.belmelio.datarewards.model;

import simplifii.framework.utility.JsonUtil;
import simplifii.framework.utility.Preferences;

public class SignUpModel {


    private static SignUpModel instance;
    private String token;
    private boolean status;
    private String message;
    private LoginData data;

    public static SignUpModel getInstance() {
        instance = parseJson(Preferences.getData("keyUserData", ""));
        return instance;
    }

    public static SignUpModel parseJson(String jsonStr) {
        instance = (SignUpModel) JsonUtil.parseJson(jsonStr, SignUpModel.class);
        // Only a response with status true is persisted, so a failed sign-up does not overwrite
        // the stored user. It still replaces the static instance.
        if (instance != null && instance.getStatus()) {
            Preferences.saveData("keyUserData", jsonStr);
        }
        return instance;
    }

    public LoginData getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }

    public boolean getStatus() {
        return status;
    }

    public String getToken() {
        return token;
    }

    public String getCompletePhoneNumber() {
        return Preferences.getData("Phone", "");
    }

    /**
     * Reads the static instance, not this object, so the result follows the most recent parse.
     */
    public boolean isPhoneVerified() {
        if (instance != null) {
            return instance.getData().getPhone().getVerified();
        }
        return false;
    }

}
