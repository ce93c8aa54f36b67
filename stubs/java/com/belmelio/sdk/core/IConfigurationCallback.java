// Stand-in for the belmelio SDK core's config callback (AIDL-style interface with a Stub base).
package com.belmelio.sdk.core;

public interface IConfigurationCallback {

    void onConfigUpdated(String config);

    void onConfigFailed(String message);

    abstract class ConfigurationCallbackStub implements IConfigurationCallback {
    }
}
