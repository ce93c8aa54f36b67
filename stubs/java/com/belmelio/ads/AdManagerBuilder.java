// Stand-in for the belmelio ads SDK's ad manager builder and waterfall configuration store.
package com.belmelio.ads;

import android.app.Application;

import com.belmelio.sdk.core.util.Preferences;

public class AdManagerBuilder {

    private final String appUuid;
    private String dateOfBirth;
    private String gender;

    public AdManagerBuilder(Application application, String appUuid) {
        this.appUuid = appUuid;
    }

    /** Keeps the waterfall configuration fetched from the SDK server. */
    public static void saveConfig(String config) {
        Preferences.putString("ads_waterfall_config", config);
    }

    public AdManagerBuilder setDateOfBirth(String dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
        return this;
    }

    public AdManagerBuilder setGender(String gender) {
        this.gender = gender;
        return this;
    }

    public AdManager build(String adUnitId, boolean debugBuild) {
        return new AdManager(appUuid, adUnitId, dateOfBirth, gender, debugBuild);
    }
}
