/*
 * Sign-up request details kept as one static running instance and persisted to Preferences as
 * JSON, so they survive a restart.
 */
package com.belmelio.datarewards.model;

import simplifii.framework.utility.JsonUtil;
import simplifii.framework.utility.Preferences;

public class SignupRequest {

    private String androidId, countryCode, number;

    private static SignupRequest runningInstance;

    public static SignupRequest getRunningInstance() {
        // Loads from Preferences only on first use. After that, the cached instance is returned
        // even if the stored JSON changes.
        if (runningInstance == null) {
            runningInstance = (SignupRequest) JsonUtil.parseJson(Preferences.getData("keySignupRequest", ""), SignupRequest.class);
        }
        return runningInstance;
    }

    public String getAndroidId() {
        return androidId;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getNumber() {
        return number;
    }

    public void saveRequest() {
        // Becomes the running instance before saving, so later getRunningInstance calls return
        // this object without reparsing.
        SignupRequest.runningInstance = this;
        Preferences.saveData("keySignupRequest", JsonUtil.toJson(this));
    }

    public void setAndroidId(String androidId) {
        this.androidId = androidId;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setNumber(String phoneNumber) {
        this.number = phoneNumber;
    }
}
